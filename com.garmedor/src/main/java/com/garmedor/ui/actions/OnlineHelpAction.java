/*
 * Action that opens the application's help at its "documentation" topic.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;

import org.eclipse.jface.action.Action;

public class OnlineHelpAction extends Action {

    public OnlineHelpAction() {
        setId("onlineHelp");
        setText(UIMsg.OnlineHelpAction_text);
    }
    
    @Override
    public void run() {
        UiUtil.showHelp("documentation", null);
    }
    
}
