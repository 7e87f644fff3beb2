/*
 * Declares one side of a comparison: a document bound to a role, with its resource, URI info and
 * content type. It carries flags for write access and snapshot state, and per-document
 * preferences.
 */
package com.garmedor.interfaces;

import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

import org.eclipse.jface.preference.IPreferenceStore;

public interface IDoc extends IElement
{
	public DocType docType();
	public Role role();
	public UriInfo uriInfo();
	public boolean isEmpty();	
	public IResource resource();
	public boolean isModifiable();
	public boolean canEverWrite();

	public boolean isWritable();

	public boolean isSnapshot();
	/**
	 * Stores a separate URI info for merged output, read back through getMergedUriInfo.
	 */
	public void setMergedUriInfo(UriInfo mergedUri);
	public UriInfo getMergedUriInfo();
	void allowReadOnlyEdit(boolean allow);
	void setUriInfoError(Throwable e);

	ContentType contentType();
	
	public void dispose();	
	public IPreferenceStore preferences();

	/**
	 * Lets a document prime an empty editor placeholder. Does nothing by default.
	 */
	default void primeEmptyEditorPlaceholder(String text)
	{
	}
	
	public void clear();
}
