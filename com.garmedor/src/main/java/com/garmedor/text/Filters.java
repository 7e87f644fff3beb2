/*
 * Keeps the ordered filter list of one document, notifies listeners when it changes, and saves and
 * loads it as JSON. Filters come in three ways: the JSON constructor, where readFilter either
 * clones a factory default named by "jid" or rebuilds the filter through Builder.build; the list
 * constructor, which clones the filters that shouldCloneFilter accepts; or the add, replace and
 * remove methods. Most of these mutators report their changes through fireChanged, which hands a
 * snapshot to each listener on the UI thread. matches and moveUpDown only look at folder filters.
 * When several folder filters match, the one latest in the list decides.
 */
package com.garmedor.text;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.Pre;
import com.garmedor.PrefKey;
import com.garmedor.StateBoss;
import com.garmedor.interfaces.Comparison;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFiltersListener;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.script.AlignFilter;
import com.garmedor.script.AttributeFilter;
import com.garmedor.script.Filter;
import com.garmedor.script.PathFilter;
import com.garmedor.script.Resource;
import com.garmedor.script.SizeFilter;
import com.garmedor.script.SizeUnit;
import com.garmedor.script.TimeFilter;
import com.garmedor.structure.FolderFilter;
import com.norvabex.eclipse.util.TimeUnit;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.io.IFile;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Implementation of {@link IFilters}. Filters are created from persisted JSON through the {@link Builder},
 * and changes are pushed through to registered listeners.
 */
public class Filters extends EventManager implements IFilters, IJsonState {

	/**
	 * Collects persisted fields in whatever order readFilter meets their keys, then build()
	 * chooses the concrete class. Enabled starts true, strings start empty and flags start false,
	 * while unset enum and target fields stay null.
	 */
	public static class Builder {

		private boolean absolute = false;
		private FolderFilter.Action action;
		private com.garmedor.structure.AttributeFilter.Attribute attrib;
		private boolean caseSensitive = false;
		private long daysAgo = 0;
		private String description = "";
		private boolean enabled = true;
		private String exp = "";
		private String exp2 = "";
		private boolean regexType = false;
		private long size;
		private String strRelation;
		private String strTarget;
		private FolderFilter.Type subType;
		private String targetFolders = "";
		private long time;
		private DocType type;
		private com.garmedor.structure.SizeFilter.Unit unit;

		public Builder absolute(boolean absolute) {
			this.absolute = absolute;
			return this;
		}

		public Builder action(FolderFilter.Action action) {
			this.action = action;
			return this;
		}

		public Builder attribute(com.garmedor.structure.AttributeFilter.Attribute attrib) {
			this.attrib = attrib;
			return this;
		}

