/*
 * Base tray dialog that offers both TrayDialog constructors. It adds two final helpers that pass
 * this dialog to HelpUtil, one for a single control and one for the tabs of a tab folder with the
 * given names.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.HelpUtil;
import com.garmedor.ui.UiUtil;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public abstract class TrayDialogEx extends TrayDialog
{
    protected TrayDialogEx(Shell parent)
    {
        super(parent);
    }

    protected TrayDialogEx(IShellProvider parentShell)
    {
        super(parentShell);
    }

    protected final void attachWebHelp(Control target, UiUtil.HelpContext context, String name)
    {
        HelpUtil.attachWebHelp(this, target, context, name);
    }

    protected final void attachWebHelpToTabs(TabFolder tabFolder, UiUtil.HelpContext context,
                                             String... names)
    {
        HelpUtil.attachWebHelpToTabs(this, tabFolder, context, names);
    }
}
