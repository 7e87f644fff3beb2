/*
 * A singleton that keeps three kinds of filter sets: built-in factory sets, user-editable defaults
 * per document type, and per-session sets keyed by UUID. Only the defaults are read from and
 * written to JSON. Factory sets for FOLDER and TEXT are built lazily, once each, under
 * double-checked locks. Defaults are copied from the factory set when missing or empty, and
 * otherwise gain any factory built-in whose json id they lack. Each registered session set gets a
 * listener that saves app state on every change. Creating, cloning and loading go through
 * marshalFilterWork, so they run on the UI thread, or inline when already there or during startup
 * restore.
 */
package com.garmedor;

import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilterBoss;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFiltersListener;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.PathFilter;
import com.garmedor.text.Filters;
import com.garmedor.text.TextFilter;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.regex.RegexUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public enum FilterBoss implements IFilterBoss, IJsonState {
	INSTANCE;
	
	private static final Logger LOG = LoggerFactory.getLogger(FilterBoss.class);

	/**
	 * The editable defaults per document type: filled by fromJson, setDefaultFilters and factory
	 * provisioning, and written out by toJson.
	 */
	Map<DocType, IFilters> defFilters = new Hashtable<>(2);
	/**
	 * Built-in sets per document type, filled lazily by getFactoryDefaultFilters for FOLDER and
	 * TEXT or directly by setFactoryDefaultFilters.
	 */
	Map<DocType, IFilters> factoryFilters = new Hashtable<>(2);
	/**
	 * Holds the save-state listener attached to each session set, under the same UUID as
	 * sessionFilters, so removeSessionFilters can detach it.
	 */
	Map<UUID, IFiltersListener> filterListeners = new Hashtable<>();
	Map<UUID, IFilters> sessionFilters = new Hashtable<>();

	private final Object folderFactoryInitLock = new Object();
	private final Object textFactoryInitLock = new Object();
	/**
	 * Volatile so that the unlocked first check sees a true written under the lock by another
	 * thread.
	 */
	private volatile boolean folderDefaultsInitialized;
	private volatile boolean textDefaultsInitialized;

	@Override
	public void addSessionFilters(final IFilters filters) {
		if (filters == null)
			throw new NullPointerException("filters");
		UUID id = filters.id();
		// A set whose id is already registered replaces the earlier entry.
		sessionFilters.put(id, filters);
		if (LOG.isInfoEnabled()) LOG.info("Adding session filters: " + id + " size:" + sessionFilters.size());
		// Every change to the registered set triggers a full app state save.
		IFiltersListener onFilter = new IFiltersListener() {
			@Override
			public void filtersChanged(Set<? extends IFilter> filters) {
				App.instance().stateBoss().saveState();
			}
		};
		filters.addFilterListener(onFilter);
		filterListeners.put(id, onFilter);
	}
	
	@Override
	public IFilters cloneSessionFilters(IFilters filters, DocType docType) {
		return marshalFilterWork(() -> {
			// For structure types, the folder defaults first take the text defaults' current
			// entries. The clone itself copies only the given filters.
			if (docType.isStructure()) syncFolderTextFiltersFromDefaults_UI();
			IFilters clones = new Filters(filters.getAllAsList(), docType);
			addSessionFilters(clones);
			return clones;
		});
	}
	
	@Override
	public IFilters createSessionFilters(final DocType type) {
		return marshalFilterWork(() -> {
			if (type.isStructure()) syncFolderTextFiltersFromDefaults_UI();
			// getDefaultFilters provisions from the factory set first. The result is an empty set
			// only when the type has neither a default nor a factory set.
			IFilters defaultOrFactory = getDefaultFilters(type);
			if (defaultOrFactory == null) defaultOrFactory = getFactoryDefaultFilters(type);
			IFilters filters;
			if (defaultOrFactory != null) filters = new Filters((Filters)defaultOrFactory);
			else filters = new Filters(Collections.emptyList(), type);
			addSessionFilters(filters);
			return filters;
		});
	}

	@Override
	public void fromJson(final JsonReader jr) throws IOException {
		// marshalFilterWork wraps checked exceptions in RuntimeException, so the IOException is
		// captured here and rethrown unwrapped to the caller.
		final IOException[] thrown = new IOException[1];
		marshalFilterWork(() -> {
			try {
				fromJsonImpl(jr);
			}
			catch (IOException e) {
				thrown[0] = e;
			}
			return null;
		});
		if (thrown[0] != null)
			throw thrown[0];
	}


	/**
	 * Runs filter work on the UI thread; runs it directly when already on the UI thread
	 * or while the startup restore is active.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T marshalFilterWork(final Callable<T> work) {
		// Here and in the startup branch, any exception from the work is rethrown wrapped in a
		// RuntimeException.
		if (UiExecutor.instance().isUiThread()) {
			try {
				return work.call();
			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		// During startup restore, the work runs on the calling thread instead of waiting for the
		// UI thread.
		if (StateBoss.isStartupRestoreActive()) {
			try {
				return work.call();
			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		// Otherwise UiExecutor.call runs the work on the UI thread and returns its result.
		return UiExecutor.instance().call(work);
	}


	private void fromJsonImpl(final JsonReader jr) throws IOException {
		jr.beginObject();
		while (jr.hasNext()) {
			String key = jr.nextName();
			// Only the FOLDER and TEXT keys are read, each replacing that type's defaults. Other
			// keys are logged and their values skipped, so the reader stays positioned on the next
			// name.
			if (key.equals(DocType.FOLDER.toJson())) 
				defFilters.put(DocType.FOLDER, new Filters(jr, DocType.FOLDER));
			else if (key.equals(DocType.TEXT.toJson())) 
				defFilters.put(DocType.TEXT, new Filters(jr, DocType.TEXT));
			else {
				if (LOG.isWarnEnabled()) LOG.warn("Unknown JSON key: " + key);
				jr.skipValue();
			}
		}
		jr.endObject();
		// After loading, missing or empty defaults are refilled from the factory sets, and
		// built-ins absent from the saved sets are merged in.
		ensureDefaultFiltersProvisioned(DocType.TEXT);
		ensureDefaultFiltersProvisioned(DocType.FOLDER);
	}

	
	@Override
	public IFilters getDefaultFilters(DocType docType) {
		if (docType == null) 
			throw new NullPointerException("docType");
		// Provisioning runs on every read, so whenever a factory set exists the caller never gets
		// a missing or empty default.
		ensureDefaultFiltersProvisioned(docType);
		return defFilters.get(docType);
	}

	private void ensureDefaultFiltersProvisioned(DocType docType) {
		IFilters factory = getFactoryDefaultFilters(docType);
		if (factory == null)
			return;
		IFilters current = defFilters.get(docType);
		// An empty set counts as missing. For example, saved JSON with an empty text list is
		// replaced by a copy of all five text built-ins.
		if (current == null || current.getAllAsList().isEmpty()) {
			defFilters.put(docType, new Filters((Filters)factory));
			return;
		}
		// Otherwise the user's entries are kept and only absent built-ins are appended.
		mergeMissingFactoryBuiltIns((Filters)current, (Filters)factory);
	}

	private static void mergeMissingFactoryBuiltIns(Filters current, Filters factory) {
		for (IFilter builtIn : factory.getAllAsList()) {
			String jsonId = builtIn.jsonId();
			// Filters without a json id are never merged. A built-in whose id is already present
			// keeps the user's version, including its enabled state, and an added clone keeps the
			// factory's enabled flag.
			if (jsonId != null && current.get(jsonId) == null)
				current.add(builtIn.clone(builtIn.isEnabled()));
		}
	}

	private void syncFolderTextFiltersFromDefaults_UI() {
		IFilters folder = defFilters.get(DocType.FOLDER);
		IFilters text = defFilters.get(DocType.TEXT);
		// Nothing happens until both FOLDER and TEXT have defaults.
		if (folder != null && text != null)
			folder.updateAllOfType(text.getAllAsList(), DocType.TEXT);
	}
	
	@Override
	public IFilters getFactoryDefaultFilters(DocType type) {
		// Only FOLDER and TEXT have built-ins. Other types return whatever
		// setFactoryDefaultFilters stored, or null.
		if (type == DocType.FOLDER)
			ensureFolderFactoryDefaultFilters();
		else if (type == DocType.TEXT)
			ensureTextFactoryDefaultFilters();
		return factoryFilters.get(type);
	}

	private void ensureTextFactoryDefaultFilters() {
		// The fast path skips the lock once initialized. The second check under the lock stops two
		// threads from installing the defaults twice.
		if (textDefaultsInitialized)
			return;
		synchronized (textFactoryInitLock) {
			if (textDefaultsInitialized)
				return;
			installBuiltInTextFactoryDefaults();
			textDefaultsInitialized = true;
		}
	}

	private void installBuiltInTextFactoryDefaults() {
		List<IFilter> list = new ArrayList<>(5);
		// Each built-in carries a json id, such as "t1" or "ti2", which
		// mergeMissingFactoryBuiltIns uses to match saved filters.
		list.add(new TextFilter("^[ \t\\x0B\f]*$", TextFilter.Target.LINES, false, Msg.RegexFilter_blankLines, "t1"));
		list.add(new TextFilter("//.*$", TextFilter.Target.CHARS, false, Msg.RegexFilter_cppComments, "t2"));
		list.add(new TextFilter("\\$(Author|Date|Header|Id|Locker|Name|RCSfile|Revision|Source|State):[^$]*\\$", TextFilter.Target.CHARS, false, Msg.RegexFilter_cvsComments, "t3"));
		list.add(new TextFilter("[\\n\\r\\f\\x0B]$", TextFilter.Target.CHARS, true, Msg.RegexFilter_ignoreEndings, "ti1"));
		list.add(new TextFilter("[ \\t]*", TextFilter.Target.CHARS, false, Msg.RegexFilter_ignoreWhitespace, "ti2"));
		// setFactoryDefaultFilters also seeds the defaults with a copy when this type has none
		// yet.
		setFactoryDefaultFilters(new Filters(list, DocType.TEXT));
	}

	private void ensureFolderFactoryDefaultFilters() {
		if (folderDefaultsInitialized)
			return;
		synchronized (folderFactoryInitLock) {
			if (folderDefaultsInitialized)
				return;
			installBuiltInFolderFactoryDefaults();
			folderDefaultsInitialized = true;
		}
	}

	private void installBuiltInFolderFactoryDefaults() {
		List<IFilter> list = new ArrayList<>(6);
		PathFilter filter = new PathFilter(FolderFilter.Action.INCLUDE, FolderFilter.Target.BOTH, "*", false, false, true, "f1");
		list.add(filter);
		// Each pattern array is joined with the regex sub-expression separator into a single
		// pattern string.
		filter = new PathFilter(FolderFilter.Action.INCLUDE, FolderFilter.Target.FILES, StringUtil.join(PathFilter.INCLUDE_FILES, RegexUtil.SUB_EXPRESSION_SEPARATOR), false, false, false, "f2");
		list.add(filter);
		filter = new PathFilter(FolderFilter.Action.EXCLUDE, FolderFilter.Target.FILES, StringUtil.join(PathFilter.EXCLUDE_FILES, RegexUtil.SUB_EXPRESSION_SEPARATOR), false, false, false, "f3");
		list.add(filter);
		filter = new PathFilter(FolderFilter.Action.EXCLUDE, FolderFilter.Target.FOLDERS, StringUtil.join(PathFilter.EXCLUDE_FOLDERS, RegexUtil.SUB_EXPRESSION_SEPARATOR), false, false, true, "f4");
		list.add(filter);
		// The f5 built-in exists only on OS X, so merging adds it to saved folder defaults only
		// there.
		if (OS.OSX) {
			filter = new PathFilter(FolderFilter.Action.EXCLUDE, FolderFilter.Target.FILES, StringUtil.join(PathFilter.EXCLUDE_SYS_FILES_OSX, RegexUtil.SUB_EXPRESSION_SEPARATOR), false, false, true, "f5");
			list.add(filter);
		}
		setFactoryDefaultFilters(new Filters(list, DocType.FOLDER));
	}
	
	@Override
	public IFilters getSessionFilters(UUID uuid) {
		// A null id returns null rather than reaching the Hashtable, which rejects null keys.
		return uuid != null ? sessionFilters.get(uuid) : null;
	}
	
	@Override
	public boolean removeSessionFilters(IFilters filters) {
		return removeSessionFilters(filters.id());
	}
	
	@Override
	public boolean removeSessionFilters(UUID id) {
		// An unknown or already removed id returns false and changes nothing.
		IFilters filters = sessionFilters.get(id);
		if (filters != null) {
			IFiltersListener listener = filterListeners.get(id);
			// The save-state listener is detached before both map entries are dropped, so later
			// edits to a removed set no longer save state.
			filters.removeFilterListener(listener);
			filterListeners.remove(id);
			sessionFilters.remove(id);
			if (LOG.isInfoEnabled()) LOG.info("Removing session filters: " + id + " size:" + sessionFilters.size());
			return true;
		}
		return false;
	}

	@Override
	public void setDefaultFilters(IFilters filters) {
		// Stores the given instance itself, replacing any earlier default for its type.
		defFilters.put(filters.docType(), filters);
	}
	
	@Override
	public void setFactoryDefaultFilters(IFilters filters) {
		DocType docType = filters.docType();
		factoryFilters.put(docType, filters);
		// The defaults get a copy only when the type has none, so installing a factory set never
		// overwrites existing defaults, and the defaults are a separate instance from the factory
		// set.
		if (!defFilters.containsKey(docType))
			defFilters.put(docType, new Filters((Filters)filters));
	}
	
	@Override
	public void toJson(JsonWriter jw) throws IOException {
		IFilters filters = null;
		// Sets are read through getDefaultFilters, so they are provisioned before being written.
		// endObject in finally closes the object even when writing a set fails.
		jw.beginObject();
		try {
			filters = getDefaultFilters(DocType.FOLDER);
			if (filters != null) {
				jw.name(DocType.FOLDER.toJson());
				((IJsonState)filters).toJson(jw);
			}
			filters = getDefaultFilters(DocType.TEXT);
			if (filters != null) {
				jw.name(DocType.TEXT.toJson());
				((IJsonState)filters).toJson(jw);
			}
		}
		finally {
			jw.endObject();
		}
	}
}
