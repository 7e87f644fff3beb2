package com.garmedor.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 *          ui.actions.PartEventActionDelegate.java
 *
 * Convenience base class for window action delegates,
 * that listen for part events.
 */
public class PartEventActionDelegate
    implements IWorkbenchWindowActionDelegate,
        IPartListener
{
    /**
     * Remembered from the latest selectionChanged call. It stays null until one arrives.
     */
    private IAction action;
    private IWorkbenchPart part;
    private IWorkbenchWindow window;

    public void dispose() {
        if (window!=null) {
            window.getPartService().removePartListener(this);
            window=null;
        }
    }

    public final IAction getAction() {
        return action;
    }

    /**
     * @return null if no window.
     */
    public final IWorkbenchPage getWorkbenchPage() {
        // The page is read from the window on each call and is not cached.
        return (window!=null? window.getActivePage(): null);
    }

    /**
     * @return null if no part.
     */
    public final IWorkbenchPart getWorkbenchPart() {
        return part;
    }

    /**
     * @return null if not initialized (see {@link #init(IWorkbenchWindow)}).
     */
    public final IWorkbenchWindow getWorkbenchWindow() {
        return window;
    }

    /**
     * Creates this action delegate in the given window context.
     * <p>
     * At this time the action delegate may register listeners for
     * whatever it needs.
     * Note: If you listen to internal events, be sure to unlink your
     * listeners in dispose().
     * </p>
     */
    public void init(IWorkbenchWindow window) {
        // Rejects null so that dispose() can tell initialized from disposed by the window field.
        if (window==null) {
            throw new IllegalArgumentException();
        }
        this.window=window;
        this.window.getPartService().addPartListener(this);
    }

    /**
     * Clears the tracked part only if the deactivated or closed part is the tracked one. Events
     * for other parts are ignored.
     */
    private void internalPartDeactivated(IWorkbenchPart part) {
        if (getWorkbenchPart()==part) {
            setWorkbenchPart(null);
        }
    }

    public void partActivated(IWorkbenchPart part) {
        setWorkbenchPart(part);
    }
    
    /**
     * Unlike PartEventAction, bringing a part to top does not change the tracked part.
     */
    public void partBroughtToTop(IWorkbenchPart part) {}

    public void partClosed(IWorkbenchPart part) {
        internalPartDeactivated(part);
    }

    public void partDeactivated(IWorkbenchPart part) {
        internalPartDeactivated(part);
    }
    
    public void partOpened(IWorkbenchPart part) {
        // No need to do anything
    }

    public void run(IAction action) {}

    public void selectionChanged(IAction action, ISelection selection) {
        this.action=action;
    }

    public final void setWorkbenchPart(IWorkbenchPart part) {
        if (this.part != part) {
            // A true result from workbenchPartChanging vetoes the change. The old part then stays
            // tracked and no change hook fires.
            if (workbenchPartChanging(part)) {
                return;
            }
            IWorkbenchPart oldPart=this.part;
            this.part=part;
            workbenchPartChanged(oldPart);
        }
    }

    protected void workbenchPartChanged(IWorkbenchPart oldPart) {
    }

    protected boolean workbenchPartChanging(IWorkbenchPart newPart) {
        return false;
    }
}
