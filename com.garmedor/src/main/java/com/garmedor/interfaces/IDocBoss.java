/*
 * Declares the manager of comparison documents. It creates them from a builder, from JSON state or
 * from a content type, looks them up by id or by file type and number, and removes them. It also
 * tracks recent URIs per file type and role, saves open editors and routes document exceptions.
 * Changes are reported to IDeltaDocStateListener instances as a ChangeEvent naming the source
 * manager and the kind of change.
 */
package com.garmedor.interfaces;

import com.garmedor.DeltaDoc;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.UUID;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;

public interface IDocBoss
{
	/**
	 * Immutable event: both fields are final and set once in the constructor.
	 */
	public static class ChangeEvent
	{
		public enum Type
		{
			ADDED,
			FAVORITE,
			NAME,
			REMOVED
		}

		public final IDocBoss source;
		public final Type type;
		
		public ChangeEvent(IDocBoss source, Type type)
		{
			this.source = source;
			this.type = type;
		}
	}
	
	/**
	 * Callback for the addListener and removeListener pair below; receives each ChangeEvent the
	 * manager sends.
	 */
	public static interface IDeltaDocStateListener
	{
		public void deltaDocChanged(ChangeEvent changeEvent);
	}

	public NavigableSet<IDeltaDoc> getAll(FileType fileType, boolean make);
	public List<IDeltaDoc> getAll();
	public int getTotalCount();
	public boolean saveEditor(IEditorPart editorPart);
	public boolean saveEditors(IEditorPart[] dirtyEditors);
	public boolean saveEditors(IWorkbenchWindow workbenchWindow);
	public IDeltaDoc get(Object diffDocId);
	public IDeltaDoc get(UUID docId);
	public IDeltaDoc get(FileType fileType, int number);
	
	public IDeltaDoc create(DeltaDoc.Builder builder, boolean trigger);
	public IDeltaDoc create(JsonReader reader, String version) throws IOException;
	public IDeltaDoc create(ContentType contentType);
	public IDeltaDoc create(ContentType contentType, Map<Role, String> extensions);
	public IDeltaDoc createLinkedDoc(IDeltaDoc sourceDeltaDoc, Map<Role, UriInfo> uriInfos);
	public int count(FileType fileType);
	public boolean remove(IDeltaDoc deltaDoc);
	public void remove(Set<FileType> fileTypes, boolean trigger);
	public boolean remove(UUID id) throws NullPointerException;
	public void removeAll(Set<IDeltaDoc> deltaDocs);
	
	public boolean hasThreeWay(Set<IDeltaDoc> deltaDocs);
	
	public int uriCount(FileType fileType);
	public int maxUriCount();
	public List<String> recentUris(FileType fileType, Role role);
	public List<UriInfo> recentUriInfos(FileType fileType, Role role);
	
	public void addListener(IDeltaDocStateListener listener);
	public void removeListener(IDeltaDocStateListener listener);
	
	/**
	 * Batch form of handleDocException, taking a map from each document to the exception it
	 * raised.
	 */
	public void handleDocExceptions(Map<IDoc, Exception> exceptions);
	void handleDocException(IDoc doc, Exception exception);
}
