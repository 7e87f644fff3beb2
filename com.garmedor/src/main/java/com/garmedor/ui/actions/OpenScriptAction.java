/*
 * A menu action that either starts a new script or asks for a script file and opens it, depending
 * on the open flag given at construction. It also listens to a menu: each time the menu shows, it
 * appends a separator and one entry per script document known to the script boss. When the menu
 * hides, any contributed item that implements IDisposable is disposed. The window is kept only to
 * parent the file dialog and is cleared by dispose.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.DocBase;
import com.garmedor.Msg;
import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.script.doc.ScriptDoc;
import com.garmedor.ui.UIMsg;
import com.norvabex.StringUtil;
import com.norvabex.ui.OSFileDialog;
import com.norvabex.util.IDisposable;

import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 *          ui.actions.OpenScriptAction.java
 */
public class OpenScriptAction
    extends LicensedAction
    implements IMenuListener2,IDisposable
{
    public static final int MAX_PATH_LENGTH=60;

    /**
     * Items are appended after whatever the menu already holds, one per document in the iteration
     * order of the boss's set. The casts to DocBase and ScriptDoc throw ClassCastException if a
     * document is of another type.
     */
    public static void addScriptHistoryItems(IMenuManager menu) {
        menu.add(new Separator());
        final IScriptBoss scriptBoss=App.instance().scriptBoss();
        Set<IScriptDoc> docs=scriptBoss.scriptDocs();
        for(final IScriptDoc doc: docs) {
            menu.add(new Action() {
                @Override
                public String getText() {
                    // The label is computed on each getText call, so it follows the document's
                    // current URI.
                    return constrainText(((DocBase)doc).uriInfo().uri(),
                            MAX_PATH_LENGTH);
                }
                @Override
                public void run() {
                    ((ScriptDoc) doc).
                        setTimeLastOpened(System.currentTimeMillis());
                    // The last-opened time is stamped before the document is shown.
                    scriptBoss.viewDoc(doc,true);
                }
            });
        }
    }

    /**
     * Splits the length budget 30/70 between the prefix and suffix counts passed to
     * StringUtil.ellipsize. For 60 that gives round(18.0)=18 and round(42.0)=42. Because
     * Math.round rounds halves up, the two counts can add up to one more than length: 5 gives 2
     * and 4.
     */
    public static String constrainText(String path, int length) {
        int prefixLength=Math.round(.3f*length);
        int suffixLength=Math.round(.7f*length);
        return StringUtil.ellipsize(path,prefixLength,suffixLength);
    }

    private IWorkbenchWindow window;
    private final boolean open;

    public OpenScriptAction(IWorkbenchWindow window, boolean open) {
        // The prefix picks this action's resource keys, and the editions of the scripting
        // capability are passed on to LicensedAction.
        super(GarmeDorPlugin.getPluginId(),
            Msg.constructedKeyBundle(),
            open? "OpenScriptAction.": "NewScriptAction.",
            Action.AS_PUSH_BUTTON,
            Capability.SCRIPTING.editions());
        setId(open? "openScript": "newScript");
        this.window=window;
        this.open=open;
    }

    public void dispose() {
        this.window=null;
    }

    public void menuAboutToHide(IMenuManager manager) {
        for(IContributionItem item: manager.getItems()) {
            if (item instanceof IDisposable) {
                ((IDisposable)item).dispose();
            }
        }
    }

    public void menuAboutToShow(IMenuManager manager) {
        addScriptHistoryItems(manager);
    }

    /**
     * In open mode this reads window, so after dispose has set it to null it throws
     * NullPointerException.
     */
    public void run() {
        if (!open) {
            App.instance().scriptBoss().openScript(null, true);
        }
        else {
            FileDialog dlg=new OSFileDialog(window.getShell(), SWT.OPEN);
            dlg.setFilterExtensions(new String[] {
                UIMsg.LoadScriptAction_scriptFiles_extension,
                Msg.Common_allFiles_extension });
            dlg.setFilterNames(new String[] {
                UIMsg.LoadScriptAction_scriptFiles_name,
                Msg.Common_allFiles_name });
            String path=dlg.open();
            // A cancelled dialog returns null, and empty or null paths are skipped.
            if (!StringUtil.isEmpty(path)) {
                App.instance().scriptBoss().openScript(path,true);
            }
        }
    }
}
