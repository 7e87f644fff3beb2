/*
 * Holds one saved view session: file type, an array of UriInfo entries indexed by Role, a
 * preference store, an optional filters id, plus name, creation date, favorite and open flags. A
 * session is either rebuilt from a JSON object, which also registers its filters with the
 * application's filter boss, or built from live values. toJson writes the same keys the JSON
 * constructor reads and fetches the filters back by id. Favorite and name changes notify the
 * session boss, and sessions sort newest first.
 */
package com.garmedor.sessions;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.PrefHelper;
import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoFactory;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ISessionBoss;
import com.garmedor.text.Filters;
import com.garmedor.ui.UiUtil;
import com.norvabex.StringUtil;
import com.norvabex.io.FileType;
import com.norvabex.io.json.IJsonState;
import com.norvabex.io.json.JsonArray;
import com.norvabex.io.json.JsonException;
import com.norvabex.io.json.JsonObject;

import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

/**
 * Helps to store and load file-view-sessions
 */
public class Session implements ISession, IJsonState {
	private UriInfo[] uriInfos;
	private IPreferenceStore prefs;
	private FileType type;
	private UUID filtersId;

	private boolean favorite = false;
	private long date;
	private String name = "";
	private UUID id = UUID.randomUUID();
	private boolean open;

	/**
	 * Expects a JsonObject. "tp" is read first because the uri infos are built for that type. No
	 * id key is read, so the session keeps the random id from the field initializer.
	 */
	public Session(Object object) throws JsonException {
		JsonObject jsSession = (JsonObject) object;
		type = FileType.fromString(jsSession.getString("tp"));
		uriInfos = UriInfoFactory.createTriadFromJson(jsSession, type);
		prefs = PrefHelper.createSessionPrefs();

		name = jsSession.getString("nm");
		date = jsSession.getLong("dt");
		// "fav" and "op" are optional and default to false, matching toJson, which writes them
		// only when true.
		favorite = jsSession.has("fav") ? jsSession.getBoolean("fav") : false;
		open = jsSession.has("op") ? jsSession.getBoolean("op") : false;

		JsonObject jsPrefs = jsSession.getJsonObject("prefs");
		Enumeration<String> prefIt = jsPrefs.keys();
		while (prefIt.hasMoreElements()) {
			String key = prefIt.nextElement();
			// Each value is passed through PrefKey.deminify, the counterpart of the PrefKey.minify
			// call in toJson, and stored as a string.
			prefs.putValue(key, PrefKey.deminify(key, jsPrefs.get(key)).toString());
		}
		// Folder sessions get folder filters; every other file type gets text filters.
		DocType docType = (type == FileType.FOLDER) ? DocType.FOLDER : DocType.TEXT;

		// Without a "filters" key, filtersId stays null and no filters are registered.
		if (jsSession.has("filters")) {
			IFilters filters = new Filters(jsSession.getJsonArray("filters"), docType);
			filtersId = filters.id();
			assert filtersId != null;
			App.instance().filterBoss().addSessionFilters(filters);
		}
	}

