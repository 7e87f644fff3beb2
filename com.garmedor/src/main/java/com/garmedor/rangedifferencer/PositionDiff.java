/*
 * Each role's Position is clipped to a containing range and registered with its document under
 * "DocumentRangeCategory". Diffs form a tree: a diff built with a parent appends itself to the
 * parent's inline list, and dispose removes a diff's children before unlinking the diff from its
 * parent. Marking a diff resolved disposes it.
 */
package com.garmedor.rangedifferencer;

import com.garmedor.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * One difference between documents. It holds a type and direction, a
 * position for each role and optional inline differences.
 */
public class PositionDiff {

	public static PositionDiff[] EMPTY_ARRAY = new PositionDiff[0];

	private PositionDiff baseDiff;
	private boolean disposed;
	/**
	 * Child diffs, created lazily; the field is null until the first child attaches, after
	 * setInlineDiffs(null), and after dispose.
	 */
	private List inlineDiffs;

	/**
	 * Indexed by Role.index(); an entry is null when that role had no document.
	 */
	private final Position[] rolePositions = new Position[Role.count()];

	private boolean resolved;
	private final int typeAndDirection;

	/**
	 * Creates a <code>PositionDiff</code> of given type and with given
	 * ranges.
	 */
	public PositionDiff(int typeAndDirection, IDocument[] documents,
			Position[] positions, int[] rangeStart, int[] rangeEnd) {
		// All four arrays are read at indices 0 to Role.count() - 1 in role order; a null entry in
		// positions makes the whole document the containing range.
		this.typeAndDirection = typeAndDirection;
		for (int i = 0; i < Role.count(); i++)
			rolePositions[i] = createPosition(documents[i], positions[i],
					rangeStart[i], rangeEnd[i]);
	}

	/**
	 * Creates a <code>PositionDiff</code> of given type and with given
	 * ranges.
	 */
	public PositionDiff(PositionDiff parent, int typeAndDirection,
			IDocument[] documents, Position[] positions, int[] rangeStart,
			int[] rangeEnd) {
		this(typeAndDirection, documents, positions, rangeStart, rangeEnd);
		if (parent != null) {
			baseDiff = parent;
			if (baseDiff.inlineDiffs == null)
				baseDiff.inlineDiffs = new ArrayList();
			baseDiff.inlineDiffs.add(this);
		}
	}

	private Position createPosition(IDocument document,
			Position containingPosition, int rangeStart, int rangeEnd) {
		if (document == null)
			return null;
		int containingPositionStart;
		int containingPositionEnd;
		if (containingPosition != null) {
			containingPositionStart = containingPosition.offset;
			containingPositionEnd =
					containingPositionStart + containingPosition.length;
		} else {
			containingPositionStart = 0;
			containingPositionEnd = containingPositionStart + document.getLength();
		}
		// Clamps both ends into the containing range. With offset 10 and length 20 the range is 10
		// to 30, so a start of 5 becomes 10, an end of 40 becomes 30, and the result is
		// Position(10, 20). Clamping keeps rangeStart <= rangeEnd only if the caller passed them
		// in that order.
		if (rangeStart < containingPositionStart)
			rangeStart = containingPositionStart;
		else if (containingPositionEnd < rangeStart)
			rangeStart = containingPositionEnd;
		if (rangeEnd < containingPositionStart)
			rangeEnd = containingPositionStart;
		else if (containingPositionEnd < rangeEnd)
			rangeEnd = containingPositionEnd;
		Position result =
				new Position(rangeStart, rangeEnd - rangeStart);
		try {
			// IDocument throws BadPositionCategoryException when this category is not defined on
			// the document, and the position then stays unregistered.
			document.addPosition("DocumentRangeCategory", result);
			// The position is returned even if it could not be registered.
		} catch (BadLocationException e) {
		} catch (BadPositionCategoryException e) {
		}
		return result;
	}

	/**
	 * Disposes and detaches this difference.
	 */
	public void dispose() {
		disposed = true;

		if (inlineDiffs != null) {
			// Walks backwards because each child's dispose removes the child from this list; a
			// forward index walk would skip entries.
			for (int i = inlineDiffs.size() - 1; i >= 0; i--)
				((PositionDiff) inlineDiffs.get(i)).dispose();
			inlineDiffs = null;
		}

		if (baseDiff != null) {
			if (baseDiff.inlineDiffs != null)
				if (baseDiff.inlineDiffs.contains(this))
					baseDiff.inlineDiffs.remove(this);
			baseDiff = null;
		}
	}

	public PositionDiff getBaseDiff() {
		return baseDiff;
	}

	public Collection getInlineDiffs() {
		return inlineDiffs;
	}

	public Position getPosition(Role role) {
		return rolePositions[role.index()];
	}

	/**
	 * Returns the type of this difference.
	 */
	public int getTypeAndDirection() {
		return typeAndDirection;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public boolean isResolved() {
		return resolved;
	}

	public void setInlineDiffs(PositionDiff[] value) {
		// Accepts only null, which drops the list, or an empty array, which empties the list or
		// creates an empty one; any non-empty array throws.
		if (value == null)
			inlineDiffs = null;
		else if (value.length == 0)
			if (inlineDiffs != null)
				inlineDiffs.clear();
			else
				inlineDiffs = new ArrayList();
		else
			throw new IllegalArgumentException("inlineDifferences");
	}

	public void setResolved(boolean value) {
		// Setting true disposes this diff, detaching it from its parent and its children; setting
		// false later does not undo that.
		resolved = value;
		if (resolved)
			dispose();
	}
	
}
