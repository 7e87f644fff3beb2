/*
 * Saved comparison session holding ids, a name, favorite and open flags, a file type, per-role URI
 * info and its own preference store. Sessions are comparable with each other.
 */
package com.garmedor.sessions;

import com.garmedor.Role;
import com.garmedor.UriInfo;
import com.norvabex.io.FileType;

import java.util.UUID;

import org.eclipse.jface.preference.IPreferenceStore;

public interface ISession extends Comparable<ISession> {
	
	long date();

	UUID filtersId();

	String getName();

	UUID id();

	boolean isFavorite();

	boolean isOpen();

	IPreferenceStore preferences();

	void setFavorite(boolean bool);

	boolean setName(String newName);

	void setOpen(boolean bool);

	FileType type();
	
	UriInfo uriInfo(Role role);
	
	UriInfo[] uriInfos();
}
