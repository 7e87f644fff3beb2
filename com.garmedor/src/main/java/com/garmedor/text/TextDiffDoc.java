/*
 * Serves text comparisons: it maps each comparison role to the JFace document of that role's text
 * doc in the first triad, and turns character positions in those documents into line ranges. The
 * role map is a cache that documents() fills on first use. Both dispose and a switch between
 * two-way and three-way mode clear it, so the next call rebuilds it for the new set of roles.
 */
package com.garmedor.text;

import com.garmedor.DiffDoc;
import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.interfaces.ITextDiffDoc;
import com.garmedor.interfaces.ITextDiffModel;
import com.garmedor.script.Role;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Point;

public class TextDiffDoc extends DiffDoc implements ITextDiffDoc {
	/**
	 * Empty means not built yet; a role whose doc is missing or not a text doc is stored with a
	 * null value.
	 */
	private final Map<Role, IDocument> documents = new EnumMap<>(Role.class);

	public TextDiffDoc(Builder b) {
		super(b);
	}

	public TextDiffDoc(JsonReader jr) throws IOException {
		super(jr, "");
	}

	@Override
	public void dispose() {
		documents.clear();
		super.dispose();
	}

	@Override
	public DocType docType() {
		return DocType.TEXT;
	}

	@Override
	public IDocument document(/* @Nullable */Role role) {
		// Goes through documents() so the cache is filled first; a null or unknown role yields
		// null.
		return documents().get(role);
	}

	@Override
	public Map<Role, IDocument> documents() {
		if (documents.isEmpty()) {
			for (Role role : Relation.roles(isThreeWay())) {
				ITextDoc textDoc = (ITextDoc) doc(0, role);
				documents.put(role, textDoc != null ? textDoc.document() : null);
			}
		}
		return documents;
	}

	@Override
	protected void fireThreeWayChanged(boolean oldValue, boolean newValue) {
		// Cleared before the deltas are recomputed, because the cached roles belong to the old
		// mode.
		documents.clear();
		((ITextDiffModel) diffModel(0)).computeDeltas();
		super.fireThreeWayChanged(oldValue, newValue);
	}

	@Override
	public Point lineRangeFromPosition(Role role, Position pos) {
		IDocument document = document(role);
		Point lnRange = new Point(0, 0);

		if (pos == null || document == null) {
			lnRange.x = 0;
			lnRange.y = 0;
			return lnRange;
		}

		int start = pos.getOffset();
		int length = pos.getLength();
		int startLn = 0;

		try {
			startLn = document.getLineOfOffset(start);
		} catch (BadLocationException ex) {
			// ignore - the start line then stays 0
		}

		int lnCount = 0;
		if (length > 0) {
			int endLn = 0;
			try {
				endLn = document.getLineOfOffset(start + length - 1);
			} catch (BadLocationException ex) {
				// a stale range past the document end is counted to its last line
				endLn = document.getNumberOfLines() - 1;
			}
			// A zero-length position gives a count of 0 but keeps its start line.
			lnCount = endLn - startLn + 1;
		}

		lnRange.x = startLn;
		lnRange.y = lnCount;
		return lnRange;
	}
}