		/**
		 * A FOLDER type dispatches on subType, which must be set, because a switch on a null enum
		 * throws NullPointerException. A TEXT type yields a TextFilter. Any other type, including
		 * an unset one, is logged and gives null, which readFilter then skips.
		 */
		public IFilter build() {
			IFilter filter = null;
			if (this.type == DocType.FOLDER) {
				FolderFilter.Target target = null;
				// The target is parsed once and passed to ATTRIBUTE, PATH and TIME filters; ALIGN
				// and SIZE do not use it.
				target = FolderFilter.Target.fromJson(this.strTarget);
				switch (this.subType) {
				case ALIGN:
					filter = new com.garmedor.structure.AlignFilter(this.exp, this.exp2, this.regexType, this.caseSensitive, this.targetFolders, this.enabled, this.description);
					break;
				case ATTRIBUTE:
					filter = new com.garmedor.structure.AttributeFilter(this.action, this.attrib, target, this.enabled, this.description);
					break;
				case PATH:
					filter = new com.garmedor.structure.PathFilter(this.action, target, this.exp, this.regexType, this.caseSensitive, this.enabled, this.description);
					break;
				case SIZE: {
					// The relation string is parsed only at this point because size and time
					// filters each use their own Relation enum.
					com.garmedor.structure.SizeFilter.Relation _relation = com.garmedor.structure.SizeFilter.Relation.fromJson(this.strRelation);
					filter = new com.garmedor.structure.SizeFilter(this.action, _relation, this.size, this.unit, this.enabled, this.description);
					break;
				}
				case TIME: {
					// The time is adjusted by version state before construction. Under V_1997 a
					// positive daysAgo, which readFilter has already multiplied by
					// TimeUnit.DAYS.toMillis(), replaces the "dt" value, and a daysAgo of 0 leaves
					// "dt" in place. Under V_20 the time becomes TimeUnit.DAYS.toMillis(). This
					// writes this.time, so a second build() call sees the adjusted value.
					if (StateBoss.is(Pre.V_1997)) {
						if (this.daysAgo > 0) {
							this.time = this.daysAgo;
						}
					} else if (StateBoss.is(Pre.V_20)) {
						this.time = TimeUnit.DAYS.toMillis();
					}
					com.garmedor.structure.TimeFilter.Relation _relation = com.garmedor.structure.TimeFilter.Relation.fromJson(this.strRelation);
					filter = new com.garmedor.structure.TimeFilter(this.action, target, _relation, this.time, this.absolute, this.enabled, this.description);
					break;
				}
				// With assertions disabled, an unhandled subtype falls through and build returns
				// null.
				default:
					assert false;
				}
			} else if (this.type == DocType.TEXT) {
				// Text filters take only the expression, target, enabled flag and description; the
				// other collected fields are ignored.
				TextFilter.Target target = null;
				target = TextFilter.Target.fromJson(this.strTarget);
				filter = new TextFilter(this.exp, target, this.enabled, this.description, null);
			} //otherwise not created
			else {
				LOG.error("Couldn't create filter: " + this.toString());
			}
			return filter;
		}

		public Builder caseSensitive(boolean caseSensitive) {
			this.caseSensitive = caseSensitive;
			return this;
		}

		/// Old versions stored the time as days ago, this is used to capture that.
		public Builder daysAgo(long daysAgo) {
			// readFilter passes this value already converted to milliseconds.
			this.daysAgo = daysAgo;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder expression(String exp) {
			this.exp = exp;
			return this;
		}

		public Builder expression2(String exp2) {
			this.exp2 = exp2;
			return this;
		}

		public Builder regexType(boolean regexType) {
			this.regexType = regexType;
			return this;
		}

		public Builder relation(String relation) {
			this.strRelation = relation;
			return this;
		}

		public Builder size(long size) {
			this.size = size;
			return this;
		}

		public FolderFilter.Type subType() {
			return this.subType;
		}

		public Builder subType(FolderFilter.Type subType) {
			this.subType = subType;
			return this;
		}

		/// The serialized target of the filter.
		public Builder target(String jsonTarget) {
			this.strTarget = jsonTarget;
			return this;
		}

		public Builder targetFolders(String folders) {
			this.targetFolders = folders;
			return this;
		}

		public Builder time(long time) {
			this.time = time;
			return this;
		}

		public Builder type(DocType type) {
			this.type = type;
			return this;
		}

		/**
		 * The unit is parsed here, while relation and target stay as strings until build().
		 */
		public Builder unit(String strUnit) {
			this.unit = com.garmedor.structure.SizeFilter.Unit.fromJson(strUnit);
			return this;
		}

	}

