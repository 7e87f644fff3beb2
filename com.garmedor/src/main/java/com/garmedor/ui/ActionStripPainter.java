package com.garmedor.ui;

import com.garmedor.chrome.toolbar.ToolbarIconTint;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The shared painter of an action strip laid out by {@link ActionStripLayout}: labels, chevrons of
 * menu and split cells, and the overflow cell, coloured from one {@link Palette}.
 */
public final class ActionStripPainter {
	/** The chevron's half-span along x. */
	static final float CHEVRON_HALF_SPAN = 2.5f;
	/** The chevron's rise from tip to wings along y. */
	static final float CHEVRON_RISE = 2.25f;
	/** The chevron stroke's width. */
	static final float CHEVRON_STROKE = 1.5f;
	/** The chevron's alpha at rest. */
	static final int CHEVRON_ALPHA = 204;
	/** The chevron's alpha over a lit segment. */
	static final int CHEVRON_ALPHA_LIT = 255;
	/** The chevron's alpha over a disabled action. */
	static final int CHEVRON_ALPHA_DISABLED = 82;
	/** The label's alpha on a disabled action. */
	static final int LABEL_ALPHA_DISABLED = 115;

	/**
	 * The painter's palette, supplied by the host.
	 *
	 * @param foreground the resting text + chevron colour
	 * @param background the surface behind the cells
	 * @param lit the colour of a hovered segment
	 * @param pressed the colour of a pressed segment
	 */
	public record Palette(RGB foreground, RGB background, RGB lit, RGB pressed) {
		/** The palette with the toolbar accent for the hovered and pressed segments. */
		public static Palette of(RGB fg, RGB bg, boolean dark) {
			return new Palette(fg, bg, ToolbarIconTint.accent(false, dark), ToolbarIconTint.accent(true, dark));
		}
	}

	/** One cell's content: its label (mnemonic already dropped) and whether it answers. */
	public record Item(String label, boolean enabled) {
	}

	private ActionStripPainter() {
	}

	/**
	 * Paints {@code layout} - {@code items} parallel to {@code layout.cells()}, then the overflow
	 * cell's label when the layout has one. Hover and press light only their own action;
	 * {@link ActionStripLayout#lit lit} decides per part.
	 */
	public static void paint(GC gc, ActionStripLayout layout, List<Item> items, ActionStripLayout.Hit hover,
			ActionStripLayout.Hit pressed, Palette palette) {
		// Colours and paths need a Display. A GC on a printer or image device falls back to the
		// current thread's display.
		Display display = gc.getDevice() instanceof Display deviceDisplay ? deviceDisplay
				: Display.getCurrent();
		// Every Color made during this paint is collected here and disposed in finally, even if
		// drawing throws.
		List<Color> scratch = new ArrayList<>();
		try {
			gc.setAdvanced(true);
			gc.setAntialias(SWT.ON);
			gc.setTextAntialias(SWT.ON);
			// One text height for every label, so all labels share one baseline centred in the
			// strip.
			int textH = gc.textExtent("Ay").y;
			// Stops at the shorter of the two lists: extra items beyond the cells are not painted,
			// and cells with no item get no label.
			for (int i = 0; i < layout.cells().size() && i < items.size(); i++) {
				ActionStripLayout.Cell cell = layout.cells().get(i);
				Item item = items.get(i);
				ActionStripLayout.Part hoverPart = hover != null && hover.index() == i ? hover.part()
						: ActionStripLayout.Part.NONE;
				ActionStripLayout.Part pressedPart = pressed != null && pressed.index() == i ? pressed.part()
						: ActionStripLayout.Part.NONE;
				Color labelColor = segmentColor(display, scratch, palette, item.enabled(),
					ActionStripLayout.lit(cell.kind(), hoverPart, ActionStripLayout.Part.LABEL),
					ActionStripLayout.lit(cell.kind(), pressedPart, ActionStripLayout.Part.LABEL));
				gc.setForeground(labelColor);
				// The alpha stays set on the GC. The last step resets it to 255 so later drawing
				// on the GC is not faded.
				gc.setAlpha(item.enabled() ? 255 : LABEL_ALPHA_DISABLED);
				gc.drawString(item.label(), cell.textX(), (layout.height() - textH) / 2, true);
				if (cell.kind() != ActionStripLayout.Kind.BUTTON) {
					boolean lit = ActionStripLayout.lit(cell.kind(), hoverPart, ActionStripLayout.Part.CHEVRON);
					Color chevronColor = segmentColor(display, scratch, palette, item.enabled(), lit,
						ActionStripLayout.lit(cell.kind(), pressedPart, ActionStripLayout.Part.CHEVRON));
					int alpha = !item.enabled() ? CHEVRON_ALPHA_DISABLED
							: lit ? CHEVRON_ALPHA_LIT : CHEVRON_ALPHA;
					/* The chevron is centred in its column: glyphX plus half the chevron width. */
					paintChevron(gc, display, cell.glyphX() + CHEVRON_HALF_SPAN + 1f, layout.height() / 2f,
						chevronColor, alpha);
				}
			}
			ActionStripLayout.Cell overflow = layout.overflow();
			if (overflow != null) {
				boolean lit = hover != null && hover.index() == ActionStripLayout.OVERFLOW_INDEX;
				boolean down = pressed != null && pressed.index() == ActionStripLayout.OVERFLOW_INDEX;
				// The overflow cell is always painted as enabled.
				gc.setForeground(segmentColor(display, scratch, palette, true, lit, down));
				gc.setAlpha(255);
				gc.drawString(ActionStripLayout.OVERFLOW_LABEL, overflow.textX(),
					(layout.height() - textH) / 2, true);
			}
			gc.setAlpha(255);
		} finally {
			for (Color c : scratch) {
				c.dispose();
			}
		}
	}

