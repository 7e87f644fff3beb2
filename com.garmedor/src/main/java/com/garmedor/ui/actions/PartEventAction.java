/*
 * A base class for actions whose enabled state depends on the active workbench part. It listens to
 * both page and part events for one window and tracks the active part. Whenever that part changes,
 * it recomputes its enabled state through updateState. Subclasses override updateState and reach
 * the active view through deltaView.
 */
package com.garmedor.ui.actions;

import com.garmedor.Capability;
import com.garmedor.ui.DeltaView;

import java.util.ResourceBundle;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IUpdate;

public class PartEventAction
    extends PageEventAction
    implements IPartListener,IUpdate
{
    /**
     * Has no field initializer on purpose. initialize runs inside the superclass constructor,
     * before this class's initializers, so an initializer would wipe out the part captured there.
     */
    private IWorkbenchPart activePart;

    public PartEventAction(String pluginId, ResourceBundle bundle,
        IWorkbenchWindow window,
        String prefix, int style)
    {
        super(pluginId,bundle,prefix,window,style);
    }

    public PartEventAction(String pluginId, ResourceBundle bundle,
        IWorkbenchWindow window,
        String prefix, int style, Capability capability)
    {
        super(pluginId,bundle,prefix,window,style,capability);
    }

    public final IWorkbenchPart activePart() {
        return activePart;
    }

    protected DeltaView deltaView() {
        return deltaView(activePart);
    }

    /**
     * Returns the part's DeltaView adapter, or null when the part is null or has no such adapter.
     */
    protected DeltaView deltaView(IWorkbenchPart part) {
        if (part!=null) {
            return part.getAdapter(DeltaView.class);
        }
        return null;
    }

    /**
     * The part listener has to be removed before super.dispose, because after that
     * getWorkbenchWindow returns null.
     */
    public void dispose() {
        IWorkbenchWindow window=getWorkbenchWindow();
        if (window!=null) {
            window.getPartService().removePartListener(this);
        }
        super.dispose();
    }

    /**
     * Seeds activePart from the current page without calling workbenchPartChanged. Subclasses
     * therefore call updateState themselves at the end of their constructors.
     */
    protected void initialize(IWorkbenchWindow window) {
        super.initialize(window);
        window.getPartService().addPartListener(this);
        IWorkbenchPage page=window.getActivePage();
        if (page!=null) {
            activePart=page.getActivePart();
        }
    }

    public void partActivated(IWorkbenchPart part) {
        setWorkbenchPart(part);
    }

    public void partBroughtToTop(IWorkbenchPart part) {
        // Bringing a part to top also makes it the tracked part, so opened parts are picked up
        // here.
        setWorkbenchPart(part);
    }

    public void partClosed(IWorkbenchPart part) {
        if (activePart==part) {
            setWorkbenchPart(null);
        }
    }

    public void partDeactivated(IWorkbenchPart part) {
        // Losing focus clears the part, so for example the action disables when focus leaves a
        // DeltaView.
        if (activePart==part) {
            setWorkbenchPart(null);
        }
    }
    
    public void partOpened(IWorkbenchPart part) {
        // No need to do anything
        // We'll handle it in partBroughtToTop()
    }

    /**
     * Notifies only on a real change. Setting the same part again, or null twice, does nothing.
     */
    public final void setWorkbenchPart(IWorkbenchPart newPart) {
        if (activePart!=newPart) {
            IWorkbenchPart oldPart=activePart;
            activePart=newPart;
            workbenchPartChanged(newPart,oldPart);
        }
    }

    /**
     * Updates the enabled state of this action.
     * Called after the active part changes.
     */
    protected void updateState() {
        boolean enabled=deltaView()!=null;
        setEnabled(enabled);
    }

    /**
     * @see org.eclipse.ui.texteditor.IUpdate
     */
    public void update() {
        updateState();
    }

    protected void workbenchPartChanged(
        IWorkbenchPart newPart,
        IWorkbenchPart oldPart)
    {
        updateState();
    }
}
