package com.garmedor.ui;

import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.script.Role;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Interface for providers of diff view content
 */
public interface IDiffViewContentProvider extends IContentProvider {

	/**
	 * Get the current image.
	 *
	 * @param doc the doc
	 * @param role the role
	 * @return the image
	 */
	public Image getImage(IDiffDoc doc, Role role);
	
	/**
	 * Determines if is editor's content is editable.
	 * N.B.: web browser view is not editable
	 * @param doc the doc
	 * @param role the role
	 * @return true, if is content editable
	 */
	public boolean isContentEditable(IDiffDoc doc, Role role);
	
}
