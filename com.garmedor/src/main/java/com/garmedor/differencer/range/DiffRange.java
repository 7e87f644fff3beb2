/*
 * A diff range that holds one JFace Position per role and can own child inline (word-level)
 * ranges. Each position is clamped to its document window and added to that document under the
 * DocumentRangeCategory category. A child registers itself with its parent while it is being
 * constructed. dispose and disposeChildren take the tree apart, and setResolved(true) disposes the
 * range. The instance lock guards the child field, while the copy-on-write set lets a disposing
 * child remove itself without that lock.
 */
package com.garmedor.differencer.range;

import com.garmedor.Delta;
import com.garmedor.Relation;
import com.garmedor.script.DeltaRange;
import com.garmedor.script.Role;
import com.norvabex.util.Checker;
import com.norvabex.util.LifecycleUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

public class DiffRange extends Delta implements DeltaRange {

	/**
	 * Returned by getChildren when there are no children, so callers never get null from it.
	 */
	public static DiffRange[] EMPTY_ARRAY = new DiffRange[0];

	/**
	 * Null until the first child is added, and reset to null by disposeChildren. While it is null,
	 * children() returns null and getChildren returns an empty array.
	 */
	private Set<DiffRange> children;
	/** Set by {@link #markInlineChecked()}, cleared when the child ranges are disposed. */
	private volatile boolean inlineChecked;
	/**
	 * Indexed by Role.toInt() and sized by the number of documents, so a length of 3 marks a
	 * three-way range. The entry is null for a role whose document is null.
	 */
	private final Position[] ranges;
	private boolean resolved;

	public DiffRange(DiffRange parent, Map<Relation, com.garmedor.script.Delta.Kind> kinds, Map<Role, IDocument> documents, Map<Role, Position> ranges, Map<Role, Integer> starts, Map<Role, Integer> ends) {
		this(kinds, documents, ranges, starts, ends);
		if (parent != null) {
			this.parent = parent;
			// Runs after the positions are built, so the parent only ever holds a fully built
			// child.
			parent.addChild(this);
		}
	}

	public DiffRange(Map<Relation, com.garmedor.script.Delta.Kind> kinds, Map<Role, IDocument> documents, Map<Role, Position> ranges, Map<Role, Integer> starts, Map<Role, Integer> ends) {
		super(kinds);
		// Every role key in documents must have toInt() below documents.size(), and starts and
		// ends need an entry for that role, or the loop throws.
		this.ranges = new Position[documents.size()];
		Set<Role> roles = documents.keySet();
		for (Role role : roles) {
			Position pos = createPosition(documents.get(role), ranges.get(role), starts.get(role).intValue(), ends.get(role).intValue());
			this.ranges[role.toInt()] = pos;
		}
	}

	private synchronized void addChild(DiffRange child) {
		if (children == null) {
			// A concurrent set, because dispose removes itself from the parent's set without
			// taking the parent's lock; it keeps the order of creation, which is offset order.
			children = new CopyOnWriteArraySet<DiffRange>();
		}
		children.add(child);
	}

	public synchronized Set<DiffRange> children() {
		return children != null ? Collections.<DiffRange> unmodifiableSet(children) : null;
	}

