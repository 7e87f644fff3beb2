/*
 * Either saves the application's state to a file the user picks or loads state from a chosen file
 * and then saves it, depending on the export flag. The constructor uses the flag to pick the
 * message-key prefix and the action id, and run opens a save or open dialog that suggests
 * GarmeDor.dws and offers the dws filter and an all-files filter.
 */
package com.garmedor.sessions;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.actions.ResourceAction;
import com.norvabex.StringUtil;
import com.norvabex.ui.OSFileDialog;
import com.norvabex.util.IDisposable;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Contributes Export and Import actions to the menus.
 */
public class ExportImportAction extends ResourceAction implements IDisposable {
	
	private IWorkbenchWindow window;
	private final boolean export;
	
	/**
	 * Constructor.
	 * 
	 * @param window  The workbench window associated with the action.
	 * @param export  If false, will generate an import action.
	 */
	public ExportImportAction (IWorkbenchWindow window, boolean export) {
		// The flag picks the key prefix ExportHistoryAction. or ImportHistoryAction. that the
		// superclass uses with the key bundle.
		super (GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), export ? "ExportHistoryAction." : "ImportHistoryAction.", AS_PUSH_BUTTON);
		setId (export ? "exportHistory" : "importHistory");
		this.window = window;
		this.export = export;
	}
	
	@Override
	public void dispose() {
		window = null;
	}
	
	@Override  // IAction
	public void run() {
		FileDialog dialog = new OSFileDialog (window.getShell(), export ? SWT.SAVE : SWT.OPEN);
		dialog.setFileName ("GarmeDor.dws");
		dialog.setFilterExtensions(new String [] {UIMsg.ExportImportAction_dwsFiles_extension, Msg.Common_allFiles_extension});
		dialog.setFilterNames(new String [] {UIMsg.ExportImportAction_dwsFiles_name, Msg.Common_allFiles_name});
		
		// A null or empty path, as when the dialog is dismissed, skips both branches.
		String file = dialog.open();
		if (!StringUtil.isEmpty (file)) {
			if (export)
				App.instance().stateBoss().saveState (new File(file), false);
			else {
				App.instance().stateBoss().loadState (new File(file), UiUtil.getActiveWindow());
				// After a load, the no-argument saveState is called on the same state object, so
				// an import always ends with a save, while an export is a single save to the
				// chosen file.
				App.instance().stateBoss().saveState();
			}
		}
	}
}
