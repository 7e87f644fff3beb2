package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.DocType;
import com.garmedor.IPersistable;
import com.garmedor.Msg;
import com.garmedor.SaveAs;
import com.garmedor.interfaces.IDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.UiUtil;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Save As for the active persistable, built either for local or for remote targets; the remote
 * variant is tied to the REMOTE capability.
 */
public class SaveAsAction extends PartEventAction {
	private final SaveAs saveAs;

public SaveAsAction(SaveAs saveAs) {
		// The prefix chooses the resource keys for label and tooltip; any value other than LOCAL
		// gets the remote keys.
		super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), UiUtil.getActiveWindow(),
				saveAs == SaveAs.LOCAL ? "SaveAsAction." : "SaveAsRemoteAction.", 1,
				saveAs == SaveAs.REMOTE ? Capability.REMOTE : null);
		this.saveAs = saveAs;
	setId(saveAs == SaveAs.LOCAL ? "saveAs" : "saveAsRemote");
	setActionDefinitionId(saveAs == SaveAs.LOCAL ? "com.garmedor.ui.file.saveAs" : "com.garmedor.ui.file.saveAsRemote");
}

	/*
	 * Only enable this action if the active part has a persistable document.
	 */
@Override
public void updateState() {
		// Unlike Save, this stays enabled for unmodified documents, because a copy can be written
		// anywhere. A binary side is written in place only, so it is not offered.
		IPersistable persistable = SaveAction.activePersistable(activePart());
		setEnabled(persistable != null && !(persistable instanceof IDoc && ((IDoc) persistable).docType() == DocType.BINARY));
}

	/**
	 * Saves the active persistable document in the chosen way. I/O errors on
	 * documents are passed to the document boss.
	 */
	@Override
	public void run() {
		IWorkbenchPart part = activePart();
		IPersistable persistable = SaveAction.activePersistable(part);
		if (persistable != null) {
			try {
				persistable.doSaveAs(saveAs);
			} catch (IOException ex) {
				if (persistable instanceof IDoc)
					App.instance().docBoss().handleDocException((IDoc) persistable, ex);
				else
					MessageDialog.openError(part.getSite().getShell(), "Save As", ex.toString());
			}
		}

	}
}
