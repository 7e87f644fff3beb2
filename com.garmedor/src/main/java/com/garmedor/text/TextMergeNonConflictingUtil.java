/*
 * Merges non-conflicting differences into the REF document by copying text from whichever other
 * side differs from it. mergeNonConflicting walks the diffs and picks ONE or TWO as the side to
 * copy from, then calls copyDiff with REF as the destination. copyDiff replaces the destination
 * region with the source text and moves that region's Position to cover the new text. It then
 * marks the diff resolved, so a later call skips it.
 */
package com.garmedor.text;

import com.garmedor.LineEndingUtil;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;

import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TextMergeNonConflictingUtil {

	private static final Logger LOG = LoggerFactory.getLogger(TextMergeNonConflictingUtil.class);

	public static boolean copyDiff(Role src, IDocument srcDocument, Role dst, IDocument dstDocument, DiffRange diff,
			boolean copyToEnd, boolean ignoreLocked) {

		// A resolved diff returns false, so its text is never copied twice.
		if (diff == null || diff.isResolved()) {
			return false;
		}

		final Position srcRegion = diff.position(src);
		final Position dstRegion = diff.position(dst);

		if (srcDocument != null) {
			final int srcOffset = srcRegion.offset;
			final int srcLength = srcRegion.length;

			int dstOffset;
			int dstLength;

			// Appending inserts after the region with zero length, keeping the existing text:
			// offset 10 and length 5 become offset 15 and length 0.
			if (copyToEnd) {

				dstOffset = dstRegion.offset + dstRegion.length;
				dstLength = 0;

			} else {
				dstOffset = dstRegion.offset;
				dstLength = dstRegion.length;
			}

			try {
				String content = srcDocument.get(srcOffset, srcLength);

				// At offset 0 there is no preceding character whose line could be checked.
				if (dstOffset > 0) {
					boolean isStartOfLine = false;

					try {
						// A null delimiter means the character before the insertion point sits on
						// the last line, so a delimiter is prepended to start the copy on a new
						// line; a lookup failure leaves the flag false.
						isStartOfLine = dstDocument.getLineDelimiter(dstDocument.getLineOfOffset(dstOffset - 1)) == null;
					} catch (BadLocationException e) {}

					if (isStartOfLine) {
						// The preference delimiter wins, then the document's first legal
						// delimiter; with neither, the content stays unchanged.
						String lineDelim = LineEndingUtil.fromPreferences();
						if (lineDelim == null) {
							String[] legalLineDelims = dstDocument.getLegalLineDelimiters();
							if (legalLineDelims != null && legalLineDelims.length > 0) {
								lineDelim = legalLineDelims[0];
							}
						}

						if (lineDelim != null) {
							content = new StringBuilder(lineDelim).append(content).toString();
						}
					}

				}

				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("replacing: dstOffset=").append(dstOffset).append(" dstLength=")
							.append(dstLength).append(" dstDocument.getLength()=").append(dstDocument.getLength())
							.append(" \ncontent=").append(content).toString());
				}

				dstDocument.replace(dstOffset, dstLength, content);

				dstRegion.setOffset(dstOffset);
				// The length includes any prepended delimiter: 12 copied characters plus a
				// one-character delimiter give 13.
				dstRegion.setLength(content.length());

			} catch (BadLocationException e) {
				// A failed replace is only logged; the diff is still marked resolved and true is
				// returned.
				LOG.warn("Couldn't merge non-conflicting text differences", e);
			}
		}

		diff.setResolved(true);

		return true;
	}

	public static void mergeNonConflicting(final Map<Role, IDocument> modelToRole, final DiffRange[] diffs,
			final IPreferenceStore prefs) {

		// Diffs are visited from last to first, so a replacement that changes text length leaves
		// the offsets of diffs earlier in a document-ordered array unchanged.
		for (int i = diffs.length - 1; i >= 0; i--) {
			final DiffRange diff = diffs[i];

			if (!diff.isConflict()) {
				Role src = Role.REF;
				Role dst = null;

				// ONE is checked first; TWO is used only when ONE matches REF, and a diff where
				// both match REF copies nothing.
				if (!diff.isSame(Relation.REF_ONE)) {
					dst = Role.ONE;
				}

				else if (!diff.isSame(Relation.REF_TWO)) {
					dst = Role.TWO;
				}

				if (dst != null) {
					
					// The text is copied from the differing side into REF, replacing REF's region
					// rather than appending to it.
					copyDiff(dst, modelToRole.get(dst), src, modelToRole.get(src), diff, false, true);
				}
			}
		}
	}

	private TextMergeNonConflictingUtil() {}

}