	/**
	 * @param id if this is null, a new id will be created
	 */
	public Session(UriInfo[] triad, IPreferenceStore prefs, UUID id, FileType type, String name, UUID filtersId) {
		// The array is cloned so later changes to the caller's array don't affect this session;
		// the UriInfo objects themselves are shared.
		uriInfos = triad.clone();
		this.prefs = prefs;
		this.type = type;
		this.name = StringUtil.getSafeString(name);
		date = System.currentTimeMillis();
		this.id = (id != null) ? id : UUID.randomUUID();

		this.filtersId = filtersId;

		// A session built from live values counts as open and carries the current time as its
		// date.
		open = true;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#compareTo(com.garmedor.sessions.ISession)
	 */
	@Override
	public int compareTo(ISession other) {
		// Orders by descending date, so newer sessions sort first, e.g. this date 200 against
		// another's 100 returns -1.
		long otherDate = other.date();
		if (date < otherDate) {
			return 1;
		} else {
			if (date > otherDate)
				return -1;
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#date()
	 */
	@Override
	public long date() {
		return date;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#filtersId()
	 */
	@Override
	public UUID filtersId() {
		return filtersId;
	}

	@Override
	public void fromJson(Object object) throws JsonException {
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#id()
	 */
	@Override
	public UUID id() {
		return id;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#isFavorite()
	 */
	@Override
	public boolean isFavorite() {
		return favorite;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#isOpen()
	 */
	@Override
	public boolean isOpen() {
		return open;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#preferences()
	 */
	@Override
	public IPreferenceStore preferences() {
		return prefs;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#setFavorite(boolean)
	 */
	@Override
	public void setFavorite(boolean favorite) {
		// The change event is fired only when the flag actually changes.
		if (this.favorite != favorite) {
			this.favorite = favorite;
			((SessionBoss) App.instance().sessionBoss()).fireSessionsChange(ISessionBoss.ChangeEvent.Type.FAVORITE_CHANGED, this);
		}
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#setName(java.lang.String)
	 */
	@Override
	public boolean setName(String name) {
		final SessionBoss sessionBoss = (SessionBoss) App.instance().sessionBoss();
		// An empty name is rejected without any change.
		if (StringUtil.isEmpty(name)) {
			return false;
		}

		// names must be unique among sessions of the same type
		for (ISession session : sessionBoss.getAll(this.type(), false)) {
			if (session.getName().equals(name)) {
				return false;
			}
		}

		if (!this.name.equals(name) && !StringUtil.isEmpty(name)) {
			this.name = name;

			// Listeners are notified directly on the display thread; from other threads the event
			// is queued with asyncExec and skipped if the display has been disposed by then. In
			// that case true is returned before listeners run.
			final Display display = UiUtil.display();
			if (Thread.currentThread().equals(display.getThread())) {
				sessionBoss.fireSessionsChange(ISessionBoss.ChangeEvent.Type.NAME_CHANGED, this);
			} else {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!display.isDisposed()) {
							sessionBoss.fireSessionsChange(ISessionBoss.ChangeEvent.Type.NAME_CHANGED, Session.this);
						}
					}
				});
			}
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#setOpen(boolean)
	 */
	@Override
	public void setOpen(boolean open) {
		// Unlike the favorite and name setters, this fires no change event.
		this.open = open;
	}

	@Override
	public void toJson(Object object) throws JsonException {
		JsonObject jsSession = (JsonObject) object;

		jsSession.put("tp", type());
		jsSession.put("nm", getName());
		jsSession.put("dt", date());
		if (favorite) {
			jsSession.put("fav", favorite);
		}
		if (open) {
			jsSession.put("op", open);
		}
		JsonObject jsUriInfo = new JsonObject();
		jsSession.put("io", jsUriInfo);
		// Writes one object per role under "io", keyed by the role's name, and skips roles whose
		// uri is empty. uriInfos needs an entry at every role's index.
		for (Role role : Role.values()) {
			UriInfo uriInfo = uriInfos[role.index()];
			if (uriInfo.uri().length() > 0) {
				JsonObject jsRole = new JsonObject();
				jsUriInfo.put(role.toString(), jsRole);

				uriInfo.toJson(jsRole);
			}
		}

		JsonObject jsPrefs = new JsonObject();
		jsSession.put("prefs", jsPrefs);
		// Only the keys in PrefKey.sessionPrefKeys are saved, each minified.
		List<PrefKey> prefKeys = PrefKey.sessionPrefKeys();
		for (PrefKey prefKey : prefKeys) {
			String key = prefKey.toString();
			jsPrefs.put(key, PrefKey.minify(key, prefs.getString(key)));
		}

		// Filters are written only if the filter boss still holds a set for filtersId.
		IFilters filters = App.instance().filterBoss().getSessionFilters(filtersId);
		if (filters != null) {
			JsonArray jsaFilters = new JsonArray();
			jsSession.put("filters", jsaFilters);
			((IJsonState) filters).toJson(jsaFilters);
		}
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#toString()
	 */
	@Override
	public String toString() {
		// Produces the uri infos in array order, comma separated inside brackets, e.g. "[a, b,
		// c]".
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		final int uiCount = uriInfos.length;
		for (int uiIx = 0; uiIx < uiCount; uiIx++) {
			sb.append(uriInfos[uiIx]);
			if (uiIx < uiCount - 1) {
				sb.append(',').append(' ');
			}
		}
		sb.append(']');
		return sb.toString().trim();
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#type()
	 */
	@Override
	public FileType type() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#uriInfo(com.garmedor.Role)
	 */
	@Override
	public UriInfo uriInfo(Role role) {
		return uriInfos[role.index()];
	}

	/* (non-Javadoc)
	 * @see com.garmedor.sessions.ISession#uriInfos()
	 */
	@Override
	public UriInfo[] uriInfos() {
		// Returns a copy of the array so callers can't replace entries, unlike uriInfo, which
		// returns a single entry directly.
		return uriInfos.clone();
	}
}
