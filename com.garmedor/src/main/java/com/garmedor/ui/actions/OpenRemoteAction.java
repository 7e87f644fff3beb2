/*
 * Abstract base for licensed actions that need the remote capability and open a remote resource
 * for the view's focused role. run(boolean) shows a resource dialog from the VFS factory, starting
 * at the role's current UriInfo, and applies the result to that role's UriChooser.
 */
package com.garmedor.ui.actions;

import com.garmedor.Capability;
import com.garmedor.UriInfo;
import com.garmedor.resources.IResourceFactory;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.ui.CapabilityNotice;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UriChooser;
import com.garmedor.ui.dialogs.IResourceDialog;

import java.util.ResourceBundle;

import org.eclipse.jface.preference.IPreferenceStore;

public abstract class OpenRemoteAction extends LicensedAction {
    protected DeltaView view;
    
    
    public OpenRemoteAction(String pluginId, ResourceBundle bundle, String keyPrefix, DeltaView view) {
        super(pluginId, bundle, keyPrefix, AS_PUSH_BUTTON, Capability.REMOTE);
        this.view = view;
        setId("openRemote");
        setActionDefinitionId("com.garmedor.ui.file.openRemote");
    }
    
    @Override
    public void dispose() {
    }
    
    /**
     * @return The UriInfo of the selected resource (file). <code>null</code> if nothing selected
     *         or remote access isn't offered.
     */
    protected UriInfo run(boolean fileDialog) {
        
        // Without the capability, a notice is shown and null is returned without opening any
        // dialog.
        if (!Capability.REMOTE.isOffered()) {
            CapabilityNotice.show(Capability.REMOTE);
            return null;
        }
        
        // The factory is looked up by its id each time the action runs.
        final IResourceFactory factory = ResourceFactory.getFactory("com.garmedor.vfs.vfsResourceFactory");
        final Role role = view.getFocusRole();
        final IPreferenceStore prefs = view.preferences();
        final boolean threeWay = view.isThreeWay();
        final UriChooser uriChooser = view.uriChooserBoss().uriChooser(role);
        // The fileDialog flag is passed through to the dialog. The role's display name depends on
        // whether the view is three-way.
        final IResourceDialog dlgRemote = factory.createResourceWindow
                (
                        role,
                        fileDialog,
                        true,
                        role.getDisplayName(threeWay),
                    prefs,
                    uriChooser.uriInfo()
                );
        
        UriInfo uriInfo = dlgRemote.show();
        
        // A null result means nothing was selected, and the chooser is left unchanged.
        if (uriInfo != null) {
            uriChooser.updateUriInfo(uriInfo, false, false, false);
        }
        
        return uriInfo;
    }

    
    
}
