/*
 * Enables and runs a save command for whatever the active workbench part offers as something that
 * can be persisted. activePersistable finds it in one of two ways. Either the editor input is
 * itself persistable, or, for a delta-document input, it is the doc at index 0 for the delta
 * view's focus role. The action listens to the window's parts from construction until dispose. On
 * each activation it moves its property listener to the new persistable, so MODIFIED events switch
 * enablement. run saves only modified persistables. IOExceptions go to the document boss for an
 * IDoc, or to an error dialog otherwise.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.IPersistable;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IRoleAccessor;
import com.garmedor.script.Role;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;
import com.norvabex.eclipse.util.IPropertyChangeNotifier;
import com.norvabex.util.IDisposable;

import java.io.IOException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IUpdate;

public class SaveAction extends org.eclipse.ui.actions.PartEventAction implements IUpdate, IDisposable, IRoleAccessor {

	/**
	 * The input itself wins when it is persistable. A non-editor part, a missing DeltaView
	 * adapter, or a doc that is not persistable all give null.
	 */
	public static IPersistable activePersistable(IWorkbenchPart part) {
		if (part instanceof IEditorPart) {
			IEditorPart editorPart = (IEditorPart) part;
			if (editorPart != null) {
				IEditorInput editorInput = editorPart.getEditorInput();
				if (editorInput instanceof IPersistable)
					return (IPersistable) editorInput;

				if (editorInput instanceof IDeltaDoc) {
					Object view = editorPart.getAdapter(DeltaView.class);
					if (view != null) {
						Role role = ((DeltaView) view).getFocusRole();
						IDoc doc = ((IDeltaDoc) editorInput).doc(0, role);
						// TODO Handle multiply dirty docs
						if (doc instanceof IPersistable)
							return (IPersistable) doc;
					}
				}
			}
		}
		return null;
	}

	public SaveAction() {
		super(null);
		setId("save");
		setActionDefinitionId("com.garmedor.ui.file.save"); //$NON-NLS-1$
		window = UiUtil.getActiveWindow();
		// The listener is registered on the window active at construction; dispose removes it from
		// that same stored window.
		window.getPartService().addPartListener(this);
	}

	// The active element as an IPersistable (if it is one)
	private IPersistable persistable;

	/**
	 * Listener that enables / disables the action when the modified state of
	 * the current persistable changes.
	 */
	private final IPropertyChangeListener onProp = e -> {

		if ("MODIFIED".equals(e.getProperty())) {
		// The field is read once into a local, so the null check and isModified see the same
		// object even if the field is replaced meanwhile.
		IPersistable p = persistable;
		if (p != null)
			setEnabled(p.isModified());
	}
};

/**
 * The listener moves only when the active persistable changes by identity, so one persistable
 * never gets onProp twice. The old one is unhooked before the field is overwritten; otherwise its
 * reference is lost and it keeps firing onProp.
 */
private void acquirePersistable() {
	IPersistable persistable = activePersistable(getActivePart());

			if (this.persistable != persistable) {
				if (this.persistable instanceof IPropertyChangeNotifier) {
				IPropertyChangeNotifier notifier = (IPropertyChangeNotifier) this.persistable;
				notifier.removePropertyListener(onProp);
			}

			this.persistable = persistable;

			if (this.persistable instanceof IPropertyChangeNotifier) {
				IPropertyChangeNotifier notifier = (IPropertyChangeNotifier) this.persistable;
				notifier.addPropertyListener(onProp);
			}
		}
	}

	@Override
public void dispose() {
	window.getPartService().removePartListener(this);
	if (persistable instanceof IPropertyChangeNotifier)
		((IPropertyChangeNotifier) persistable).removePropertyListener(onProp);
	persistable = null;
}

private IWorkbenchWindow window;

@Override
public void partActivated(IWorkbenchPart part) {
	super.partActivated(part);
	acquirePersistable();
	// acquirePersistable does not set enablement itself, so update has to follow it.
	update();
}

public void partDeactivated(IWorkbenchPart part) {
	super.partDeactivated(part);
	if (persistable instanceof IPropertyChangeNotifier) {
		IPropertyChangeNotifier p = (IPropertyChangeNotifier) persistable;
		p.removePropertyListener(onProp);
	}
	// Clearing the field means the next activation sees null as the old value and hooks onProp
	// again, even for the same persistable.
	persistable = null;
}

@Override
public Role role() {
	IWorkbenchPart editorPart = getActivePart();

	// Only a CompareEditor exposes a role; every other part, or one without a DeltaView adapter,
	// gives null.
	if (editorPart instanceof CompareEditor) {
		Object view = editorPart.getAdapter(DeltaView.class);
		if (view != null)
			return ((DeltaView) view).getFocusRole();
	}
	return null;
}

@Override
public void run() {
	IWorkbenchPart part = getActivePart();
	IPersistable element = activePersistable(part);
	if (element != null) {
		try {
			// An unmodified persistable is not saved. update then re-reads the state, so the
			// action greys out once the save clears the modified flag.
			if (element.isModified()) {
				element.doSave(new NullProgressMonitor());
				update();
			}
		} catch (IOException ex) {
			// IDoc failures reach the document boss; any other persistable's are shown here.
			if (element instanceof IDoc)
				App.instance().docBoss().handleDocException((IDoc) element, ex);
			else
				MessageDialog.openError(part.getSite().getShell(), "Save", ex.toString());
		}
	}
}

@Override
public void update() {
	// The persistable is resolved fresh from the active part rather than taken from the cached
	// field.
	IPersistable p = activePersistable(getActivePart());
	setEnabled(p != null && p.isModified());
}
}