	/**
	 * Treats two nulls as equal and a null and a non-null as unequal; otherwise it uses the
	 * non-strict instance equals.
	 */
	public static final boolean equals(Filters a, Filters b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Checks if the filters match the file. Only enabled folder filters are considered, in reverse filter
	 * order. The first filter that matches returns the result.
	 * <p>
	 * If no filter matches, false is returned.
	 * </p>
	 *
	 * @param filters the filters
	 * @param file    the file to check against the filters, Align filters are not considered
	 * @param folder  unused
	 * @return if the filters match
	 */
	public static boolean matches(List<? extends IFilter> filters, IFile file, boolean folder) {
		boolean matches = false;
		// A null file never matches, even when the filter list is null.
		if (file == null) {
			matches = false;
		} else if (filters == null) {
			// A null list counts as no filtering at all, so every file matches.
			matches = true;
		} else {
			final int filterCount = filters.size();
			// Walking backwards lets later filters override earlier ones. Example: with [include
			// *.java, exclude Foo.java], Foo.java hits the exclude first and the result is false.
			for (int filterIx = filterCount - 1; filterIx >= 0; --filterIx) {
				IFilter filter = filters.get(filterIx);
				if (!(filter instanceof IFolderFilter) || filter.isEnabled() == false) {
					continue;
				}
				IFolderFilter ffilter = (IFolderFilter) filter;
				// ALIGN filters are folder filters but do not take part; the first match decides
				// by its action.
				if (ffilter.type() != FolderFilter.Type.ALIGN && ffilter.matches(file)) {
					matches = ffilter.action() == FolderFilter.Action.INCLUDE;
					break;
				}
			}
		}
		return matches;
	}

	/**
	 * Move up/down as needed, assuming the supplied filter is in the appropriate list.
	 *
	 * @param filters the list managing everything
	 * @param filter  the filter to change
	 * @param moveUp  or move down
	 * @return the index the filter moved to, or -1
	 */
	public static int moveUpDown(IFilters filters, Filter filter, boolean moveUp) {
		// The filter is taken out first, so the indices searched below refer to the list without
		// it, and filterCount is reduced to match. On a Filters instance both this remove and the
		// later add fire change events.
		int oldIx = filters.getAllAsList().indexOf(filter);
		int filterCount = filters.getAllAsList().size();
		filters.remove(oldIx);
		filterCount--;
		// Moving up starts one slot above the old position. Moving down starts at the old
		// position, which now holds the former next element.
		oldIx = moveUp ? oldIx - 1 : oldIx;
		int newIx;
		if (moveUp) {
			/*
			 * Find the nearest folder filter position, if there is none, give up.
			 */
			for (newIx = oldIx; newIx >= 0; --newIx) {
				if (filters.get(newIx).docType() == DocType.FOLDER) {
					filters.add(filter, newIx);
					return newIx;
				}
			}
		} else {
			/*
			 * Find the nearest folder filter position, if there is none, give up.
			 */

			for (newIx = oldIx; newIx < filterCount; ++newIx) {
				if (filters.get(newIx).docType() == DocType.FOLDER) {
					filters.add(filter, newIx + 1);
					return newIx + 1;
				}
			}
		}
		// With no folder filter in the direction of travel, the filter is put back where it was
		// (oldIx + 1 undoes the decrement made for moving up), and -1 reports that nothing moved.
		filters.add(filter, moveUp ? oldIx + 1 : oldIx);
		return -1;
	}

	/**
	 * Decides whether a filter is taken over when filters are copied to another document type.
	 *
	 * @param oldType old type
	 * @param newType new type
	 * @return if the filter should be cloned
	 */
	public static boolean shouldCloneFilter(DocType oldType, DocType newType) {
		if (oldType == null) {
			throw new NullPointerException("oldType");
		}
		if (newType == null) {
			throw new NullPointerException("newType");
		}
		// Cloning happens when the old type is a structure type, when the new type is XML, or when
		// both are text types. For example, any old type going to XML clones.
		boolean clone = oldType.isStructure() || newType == DocType.XML;
		clone |= oldType.isText() && newType.isText();
		return clone;
	}

	/**
	 * Filters to ignore whitespace and line endings are on the list by default. Just find the one for
	 * the updated pref key in the list and update its enabled state.
	 *
	 * @param filters the filters to update
	 * @param prefs   the source of the pref info
	 * @param prefKey the key that was updated
	 * @param enabled the enabled state to update to
	 */
	public static final void updateFilter(IFilters filters, IPreferenceStore prefs, String prefKey, boolean enabled) {
		// The filters are recognised by their literal default regex text, not by id. If prefKey is
		// neither key, both flags are false and nothing changes.
		boolean whitespace = prefKey.equals(PrefKey.C_IGNORE_WHITESPACE.toString());
		boolean endings = prefKey.equals(PrefKey.C_IGNORE_LINE_ENDINGS.toString());
		List<IFilter> allFilters = filters.getAllAsList();
		for (IFilter filter : allFilters) {
			String regex = filter.getExpression();
			// Only the first filter whose expression matches is toggled. updateEnabled swaps it
			// for a clone and fires an event.
			if ((whitespace && regex.equals("[ \\t]*")) || (endings && regex.equals("[\\n\\r\\f\\x0B]$"))) {
				filters.updateEnabled(filter, enabled);
				break;
			}
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(Filters.class);

	/**
	 * Copy-on-write lets listeners and readers iterate while the list changes; each write copies
	 * the backing array.
	 */
	protected List<IFilter> filters = new CopyOnWriteArrayList<>();

	/**
	 * Set through setDocId; waitTillDone uses it to find this document's comparison.
	 */
	private UUID docId;

	private DocType docType;

	/**
	 * The id is new for each instance and is not copied by the copy constructor, so a clone has
	 * its own id.
	 */
	private final UUID id = UUID.randomUUID();

	/**
	 * A read-only live view of the same list: callers of getAllAsList see later changes but cannot
	 * make them. It is declared after filters, so it wraps an initialised list.
	 */
	private final List<IFilter> ifilters = Collections.unmodifiableList(this.filters);

	public Filters() {
	}

	/**
	 * Goes through the list constructor, so the copy holds clones chosen by shouldCloneFilter and
	 * shares no filter objects.
	 */
	public Filters(Filters other) {
		this(other.getAllAsList(), other.docType());
	}

	/**
	 * readFilter appends each entry directly, with no duplicate check and no events. An UNKNOWN
	 * type is then inferred: FOLDER if any loaded filter is a folder filter, otherwise TEXT.
	 */
	public Filters(JsonReader jr, DocType docType) throws IOException {
		this.docType = docType;
		jr.beginArray();
		while (jr.hasNext()) {
			readFilter(jr);
		}
		jr.endArray();
		if (docType == DocType.UNKNOWN) {
			for (IFilter filter : this.filters) {
				if (filter.docType() == DocType.FOLDER) {
					this.docType = DocType.FOLDER;
					break;
				}
			}
			if (this.docType == DocType.UNKNOWN) {
				this.docType = DocType.TEXT;
			}
			return;
		}
	}

	public Filters(List<? extends IFilter> filters, DocType type) {
		if (filters == null) {
			throw new NullPointerException("filters");
		}
		if (type == null) {
			throw new NullPointerException("type");
		}
		for (IFilter filter : filters) {
			// The list's own type is passed as the old type and each filter's type as the new
			// type.
			boolean clone = shouldCloneFilter(type, filter.docType());
			if (clone) {
				// Clones keep each filter's enabled state and are added without events; docType is
				// still unset at this point and only assigned after the loop.
				this.add(filter.clone(filter.isEnabled()), false);
			}
			if (LOG.isInfoEnabled()) {
				LOG.info((clone ? "Filters# +added " : "-skipped ") + filter);
			}
		}
		this.docType = type;
	}

	@Override
	public void add(Filter filter) {
		add(filter, this.filters.size());
	}

	@Override
	public void add(Filter filter, int index) {
		add((IFilter) filter, index, true);
	}

	public void add(IFilter filter, boolean notify) {
		add(filter, this.filters.size(), notify);
	}

	/**
	 * A filter already present by equals is ignored silently, with no event. The index must lie in
	 * 0..size, or the list throws IndexOutOfBoundsException.
	 */
	private void add(IFilter filter, int index, boolean notify) {
		if (this.filters.contains(filter)) {
			// filter exists already
		} else {
			this.filters.add(index, filter);
			if (notify) {
				Set<IFilter> changed = new HashSet<>(1);
				changed.add(filter);
				fireChanged(changed);
			}
		}
	}

	@Override
	public AlignFilter addAlignFilter(String expression1, String expression2, boolean regexType, boolean caseSensitive, String folders,
					String description) throws PatternSyntaxException {
		// Every add* factory method creates its filter enabled and appends it through add, so
		// listeners are notified.
		AlignFilter filter = new com.garmedor.structure.AlignFilter(expression1, expression2, regexType, caseSensitive, folders, true, description);
		add(filter);
		return filter;
	}

	@Override
	public void addAll(List<? extends IFilter> newFilters) {
		// A filter already present goes through updateEnabled, which swaps in an enabled clone and
		// fires its own event. The original object, not the clone, then joins this batch, so
		// listeners get two events for it. New filters are appended, and one batched event covers
		// everything.
		Set<IFilter> changed = new HashSet<>(newFilters.size());
		for (IFilter filter : newFilters) {
			if (this.filters.contains(filter)) {
				if (updateEnabled(filter, true)) {
					changed.add(filter);
				}
			} else {
				this.filters.add(filter);
				changed.add(filter);
			}
		}
		if (changed.isEmpty() == false) {
			fireChanged(changed);
		}
	}

	@Override
	public AttributeFilter addAttributeFilter(boolean exclude, Resource.Attribute attrib, com.garmedor.script.FolderFilter.Target target, String description) {
		// The script-facing flags and enums are converted to their structure counterparts, for
		// example exclude through Action.fromBool.
		AttributeFilter filter = new com.garmedor.structure.AttributeFilter(FolderFilter.Action.fromBool(exclude),
						com.garmedor.structure.AttributeFilter.Attribute.fromScript(attrib), FolderFilter.Target.fromScript(target),
						true, description);
		add(filter);
		return filter;
	}

	@Override
	public void addFilterListener(IFiltersListener listener) {
		addListenerObject(listener);
	}

	@Override
	public PathFilter addPathFilter(boolean exclude, com.garmedor.script.FolderFilter.Target target, String expression, boolean regexType,
					boolean caseSensitive, String description) {
		PathFilter filter = new com.garmedor.structure.PathFilter(FolderFilter.Action.fromBool(exclude), FolderFilter.Target.fromScript(target), expression, regexType, caseSensitive,
						true, description);
		add(filter);
		return filter;
	}

	@Override
	public SizeFilter addSizeFilter(boolean exclude, boolean larger, long size, SizeUnit unit, String description) {
		SizeFilter filter = new com.garmedor.structure.SizeFilter(FolderFilter.Action.fromBool(exclude), com.garmedor.structure.SizeFilter.Relation.fromBool(larger), size, com.garmedor.structure.SizeFilter.Unit.fromScript(unit),
						true, description);
		add(filter);
		return filter;
	}

	@Override
	public com.garmedor.script.TextFilter addTextFilter(String regex, boolean forLines, String description) {
		// forLines selects the LINES target; otherwise the filter works on CHARS.
		com.garmedor.script.TextFilter filter = new TextFilter(regex, forLines ? TextFilter.Target.LINES : TextFilter.Target.CHARS, description);
		add(filter);
		return filter;
	}

	@Override
	public TimeFilter addTimeFilter(boolean exclude, com.garmedor.script.FolderFilter.Target target, boolean older,
					long time, boolean absolute, String description) {
		TimeFilter filter = new com.garmedor.structure.TimeFilter(FolderFilter.Action.fromBool(exclude), FolderFilter.Target.fromScript(target), com.garmedor.structure.TimeFilter.Relation.fromBool(older),
						time, absolute, true, description);
		add(filter);
		return filter;
	}

	@Override
	public IFilters clone() {
		// The clone holds cloned filters and a new id. Listeners and docId are not carried over.
		return new Filters(this);
	}

	@Override
	public DocType docType() {
		return this.docType;
	}

	@Override
	public boolean equals(Object o) {
		return equals(o, false);
	}

	/**
	 * Order matters: the same filters in a different order are unequal, and docType is not
	 * compared.
	 */
	@Override
	public boolean equals(Object o, boolean strict) {
		if (this == o) {
			return true;
		}
		if ((o instanceof Filters) == false) {
			return false;
		}
		Filters other = (Filters) o;
		final int filterCount = this.filters.size();
		if (filterCount != other.filters.size()) {
			return false;
		}
		for (int filterIx = 0; filterIx < filterCount; ++filterIx) {
			if (this.filters.get(filterIx).equals(other.filters.get(filterIx), strict) == false) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int find(IFilter filter) {
		// Returns the first index whose filter is strictly equal to the argument (the argument's
		// equals is called), or -1.
		final int filterCount = this.filters.size();
		for (int filterIx = 0; filterIx < filterCount; ++filterIx) {
			IFilter iFilter = this.filters.get(filterIx);
			if (filter.equals(iFilter, true)) {
				return filterIx;
			}
		}
		return -1;
	}

	public void fireChanged(Set<? extends IFilter> filters) {
		// The copy shields listeners, some of which run later, from changes the caller makes to
		// its set afterwards.
		final Set<IFilter> snapshot = new HashSet<>(filters);
		for (final Object o : getListeners()) {
			final IFiltersListener listener = (IFiltersListener) o;
			Runnable deliver = () -> {
				try {
					listener.filtersChanged(snapshot);
				} catch (RuntimeException ex) {
					LOG.error("Filter listener failure", ex);
				}
			};
			// On the UI thread delivery happens at once, in order. Otherwise each listener is
			// queued with asyncExec. A listener's RuntimeException is logged and does not reach
			// the caller.
			if (UiExecutor.instance().isUiThread()) {
				deliver.run();
			} else {
				UiExecutor.instance().asyncExec(null, deliver);
			}
		}
	}

	@Override
	public void fromJson(JsonReader jr) throws IOException {
		/* These are loaded by the constructor. */
	}

	@Override
	public IFilter get(int index) {
		return this.filters.get(index);
	}

	@Override
	public IFilter get(String jsonId) {
		// jsonId must not be null. Returns the first filter with that id, or null.
		for (final IFilter filter : filters) {
			if (jsonId.equals(filter.jsonId())) {
				return filter;
			}
		}
		return null;
	}

	@Override
	public Filter[] getAll() {
		// Each call returns a new array holding the current filters.
		List<IFilter> filters = getAllAsList();
		return filters.toArray(new Filter[filters.size()]);
	}

	@Override
	public List<IFilter> getAllAsList() {
		return this.ifilters;
	}

	@Override
	public int getCount() {
		return this.filters.size();
	}

	@Override
	public UUID id() {
		return this.id;
	}

	@Override
	public boolean makeSame(IFilters other) {
		// Nothing is done when the lists are already strictly equal. A different document type is
		// rejected before any change.
		if (equals(other, true)) {
			return false;
		}
		if (this.docType != other.docType()) {
			throw new IllegalArgumentException("Filters must be of the same DocType in order to be the same.");
		}
		// Enable/disable may have changed
		Set<IFilter> changed = new HashSet<>();
		List<IFilter> others = other.getAllAsList();
		// The changed set collects each filter of the other list with no strict match here and,
		// for each of them, every own filter that is not strictly equal to it. Example: this [A],
		// other [A'] differing only under strict equality gives {A', A}.
		for (IFilter filter : others) {
			if (find(filter) == -1) {
				changed.add(filter);
			}
			for (IFilter _filter : this.filters) {
				if (_filter.equals(filter, true) == false) {
					changed.add(_filter);
				}
			}
		}
		if (changed.isEmpty()) {
			return false;
		}
		// The whole list is replaced by clones of the other's filters without per-add events, then
		// a single event fires carrying the collected objects, not the clones.
		this.filters.clear();
		for (IFilter filter : others) {
			add(filter.clone(filter.isEnabled()), false);
		}
		fireChanged(changed);
		return true;
	}

	@Override
	public boolean matches(IFile file) {
		boolean matches = false;
		if (file == null) {
			matches = false;
		} else {
			final int filterCount = this.filters.size();
			// Same rule as the static matches, from the last filter to the first; the list here is
			// never null.
			for (int filterIx = filterCount - 1; filterIx >= 0; --filterIx) {
				IFilter filter = this.filters.get(filterIx);
				if (!(filter instanceof IFolderFilter) || filter.isEnabled() == false) {
					continue;
				}
				IFolderFilter ffilter = (IFolderFilter) filter;
				if (ffilter.type() != FolderFilter.Type.ALIGN && ffilter.matches(file)) {
					matches = ffilter.action() == FolderFilter.Action.INCLUDE;
					break;
				}
			}
		}
		return matches;
	}

	@Override
	public int moveUpDown(Filter filter, boolean moveUp) {
		return moveUpDown(this, filter, moveUp);
	}

	private void readFilter(JsonReader jr) throws IOException {
		// Factory defaults for both types are fetched for every entry so a "jid" can refer to
		// either set.
		IFilters fdtFilters = App.instance().filterBoss().getFactoryDefaultFilters(DocType.TEXT);
		IFilters fdfFilters = App.instance().filterBoss().getFactoryDefaultFilters(DocType.FOLDER);
		Builder builder = new Builder();
		jr.beginObject();
		while (jr.hasNext()) {
			String key = jr.nextName();
			// toJson writes "jid" as the only field of a default filter. endObject relies on that
			// and would fail if more names followed.
			if (key.equals("jid")) {
				String jsonId = jr.nextString();
				IFilter template = fdtFilters != null ? fdtFilters.get(jsonId) : null;
				if (template == null && fdfFilters != null) {
					template = fdfFilters.get(jsonId);
				}
				if (template == null) {
					// An unknown id has its remaining values skipped and its object closed, so the
					// reader stays in position for the next array element.
					skipUnknownPersistedFilter(jr, jsonId);
					return;
				}
				this.filters.add(template.clone(template.isEnabled()));
				jr.endObject();
				return;
			} else if (key.equals("tp")) {
				builder.type(DocType.fromJson(jr.nextString()));
			} else if (key.equals("stp")) {
				builder.subType(FolderFilter.Type.fromString(jr.nextString()));
			} else if (key.equals("at")) {
				builder.attribute(com.garmedor.structure.AttributeFilter.Attribute.fromJson(jr.nextString()));
			} else if (key.equals("on")) {
				builder.enabled(jr.nextBoolean());
			} else if (key.equals("dsc")) {
				builder.description(jr.nextString());
			} else if (key.equals("sz")) {
				builder.size(jr.nextLong());
			} else if (key.equals("dt")) {
				builder.time(jr.nextLong());
			} else if (key.equals("cs")) {
				builder.caseSensitive(jr.nextBoolean());
			} else if (key.equals("act")) {
				builder.action(FolderFilter.Action.fromJson(jr.nextString()));
			} else if (key.equals("rel")) {
				builder.relation(jr.nextString());
			} else if (key.equals("tgt")) {
				builder.target(jr.nextString());
			} else if (key.equals("rex")) {
				builder.regexType(jr.nextBoolean());
			} else if (key.equals("af")) {
				builder.targetFolders(jr.nextString());
			} else if (key.equals("ex")) {
				builder.expression(jr.nextString());
			} else if (key.equals("sex")) {
				builder.expression2(jr.nextString());
			} else if (key.equals("unt")) {
				builder.unit(jr.nextString());
			} else if (key.equals("dag")) {
				// The meaning of "dag" depends on version state. Under V_1997 it is an int count
				// of days, where 0 means absolute. Under V_20 it is a boolean stored inverted.
				// Otherwise it is a boolean taken as is. Example: V_1997 with "dag": 2 gives
				// absolute false and daysAgo 2 × TimeUnit.DAYS.toMillis().
				boolean absolute = false;
				if (StateBoss.is(Pre.V_1997)) {
					// Pre versions simply saved "days ago" as a field, if 0 then interpret as
					// absolute.
					// Builder will then do further interpretation when it calls build() in
					// conjunction with the above time.
					long daysAgo = jr.nextInt();
					absolute = daysAgo == 0;
					builder.daysAgo(daysAgo * TimeUnit.DAYS.toMillis());
				} else if (StateBoss.is(Pre.V_20)) {
					absolute = !jr.nextBoolean(); // Invert the absolute
				} else {
					// Just read a boolean for the absolute
					absolute = jr.nextBoolean();
				}
				builder.absolute(absolute);
			} else {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Unknown JSON key: " + key);
				}
				jr.skipValue();
			}
		}
		jr.endObject();
		// Filters that build() cannot create are dropped. Filters that are created bypass add(),
		// so there is no duplicate check and no event.
		IFilter filter = builder.build();
		if (filter == null) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Skipping persisted filter that could not be reconstructed");
			}
			return;
		}
		this.filters.add(filter);
	}

	/**
	 * Must be called inside an open object, after the id's name and value have been read.
	 */
	private static void skipUnknownPersistedFilter(JsonReader jr, String jsonId) throws IOException {
		if (LOG.isWarnEnabled()) {
			LOG.warn("Unknown persisted filter id: " + jsonId);
		}
		while (jr.hasNext()) {
			jr.skipValue();
		}
		jr.endObject();
	}

	@Override
	public void remove(Filter filter) {
		// Removes the first element equal to the filter; an event fires only if something was
		// removed.
		if (this.filters.remove(filter)) {
			Set<IFilter> changed = new HashSet<>(1);
			changed.add((IFilter) filter);
			fireChanged(changed);
		}
	}

	@Override
	public void remove(int index) {
		// An index outside the list throws IndexOutOfBoundsException before any event.
		IFilter filter = this.filters.remove(index);
		if (filter != null) {
			Set<IFilter> changed = new HashSet<>(1);
			changed.add(filter);
			fireChanged(changed);
		}
	}

	@Override
	public void removeFilterListener(IFiltersListener listener) {
		removeListenerObject(listener);
	}

	@Override
	public boolean replace(IFilter oldFilter, IFilter newFilter, boolean notify) {
		boolean replaced = false;
		// indexOf and remove both find the first equal element, so the new filter takes exactly
		// the old one's position.
		int filterIx = this.filters.indexOf(oldFilter);
		if (filterIx != -1) {
			this.filters.remove(oldFilter);
			this.filters.add(filterIx, newFilter);
			replaced = true;
		}
		if (replaced && notify) {
			Set<IFilter> changed = new HashSet<>(1);
			changed.add(newFilter);
			// Only the new filter is reported, not the one it replaced.
			fireChanged(changed);
		}
		return replaced;
	}

	@Override
	public void setDocId(UUID docId) {
		this.docId = docId;
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		// Factory defaults are fetched so that default filters can be stored by id alone.
		IFilters fdtFilters = App.instance().filterBoss().getFactoryDefaultFilters(DocType.TEXT);
		IFilters fdfFilters = App.instance().filterBoss().getFactoryDefaultFilters(DocType.FOLDER);
		jw.beginArray();
		for (IFilter filter : this.filters) {
			jw.beginObject();
			// && binds tighter than ||, so a strict match in either factory set writes just "jid".
			// Any other filter must implement IJsonState to write its own fields, or the cast
			// throws.
			if (fdtFilters != null && fdtFilters.find(filter) != -1 || fdfFilters != null && fdfFilters.find(filter) != -1) {
				/* Persist just the jsonId of default filters. */
				jw.name("jid").value(filter.jsonId());
			} else {
				((IJsonState) filter).toJson(jw);
			}
			jw.endObject();
		}
		jw.endArray();
	}

	@Override
	public String toString() {
		return this.filters.toString();
	}

	@Override
	public void updateAllOfType(List<? extends IFilter> filters, DocType docType) {
		// Removing from the end keeps the indices of entries not yet visited stable. The given
		// filters are then appended with no duplicate check and no event.
		for (int filterIx = this.filters.size() - 1; filterIx >= 0; --filterIx) {
			if (this.filters.get(filterIx).docType() == docType) {
				this.filters.remove(filterIx);
			}
		}
		this.filters.addAll(filters);
	}

	@Override
	public boolean updateEnabled(IFilter filter, boolean enabled) {
		if (filter == null) {
			throw new NullPointerException("filter");
		}
		// The filter is replaced by a clone rather than changed in place. replace is told not to
		// notify, so the single event here carries the clone. The result is true whenever the
		// filter was found, even if its enabled state was already the same.
		IFilter newFilter = filter.clone(enabled);
		boolean replaced = replace(filter, newFilter, false);
		if (replaced) {
			Set<IFilter> changed = new HashSet<>(1);
			changed.add(newFilter);
			fireChanged(changed);
		}
		return replaced;
	}

	private void waitTillDone() {
		// Must run off the UI thread because it can block. It waits for the comparison of the
		// document linked by docId, and returns at once when no docId is set, the document is not
		// found or it has no history entry.
		UiExecutor.instance().requireNotUiThread();
		if (this.docId != null) {
			IDocBoss docBoss = App.instance().docBoss();
			IDeltaDoc dDoc = docBoss.get(this.docId);
			Comparison comp = dDoc != null ? (Comparison) dDoc.getHistoryEntry() : null;
			if (comp != null) {
				comp.waitTillDone();
			}
		}
	}

}
