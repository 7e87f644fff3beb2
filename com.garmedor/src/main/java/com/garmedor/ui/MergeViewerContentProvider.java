/*
 * Answers a merge viewer's questions about one side of a composite input, always using the input
 * at index 0 for the given role: its image, and whether its content may be edited. The dispose and
 * input-change callbacks do nothing.
 */
package com.garmedor.ui;

import com.garmedor.ICompositeInput;
import com.garmedor.IInput;
import com.garmedor.InputType;
import com.garmedor.PrefKey;
import com.garmedor.Role;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class MergeViewerContentProvider implements IMergeViewerContentProvider {
	
	@Override
	public void dispose() {
	}

	@Override
	public Image getImage(ICompositeInput compositeInput, Role role) {
		return compositeInput.input(0, role).getImage();
	}

	@Override
	public boolean isContentEditable(ICompositeInput compositeInput,
			Role role) {
		// A preview input is never editable; otherwise the F_ALLOW_READONLY_EDIT preference, when
		// set, makes even a read-only input editable.
		IInput input = compositeInput.input(0, role);
		if (input.getType() == InputType.PREVIEW)
			return false;
		boolean allowReadOnly = compositeInput.preferences().getBoolean(PrefKey.F_ALLOW_READONLY_EDIT.toString());
		if (allowReadOnly)
			return true;
		return !input.isReadOnly();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
