/*
 * Shown for a v2 key of a given edition: a wrapped message naming that edition, a column of five
 * choice buttons, and one Continue button. The offer, claim, free-copy and download choices open
 * their targets and leave the dialog open. Install and Continue set the return code to their
 * button id and close the dialog, so the caller reads that code to learn which was chosen. The
 * shell style drops the title-bar close control.
 */
package com.garmedor.internal.ui.dialogs;

import com.garmedor.Addon;
import com.garmedor.license.v3.V3OfferActions;
import com.garmedor.license.v3.V3UpgradeLinks;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.TrayDialogEx;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog shown for a v2 key, offering the upgrade and download choices.
 */
public class V2KeyStateDialog extends TrayDialogEx {
    private final Addon.Edition keyEdition;

    public V2KeyStateDialog(Shell parentShell, Addon.Edition keyEdition) {
        super(parentShell);
        this.keyEdition = keyEdition;
        // Clearing the SWT.CLOSE bit removes the title-bar close control and leaves the buttons to
        // end the dialog.
        setShellStyle(getShellStyle() & ~SWT.CLOSE);
    }

    static String message(Addon.Edition keyEdition) {
        // Fills the message template's placeholder with the edition's display name.
        return NLS.bind(UIMsg.V3Gate_v2Message, keyEdition.displayName());
    }

    /**
     * The order matters: createDialogArea pairs each label with the id at the same index.
     */
    static List<String> choiceLabels() {
        List<String> labels = new ArrayList<>();
        labels.add(UIMsg.V3Gate_seeOffer);
        labels.add(UIMsg.V3Gate_claim);
        labels.add(UIMsg.TrialReminderDlg_getFree);
        labels.add(UIMsg.TrialReminderDlg_install);
        labels.add(UIMsg.V3Gate_download2);
        return labels;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(UIMsg.V3Gate_v2Title);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Informational dialog: one escape hatch only.
        Button continueButton = createButton(parent, IDialogConstants.CLIENT_ID + 3, UIMsg.AddonInfoUtil_continue, true);
        // Focus starts on Continue, which is also created as the default button.
        continueButton.setFocus();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Label label = new Label(area, SWT.WRAP);
        GridData labelData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // A wrapping label needs a width hint; without one it asks for its full text width on a
        // single line.
        labelData.widthHint = 480;
        label.setLayoutData(labelData);
        label.setText(message(keyEdition));

        Composite choices = new Composite(area, 0);
        choices.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        GridLayout layout = new GridLayout(1, true);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        choices.setLayout(layout);
        // One button id per label in choiceLabels(), in the same order.
        int[] ids = {
                IDialogConstants.CLIENT_ID + 11,
                IDialogConstants.CLIENT_ID + 12,
                IDialogConstants.CLIENT_ID + 4,
                IDialogConstants.CLIENT_ID + 2,
                IDialogConstants.CLIENT_ID + 15 };
        List<String> labels = choiceLabels();
        // Loops over ids, so labels must have at least five entries; for example, index 3 pairs
        // the install label with CLIENT_ID + 2.
        for (int i = 0; i < ids.length; i++) {
            // Copied into a final local so that each anonymous listener captures its own id.
            final int id = ids[i];
            Button button = new Button(choices, SWT.PUSH);
            button.setText(labels.get(i));
            button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Routes through buttonPressed so the choice buttons share the dialog's id
                    // dispatch.
                    buttonPressed(id);
                }
            });
        }

        return area;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Ids CLIENT_ID + 11, 12, 4 and 15 run an action and keep the dialog open. Any other id,
        // such as Install (CLIENT_ID + 2) or Continue (CLIENT_ID + 3), becomes the return code and
        // closes the dialog.
        if (buttonId == IDialogConstants.CLIENT_ID + 11 || buttonId == IDialogConstants.CLIENT_ID + 12) {
            // See or claim the offer.
            V3OfferActions.openOffer();
        } else if (buttonId == IDialogConstants.CLIENT_ID + 4) {
            V3UpgradeLinks.open(UIMsg.AddonInfoUtil_getFreeURL);
        } else if (buttonId == IDialogConstants.CLIENT_ID + 15) {
            V3OfferActions.openGarmeDor2Download();
        } else {
            setReturnCode(buttonId);
            close();
        }
    }
}
