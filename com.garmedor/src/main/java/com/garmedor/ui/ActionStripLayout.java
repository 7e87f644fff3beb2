package com.garmedor.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

/**
 * The pure geometry of an action strip: where each {@link Spec} cell sits as the strip lays out
 * left to right, and where a pointer over it lands.
 *
 * <p>
 * Pure model logic with no SWT widget underneath: the layout, the hit testing, the padding step-down
 * and the overflow split can be exercised off-screen.
 *
 * <p>
 * The text starts with the most room it can get ({@code PAD_NORMAL}, see {@link #layout}) and steps
 * down the pad scale only when the whole set is asked to fit a width ({@link #fit}): the set shrinks
 * before an action is cut. {@link #fitOrOverflow} goes further and drops whole actions from the tail
 * into a single {@code »} cell at the end. The split is by whole spec, so a menu's label and its
 * chevron are always shown together or overflowed together.
 *
 * <p>
 * The cells are packed from the left edge.
 */
public final class ActionStripLayout {
	/** The width reserved for a chevron. */
	public static final int CHEVRON_WIDTH = 7;
	/** The gap between a label and its chevron. */
	public static final int LABEL_CHEVRON_GAP = 4;
	/** The full pad, used when the width is unconstrained. */
	public static final int PAD_NORMAL = 8;
	/** The pads tried when fitting, widest first. */
	private static final int[] PADS = {PAD_NORMAL, 5, 3};
	/** The sentinel hit index a pointer over the overflow cell answers with. */
	public static final int OVERFLOW_INDEX = -2;
	/** The overflow cell's label - a text cell like any other, just one no spec asked for. */
	public static final String OVERFLOW_LABEL = "\u00BB";
	/** How much less than the pad a cell's trailing room is (never below one pixel). */
	private static final int TRAILING_LESS = 2;

	private final List<Cell> cells;
	private final Cell overflow;
	private final int width;
	private final int height;
	private final int pad;

	private ActionStripLayout(List<Cell> cells, Cell overflow, int width, int height, int pad) {
		this.cells = cells;
		this.overflow = overflow;
		this.width = width;
		this.height = height;
		this.pad = pad;
	}

	/**
	 * The shape of a cell: a plain button, a menu button with a trailing chevron, or a split control
	 * with separate label and chevron segments.
	 */
	public enum Kind {
		/** A plain button. */
		BUTTON,
		/** A label plus a trailing chevron, one hotspot. */
		MENU,
		/** A label segment plus a chevron segment, hit separately. */
		SPLIT
	}

	/**
	 * What one cell later draws: its kind and the width of its label. The label width is
	 * paint-derived - the text still has to be measured.
	 */
	public record Spec(Kind kind, int labelWidth) {
	}

	/** The part of a hotspot a pointer sits over. */
	public enum Part {
		NONE, LABEL, CHEVRON;
	}

	/**
	 * A pointer resolved against the layout: the cell (or {@link #OVERFLOW_INDEX}) and the part of it
	 * under the pointer.
	 */
	public record Hit(int index, Part part) {
		/** The none sentinel. */
		public static final Hit NONE = new Hit(-1, Part.NONE);
		/** The overflow cell's answer. */
		public static final Hit OVERFLOW = new Hit(OVERFLOW_INDEX, Part.LABEL);
	}

	/**
	 * One placed cell: its whole box plus the rectangles the segmented kinds paint and hit by. For
	 * {@link Kind#BUTTON} the label equals the box and {@code chevron} is null.
	 */
	public record Cell(Kind kind, Rectangle bounds, Rectangle label, Rectangle chevron, int textX, int glyphX) {
		/** The hotspot part under the pointer - only a split tells its chevron apart. */
		public Part partAt(int x, int y) {
			if (!bounds.contains(x, y)) {
				return Part.NONE;
			}
			if (kind == Kind.SPLIT) {
				return chevron.contains(x, y) ? Part.CHEVRON : Part.LABEL;
			}
			return Part.LABEL;
		}
	}

	/** Places {@code specs} at the full pad - the unconstrained width the strip asks for. */
	public static ActionStripLayout layout(List<Spec> specs, int height) {
		return place(specs, height, PAD_NORMAL);
	}

