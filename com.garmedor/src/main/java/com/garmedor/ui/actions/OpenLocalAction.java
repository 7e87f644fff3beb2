/*
 * Abstract push-button base for opening a local resource into a DeltaView, with a fixed id and the
 * file-open command. Its dispose keeps the view reference.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;

import java.util.ResourceBundle;

public abstract class OpenLocalAction extends ResourceAction {
    protected DeltaView view;
    
    
    public OpenLocalAction(String pluginId, ResourceBundle bundle, String keyPrefix, DeltaView view) {
        super(pluginId, bundle, keyPrefix, AS_PUSH_BUTTON);
        this.view = view;
        setId("open");
        setActionDefinitionId("com.garmedor.ui.file.open");
    }
    
    @Override
    public void dispose() {
    }
    
    
}
