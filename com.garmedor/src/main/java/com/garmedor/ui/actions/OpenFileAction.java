/*
 * Concrete open drop-down offering local-file and remote-file opening. Running the button directly
 * picks the variant that shouldShowLocalAction selects. Each entry records its kind after it runs.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;

import org.eclipse.jface.action.IAction;

public class OpenFileAction extends OpenDropDownMenuAction {

    public OpenFileAction(DeltaView view) {
        super(view);
        
        setId("openMB");
        setActionDefinitionId("com.garmedor.ui.file.open");
    }
    
    
    @Override
    protected IAction[] getMenuActions() {
        // Created once and reused. This is first called from the superclass constructor, which
        // needs both entries before it copies attributes.
        if (actions == null) {
            actions = new IAction[2];
            actions[0] = new OpenLocalFileAction(view) {
                
                @Override
                public void run() {
                    super.run();
                    
                    // Recorded after the dialog, so the button then shows the kind that was used
                    // last.
                    setShowLocalAction(true);
                }
            };
            actions[1] = new OpenRemoteFileAction(view) {
                
                @Override
                public void run() {
                    super.run();
                    
                    setShowLocalAction(false);
                }
            };
        }
        
        return actions;
    }
    
    @Override
    public void run() {
        final IAction[] actions = getMenuActions();
        if (shouldShowLocalAction())
            actions[0].run();
        else
            actions[1].run();
    }
    
    
}
