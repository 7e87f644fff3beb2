/*
 * Supplies a merge viewer, for each input and role, with an image and whether that side is
 * editable.
 */
package com.garmedor.ui;

import com.garmedor.ICompositeInput;
import com.garmedor.Role;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.graphics.Image;

public interface IMergeViewerContentProvider extends IContentProvider {
	Image getImage(ICompositeInput input, Role role);

	boolean isContentEditable(ICompositeInput input, Role role);
}
