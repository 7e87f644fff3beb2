/*
 * Keeps the single, sorted list of FILE and FOLDER comparison sessions and persists it as JSON.
 * add builds a session from a composite input's first triad, drops older sessions with identical
 * settings, sorts, trims each type to the maximum and fires ADDED. Every ADDED or REMOVED event
 * saves application state and attaches or detaches one shared listener on the session's preference
 * store; that listener saves state again when session preferences change. The maximum session
 * count follows the global preference and also sets the URI limit. fromJson restores sessions
 * without firing events, so it attaches that listener itself.
 */
package com.garmedor.sessions;

import com.garmedor.App;
import com.norvabex.io.FileType;
import com.garmedor.ICompositeInput;
import com.garmedor.IInput;
import com.garmedor.IOParams;
import com.garmedor.InputType;
import com.garmedor.PrefHelper;
import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.interfaces.ISessionBoss;
import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.StringHelper;
import com.norvabex.io.json.IJsonState;
import com.norvabex.io.json.JsonArray;
import com.norvabex.io.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public enum SessionBoss implements ISessionBoss, IJsonState {
	INSTANCE;
	
	/**
	 * Saves state only for keys the changed store contains, and skips the ignore-whitespace and
	 * ignore-delimiters keys.
	 */
	final IPropertyChangeListener prefLnr = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			IPreferenceStore store = (IPreferenceStore) event.getSource();
			String key = event.getProperty();
			
			if (store.contains(key)) {
				if (key.equals(PrefKey.C_IGNORE_WHITESPACE.toString())
						|| key.equals(PrefKey.C_IGNORE_DELIMITERS.toString())) {
					return;
				}
				App.instance().stateBoss().saveState();
			}
		}
	};
	
	/**
	 * Holds one entry per attachment of prefLnr, so a store shared by several sessions appears
	 * once for each of them.
	 */
	final List prefsWithPrefLnr = new ArrayList<>();
	
	/**
	 * IDENTITY compares listeners by reference, so adding the same instance twice registers it
	 * once.
	 */
	private transient ListenerList changeListeners = new ListenerList(ListenerList.IDENTITY);
	/**
	 * Zero or less means no limit, because trimSessions trims only when this is positive.
	 */
	private int maxSessionCount;
	/**
	 * Assigned only in setMaxSessionCount, where it is set equal to the session limit.
	 */
	private int maxUriCount;
	/**
	 * Re-sorted by the sessions' natural order after add and fromJson; trimming and recentUris
	 * depend on that order.
	 */
	private final List sessions = new ArrayList<>();
	
	private SessionBoss() {
		IPreferenceStore prefStore = GarmeDorPlugin.getDefault().getPreferenceStore();
		prefStore.addPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				String p = event.getProperty();
				if (PrefKey.C_MAX_SESSION_COUNT.toString().equals(p)) {
					IPreferenceStore source = (IPreferenceStore) event.getSource();
					setMaxSessionCount(source.getInt(p));
				}
			}
		});
		// The field starts at zero, so a stored zero leaves it unchanged and triggers no trim.
		setMaxSessionCount(prefStore.getInt(PrefKey.C_MAX_SESSION_COUNT.toString()));
		
		addListener(new IChangeListener() {
			@Override
			public void sessionsChange(ChangeEvent event) {
				// State is saved for every event, before the check for a missing preference store.
				App.instance().stateBoss().saveState();
				
				ISession session = event.session;
				IPreferenceStore prefStore = session.preferences();
				if(prefStore == null) {
					return;
				}
				
				switch(event.type) {
				case ADDED:
					prefStore.addPropertyChangeListener(prefLnr);
					prefsWithPrefLnr.add(prefStore);
					break;
				case REMOVED:
					prefsWithPrefLnr.remove(prefStore);
					// remove(Object) drops only one occurrence, so the listener stays attached
					// while another session still lists this store.
					if(prefsWithPrefLnr.indexOf(prefStore) == -1) {
						prefStore.removePropertyChangeListener(prefLnr);
					}
					break;
				default:
					break;
				}
				
			}
		});
		
	}
	
	@Override
	public ISession add(ICompositeInput composite) {
		FileType fileType = InputType.toFileType(composite.triadType(0));

		// Only the first triad is examined, and only FILE or FOLDER sessions are kept.
		if (fileType != FileType.FILE && fileType != FileType.FOLDER) {
			return null;
		}
		
		IInput[] triad = composite.triad(0);
		IOParams[] ioParams = new IOParams[triad.length];
		
		boolean valid = false;
		IOParams params = null;

		for (int i=0; i<triad.length; i++) {
			params = triad[i].getIOParams();
			ioParams[i] = params;
			// The OR makes one valid entry enough; for example, a triad of three with only the
			// ancestor valid is accepted.
			valid |= params.isValid();
		}

		if (!valid) {
			return null;
		}
		
		IPreferenceStore prefStore = composite.preferences();
		
		UUID compositeSessionId = composite.getSessionId();
		// A composite that already carries a session id keeps that session's name and filters when
		// that session is still registered.
		ISession existingSession = compositeSessionId != null ? get(compositeSessionId) : null;
		String sessionName = existingSession != null ? existingSession.getName() : null;
		
		UUID filtersId = null;
		if (existingSession != null) {
			filtersId = existingSession.filtersId();
		}
		if (filtersId == null) {
			filtersId = composite.filtersId();
		}
		
		ISession session = new Session(ioParams, prefStore, compositeSessionId, fileType, sessionName, filtersId);

		boolean added = sessions.add(session);
		if (added) {
			// Writing the new id back lets a later add of the same composite find this session by
			// id and keep its name and filters.
			if (compositeSessionId == null) {
				composite.setSessionId(session.id());
			}
			
			// Duplicates go first so they don't count against the limit; sorting precedes trimming
			// so the removed sessions are the last in sort order.
			removeDuplicates(session);
			Collections.sort(sessions);
			trimSessions(session.type());
			this.fireChange(ISessionBoss.ChangeEvent.Type.ADDED, session);
		}

		return added ? session : null;
	}
	
	@Override
	public void addListener(IChangeListener listener) {
		changeListeners.add(listener);
	}
	
	@Override
	public void clear() {
		IPreferenceStore globalPrefs = PrefHelper.getGlobalPrefs();
		
		boolean clearFav = globalPrefs.getBoolean(PrefKey.C_CLEAR_FAVORITES.toString());
		boolean clearFile = globalPrefs.getBoolean(PrefKey.C_CLEAR_FILE_SESSIONS.toString());
		boolean clearFolder = globalPrefs.getBoolean(PrefKey.C_CLEAR_FOLDER_SESSIONS.toString());
		
		// Walks backwards so removing by index never shifts an entry that has not been visited
		// yet.
		for(int i=sessions.size()-1; i>=0; i--) {
			ISession session = (ISession) sessions.get(i);
			
			// A session goes when its type's clear flag is set and it is either not a favorite or
			// favorites are cleared too; for example, with clearFile on and clearFav off, a
			// favorite FILE session stays.
			if (((clearFile && session.type() == FileType.FILE)
					|| (clearFolder && session.type() == FileType.FOLDER))
					&& (clearFav || !((ISession) sessions.get(i)).isFavorite())) {
				remove(i);
			}
		}
	}
	
	@Override
	public int count(FileType fileType) {
		int count = 0;
		for (ISession session : (List<ISession>) sessions) {
			if (session.type() == fileType) {
				count++;
			}
		}
		return count;
	}
	
	private void trimAll() {
		trimSessions(FileType.FILE);
		trimSessions(FileType.FOLDER);
	}
	
	private void trimSessions(FileType type) {
		if(maxSessionCount > 0) {
			int n = count(type);

			// Removes non-favorite sessions of the type from the end until the count reaches the
			// limit; with a limit of 10 and 12 FILE sessions, the last two non-favorites go.
			// Favorites are never removed, so the count can stay above the limit.
			for(int i=sessions.size()-1; i>=0 && n>maxSessionCount; i--) {
				ISession session = (ISession) sessions.get(i);
				
				if (session.type() == type && !session.isFavorite()) {
					remove(i);
					n--;
				}
			}
		}
	}
	
	void fireChange(ChangeEvent.Type type, ISession session) {
		// Dispatches over an array snapshot, so a listener may add or remove listeners during
		// dispatch.
		Object[] listeners = changeListeners.getListeners();
		ChangeEvent event = new ChangeEvent(this, type, session);
		
		for (Object object : listeners) {
			((IChangeListener) object).sessionsChange(event);
		}
	}
	
	@Override
	public void fromJson(Object obj) {
		JsonObject jsonObject = (JsonObject) obj;
		
		if (!jsonObject.has("sessions")) {
			return;
		}
		
		Object o = jsonObject.get("sessions");
		
		// "sessions" may hold an array or a single object, because toJson accumulates each session
		// under that one key.
		if (o instanceof JsonArray) {
			JsonArray array = (JsonArray) o;
			for(int i=0, length=array.length(); i<length; i++) {
				// Appends to any sessions already present, with no duplicate removal, trimming or
				// events.
				addFromJson(array.getJSONObject(i));
			}
		} else {
			addFromJson((JsonObject) o);
		}
		
		Collections.sort(sessions);
	}

	@Override
	public ISession get(String displayName) {
		for(ISession session: (List<ISession>) sessions) {
			// Returns the first session in sorted order with that name.
			if (session.getName().equals(displayName)) {
				return session;
			}
		}
		return null;
	}
	
	@Override
	public ISession get(FileType fileType, int index){
		// The index counts only sessions of that type; one outside that filtered list throws
		// IndexOutOfBoundsException.
		return (ISession) getAll(fileType).get(index);
	}
	
	@Override
	public ISession get(UUID sessionId) {
		for (ISession session : (List<ISession>) sessions) {
			// Compares by value, so any UUID instance with the same value matches.
			if (Objects.equals(session.id(), sessionId)) {
				return session;
			}
		}
		return null;
	}
	
	@Override
	public List getAll(FileType fileType) {
		List list = new ArrayList<>();
		
		for (ISession session: (List<ISession>) sessions){
			if (session.type() == fileType) {
				list.add(session);
			}
		}
		
		return list;
	}
	
	/**
	 * Checks whether both sessions have the same type and the same I/O parameters for every role.
	 */
	private boolean sameSettings(ISession otherSession, ISession session) {
		if (!otherSession.type().equals(session.type())) {
			return false;
		}

		for (Role role : Role.values()) {
			if (!otherSession.ioParams(role).equals(session.ioParams(role))) {
				return false;
			}
		}

		return true;
	}
	
	@Override
	public boolean isThreeWay(List sessions) {
		// Checks the list passed in, not the field, and is true as soon as one session has a
		// non-empty ancestor display URI.
		for(ISession session: (List<ISession>) sessions){
			if (!StringHelper.isEmpty(session.ioParams(Role.ANCESTOR).getDisplayUri())) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int maxCount() {
		return maxSessionCount;
	}
	
	@Override
	public int maxUriCount(){
		return maxUriCount;
	}
	
	@Override
	public List recentUris(FileType fileType, Role role) {
		List list = new ArrayList<>();
		
		int count = 0;
		for (ISession session : (List<ISession>) sessions) {
			// Takes at most maxUriCount URIs (all when it is zero or less), in sorted session order,
			// from sessions of the given type.
			if (session.type() == fileType && (maxUriCount <= 0 || count < maxUriCount)) {
				list.add(session.ioParams(role).getUri());
				count++;
			}
		}

		return list;
	}
	
	@Override
	public ISession remove(int index) {
		ISession session = (ISession) sessions.remove(index);
		if(session != null) {
			this.fireChange(ChangeEvent.Type.REMOVED, session);
			// The session's filters are removed only after listeners have seen REMOVED.
			App.instance().filterBoss().removeSessionFilters(session.id());
		}
		return session;
	}
	
	@Override
	public boolean remove(UUID sessionId) {
		ISession session = get(sessionId);
		
		// Like remove(int), fires REMOVED so state is saved and the listener is detached.
		if (session != null && sessions.remove(session)) {
			this.fireChange(ChangeEvent.Type.REMOVED, session);
			App.instance().filterBoss().removeSessionFilters(sessionId);
			return true;
		}
		
		return false;
	}
	
	@Override
	public void removeAll(List sessionsToRemove) {
		// Copies the argument so the caller's list is untouched and each matched entry can be
		// dropped, letting one entry remove at most one session, compared by reference.
		sessionsToRemove = new ArrayList<>(sessionsToRemove);
		for(int i=sessions.size()-1; i>=0; i--) {
			for(int j=sessionsToRemove.size()-1; j>=0; j--) {
				if (sessions.get(i) == sessionsToRemove.get(j)) {
					remove(i);
					sessionsToRemove.remove(j);
					break;
				}
			}
		}
	}
	
	@Override
	public void removeListener(ISessionBoss.IChangeListener listener) {
		changeListeners.remove(listener);
	}
	
	private void removeDuplicates(ISession session) {
		ISession oldSession;
		
		for(int i=sessions.size()-1; i>=0; i--) {
			oldSession = (ISession) sessions.get(i);
			
			// Removes directly rather than via remove(int), so the duplicate's filters are kept;
			// REMOVED still fires so its preference listener is detached.
			if(oldSession != session && sameSettings(oldSession, session)) {
				// With several duplicates, the backward walk visits the lowest index last, so the
				// new session ends with that session's name.
				session.setName(oldSession.getName());
				sessions.remove(i);
				this.fireChange(ChangeEvent.Type.REMOVED, oldSession);
			}
		}
	}
	
	private void addFromJson(JsonObject jsonObject) {
		Session session = new Session(jsonObject);
		
		IPreferenceStore prefStore = session.preferences();
		
		// No ADDED event fires here, so the listener and its tracking entry are added directly, as
		// the ADDED branch in the constructor would.
		prefStore.addPropertyChangeListener(prefLnr);
		prefsWithPrefLnr.add(prefStore);
		
		sessions.add(session);
	}
	
	@Override
	public void setMaxSessionCount(int maxSessionCount) {
		// Acts only on a change; lowering the limit from 20 to 10, for example, trims both types
		// right away.
		if (this.maxSessionCount != maxSessionCount) {
			this.maxSessionCount = maxSessionCount;
			this.maxUriCount = this.maxSessionCount;
			trimAll();
		}
	}
	
	@Override
	public void setMaxUriCount(int maxUriCount) {
	}
	
	@Override
	public int size() {
		return sessions.size();
	}
	
	@Override
	public Session[] toArray() {
		// The typed array lets callers get Session rather than ISession elements.
		return (Session[]) sessions.toArray(new Session[sessions.size()]);
	}
	
	@Override
	public void toJson(Object obj) {
		JsonObject jsonObject = (JsonObject) obj;
		
		for (ISession session : (List<ISession>) sessions) {
			JsonObject o = new JsonObject();
			jsonObject.accumulate("sessions", o);
			((IJsonState) session).toJson(o);
		}
	}
	
	@Override
	public int uriCount(FileType fileType) {
		int size = count(fileType);
		// Returns the smaller of the type's session count and maxUriCount, e.g. 12 sessions with a
		// limit of 10 gives 10; a limit of zero or less gives the session count.
		return maxUriCount <= 0 || size < maxUriCount ? size : maxUriCount;
	}
}
