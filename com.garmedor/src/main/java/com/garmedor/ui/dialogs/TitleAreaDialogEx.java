/*
 * Base title-area dialog that, once its contents exist, keeps a StyledText found under the parent
 * so that subclasses can bold part of its text. It also forwards web-help attachment to HelpUtil
 * with this dialog.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.HelpUtil;
import com.garmedor.ui.UiUtil;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class TitleAreaDialogEx extends TitleAreaDialog
{
    private StyledText label = null;

    protected TitleAreaDialogEx(Shell parentShell)
    {
        super(parentShell);
    }

    @Override
    protected Control createContents(Composite parent)
    {
        Control control = super.createContents(parent);
        // The search runs after super.createContents so the controls it looks through already
        // exist; if none matches, label stays null.
        label = (StyledText) UiUtil.findControl(parent, 5,
                                                curControl -> curControl instanceof StyledText);
        return control;
    }

    protected final void attachWebHelp(Control target, UiUtil.HelpContext context, String name)
    {
        HelpUtil.attachWebHelp(this, target, context, name);
    }

    /**
     * Does nothing until createContents has found a StyledText. The range must lie within the
     * current text, since StyledText rejects ranges past its character count. For example, start 4
     * and length 6 bolds characters 4 through 9.
     */
    protected final void makeMessageBold(int startIx, int length)
    {
        if (label != null)
        {
            StyleRange stRange = new StyleRange();
            stRange.start = startIx;
            stRange.length = length;
            stRange.fontStyle = SWT.BOLD;
            label.setStyleRange(stRange);
        }
    }
}
