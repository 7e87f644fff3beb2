package com.garmedor.differencer.range;

import com.garmedor.script.Role;

import java.util.Date;

import org.eclipse.jface.text.IDocument;

public interface IDiffProvider {
	/**
	 * @return The ranges from diffing two documents.
	 */
	public DiffRange[] getDiffs();
	
	
	/**
	 * @param role One of {@link Role#ONE} or {@link Role#TWO}.
	 * @return The document for the left or right hand side if the file is editable,
	 *         otherwise <code>null</code>.
	 */
	public IDocument document(Role role);
	
	
	/**
	 * @param role One of {@link Role#ONE} or {@link Role#TWO}.
	 * @return The last modified timestamp.
	 */
	public Date getLastModified(Role role);
	
	
	/**
	 * @param role One of {@link Role#ONE} or {@link Role#TWO}.
	 * @return The file name for this document provider.
	 */
	public String getName(Role role);
}
