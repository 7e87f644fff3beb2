/*
 * Remote-open action in file mode: run() calls run(true) and ignores the UriInfo it returns, since
 * the chooser has already been updated.
 */
package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaView;

import org.eclipse.jface.action.IAction;

public class OpenRemoteFileAction extends OpenRemoteAction {

    public OpenRemoteFileAction(DeltaView view) {
        super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), "OpenRemoteFileAction.", view);
    }
    
    
    protected IAction[] getMenuActions() {
        return null;
    }
    
    
    @Override
    public void run() {
        run(true);
    }
    
    
}