	@Override
	public synchronized boolean hasChildren() {
		if (children == null || children.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Clamps start and end into the window given by range, or into the whole document when range
	 * is null. With a window at offset 10 and length 20 (10..30), start 5 and end 40 become
	 * Position(10, 20).
	 */
	private Position createPosition(IDocument document, org.eclipse.jface.text.Position range, int start, int end) {
		if (document == null) {
			return null;
		}
		int rgOffset;
		int rgEndOffset;
		if (range != null) {
			rgOffset = range.offset;
			rgEndOffset = rgOffset + range.length;
		}
		else {
			rgOffset = 0;
			rgEndOffset = rgOffset + document.getLength();
		}
		if (start < rgOffset) {
			start = rgOffset;
		}
		else
			if (rgEndOffset < start) {
				start = rgEndOffset;
			}
		if (end < rgOffset) {
			end = rgOffset;
		}
		else
			if (rgEndOffset < end) {
				end = rgEndOffset;
			}
		org.eclipse.jface.text.Position pos = new org.eclipse.jface.text.Position(start, end - start);
		try {
			document.addPosition("DocumentRangeCategory", pos);
		}
		catch (BadLocationException | BadPositionCategoryException e) {
			// should not happen
		}
		return pos;
	}

	@Override
	public void dispose() {
		DiffRange parent = getParent();
		// Keeps the parent read above, taken before super.dispose() runs.
		super.dispose();
		// Disposes the children first, then takes this range out of its parent's set without
		// holding the parent's lock.
		disposeChildren();
		if (parent != null) {
			Set<DiffRange> children = parent.children;
			if (children != null) {
				children.remove(this);
			}
		}
	}

	/**
	 * Disposes all child inline (word-level) ranges and clears the inline-checked flag.
	 */
	public void disposeChildren() {
		InlineDiffDiagnostics.logReset(this);
		Set<DiffRange> children;
		// The set is detached under the lock and disposed outside it. A child disposed here finds
		// this.children already null and skips removing itself, and a concurrent addChild starts a
		// fresh set.
		synchronized (this) {
			children = this.children;
			this.children = null;
			inlineChecked = false;
		}
		LifecycleUtil.disposeAll(children);
	}

	public void markInlineChecked() {
		// The field is volatile, so no lock is needed to set or read it.
		inlineChecked = true;
	}

	public boolean isInlineChecked() {
		return inlineChecked;
	}

	@Override
	public DeltaRange[] getChildren() {
		Set<DiffRange> children;
		synchronized (this) {
			children = this.children;
		}
		// A snapshot in creation order; later adds or removes do not change the returned array.
		return children != null ? children.toArray(new DiffRange[children.size()]) : EMPTY_ARRAY;
	}

	@Override
	public DiffRange getParent() {
		return (DiffRange) parent;
	}

	/** Returns true if this range has a non-SAME delta involving the given role. */
	private boolean hasTrueDeltaForRole(Role role) {
		// With the only non-SAME kind on a relation that contains ONE, this returns true for ONE
		// and false for TWO.
		Map<Relation, com.garmedor.script.Delta.Kind> kinds = getKinds();
		for (Map.Entry<Relation, com.garmedor.script.Delta.Kind> entry : kinds.entrySet()) {
			com.garmedor.script.Delta.Kind kind = entry.getValue();
			if (kind != com.garmedor.script.Delta.Kind.SAME) {
				Relation relation = entry.getKey();
				if (relation.contains(role)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isResolved() {
		return resolved;
	}

	@Override
	public boolean isThreeWay() {
		return ranges.length >= 3;
	}

	@Override
	public int length(Role role) {
		if (role == null) {
			throw new NullPointerException("'role' cannot be null.");
		}
		return position(role).length;
	}

	@Override
	public int offset(Role role) {
		if (role == null) {
			throw new NullPointerException("'role' cannot be null.");
		}
		return position(role).offset;
	}

	/** Returns the geometric position of the given role */
	public org.eclipse.jface.text.Position position(Role role) {
		Checker.notNull(role, "role");
		int id = role.toInt();
		// For example, asking for TWO in a two-way range, whose array has two entries, fails here.
		if (id >= ranges.length) {
			throw new IllegalArgumentException("Try to use invalid role " + role + " in range: " + this);
		}
		return ranges[id];
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
		if (this.resolved) {
			// Resolving disposes the whole range, including its children and its place in the
			// parent; passing false only clears the flag.
			dispose();
		}
	}

	public boolean shouldSkipPaint(Role role) {
		if (isSame()) {
			return true;
		}
		// In a three-way range where only REF and ONE differ, TWO is skipped while ONE and REF are
		// painted.
		if (isThreeWay()) {
			// Skip a side that has no non-SAME delta of its own;
			// the reference (Role.REF) is always painted
			if (role == Role.ONE && !hasTrueDeltaForRole(Role.ONE)) {
				return true;
			}
			if (role == Role.TWO && !hasTrueDeltaForRole(Role.TWO)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString()).append(" : ");
		Set<Role> roles = Relation.roles(isThreeWay());
		for (Role role : roles) {
			// A role with no document prints as null.
			Position pos = ranges[role.toInt()];
			sb.append(role).append(": ").append(pos).append(" ");
		}
		return sb.toString();
	}
}
