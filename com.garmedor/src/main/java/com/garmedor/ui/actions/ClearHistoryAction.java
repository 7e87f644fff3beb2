/*
 * Opens a dialog for clearing history and, once it is confirmed, reads from the global preference
 * store which kinds of history to remove and passes them to the doc boss. The static clear method
 * does the work, and run calls it with the shell of the window kept since construction, while
 * dispose drops that window.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.ui.ClearHistoryDialog;
import com.garmedor.ui.UiUtil;
import com.norvabex.io.FileType;
import com.norvabex.util.IDisposable;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

public class ClearHistoryAction extends ResourceAction implements IDisposable {

	public static void clear(Shell shell) {
		if(shell == null) shell = UiUtil.getActiveWindowShell();
		ClearHistoryDialog dlgClear = new ClearHistoryDialog(shell);
		// Return code 0 counts as confirmation, and any other code leaves everything as it is. The
		// flags are read only after the dialog has closed.
		if(dlgClear.open() == 0) {
			IPreferenceStore store = PrefUtil.getGlobalPrefs();
			// The set starts empty, so if both flags are off, remove gets an empty set of types
			// while favorites is still passed on its own.
			Set<FileType> types = EnumSet.noneOf(FileType.class);
			if(store.getBoolean(PrefKey.C_CLEAR_FILE_COMP_HISTORY.toString())) types.add(FileType.FILE);
			if(store.getBoolean(PrefKey.C_CLEAR_FOLDER_COMP_HISTORY.toString())) types.add(FileType.FOLDER);
			boolean favorites = store.getBoolean(PrefKey.C_CLEAR_FAVORITES.toString());
			App.instance().docBoss().remove(types, favorites);
		}
	}
	
	private IWorkbenchWindow window;
	
	public ClearHistoryAction(IWorkbenchWindow window) {
		super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), "ClearHistoryAction.", AS_PUSH_BUTTON);
		// A null window falls back to the active workbench window.
		if(window == null) window = UiUtil.getActiveWindow();
		assert(window != null);
		setId("clearHistory");
		this.window = window;
	}
	
	@Override
	public void dispose() {
		window = null;
	}
	
	@Override
	public void run() {
		// Must not run after dispose, which sets window to null.
		clear(window.getShell());
	}

}
