package com.garmedor.ui.printing;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.internal.ui.printing.dialogs.PageSetupDialog;
import com.garmedor.script.Role;
import com.garmedor.text.ITextDoc;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.DeltaView;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Prints a text comparison: the sides in columns, line by line, unchanged lines side by side and
 * each difference padded to the same height and filled with its colour.
 */
public class TextDeltaViewPrintOp extends DeltaViewPrintOp {

	private final DeltaView owner;
	private final IDocument[] documents;
	private final List<DiffRange> deltas;
	private final FontData fontData;

	private int y;
	private int lineHeight;

	public TextDeltaViewPrintOp(DeltaView owner, IPrinter printer, IProgressMonitor pm) {
		super(owner, printer, pm);
		this.owner = owner;
		this.documents = new IDocument[this.roles.length];
		for (int roleIx = 0; roleIx < this.roles.length; roleIx++) {
			IDoc doc = owner.getInput().doc(owner.triadIndex(), this.roles[roleIx]);
			this.documents[roleIx] = doc instanceof ITextDoc ? ((ITextDoc) doc).document() : null;
		}
		IDeltaModel model = owner.deltaModel();
		this.deltas = model instanceof ITextDeltaModel ? ((ITextDeltaModel) model).getDeltas()
				: Collections.<DiffRange>emptyList();
		// The font of the panes is read on the UI thread; printing runs on a job's thread.
		this.fontData = UiExecutor.instance().call(() -> {
			ISourceViewer viewer = owner.viewer(this.roles[0]);
			return viewer != null ? viewer.getTextWidget().getFont().getFontData()[0] : null;
		});
	}

	@Override
	protected int getCenterWidth() {
		return toPrinterSize(new Point(72, 72), 12, 0).x;
	}

	@Override
	protected HeaderFooterPrintOp newInstance(IPrinter printer, IProgressMonitor pm) {
		TextDeltaViewPrintOp op = new TextDeltaViewPrintOp(this.owner, printer, pm);
		op.setThreeWay(getThreeWay());
		for (String tag : PageSetupDialog.TAGS_ALL)
			op.setTagValue(tag, getTagValue(tag));
		return op;
	}

	@Override
	protected void print() {
		// The font is set before the header and footer are measured: the panes' font, else (panes
		// not built yet) the printer's own, which the preview needs to record the text.
		if (this.fontData != null)
			setFontData(new FontData(this.fontData.getName(), this.fontData.getHeight(), this.fontData.getStyle()));
		else
			setFontData(getPrinterDevice().getSystemFont().getFontData()[0]);
		super.print();
	}

	@Override
	protected void print(Rectangle printArea, int[] roleAreaXs, int roleAreaWidth) {
		this.lineHeight = Math.max(1, textExtent("Ag").y);
		if (!newPage(printArea))
			return;
		int[] next = new int[this.roles.length];
		try {
			for (DiffRange delta : this.deltas) {
				if (this.pm.isCanceled())
					return;
				if (delta.isSame())
					continue;
				int[] start = new int[this.roles.length];
				int[] end = new int[this.roles.length];
				for (int roleIx = 0; roleIx < this.roles.length; roleIx++) {
					IDocument doc = this.documents[roleIx];
					Position pos = delta.position(this.roles[roleIx]);
					if (doc == null || pos == null)
						continue;
					start[roleIx] = doc.getLineOfOffset(pos.offset);
					end[roleIx] = pos.length == 0 ? start[roleIx] : doc.getLineOfOffset(pos.offset + pos.length - 1) + 1;
				}
				if (!printLines(printArea, roleAreaXs, roleAreaWidth, next, start, null))
					return;
				Color bg = diffColor().colorFromRgb(DeltaColor.getColor(delta, DeltaPart.BG, false));
				if (!printLines(printArea, roleAreaXs, roleAreaWidth, start, end, bg))
					return;
				next = end;
			}
			int[] last = new int[this.roles.length];
			for (int roleIx = 0; roleIx < this.roles.length; roleIx++)
				last[roleIx] = lineCount(this.documents[roleIx]);
			printLines(printArea, roleAreaXs, roleAreaWidth, next, last, null);
		} catch (BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Lines of a document, a last empty line after the final line delimiter not counted. */
	private static int lineCount(IDocument doc) {
		if (doc == null)
			return 0;
		int count = doc.getNumberOfLines();
		try {
			if (count > 0 && doc.getLineLength(count - 1) == 0)
				count--;
		} catch (BadLocationException ex) {
			// cannot happen for an existing line
		}
		return count;
	}

	private boolean newPage(Rectangle printArea) {
		this.y = printArea.y;
		return startPage();
	}

	/**
	 * Prints lines from[i] to to[i] of each side in rows, the shorter sides padded; a non-null bg
	 * fills the rows. Returns false when no further page could start.
	 */
	private boolean printLines(Rectangle printArea, int[] roleAreaXs, int roleAreaWidth, int[] from, int[] to, Color bg)
			throws BadLocationException {
		int rows = 0;
		for (int roleIx = 0; roleIx < this.roles.length; roleIx++)
			rows = Math.max(rows, to[roleIx] - from[roleIx]);
		for (int row = 0; row < rows; row++) {
			if (this.y + this.lineHeight > printArea.y + printArea.height) {
				endPage();
				if (!newPage(printArea))
					return false;
			}
			for (int roleIx = 0; roleIx < this.roles.length; roleIx++) {
				int x = roleAreaXs[roleIx];
				if (bg != null)
					fillRectangle(x, this.y, roleAreaWidth, this.lineHeight, bg);
				int line = from[roleIx] + row;
				IDocument doc = this.documents[roleIx];
				if (doc != null && line < to[roleIx]) {
					IRegion region = doc.getLineInformation(line);
					drawText(doc.get(region.getOffset(), region.getLength()), x, this.y, roleAreaWidth, this.lineHeight);
				}
			}
			this.y += this.lineHeight;
		}
		return true;
	}
}
