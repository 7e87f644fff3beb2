package com.garmedor.ui;

import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.script.Role;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class DiffViewContentProvider implements IDiffViewContentProvider {
	/**
	 * Creates the content provider.
	 */
	public DiffViewContentProvider() {
	}

	public void dispose() {
	}

	public Image getImage(IDiffDoc model, Role side) {
		return model.doc(0, side).getImage();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Determines whether the given side of the difference document is editable.
	 * 
	 * @param diffModel
	 * @param side
	 * 
	 * @return true for non-preview documents if the doc is writable or if it is
	 *         not writable but
	 *         <code>PrefKey.F_ALLOW_READONLY_EDIT.toString()</code> is true.
	 */
	public boolean isContentEditable(IDiffDoc diffModel, Role side) {
		// Only the first triad's document is checked for the side.
		final IDoc doc = diffModel.doc(0, side);
		if (doc.docType() == DocType.PREVIEW)
			return false;
		// With the read-only edit preference on, any non-preview document is editable even when it
		// is not writable.
		return diffModel.preferences().getBoolean(
				PrefKey.F_ALLOW_READONLY_EDIT.toString())
				|| doc.isWritable();
	}
}
