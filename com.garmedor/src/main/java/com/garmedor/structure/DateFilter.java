/*
 * Folder filter that, once the base FolderFilter check passes, matches a file by comparing its
 * last-modified time with a stored date. Relation decides between strictly newer and at-or-older.
 * daysAgo, when nonzero, only changes the display text and the hash; matching always uses date.
 * The state is saved as "dt", "dag" and "rel" next to the base class's keys, and the hash code is
 * cached and cleared by the setters that affect it.
 */
package com.garmedor.structure;

import com.garmedor.Msg;
import com.norvabex.io.IFile;
import com.norvabex.io.json.JsonException;
import com.norvabex.io.json.JsonObject;

import java.text.DateFormat;

import org.eclipse.osgi.util.NLS;

public class DateFilter extends FolderFilter {
	/** Whether a matching item's date must be newer or older than the filter's date */
	public static enum Relation {
		NEWER(Msg.DateFilter_Relation_newer, 1, "n"),
		OLDER(Msg.DateFilter_Relation_older, 0, "o");

		/**
		 * Index 0 gives OLDER and any other index gives NEWER; the assert only checks this when
		 * assertions are enabled.
		 */
		public static Relation fromIndex(int index) {
			if (index == OLDER.index) {
				return OLDER;
			} else {
				// we assume here that index == NEWER.index() (although we could add a switch here)
				assert index == NEWER.index;
				return NEWER;
			}
		}
		public static Relation fromJson(String string) {
			// "o" gives OLDER and any other string gives NEWER; a null string throws
			// NullPointerException.
			if (string.equals(OLDER.jsonText)) {
				return OLDER;
			} else {
				// we assume here that string equals NEWER.toJson()
				assert string.equals(NEWER.jsonText);
				return NEWER;
			}
		}

		private final String text;
		private final int index;
		private final String jsonText;

		private Relation(String text, int index, String jsonText) {
			this.text = text;
			this.index = index;
			this.jsonText = jsonText;
		}

		public int index() {
			return index;
		}
		public String toJson() {
			return jsonText;
		}

		@Override
		public String toString() {
			return text;
		}
	}
	/**
	 * Milliseconds since the epoch, as formatted by DateFormat in expression.
	 */
	private long date;
	private int daysAgo;
	private Relation relation;

	/**
	 * Cached hash; 0 means not yet computed.
	 */
	private int hashCode;

	public DateFilter() {
	}
	public DateFilter(DateFilter other, boolean enabled) {
		// The cached hash is not copied; the copy computes its own when first asked.
		super(other, enabled);
		this.daysAgo = other.daysAgo;
		this.relation = other.relation;
		this.date = other.date;
	}
	public DateFilter(Object object) throws JsonException {
		super(object);
		JsonObject jsFilter = (JsonObject) object;
		this.date = jsFilter.getLong("dt");
		this.daysAgo = jsFilter.getInt("dag");
		this.relation = Relation.fromJson(jsFilter.getString("rel"));
	}
	@Override
	public DateFilter clone(boolean enabled) {
		return new DateFilter(this, enabled);
	}
	/* (non-Javadoc)
	 * @see com.garmedor.structure.FolderFilter#equals(java.lang.Object, boolean)
	 */
	@Override
	public boolean equals(Object o, boolean strict) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DateFilter)) {
			return false;
		}
		DateFilter other = (DateFilter) o;
		// Own fields are compared first, and the base comparison with the given strictness runs
		// only if they all match.
		boolean result = this.daysAgo == other.daysAgo && this.date == other.date && this.relation == other.relation;
		if (result) {
			result = super.equals(o, strict);
		}
		return result;
	}
	@Override
	public String expression() {
		// A nonzero daysAgo is shown as a day count; otherwise the absolute date is formatted as a
		// short date and medium time in the default locale.
		if (daysAgo != 0) {
			return NLS.bind(Msg.DateFilter_expressionDaysAgo, relation.toString(), daysAgo);
		} else {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			return NLS.bind(Msg.DateFilter_expressionDateTime, relation.toString(), df.format(date));
		}
	}
	@Override
	public void fromJson(Object object) throws JsonException {
	}
	/**
	 * @return the date
	 */
	public long getDate() {
		return date;
	}

	/**
	 * @return the daysAgo
	 */
	public int getDaysAgo() {
		return daysAgo;
	}

	/**
	 * @return the relation
	 */
	public Relation getRelation() {
		return relation;
	}
	/* (non-Javadoc)
	 * @see com.garmedor.structure.FolderFilter#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses daysAgo when nonzero, otherwise the folded 64-bit date, then mixes in the base
		// hash, e.g. daysAgo 3 gives 3 * 31 + super.hashCode(). Relation is not included. A result
		// of 0 is recomputed on every call.
		int result = hashCode;
		if (result == 0) {
			if (daysAgo != 0) {
				result = 31 * result + daysAgo;
			} else {
				result = 31 * result + (int) (date ^ (date >>> 32));
			}
			result = 31 * result + super.hashCode();
			hashCode = result;
		}
		return result;
	}
	@Override
	public boolean isRegex() {
		return false;
	}
	/* (non-Javadoc)
	 * @see com.garmedor.structure.FolderFilter#matches(com.norvabex.io.IFile)
	 */
	@Override
	public boolean matches(IFile file) {
		boolean result = super.matches(file);
		if (result) {
			final long dateModified = file.lastModified();
			// Relation.NEWER matches files with a bigger date, Relation.OLDER otherwise
			result = (relation == Relation.NEWER) ? dateModified > date : dateModified <= date;
		}
		return result;
	}
	/**
	 * @param date the date to set
	 */
	public void setDate(long date) {
		this.date = date;
		this.hashCode = 0;
	}
	/**
	 * @param daysAgo the daysAgo to set
	 */
	public void setDaysAgo(int daysAgo) {
		this.daysAgo = daysAgo;
		this.hashCode = 0;
	}
	/**
	 * @param relation the relation to set
	 */
	public void setRelation(Relation relation) {
		// The cached hash needs no reset here because relation is not part of it.
		this.relation = relation;
	}

	@Override
	public void toJson(Object object) throws JsonException {
		// Base keys are written first; relation must be set or getRelation().toJson() throws.
		super.toJson(object);
		JsonObject jsFilter = (JsonObject) object;
		jsFilter.put("dt", getDate());
		jsFilter.put("dag", getDaysAgo());
		jsFilter.put("rel", getRelation().toJson());
	}
	@Override
	public Type type() {
		return Type.DATE;
	}
}
