/*
 * Extends Delta with per-relation node details and a flag for true conflicts, both fixed at
 * construction.
 */
package com.garmedor;

import java.util.Collections;
import java.util.Map;

public class ResourceDelta extends Delta {

	public final Map<Relation,DeltaNodeDetail> details;
	/**
	 * Tells if there are any true conflicts.
	 */
	public final boolean hasTrueConflicts;

	public ResourceDelta() {
		super();
		// The empty map is shared and unmodifiable.
		details=Collections.emptyMap();
		hasTrueConflicts=false;
	}

	public ResourceDelta(Map<Relation, com.garmedor.script.Delta.Kind> kinds,
			final Map<Relation, DeltaNodeDetail> details,
			boolean hasTrueConflicts) {
		super(kinds);
		// kinds reaches the super constructor before this check runs.
		if(kinds==null) throw new NullPointerException("kinds");
		if(details==null) throw new NullPointerException("details");
		this.details = details;
		this.hasTrueConflicts = hasTrueConflicts;
	}

	public ResourceDelta(final Relation relation,
			final com.garmedor.script.Delta.Kind kind, final Map<Relation, DeltaNodeDetail> details,
			boolean hasConflicts) {
		super(relation, kind);
		this.details = details;
		this.hasTrueConflicts = hasConflicts;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString()+" : ");
		// Each detail is followed by a space, so the text ends with one.
		for (DeltaNodeDetail detail : details.values()) {
			sb.append(detail+" ");
		}
		return sb.toString();
	}
}