	/**
	 * Places {@code specs} for {@code available} pixels: the widest pad that fits, else the narrowest
	 * pad of the scale - the caller checks {@link #width()} against {@code available}.
	 */
	public static ActionStripLayout fit(List<Spec> specs, int height, int available) {
		// Starts null but the loop always assigns it, since PADS is never empty; when no pad fits,
		// the narrowest pad's layout comes back wider than available.
		ActionStripLayout last = null;
		for (int pad : PADS) {
			last = place(specs, height, pad);
			// Stops at the first, widest pad that fits. With two buttons of label width 40 at pad
			// 8, each cell is 8 + 40 + 6 = 54, so the strip is 108; at pad 5 it is 2 * (5 + 40 +
			// 3) = 96.
			if (last.width <= available) {
				break;
			}
		}
		return last;
	}

	/**
	 * Places {@code specs} for {@code available} pixels, behind an overflow cell of
	 * {@code overflowLabelWidth} when not every spec fits. The whole set is tried first; then actions
	 * drop from the tail one at a time, each retry at every pad of the scale. When even the overflow
	 * cell alone does not fit, it is placed alone at the narrowest pad.
	 */
	public static ActionStripLayout fitOrOverflow(List<Spec> specs, int height, int available,
			int overflowLabelWidth) {
		ActionStripLayout whole = fit(specs, height, available);
		if (whole.width <= available) {
			return whole;
		}
		// Drops one spec at a time from the tail, so the shown actions are always a prefix of
		// specs. With shown 0 the overflow cell stands alone, and every pad is still tried before
		// giving up.
		for (int shown = specs.size() - 1; shown >= 0; shown--) {
			for (int pad : PADS) {
				// subList is a view of specs. place only reads it during the call and stores new
				// Cells, so the returned layout keeps no reference to the view.
				ActionStripLayout placed = place(specs.subList(0, shown), height, pad, overflowLabelWidth);
				if (placed.width <= available) {
					return placed;
				}
			}
		}
		// Reached only when even the overflow cell alone at the narrowest pad is wider than
		// available. The result is then wider than available; minimumWidth reports that same
		// width.
		return place(Collections.emptyList(), height, PADS[PADS.length - 1], overflowLabelWidth);
	}

	/** The narrowest strip the tiered walk can ask for - the overflow cell at the last pad. */
	public static int minimumWidth(int overflowLabelWidth) {
		return overflowWidth(PADS[PADS.length - 1], overflowLabelWidth);
	}

	/** A text cell's width at {@code pad}: leading pad + text + trailing room. */
	private static int overflowWidth(int pad, int labelWidth) {
		// The trailing room is the pad less TRAILING_LESS, with a floor of one pixel. At pad 3
		// that gives 3 + label + 1; a negative label width counts as zero.
		return pad + Math.max(0, labelWidth) + Math.max(1, pad - TRAILING_LESS);
	}

	private static ActionStripLayout place(List<Spec> specs, int height, int pad) {
		// -1 means no overflow cell is placed. fitOrOverflow asks for one with any width of zero
		// or more.
		return place(specs, height, pad, -1);
	}

