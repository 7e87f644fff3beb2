package com.garmedor.ui.printing;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.internal.ui.printing.dialogs.PageSetupDialog;
import com.garmedor.structure.ui.StructContentArea;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Prints a structure (folder) comparison: the rows of the trees, each side in a column with the
 * columns of its tree (name, size, date, ...), every folder's rows indented below it and each
 * differing row filled with its colour.
 */
public class StructDeltaViewPrintOp extends DeltaViewPrintOp {

	/** One row of the trees: its depth, and per role its column texts and colour. */
	private static class Row {
		final int depth;
		final String[][] texts;
		final RGB[] rgbs;

		Row(int depth, int roleCount) {
			this.depth = depth;
			this.texts = new String[roleCount][];
			this.rgbs = new RGB[roleCount];
		}
	}

	private final StructDeltaView owner;
	private final List<Row> rows = new ArrayList<Row>();
	/** Per role, the titles, widths and alignments of its tree's columns. */
	private final String[][] titles;
	private final int[][] widths;
	private final int[][] alignments;
	private final FontData fontData;

	private int y;
	private int lineHeight;

	public StructDeltaViewPrintOp(StructDeltaView owner, IPrinter printer, IProgressMonitor pm) {
		super(owner, printer, pm);
		this.owner = owner;
		this.titles = new String[this.roles.length][];
		this.widths = new int[this.roles.length][];
		this.alignments = new int[this.roles.length][];
		// The trees and the model's nodes are read on the UI thread; printing runs on a job's
		// thread.
		this.fontData = UiExecutor.instance().call(() -> {
			for (int roleIx = 0; roleIx < this.roles.length; roleIx++) {
				StructContentArea area = owner.contentArea(this.roles[roleIx]);
				TreeColumn[] columns = area != null ? area.tree().getColumns() : new TreeColumn[0];
				this.titles[roleIx] = new String[columns.length];
				this.widths[roleIx] = new int[columns.length];
				this.alignments[roleIx] = new int[columns.length];
				for (int colIx = 0; colIx < columns.length; colIx++) {
					this.titles[roleIx][colIx] = columns[colIx].getText();
					this.widths[roleIx][colIx] = Math.max(1, columns[colIx].getWidth());
					this.alignments[roleIx][colIx] = (columns[colIx].getStyle() & SWT.RIGHT) != 0 ? SWT.RIGHT : SWT.LEFT;
				}
			}
			IStructDeltaModel sdModel = owner.structModel();
			if (sdModel != null && sdModel.getRoot() != null)
				addRows(sdModel.getRoot().getChildren(true), 0);
			StructContentArea area = owner.contentArea(this.roles[0]);
			return area != null ? area.tree().getFont().getFontData()[0] : null;
		});
	}

	/** Adds the rows of the nodes and, below each, of its children, as the trees hold them. */
	private void addRows(IDiffNode[] nodes, int depth) {
		for (IDiffNode node : nodes) {
			Row row = new Row(depth, this.roles.length);
			for (int roleIx = 0; roleIx < this.roles.length; roleIx++) {
				row.texts[roleIx] = this.owner.columnBoss(this.roles[roleIx]).columnTexts(node, this.roles[roleIx]);
				row.rgbs[roleIx] = node.isSame() ? null : DeltaColor.getColor(this.roles[roleIx], node, DeltaPart.BG);
			}
			this.rows.add(row);
			addRows(node.getChildren(true), depth + 1);
		}
	}

	@Override
	protected int getCenterWidth() {
		return toPrinterSize(new Point(72, 72), 12, 0).x;
	}

	@Override
	protected HeaderFooterPrintOp newInstance(IPrinter printer, IProgressMonitor pm) {
		StructDeltaViewPrintOp op = new StructDeltaViewPrintOp(this.owner, printer, pm);
		op.setThreeWay(getThreeWay());
		for (String tag : PageSetupDialog.TAGS_ALL)
			op.setTagValue(tag, getTagValue(tag));
		return op;
	}

	@Override
	protected void print() {
		// The font is set before the header and footer are measured: the trees' font, else the
		// printer's own.
		if (this.fontData != null)
			setFontData(new FontData(this.fontData.getName(), this.fontData.getHeight(), this.fontData.getStyle()));
		else
			setFontData(getPrinterDevice().getSystemFont().getFontData()[0]);
		super.print();
	}

	@Override
	protected void print(Rectangle printArea, int[] roleAreaXs, int roleAreaWidth) {
		this.lineHeight = Math.max(1, textExtent("Ag").y);
		int indent = getCenterWidth();
		if (!newPage(printArea, roleAreaXs, roleAreaWidth))
			return;
		for (Row row : this.rows) {
			if (this.pm.isCanceled())
				return;
			if (this.y + this.lineHeight > printArea.y + printArea.height) {
				endPage();
				if (!newPage(printArea, roleAreaXs, roleAreaWidth))
					return;
			}
			for (int roleIx = 0; roleIx < this.roles.length; roleIx++) {
				Color bg = row.rgbs[roleIx] != null ? diffColor().colorFromRgb(row.rgbs[roleIx]) : null;
				fillRectangle(roleAreaXs[roleIx], this.y, roleAreaWidth, this.lineHeight, bg);
				printCells(row.texts[roleIx], roleIx, roleAreaXs[roleIx], roleAreaWidth, row.depth * indent);
			}
			this.y += this.lineHeight;
		}
	}

	/** Starts a page with the column titles of each side above a rule. */
	private boolean newPage(Rectangle printArea, int[] roleAreaXs, int roleAreaWidth) {
		this.y = printArea.y;
		if (!startPage())
			return false;
		for (int roleIx = 0; roleIx < this.roles.length; roleIx++)
			printCells(this.titles[roleIx], roleIx, roleAreaXs[roleIx], roleAreaWidth, 0);
		this.y += this.lineHeight;
		drawLine(printArea.x, this.y, printArea.x + printArea.width, this.y);
		this.y += this.lineHeight / 2;
		return true;
	}

	/**
	 * Prints one side's cells of a row in its tree's columns, scaled to the side's width; the
	 * first (name) cell is indented.
	 */
	private void printCells(String[] texts, int roleIx, int x, int roleAreaWidth, int indent) {
		int[] colWidths = this.widths[roleIx];
		int total = 0;
		for (int width : colWidths)
			total += width;
		int colX = 0;
		for (int colIx = 0; colIx < colWidths.length && colIx < texts.length; colIx++) {
			int left = x + colX * roleAreaWidth / total;
			int right = x + (colX + colWidths[colIx]) * roleAreaWidth / total;
			int offset = colIx == 0 ? Math.min(indent, right - left) : 0;
			drawText(texts[colIx], left + offset, this.y, right - left - offset, this.lineHeight,
					this.alignments[roleIx][colIx]);
			colX += colWidths[colIx];
		}
	}
}
