/*
 * Drop-down action whose menu holds a local-open action and a remote-open action, supplied by
 * subclasses. The button itself copies the image and tooltip of whichever variant is preferred.
 * That preference starts from the view's stored setting and is written back whenever it changes.
 * MenuCreator calls populateMenu on every showing, so the entries are refreshed and updated each
 * time.
 */
package com.garmedor.ui.actions;

import com.garmedor.Capability;
import com.garmedor.PrefKey;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.IDisposable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.texteditor.IUpdate;

public abstract class OpenDropDownMenuAction extends Action implements IMenuProvider, IDisposable {
    /**
     * Index 0 is the local variant and index 1 the remote one; copyActionAttributes relies on this
     * order.
     */
    protected IAction[] actions;
    private boolean showLocal = true;
    private MenuCreator menuCreator = new MenuCreator(this);
    protected DeltaView view;
    
    public OpenDropDownMenuAction(DeltaView view) {
        this.view = view;
        
        // The preference must be read before copyActionAttributes chooses its source.
        // getMenuActions must fill the actions array before it is indexed.
        showLocal = view.preferences().getBoolean(PrefKey.C_DEFAULT_TO_LOCAL.toString());
        
        getMenuActions();
        copyActionAttributes();
        
        setMenuCreator(menuCreator);
    }
    
    
    protected void copyActionAttributes() {
        // For example, with showLocal false the button takes its image and tooltip from
        // actions[1], the remote action.
        final int srcIx = showLocal ? 0 : 1;
        final IAction srcAction = actions[srcIx];
        setImageDescriptor(srcAction.getImageDescriptor());
        setDisabledImageDescriptor(srcAction.getDisabledImageDescriptor());
        setHoverImageDescriptor(srcAction.getHoverImageDescriptor());
        setToolTipText(srcAction.getToolTipText());
    }
    
    protected abstract IAction[] getMenuActions();
    
    
    @Override
    public void populateMenu(Menu menu) {
        for (IAction action : getMenuActions()) {
            // Keeps actions that are not licensed, that have no capability, or whose capability is
            // presented; all others are left out of the menu.
            if (!(action instanceof LicensedAction) || ((LicensedAction)action).capability() == null || ((LicensedAction)action).capability().isPresented()) {
                // Refreshing each action here makes its enabled state current at the moment the
                // menu opens.
                if (action instanceof IUpdate)
                    ((IUpdate)action).update();
                
                final ActionContributionItem item = new ActionContributionItem(action);
                item.fill(menu, -1);
            }
        }
    }

    protected boolean shouldShowLocalAction() {
        
        // Without remote support, the local variant is chosen regardless of the stored preference.
        if (!Capability.REMOTE.isOffered()) {
            return true;
        }
        
        final Role role = view.getFocusRole();
        final UriInfo uriInfo = view.uriChooserBoss().uriInfos().get(role);
        final String uri = uriInfo.uri();
        // An empty URI for the focused role keeps the previous choice. A URI with a remote scheme
        // picks the remote variant. This changes showLocal but does not store it.
        if (!uri.isEmpty()) {
            showLocal = !VfsUtil.hasRemoteScheme(uri);
        }
        
        return showLocal;
    }
    
    /**
     * Updates the button look and persists the choice, so later views start from the last variant
     * used.
     */
    protected void setShowLocalAction(boolean showLocal) {
        this.showLocal = showLocal;
        copyActionAttributes();
        view.preferences().setValue(PrefKey.C_DEFAULT_TO_LOCAL.toString(), showLocal);
    }
    
    
    @Override
    public void dispose() {
        // Disposes only the actions that implement IDisposable, then drops the references; the
        // action cannot be used afterwards.
        for (IAction action : actions) {
            if (action instanceof IDisposable) {
                ((IDisposable)action).dispose();
            }
        }
        actions = null;
        menuCreator = null;
        view = null;
    }
}
