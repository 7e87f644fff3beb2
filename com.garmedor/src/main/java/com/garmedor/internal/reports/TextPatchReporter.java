/*
 * Writes a textual comparison as a patch in context, unified, normal or ed-script form.
 * reportModel stores the model's delta document in tdDoc, which every helper reads documents,
 * lines and positions from, so it must be set before createPatch runs. createPatch writes the file
 * header, groups the true differences into hunks by their line ranges, and hands each hunk to
 * createHunk, which picks the writer for the configured kind. A line range is a Point whose x is
 * the zero-based first line and whose y is the line count; getLineRangeString turns it into the
 * one-based numbers printed in the patch.
 */
package com.garmedor.internal.reports;

import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.internal.PatchReportConfig;
import com.garmedor.resources.IResource;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Point;

/** generates a patch for a textual comparison */
public class TextPatchReporter extends PatchReporter {

	/**
	 * Digits are not pattern letters, so ".000000000" is printed as it stands after the seconds,
	 * and Z adds the numeric zone offset.
	 */
	private static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.000000000 Z";

	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by all reporters through a
	 * static field, so formatDate locks it while formatting.
	 */
	private static DateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT);

	/**
	 * Delta document of the model being reported. reportModel sets it, and createHeader, getLine,
	 * getLineRange, deltaKindOnLine and markNoLineEnd read from it.
	 */
	private ITextDeltaDoc tdDoc = null;

	/**
	 * create an instance of {@link TextPatchReporter}
	 * 
	 * @param config
	 *            the patch report configuration
	 * @param dModels
	 *            a list of models to be reported
	 * @param fileName
	 *            the destination file name
	 * @throws NullPointerException
	 *             if any of arguments is null
	 */
	public TextPatchReporter(PatchReportConfig config, List<IDeltaModel> dModels, String fileName) throws NullPointerException {

		super(config, dModels, fileName);
	}

	/**
	 * Only context and unified patches get a header; every other kind returns without writing.
	 * Each line is the prefix followed by the resource path and its formatted last-modified time,
	 * or only the prefix when the document has no resource.
	 */
	private void createHeader(PatchReportConfig config, PrintWriter writer) {

		String fromPrefix, toPrefix;

		switch (config.kind) {

		case CONTEXT:
			fromPrefix = new StringBuilder().append('*').append('*').append('*').append(' ').toString();
			toPrefix = new StringBuilder().append('-').append('-').append('-').append(' ').toString();
			break;
		case UNIFIED:
			fromPrefix = new StringBuilder().append('-').append('-').append('-').append(' ').toString();
			toPrefix = new StringBuilder().append('+').append('+').append('+').append(' ').toString();
			break;
		default:
			return;
		}

		// The header names the first REF document and the first ONE document of the delta
		// document.
		IResource resource0 = this.tdDoc.doc(0, Role.REF).resource();

		if (resource0 == null)
			writer.println(fromPrefix);
		else
			writer.println(new StringBuilder().append(fromPrefix).append(resource0.getPath()).append(' ').append(formatDate(new Date(resource0.getLastModifiedTime()))).toString());

		IResource resource1 = this.tdDoc.doc(0, Role.ONE).resource();

		if (resource1 == null)
			writer.println(toPrefix);
		else
			writer.println(new StringBuilder().append(toPrefix).append(resource1.getPath()).append(' ').append(formatDate(new Date(resource1.getLastModifiedTime()))).toString());
	}

	/**
	 * Context hunks write the star separator and then one section per role, each with the line
	 * range indexed by role.toInt(). The other kinds pass the difference indices and both ranges
	 * to their own writer.
	 */
	private void createHunk(List<DiffRange> diffs, int beginIndex, int endIndex, Point[] lineRanges, ITextDeltaModel tdModel, PatchReportConfig.Kind patchKind, PrintWriter writer) throws BadLocationException, IOException {

		switch (patchKind) {

		case CONTEXT:
			writer.println(new StringBuilder("***************"));

			// The order of the two sections follows the iteration order of the set returned by
			// Relation.REF_ONE.toSet().
			for (Role role : Relation.REF_ONE.toSet()) {
				createHunkInContext(role, diffs, lineRanges[role.toInt()], writer);
			}

			break;
		case ED_SCRIPT:
			createHunkInEdScript(diffs, beginIndex, endIndex, lineRanges, tdModel, writer);
			break;
		case NORMAL:
			createHunkInNormal(diffs, beginIndex, endIndex, lineRanges, tdModel, writer);
			break;
		case UNIFIED:
			createHunkInUnified(diffs, beginIndex, endIndex, lineRanges, tdModel, writer);
			break;
		default:
			break;
		}
	}

	private void createHunkInContext(Role role, List<DiffRange> dRanges, Point lineRange, PrintWriter writer) throws BadLocationException, IOException {

		// REF lines go in the "***" section and ONE lines in the "---" section; an empty range
		// writes its header, which patch needs, and no lines.
		boolean refOne = role == Role.REF;
		// The y of the range is the number of lines to print, starting at the zero-based line x.
		int lineCount = lineRange.y;

		do {

			StringBuilder sbLineRange = new StringBuilder();

			sbLineRange.append(refOne ? "*** " : "--- ");
			sbLineRange.append(getLineRangeString(lineRange, false));
			sbLineRange.append(refOne ? " ****" : " ----");

			writer.println(sbLineRange.toString());

			if (lineCount <= 0) break;

			int startLine = lineRange.x;
			int endLine = startLine + lineCount;

			for (int line = startLine; line < endLine; line++) {

				String prefix = null;
				// The marker comes from whichever difference in the whole list first overlaps the
				// line, not only from the differences of this hunk.
				Delta.Kind dKind = deltaKindOnLine(role, line, dRanges);

				if (dKind == Delta.Kind.ADDED)
					prefix = new StringBuilder().append('+').append(' ').toString();
				else if (dKind == Delta.Kind.DELETED)
					prefix = new StringBuilder().append('-').append(' ').toString();
				else if (dKind == Delta.Kind.CHANGED)
					prefix = new StringBuilder().append('!').append(' ').toString();
				else {

					// A context line of the hunk.
					prefix = new StringBuilder().append(' ').append(' ').toString();
				}

				writer.println(prefix + getLine(role, line));
				markNoLineEnd(role, line, writer);
			}

		} while (false);

	}

	private void createHunkInEdScript(List<DiffRange> diffs, int beginIx, int endIx, Point[] lineRanges, ITextDeltaModel tdModel, PrintWriter writer) throws BadLocationException, IOException {

		if (beginIx != endIx) throw new IllegalArgumentException("endIndex");

		StringBuffer command = new StringBuffer();
		command.append(getLineRangeString(lineRanges[0], false));
		DiffRange diff = diffs.get(beginIx);
		Delta.Kind kind = diff.getKind(Relation.REF_ONE);

		do {

			if (kind == Delta.Kind.CHANGED)
				command.append('c');
			else if (kind == Delta.Kind.DELETED)
				command.append('d');
			else if (kind == Delta.Kind.ADDED)
				command.append('a');
			else {

				// Only changed, deleted and added differences can be written; any other kind
				// writes nothing for this hunk.
				assert false;
				return;
			}
		} while (false);

		writer.println(command.toString());

		// Only changed and added differences carry new text, which ed reads until a line holding a
		// single dot.
		do {

			if (kind != Delta.Kind.CHANGED && kind != Delta.Kind.ADDED) break;

			Point lineRange = lineRanges[1];
			int startLine = lineRange.x;
			int endLine = startLine + lineRange.y;

			for (int line = startLine; line < endLine; line++) {
				writer.println(getLine(Role.ONE, line));
			}

			writer.println('.');

		} while (false);
	}

	// Normal diff
	// [linenum+ctxlines]{a|c|d}[linenum+ctxlines]
	//
	private void createHunkInNormal(List<DiffRange> deltas, int beginIx, int endIx, Point[] lineRanges, ITextDeltaModel tdModel, PrintWriter writer) throws BadLocationException, IOException {

		if (beginIx > endIx) throw new IllegalArgumentException("endIndex");

		Point fromLineRange = lineRanges[0];
		Point toLineRange = lineRanges[1];
		StringBuilder command = new StringBuilder();
		command.append(getLineRangeString(fromLineRange, false));

		DiffRange delta = deltas.get(beginIx);
		Delta.Kind kind = beginIx == endIx ? delta.getKind(Relation.REF_ONE) : fromLineRange.y <= 0 ? Delta.Kind.ADDED : toLineRange.y <= 0 ? Delta.Kind.DELETED : Delta.Kind.CHANGED;

		do {

			if (kind == Delta.Kind.CHANGED)
				command.append('c');
			else if (kind == Delta.Kind.DELETED)
				command.append('d');
			else if (kind == Delta.Kind.ADDED)
				command.append('a');
			else {

				assert false;
				return;
			}

		} while (false);

		command.append(getLineRangeString(toLineRange, false));

		writer.println(command.toString());

		do {

			// Counts the REF sections written, so that the "---" separator appears only between a
			// REF section and a ONE section.
			int halfCommCount = 0;

			do {

				if (fromLineRange.y > 0) { // REF[deleted|changed]

					createHunkInNormal(Role.REF, deltas, beginIx, endIx, fromLineRange, tdModel, writer);
					++halfCommCount;
				}

				if (toLineRange.y <= 0) break; // ONE[added|changed]

				if (halfCommCount > 0)	writer.println("---");

				createHunkInNormal(Role.ONE, deltas, beginIx, endIx, toLineRange, tdModel, writer);

			} while (false);


		} while (false);
	}

	/**
	 * Writes one side of a normal hunk. Lines that no difference overlaps reach the default case,
	 * where continue skips the print and the no-newline marker. Changed lines take "<" on the REF
	 * side and ">" on the ONE side.
	 */
	private void createHunkInNormal(Role role, List<DiffRange> dRanges, int beginIx, int endIx, Point lineRange, ITextDeltaModel tdModel, PrintWriter writer) throws BadLocationException, IOException {

		boolean refOne = role == Role.REF;
		int lineCount = lineRange.y;

		do {  // lineCount > 0

			if (lineCount <= 0) break;

			int startLine = lineRange.x;
			int endLine = startLine + lineCount;

			for (int line = startLine; line < endLine; line++) {

				String prefix = null;
				Delta.Kind dKind = deltaKindOnLine(role, line, dRanges);

				switch (dKind) {

				case ADDED:
					prefix = new StringBuilder().append('>').append(' ').toString();
					break;
				case CHANGED:
					prefix = refOne ? new StringBuilder().append('<').append(' ').toString() : new StringBuilder().append('>').append(' ').toString();
					break;
				case DELETED:
					prefix = new StringBuilder().append('<').append(' ').toString();
					break;
				default:
					continue;
				}
				writer.println(prefix + getLine(role, line));
				markNoLineEnd(role, line, writer);
			}

		} while (false);

	}

	/**
	 * The header always carries counts: REF range (9,7) prints "-10,7", and an empty range (4,0)
	 * prints "-4,0". The hunk body is built from a per-line map, filled below, that links each
	 * line of each side to the difference covering it.
	 */
	private void createHunkInUnified(List<DiffRange> dRanges, int beginIx, int endIx, Point[] lineRanges, ITextDeltaModel tdModel, PrintWriter writer) throws BadLocationException, IOException {

		Point lnRange0 = lineRanges[0];
		Point lnRange1 = lineRanges[1];
		StringBuffer header = new StringBuffer();
		header.append('@');
		header.append('@');
		header.append(' ');
		header.append('-');
		header.append(getLineRangeString(lnRange0, true));
		header.append(' ');
		header.append('+');
		header.append(getLineRangeString(lnRange1, true));
		header.append(' ');
		header.append('@');
		header.append('@');

		writer.println(header.toString());

		int lineRangeCount = lineRanges.length;
		DiffRange[][] diffByLines = new DiffRange[lineRangeCount][];
		Set<Role> roleSet = Relation.roles(false);
		Role[] roles = Relation.roles(false).toArray(new Role[roleSet.size()]);

		for (int lineRangeIx = 0; lineRangeIx < lineRangeCount; lineRangeIx++) {

			Point lineRange = lineRanges[lineRangeIx];
			// Array slots are relative to the range's first line, so slot 0 is line x. Slots that
			// no difference fills stay null and mark context lines.
			DiffRange[] diffByLine = diffByLines[lineRangeIx] = new DiffRange[lineRange.y];
			int beginLine = lineRange.x;

			for (int diffIx = beginIx; diffIx <= endIx; diffIx++) {

				DiffRange dRange = dRanges.get(diffIx);
				// Ranges are taken without context, so only the lines of the difference itself are
				// mapped.
				Point diffLineRange = getLineRange(roles[lineRangeIx], dRange, config(), false);
				int diffBeginLine = diffLineRange.x - beginLine;
				int diffEndLine = diffBeginLine + diffLineRange.y;

				for (int lineIx = diffBeginLine; lineIx < diffEndLine; lineIx++) {
					diffByLine[lineIx] = dRange;
				}
			}
		}

		int startLn0 = lnRange0.x;
		int startLn1 = lnRange1.x;
		int endLn0 = startLn0 + lnRange0.y;
		int endLn1 = startLn1 + lnRange1.y;
		int deltaIx = beginIx;
		DiffRange[] dRange0 = diffByLines[0];
		DiffRange[] dRange1 = diffByLines[1];

		// Walks both sides with two cursors at once. While both current lines are unmapped they
		// are written as context; then the next difference's REF lines and ONE lines are written,
		// and each cursor jumps past them.
		for (int ln0 = startLn0, ln1 = startLn1; ln0 < endLn0 || ln1 < endLn1; ) {

			// context shown as before edit
			for (; ln0 < endLn0 && dRange0[ln0 - startLn0] == null && ln1 < endLn1 && dRange1[ln1 - startLn1] == null; ln0++, ln1++) {

				// Context text is taken from the REF side and prefixed with a space.
				String line = getLine(roles[0], ln0);
				writer.println(' ' + line);
				markNoLineEnd(roles[0], ln0, writer);
			}

			// After the last difference, the trailing context has already been written by the loop
			// above, so the walk ends here.
			if (deltaIx > endIx) break;

			DiffRange delta = dRanges.get(deltaIx);

			for (Role role : roleSet) {

				Point diffLineRange = getLineRange(role, delta, config(), false);
				int startLn = diffLineRange.x;
				int endLn = startLn + diffLineRange.y;

				int line;

				for (line = startLn; line < endLn; line++) {

					String strLine = getLine(role, line);
					// Every line of one difference has the same kind. A change writes its REF
					// lines with "-" and its ONE lines with "+".
					Delta.Kind kind = delta.getKind(Relation.REF_ONE);

					if (kind == Delta.Kind.CHANGED)
						writer.println(new StringBuilder().append(role == Role.REF ? '-' : '+').append(strLine).toString());
					else if (kind == Delta.Kind.DELETED)
						writer.println(new StringBuilder().append('-').append(strLine).toString());
					else if (kind == Delta.Kind.ADDED)
						writer.println(new StringBuilder().append('+').append(strLine).toString());
					markNoLineEnd(role, line, writer);
				}

				// The cursors only move forward: each is set to the line just after the difference
				// on its own side.
				if (role == Role.REF) {

					if (line > ln0) ln0 = line;

				}
				else if (line > ln1) ln1 = line;
			}

			++deltaIx;
		}
	}

	/**
	 * When there are no true differences, nothing is written, not even a header.
	 */
	private void createPatch(ITextDeltaModel tdModel, PrintWriter writer) throws BadLocationException, IOException {

		List<DiffRange> deltas = tdModel.getTrueDiffs();

		if (deltas.isEmpty()) return;

		PatchReportConfig config = config();

		createHeader(config, writer);

		Set<Role> roleSet = Relation.roles(false);
		int roleCount = roleSet.size();
		Role[] roles = Relation.roles(false).toArray(new Role[roleCount]);
		int dCount = deltas.size();

		if (config.kind == PatchReportConfig.Kind.ED_SCRIPT) {
			// ed script hunks are written from the last difference to the first
			for (int diffIx = dCount - 1; diffIx >= 0; diffIx--) {

				Point[] lineRanges = new Point[roleCount];
				DiffRange dStart = deltas.get(diffIx);

				for (int roleIx = 0; roleIx < roleCount; roleIx++) {
					lineRanges[roleIx] = getLineRange(roles[roleIx], dStart, config, false);
				}

				createHunk(deltas, diffIx, diffIx, lineRanges, tdModel, config.kind, writer);
			}
			return;
		}
		// normal diffs, like ed scripts, carry no context lines
		boolean incCtxLines = config.kind != PatchReportConfig.Kind.NORMAL;
		for (int startDiffIx = 0; startDiffIx < dCount; startDiffIx++) {

			int endDiffIx;
			Point[] lineRanges = new Point[roleCount];
			DiffRange dStart = deltas.get(startDiffIx);

			for (int roleIx = 0; roleIx < roleCount; roleIx++) {
				lineRanges[roleIx] = getLineRange(roles[roleIx], dStart, config, incCtxLines);
			}

			// merge following differences whose context overlaps into the same hunk
			endDiffIx = startDiffIx;

			for (int diffIx = startDiffIx + 1; diffIx < dCount; diffIx++) {

				boolean overlaps = false;
				Point[] dLnRanges = new Point[roleCount];
				DiffRange diff = deltas.get(diffIx);

				for (int roleIx = 0; roleIx < roleCount; roleIx++) {

					Point diffLineRange = dLnRanges[roleIx] = getLineRange(roles[roleIx], diff, config, incCtxLines);
					Point lineRange = lineRanges[roleIx];

					if (!overlaps) overlaps = diffLineRange.x < lineRange.x + lineRange.y;
				}

				if (!overlaps) break;

				endDiffIx = diffIx;

				for (int roleIx = 0; roleIx < roleCount; roleIx++) {

					Point lineRange = lineRanges[roleIx];
					Point diffLineRange = dLnRanges[roleIx];
					lineRange.y = diffLineRange.x + diffLineRange.y - lineRange.x;
				}
			}

			createHunk(deltas, startDiffIx, endDiffIx, lineRanges, tdModel, config.kind, writer);

			// The for loop's increment then moves to the first difference that was not merged.
			startDiffIx = endDiffIx;
		}
	}

	/**
	 * A line's span runs from its offset to its end, including its delimiter. The first difference
	 * whose non-empty position overlaps that span gives the kind; if none does, the line is SAME.
	 */
	private Delta.Kind deltaKindOnLine(Role role, int line, List<DiffRange> dRanges) throws BadLocationException {

		IDocument document = this.tdDoc.document(role);
		int offset = document.getLineOffset(line);
		int lineEnd = offset + document.getLineLength(line);

		for (DiffRange dRange : dRanges) {

			Position pos = dRange.position(role);
			int start = pos.offset;
			int end = start + pos.length;

			// Any non-empty difference that overlaps the line marks it, including one that
			// starts partway into the line.
			if (start < end && start < lineEnd && offset < end)
				return dRange.getKind(Relation.REF_ONE);
		}

		return Delta.Kind.SAME;
	}

	@Override
	protected String formatDate(Date date) throws NullPointerException {

		// A null date is rejected here, before the shared formatter is locked.
		if (date == null) throw new NullPointerException("date");

		synchronized (DATE_FORMATTER) {
			return DATE_FORMATTER.format(date);
		}
	}

	/**
	 * getLineInformation leaves out the line delimiter, so the caller's println supplies the line
	 * end.
	 */
	private String getLine(Role role, int line) throws BadLocationException {

		IDocument document = this.tdDoc.document(role);
		IRegion region = document.getLineInformation(line);
		return document.get(region.getOffset(), region.getLength());
	}

	/**
	 * Converts a difference's character position into a line range, with an exclusive end line
	 * turned into a count. A difference that ends just after a delimiter stops before the next
	 * line, while one that ends inside a line also covers that line. With context, the range is
	 * widened by ctxLnCount on each side and clamped to the document's lines.
	 */
	private Point getLineRange(Role role, DiffRange diff, PatchReportConfig config, boolean incCtxLines) throws BadLocationException {

		IDocument document = this.tdDoc.document(role);
		Position pos = diff.position(role);
		int beginLine = document.getLineOfOffset(pos.offset);
		int endLine = document.getLineOfOffset(pos.offset + pos.length);
		// A last line without a line end, which the difference ends inside, is part of it too.
		if (pos.length > 0 && document.getLineOffset(endLine) < pos.offset + pos.length) endLine++;

		do {

			if (!incCtxLines) break;

			int ctxLnCount = config.ctxLnCount;

			if (beginLine >= ctxLnCount)
				beginLine -= ctxLnCount;
			else beginLine = 0;

			int lineCount = document.getNumberOfLines();
			// A final line delimiter opens no further line to show as context, and an empty
			// document has no line at all.
			if (lineCount > 0 && document.getLineLength(lineCount - 1) == 0)
				lineCount--;

			// The end is clamped to the line count: with 20 lines, 3 context lines and an end line
			// of 18, the end becomes 20 rather than 21.
			if (endLine + ctxLnCount >= lineCount)
				endLine = lineCount;
			else endLine += ctxLnCount;

		} while (false);

		return new Point(beginLine, endLine - beginLine);
	}

	/**
	 * Prints the one-based first line, or x itself for an empty range, which is the line after
	 * which text is added. A count is appended when asked for; otherwise the one-based last line
	 * is appended when there is more than one line. For example, (4,2) gives "5,6", or "5,2" with
	 * the count.
	 */
	private String getLineRangeString(Point lineRange, boolean withCount) {

		StringBuffer sbLnRange = new StringBuffer();
		int lnCount = lineRange.y;
		sbLnRange.append(lineRange.x + (lnCount > 0 ? 1 : 0));

		if (withCount || lnCount > 1) {
			sbLnRange.append(',');
			sbLnRange.append(withCount ? lnCount : lineRange.x + lnCount);
		}

		return sbLnRange.toString();
	}

	/**
	 * Only a line that ends the document with no delimiter has a null delimiter here.
	 */
	private void markNoLineEnd(Role role, int line, PrintWriter writer) throws BadLocationException {

		// A last line without a line end is followed by the marker that diff writes, so that patch
		// neither requires nor adds a line end there; ed scripts have no such marker.
		if (this.tdDoc.document(role).getLineDelimiter(line) == null)
			writer.println("\\ No newline at end of file");
	}

	/**
	 * tdDoc has to be set before createPatch runs, because all the line helpers read it; one unit
	 * of progress is reported for each model.
	 */
	@Override
	protected void reportModel(IDeltaModel model) throws Exception {

		ITextDeltaModel tdModel = (ITextDeltaModel)model;
		this.tdDoc = tdModel.deltaDoc();
		assert this.tdDoc != null;

		createPatch(tdModel, this.writer);
		IProgressMonitor pm = config.monitor;
		pm.worked(1);
	}
}
