/*
 * A menu action that opens the vendor's store page in the system's default handler.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.UIMsg;
import com.norvabex.Distribution;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.program.Program;

public class PurchaseAction
    extends Action
{
    public PurchaseAction() {
        this.setId("purchase");
        this.setText(UIMsg.PurchaseAction_text);
    }

    @Override
    public void run() {
        // When licensing is disabled in this distribution, the action does nothing.
        if (!Distribution.isLicensingEnabled()) {
            return;
        }
        Program.launch("https://vendor.example/store/buy-new");
    }
}