	/** The label's advance in {@code gc}'s current font - the {@link ActionStripLayout.Spec} width. */
	public static int labelWidth(GC gc, String label) {
		// An empty or null label measures 0 without asking the GC.
		return label == null || label.isEmpty() ? 0 : gc.textExtent(label).x;
	}

	/** The strip's height for {@code gc}'s font: the text height plus 8, at least 22. */
	public static int stripHeight(GC gc) {
		Point text = gc.textExtent("Ay");
		// For example, a 15-pixel text height gives max(22, 23) = 23; any text height up to 14
		// gives 22.
		return Math.max(22, text.y + 8);
	}

	/**
	 * A pressed segment takes the pressed colour, a lit one the lit colour; anything else, and any
	 * disabled segment, the foreground.
	 */
	private static Color segmentColor(Display display, List<Color> scratch, Palette palette, boolean enabled,
			boolean lit, boolean pressed) {
		// Pressed takes precedence over lit. A disabled segment always takes the foreground
		// colour, whatever its hover or press state.
		if (enabled && pressed) {
			return color(display, scratch, palette.pressed());
		}
		if (enabled && lit) {
			return color(display, scratch, palette.lit());
		}
		return color(display, scratch, palette.foreground());
	}

	private static Color color(Display display, List<Color> scratch, RGB rgb) {
		Color c = new Color(display, rgb);
		scratch.add(c);
		return c;
	}

	/**
	 * The shared chevron: one path centred on {@code (cx, cy)} - wings left and right of the centre,
	 * tip half the rise below it, wings half the rise above it.
	 */
	static void paintChevron(GC gc, Display display, float cx, float cy, Color color, int alpha) {
		int prevAlpha = gc.getAlpha();
		// The previous alpha and line attributes are put back in finally, so the caller's GC state
		// survives the chevron.
		LineAttributes prev = gc.getLineAttributes();
		Path path = new Path(display);
		try {
			// The tip sits half the rise below cy and the wings half the rise above it, so the V
			// points down and is centred vertically on cy.
			float tipY = cy + CHEVRON_RISE / 2f;
			float wingY = tipY - CHEVRON_RISE;
			path.moveTo(cx - CHEVRON_HALF_SPAN, wingY);
			path.lineTo(cx, tipY);
			path.lineTo(cx + CHEVRON_HALF_SPAN, wingY);
			gc.setLineAttributes(
				new LineAttributes(CHEVRON_STROKE, SWT.CAP_ROUND, SWT.JOIN_ROUND));
			gc.setForeground(color);
			gc.setAlpha(alpha);
			gc.drawPath(path);
		} finally {
			path.dispose();
			gc.setLineAttributes(prev);
			gc.setAlpha(prevAlpha);
		}
	}
}
