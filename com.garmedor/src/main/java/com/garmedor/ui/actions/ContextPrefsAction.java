package com.garmedor.ui.actions;

import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.sessions.SessionPrefDialog;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.UIMsg;
import com.norvabex.StringUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;

/**
 * Push-button action that opens the session preference dialog for the input of one diff view,
 * limited to the pages from getSessionPages().
 */
public class ContextPrefsAction extends ResourceAction {

    private final DiffView dView;
    
    public ContextPrefsAction(DiffView dView) {
        super(GarmeDorPlugin.getPluginId(), UIMsg.constructedKeyBundle(), "ContextPrefsAction.", IAction.AS_PUSH_BUTTON);
        this.dView = dView;
        setId("contextPrefs");
    }

    /**
     * The preference page to show, along with "other" pages.
     * 
     * Should be an element of {@link #getSessionPages()}.
     * 
     * @return ID of the page selected when the dialog opens.
     */
    protected String getFocusPage() {
        return "com.garmedor.text.AllPrefPage";
    }

    /**
     * Subsets of pages intended for use in dialog context.
     */
    protected String[] getSessionPages() {
        return new String[] { "com.garmedor.text.AllPrefPage" };
    }

    @Override
    public void run() {
        showPreferences(getFocusPage());
    }
    
    /**
     * A null or empty page ID falls back to getFocusPage(). The page list is read once and handed
     * to both the factory and showOnly so both see the same set.
     */
    public void showPreferences(String focusNodePageId) {
        if (StringUtil.isEmpty(focusNodePageId)) {
            focusNodePageId = getFocusPage();
        }
        final String[] pagesToShow = getSessionPages();
        // With no session pages there is nothing to show, so no dialog is opened and the view is
        // not touched.
        if(pagesToShow.length == 0) return;
        
        final Shell shell = dView.getControl().getShell();
        final IDiffDoc doc = dView.getInput();
        // Preferences come from the view's current input, so this needs a non-null input at the
        // moment it runs.
        final SessionPrefDialog sDlg = SessionPrefDialog.createDialogOn(shell, pagesToShow, focusNodePageId, dView.getInput().preferences(), doc);
        sDlg.showOnly(pagesToShow);
        sDlg.setSelectedNode(focusNodePageId);
        sDlg.open();
    }
    
}