	/**
	 * Places {@code specs} at {@code pad}, then the overflow cell at the end when one is asked for
	 * ({@code overflowLabelWidth >= 0}).
	 */
	private static ActionStripLayout place(List<Spec> specs, int height, int pad, int overflowLabelWidth) {
		List<Cell> out = new ArrayList<>(specs.size());
		int x = 0;
		for (Spec spec : specs) {
			// A negative measured width is clamped to zero, so a cell is never narrower than its
			// pads.
			int labelW = Math.max(0, spec.labelWidth());
			/* Trailing room after the label, a little less than the leading pad. */
			int trail = Math.max(1, pad - TRAILING_LESS);
			Cell cell;
			switch (spec.kind()) {
				case MENU -> {
					/* Menu: the chevron follows the text inside the one cell. */
					int w = pad + labelW + LABEL_CHEVRON_GAP + CHEVRON_WIDTH + trail;
					Rectangle bounds = new Rectangle(x, 0, w, height);
					// The chevron rectangle runs from the chevron column to the cell's right edge
					// and takes in the trailing room. For a MENU cell, partAt never uses it for
					// hit testing.
					Rectangle chevron = new Rectangle(x + pad + labelW + LABEL_CHEVRON_GAP, 0,
						CHEVRON_WIDTH + trail, height);
					// The label rectangle is the whole box, so the whole menu cell answers as
					// LABEL. glyphX is where the chevron column starts.
					cell = new Cell(Kind.MENU, bounds, bounds, chevron, x + pad, x + pad + labelW + LABEL_CHEVRON_GAP);
				}
				case SPLIT -> {
					/* Split: a label segment and a chevron segment right after it, hit separately. */
					int labelSegW = pad + labelW + LABEL_CHEVRON_GAP / 2;
					// The chevron segment is at least 9 pixels plus the trailing room. With
					// CHEVRON_WIDTH 7 it is 9 + trail, for example 9 + 6 = 15 at pad 8.
					int chevronSegW = Math.max(9, CHEVRON_WIDTH + 2) + trail;
					Rectangle label = new Rectangle(x, 0, labelSegW, height);
					Rectangle chevron = new Rectangle(x + labelSegW, 0, chevronSegW, height);
					cell = new Cell(Kind.SPLIT, new Rectangle(x, 0, labelSegW + chevronSegW, height), label,
						chevron, x + pad, x + labelSegW + LABEL_CHEVRON_GAP / 2);
				}
				default -> {
					int w = pad + labelW + trail;
					Rectangle bounds = new Rectangle(x, 0, w, height);
					// glyphX is x for a button. The painter draws no chevron for a BUTTON, so that
					// value is never used.
					cell = new Cell(Kind.BUTTON, bounds, bounds, null, x + pad, x);
				}
			}
			out.add(cell);
			// Cells abut with no gap, so the cells' bounds tile the strip from 0 to width.
			x += cell.bounds().width;
		}
		Cell overflow = null;
		if (overflowLabelWidth >= 0) {
			Rectangle bounds = new Rectangle(x, 0, overflowWidth(pad, overflowLabelWidth), height);
			// The overflow cell uses the same pad as the cells before it, so its text lines up
			// with theirs.
			overflow = new Cell(Kind.BUTTON, bounds, bounds, null, x + pad, x);
			x += bounds.width;
		}
		return new ActionStripLayout(out, overflow, x, height, pad);
	}

	/** The placed cells, left to right. */
	public List<Cell> cells() {
		return cells;
	}

	/**
	 * The overflow cell when part of the set lives in the dropdown - placed after the cells; a hit on
	 * it answers {@link #OVERFLOW_INDEX}.
	 *
	 * @return the cell, or null when no overflow cell was asked for
	 */
	public Cell overflow() {
		return overflow;
	}

	/** The strip's full width. */
	public int width() {
		return width;
	}

	/** The strip's height - the layout stamps it on every box. */
	public int height() {
		return height;
	}

	/** The pad every cell was laid out with. */
	public int pad() {
		return pad;
	}

	/** The hotspot under the pointer, or {@link Hit#NONE}. */
	public Hit hit(int x, int y) {
		// Scans the cells left to right and returns the first match. Since the cells do not
		// overlap, that is the only match. The overflow cell is checked after the cells.
		for (int i = 0; i < cells.size(); i++) {
			Part part = cells.get(i).partAt(x, y);
			if (part != Part.NONE) {
				return new Hit(i, part);
			}
		}
		if (overflow != null && overflow.partAt(x, y) != Part.NONE) {
			return Hit.OVERFLOW;
		}
		return Hit.NONE;
	}

	/**
	 * Whether {@code segment} of a {@code kind} cell lights for the {@code hovered} part: a menu
	 * lights all its parts, a split only the hovered segment, a button only its label.
	 */
	public static boolean lit(Kind kind, Part hovered, Part segment) {
		// With no hover, nothing lights, whatever the kind or segment.
		if (hovered == Part.NONE) {
			return false;
		}
		return switch (kind) {
			case MENU -> true;
			case SPLIT -> hovered == segment;
			default -> segment == Part.LABEL;
		};
	}

	/**
	 * The label an {@code IAction}'s text paints as: cut at the tab (dropping the accelerator) and
	 * the mnemonic {@code &} removed ({@code &&} is the literal ampersand).
	 */
	public static String labelOf(String actionText) {
		if (actionText == null) {
			return "";
		}
		String t = actionText;
		int tab = t.indexOf('\t');
		if (tab >= 0) {
			t = t.substring(0, tab);
		}
		// Every "&&" is first protected as NUL, then each lone "&" is removed, then NUL is turned
		// back into "&". A NUL already in the text would come out as "&". For example, "Save &&
		// &Close\tCtrl+S" becomes "Save & Close".
		return t.replace("&&", "\0").replace("&", "").replace("\0", "&");
	}
}
