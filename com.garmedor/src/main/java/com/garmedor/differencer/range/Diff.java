/*
 * Records one difference region across the compared documents, keeping one Position per role, or
 * null where that role has no document. Each position is registered in its document under
 * "DocumentRangeCategory", so edits to the document can move it. A diff built with a base diff
 * adds itself to that base's inline list. dispose() later unlinks it again and disposes its own
 * children. typeAndDir packs a type in its low two bits and a direction in bits 2 and 3, which
 * diffType() decodes. Marking a diff resolved disposes it.
 */
package com.garmedor.differencer.range;

import com.garmedor.DiffType;
import com.garmedor.Role;
import com.norvabex.util.Const;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

public class Diff {

	public static Diff[] EMPTY_ARRAY = new Diff[0];

	// ==========================================================================

	private final int typeAndDir;
	/**
	 * Indexed by role.index() and sized by Role.count(), so the constructor arrays must hold at
	 * least that many entries.
	 */
	private final Position[] positions = new Position[Role.count()];

	private List<Diff> inlineDiffs;
	private Diff baseDiff;
	private boolean disposed;
	private boolean resolved;

	// ==========================================================================

	public Diff(Diff baseDiff, int typeAndDir, IDocument[] docs, Position[] ranges, int[] starts, int[] ends) {
		// Positions are built first; only then is this diff linked into the base's inline list.
		this(typeAndDir, docs, ranges, starts, ends);

		if (baseDiff != null) {
			this.baseDiff = baseDiff;
			if (this.baseDiff.inlineDiffs == null) {
				this.baseDiff.inlineDiffs = new ArrayList<Diff>();
			}
			// The base now holds a reference to this diff, which dispose() removes again.
			this.baseDiff.inlineDiffs.add(this);
		}
	}

	// --------------------------------------------------------------------------

	public Diff(int typeAndDir, IDocument[] docs, Position[] ranges, int[] starts, int[] ends) {
		this.typeAndDir = typeAndDir;

		for(int ix = 0; ix < Role.count(); ix++) {
			positions[ix] = createPosition(docs[ix], ranges[ix], starts[ix], ends[ix]);
		}
	}

	// ==========================================================================

	public Diff baseDiff() {
		return baseDiff;
	}

	/**
	 * Clamps start and end into the range, or into the whole document when range is null. For
	 * example, with range offset 10 and length 5 (min 10, max 15), a start of 3 becomes 10 and an
	 * end of 20 becomes 15, giving Position(10, 5). Both addPosition exceptions are caught, and
	 * the position is still returned.
	 */
	private Position createPosition(IDocument doc, Position range, int start, int end) {
		Position position;

		if (doc == null)
			position = null;
		else {
			int min, max;

			if (range != null) {

				min = range.offset;
				max = min + range.length;
			}
			else {
				min = 0;
				max = min + doc.getLength();
			}

			if (start < min)
				start = min;
			else if (max < start)
				start = max;

			if (end < min)
				end = min;
			else if (max < end)
				end = max;

			position = new Position(start, end - start);

			try {
				doc.addPosition("DocumentRangeCategory", position);
			}
			catch(BadLocationException exc) {
			}
			catch(BadPositionCategoryException exc) {
			}
		}

		return position;
	}

	/**
	 * In a two-way compare, a DIFFERENT type is replaced by a direction taken from the empty side.
	 * An empty first side gives 8, an empty second side gives 4, and neither empty gives 28. When
	 * fromValue yields SAME, the direction bits choose the result: 4 gives DELETED, 8 gives ADDED
	 * and 12 gives DIFFERENT.
	 */
	public DiffType diffType(boolean threeWay) {
		int typeAndDir = this.typeAndDir;

		int type = typeAndDir & 3;
		int dir = typeAndDir & 0xc;

		if (type == DiffType.DIFFERENT.value() && !threeWay) {
			Position firstPos = getPosition(Role.FIRST);

			if (firstPos.length == 0)
				typeAndDir = 8;
			else {
				Position secondPos = getPosition(Role.SECOND);

				if (secondPos.length == 0)
					typeAndDir = 4;
				else
					typeAndDir = 28;
			}
		}

		dir = typeAndDir & 0xc;
		DiffType result = DiffType.fromValue(typeAndDir);

		if (result == DiffType.SAME) {
			switch(dir) {
				case 4:
					result = DiffType.DELETED;
					break;
				case 8:
					result = DiffType.ADDED;
					break;
				case 12:
					result = DiffType.DIFFERENT;
					break;
			}
		}

		return result;
	}

	// --------------------------------------------------------------------------

	public void dispose() {
		disposed = true;

		if (inlineDiffs != null) {
			// Iterates backwards because each child's dispose() removes the child from this very
			// list, which would shift the later indices.
			for(int ix = inlineDiffs.size() - 1; ix >= 0; ix--) {
				Diff inlineDiff = inlineDiffs.get(ix);
				inlineDiff.dispose();
			}

			inlineDiffs = null;
		}

		if (baseDiff != null) {
			if (baseDiff.inlineDiffs != null && baseDiff.inlineDiffs.contains(this))
				baseDiff.inlineDiffs.remove(this);

			baseDiff = null;
		}
	}

	/**
	 * Returns the live list, not a copy; it is null when no inline diffs were attached, or after
	 * dispose().
	 */
	public Collection<Diff> getInlineDiffs() {
		return inlineDiffs;
	}

	// --------------------------------------------------------------------------

	public Position getPosition(Role role) {
		return positions[role.index()];
	}

	// --------------------------------------------------------------------------

	public boolean isDisposed() {
		return disposed;
	}

	// --------------------------------------------------------------------------

	public boolean isResolved() {
		return resolved;
	}

	// ==========================================================================

	public void setInlineDiffs(Diff[] inlineDifferences) {
		// Accepts only null, which drops the list, or an empty array, which clears or creates an
		// empty list; any non-empty array throws.
		if (inlineDifferences == null)
			inlineDiffs = null;
		else {

			if (inlineDifferences.length != 0)
				throw new IllegalArgumentException("inlineDifferences");

			if (inlineDiffs != null)
				inlineDiffs.clear();
			else
				inlineDiffs = new ArrayList<Diff>();
		}
	}

	// --------------------------------------------------------------------------

	public void setResolved(boolean isResolved) {

		// Setting true also detaches this diff from its base and disposes its children; setting
		// false only clears the flag.
		resolved = isResolved;
		if (resolved) {
			dispose();
		}
	}

	// ==========================================================================

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		// Emits one line per role that has a document.
		for(Position pos : positions) {
			if (pos != null)
				builder.append(pos.toString() + Const.NEW_LINE);
		}

		return builder.toString();
	}

	// ==========================================================================

	public int typeAndDirection() {
		return typeAndDir;
	}

}
