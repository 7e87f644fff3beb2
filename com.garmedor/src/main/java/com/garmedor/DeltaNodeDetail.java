package com.garmedor;

import com.garmedor.script.Comparison.Method;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * How two resources of one relation differ: the methods that found the difference and how many
 * differences they found. A text comparison also counts its added, deleted and changed ranges; a
 * date comparison keeps the time between the two dates.
 */
public final class DeltaNodeDetail {

	/** The methods used; those that found a difference when the comparison was by metadata. */
	public final Set<Method> method;
	/** The number of differences; 0 means the same. */
	public final int total;
	public final int added;
	public final int deleted;
	public final int changed;
	/** Milliseconds between the two modification dates, or 0. */
	public final long timeDelta;

	public DeltaNodeDetail(Set<Method> method, int total) {
		this(method, total, 0L);
	}

	public DeltaNodeDetail(Set<Method> method, int total, long timeDelta) {
		this(method, total, 0, 0, 0, timeDelta);
	}

	public DeltaNodeDetail(Set<Method> method, int added, int deleted, int changed) {
		this(method, added + deleted + changed, added, deleted, changed, 0L);
	}

	private DeltaNodeDetail(Set<Method> method, int total, int added, int deleted, int changed,
			long timeDelta) {
		this.method = Collections.unmodifiableSet(method.isEmpty() ? EnumSet.noneOf(Method.class)
				: EnumSet.copyOf(method));
		this.total = total;
		this.added = added;
		this.deleted = deleted;
		this.changed = changed;
		this.timeDelta = timeDelta;
	}

	@Override
	public String toString() {
		return DiffMethodUtil.format(method) + ": " + total;
	}
}
