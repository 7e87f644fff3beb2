/*
 * Keeps the set of compare sessions. Sessions are added from a diff document, looked up by UUID,
 * UUID text, or file type and index, listed, and removed. The set also tracks recent URIs per file
 * type and role. Registered listeners receive a ChangeEvent that names the source, the kind of
 * change and the affected session.
 */
package com.garmedor.interfaces;

import com.garmedor.IDiffDoc;
import com.garmedor.Role;
import com.garmedor.UriInfo;
import com.garmedor.sessions.ISession;
import com.norvabex.io.FileType;

import java.util.List;
import java.util.UUID;

public interface ISessionBoss {

	/**
	 * An immutable notification; all three fields are final and are set only in the constructor.
	 */
	class ChangeEvent {
		public enum Type {
			ADDED,
			FAVORITE_CHANGED,
			NAME_CHANGED,
			REMOVED,
		}

		public final ISession session;
		public final ISessionBoss source;
		public final Type type;

		public ChangeEvent(ISessionBoss source, Type type, ISession session) {
			this.source = source;
			this.type = type;
			this.session = session;
		}
	}

	interface IChangeListener {
		void sessionsChange(ChangeEvent event);
	}

	ISession add(IDiffDoc sessionDoc);

	void addListener(IChangeListener listener);

	void clear();

	int count(FileType fileType);

	ISession get(FileType fileType, int ix);

	ISession get(UUID sessionId);
	/**
	 * Looks up a session by the text form of its UUID instead of a UUID object.
	 */
	ISession get(String uuidText);

	List<ISession> getAll();

	List<ISession> getAll(FileType fileType, boolean sorted);

	/**
	 * Reports whether the given selection of sessions is three-way.
	 */
	boolean isThreeWay(List<ISession> selSessions);

	int maxCount();

	int maxUriCount();

	List<UriInfo> recentUriInfos(FileType fileType, Role role);

	List<String> recentUris(FileType fileType, Role role);

	boolean remove(UUID sessionId);

	void removeAll(final List<ISession> sessions);

	void removeListener(IChangeListener listener);

	int uriCount(FileType fileType);
}
