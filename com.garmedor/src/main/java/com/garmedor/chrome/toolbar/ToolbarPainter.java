/*
 * Draws the toolbar's items onto an SWT GC. paintItems walks the item list in order together with
 * the bounds cache and hands each divider, button, dropdown or segmented dropdown to its own cell
 * painter. Icons are centred in an icon band whose height shrinks from the full cell height toward
 * a fixed band as labelReveal rises, and captions are drawn below that band, centred under the
 * icon. Hovered or pressed icons and chevrons switch to an accent that depends on the theme, and
 * disabled items are drawn with lower alpha. paintCaption and paintChevronStroked save and restore
 * the GC state they change, while icon drawing resets alpha to 255 after each image.
 */
package com.garmedor.chrome.toolbar;

import com.garmedor.theme.ThemeBoss;
import com.garmedor.text.source.ColorCache;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Paints toolbar slots: dividers, icons (tinted when hovered/pressed), captions below the icon
 * (visibility driven by labelReveal), and a stroked chevron for dropdown glyphs.
 */
public final class ToolbarPainter {
	private static final int CORNER_R = 4;
	/**
	 * Line width shared by both arms of the chevron.
	 */
	private static final int CHEVRON_STROKE_PX = 2;

	private ToolbarPainter() {
	}

	/**
	 * Fills the whole clip rectangle with bg and turns on advanced mode, which SWT needs for the
	 * alpha and antialiasing used by the item painters.
	 */
	public static void paintBackground(GC gc, Rectangle clip, Color bg) {
		gc.setAdvanced(true);
		gc.setBackground(bg);
		gc.fillRectangle(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Hover and press are matched by slot index, so hoverSlot or pressedSlot values outside the
	 * list highlight nothing. For segmented items, segment 0 is the primary part and segment 1 is
	 * the dropdown part, and any other value highlights neither.
	 */
	public static void paintItems(GC gc, Display display, List<ToolbarItem> items, ToolbarItemBoundsCache cache,
			Color hoverFill, Color pressedFill, Color chevronFg, Color labelFg, float labelReveal, int hoverSlot,
			int pressedSlot, int hoverSegment, int pressedSegment) {
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);

		for (int i = 0; i < items.size(); i++) {
			// A slot with no cached bounds is not painted at all, whatever its type.
			ToolbarItemBoundsCache.SlotBounds sb = cache.get(i);
			if (sb == null)
				continue;
			ToolbarItem it = items.get(i);
			if (it instanceof ToolbarSpacerItem)
				continue;
			if (it instanceof ToolbarDividerItem) {
				paintDivider(gc, display, sb.bounds());
				continue;
			}
			if (it instanceof ToolbarButtonItem b) {
				// An item counts as enabled only when its supplier returns Boolean.TRUE, so both
				// null and false paint it as disabled.
				boolean dis = !Boolean.TRUE.equals(b.enabled().get());
				boolean hover = i == hoverSlot;
				boolean pressed = i == pressedSlot;
				paintButtonCell(gc, display, sb.bounds(), hover, pressed, dis, b.icon(), captionOf(b), labelFg,
						labelReveal, hoverFill, pressedFill);
				continue;
			}
			if (it instanceof ToolbarDropdownButtonItem d) {
				boolean dis = !Boolean.TRUE.equals(d.enabled().get());
				boolean hover = i == hoverSlot;
				boolean pressed = i == pressedSlot;
				paintDropdownUnified(gc, display, sb.bounds(), hover, pressed, dis, d.icon(), captionOf(d), labelFg,
						labelReveal, hoverFill, pressedFill, chevronFg);
				continue;
			}
			if (it instanceof ToolbarSegmentedDropdownButtonItem segmented) {
				boolean dis = !Boolean.TRUE.equals(segmented.enabled().get());
				// Example: with hoverSlot equal to i and hoverSegment 1, only the chevron side is
				// highlighted and the icon keeps its normal look.
				boolean hPrim = i == hoverSlot && hoverSegment == 0;
				boolean hDrop = i == hoverSlot && hoverSegment == 1;
				boolean pPrim = i == pressedSlot && pressedSegment == 0;
				boolean pDrop = i == pressedSlot && pressedSegment == 1;
				paintDropdownSegmented(gc, display, sb, hPrim, hDrop, pPrim, pDrop, dis, segmented.icon(),
						captionOf(segmented), labelFg, labelReveal, hoverFill, pressedFill, chevronFg);
			}
		}
	}

	private static void paintDivider(GC gc, Display display, Rectangle b) {
		int cx = b.x + b.width / 2;
		// Example: with a cell 40 px high, h = min(26, 36) = 26 and y0 = b.y + 7, so the line is
		// centred vertically.
		int h = Math.min(26, b.height - 4);
		int y0 = b.y + (b.height - h) / 2;
		gc.setForeground(display.getSystemColor(SWT.COLOR_GRAY));
		// Alpha is raised back to 255 right after the line, but the foreground and line width are
		// left as set here.
		gc.setAlpha(115);
		gc.setLineWidth(1);
		gc.drawLine(cx, y0, cx, y0 + h);
		gc.setAlpha(255);
	}

	/**
	 * Centres the icon horizontally in the cell and vertically in the icon band. With no usable
	 * icon, only the caption is drawn, centred on the cell. Hover and press change only the icon
	 * tint, through emphasize.
	 */
	private static void paintButtonCell(GC gc, Display display, Rectangle b, boolean hover, boolean pressed,
			boolean disabled, Supplier<Image> iconSupplier, String caption, Color labelFg, float labelReveal,
			Color hoverFill, Color pressedFill) {
		Image im = safe(iconSupplier);
		if (im != null && !im.isDisposed()) {
			Rectangle ib = im.getBounds();
			int ix = b.x + (b.width - ib.width) / 2;
			int iy = iconTopY(b, ib.height, labelReveal);
			// The lower alpha applies only to this drawImage call; it is reset to 255 straight
			// after, and captions set their own alpha.
			if (disabled)
				gc.setAlpha(90);
			gc.drawImage(emphasize(im, hover, pressed, disabled), ix, iy);
			gc.setAlpha(255);
		}
		int iconCenterX = iconCenterX(b, im, labelReveal);
		paintCaption(gc, display, iconCenterX, b, caption, labelFg, labelReveal, disabled);
	}

	/**
	 * Puts the icon at the left padding with the chevron just to its right. Example: for a 16 px
	 * icon, chevronCx = b.x + pad + 16 + gap + half. With no icon, the chevron sits half a span in
	 * from the right padding.
	 */
	private static void paintDropdownUnified(GC gc, Display display, Rectangle b, boolean hover, boolean pressed,
			boolean disabled, Supplier<Image> iconSupplier, String caption, Color labelFg, float labelReveal,
			Color hoverFill, Color pressedFill, Color chevronFg) {
		Image im = safe(iconSupplier);
		int pad = ToolbarLayoutEngine.BUTTON_PADDING_H_PX;
		int gap = ToolbarLayoutEngine.UNIFIED_ICON_CHEVRON_GAP_PX;
		int half = ToolbarLayoutEngine.CHEVRON_HALF_SPAN_PX;

		int chevronCy = iconBandCenterY(b, labelReveal);
		int chevronCx;
		// This is the fallback when there is no icon, so the caption is then centred on the whole
		// cell.
		int iconCenterX = b.x + b.width / 2;
		if (im != null && !im.isDisposed()) {
			Rectangle ib = im.getBounds();
			int ix = b.x + pad;
			int iy = iconTopY(b, ib.height, labelReveal);
			iconCenterX = ix + ib.width / 2;
			if (disabled)
				gc.setAlpha(90);
			gc.drawImage(emphasize(im, hover, pressed, disabled), ix, iy);
			gc.setAlpha(255);
			int iconRight = ix + ib.width;
			chevronCx = iconRight + gap + half;
		} else {
			chevronCx = b.x + b.width - pad - half;
		}
		paintChevronStroked(gc, display, chevronCx, chevronCy,
				accentOr(chevronFg, hover, pressed, disabled), disabled, hover || pressed);
		paintCaption(gc, display, iconCenterX, b, caption, labelFg, labelReveal, disabled);
	}

	/**
	 * Centres the icon in the primary segment horizontally, but uses the full cell's band
	 * vertically, so it lines up with plain buttons. The chevron is centred in the dropdown
	 * segment, then shifted left by the inward offset. A segment rectangle that is null skips that
	 * part only, and the caption is still drawn.
	 */
	private static void paintDropdownSegmented(GC gc, Display display, ToolbarItemBoundsCache.SlotBounds sb,
			boolean hPrim, boolean hDrop, boolean pPrim, boolean pDrop, boolean disabled,
			Supplier<Image> iconSupplier, String caption, Color labelFg, float labelReveal, Color hoverFill,
			Color pressedFill, Color chevronFg) {
		Rectangle p = sb.primarySegment();
		Rectangle d = sb.dropdownSegment();
		Rectangle cell = sb.bounds();
		Image icon = safe(iconSupplier);
		int iconCenterX = cell.x + cell.width / 2;

		if (icon != null && !icon.isDisposed() && p != null) {
			Rectangle ib = icon.getBounds();
			int ix = p.x + (p.width - ib.width) / 2;
			int iy = iconTopY(cell, ib.height, labelReveal);
			iconCenterX = ix + ib.width / 2;
			if (disabled)
				gc.setAlpha(90);
			gc.drawImage(emphasize(icon, hPrim, pPrim, disabled), ix, iy);
			gc.setAlpha(255);
		}

		if (d != null) {
			int inward = ToolbarLayoutEngine.SEGMENTED_CHEVRON_INWARD_SHIFT_PX;
			int ax = d.x + d.width / 2 - inward;
			int ay = iconBandCenterY(cell, labelReveal);
			paintChevronStroked(gc, display, ax, ay, accentOr(chevronFg, hDrop, pDrop, disabled), disabled,
					hDrop || pDrop);
		}
		paintCaption(gc, display, iconCenterX, cell, caption, labelFg, labelReveal, disabled);
	}

	/**
	 * Yields null for a null item, for a null or blank caption, for a caption that becomes blank
	 * after prepare, or when the supplier throws a RuntimeException. Callers therefore only ever
	 * see null or text with content.
	 */
	private static String captionOf(ToolbarCaptioned c) {
		if (c == null)
			return null;
		try {
			String s = c.caption().get();
			if (s == null || s.isBlank())
				return null;
			String prepared = ToolbarCaptions.prepare(s);
			return prepared.isBlank() ? null : prepared;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Gives the cell centre up to integer rounding. Example: a cell 32 px wide at x 0 with a 15 px
	 * icon gives ix = 8 and a result of 15, not 16.
	 */
	private static int iconCenterX(Rectangle cell, Image im, float labelReveal) {
		if (im == null || im.isDisposed())
			return cell.x + cell.width / 2;
		Rectangle ib = im.getBounds();
		int ix = cell.x + (cell.width - ib.width) / 2;
		return ix + ib.width / 2;
	}

	/**
	 * Blends linearly between the full cell height at reveal 0 and ICON_BAND_PX at reveal 1, after
	 * clamping reveal to 0..1. Example: in a 60 px cell at reveal 0.5 the result is
	 * round(ICON_BAND_PX * 0.5 + 30).
	 */
	private static int iconBandHeight(Rectangle b, float labelReveal) {
		float r = ToolbarTransientLabelsPolicy.clamp01(labelReveal);
		return Math.round(ToolbarTransientLabelsPolicy.ICON_BAND_PX * r
				+ b.height * (1f - r));
	}

	private static int iconTopY(Rectangle b, int iconH, float labelReveal) {
		int band = iconBandHeight(b, labelReveal);
		// The max keeps an icon that is taller than the band pinned to the cell top instead of
		// starting above it.
		return b.y + Math.max(0, (band - iconH) / 2);
	}

	private static int iconBandCenterY(Rectangle b, float labelReveal) {
		int band = iconBandHeight(b, labelReveal);
		return b.y + band / 2;
	}

	private static void paintCaption(GC gc, Display display, int iconCenterX, Rectangle cell, String caption,
			Color labelFg, float labelReveal, boolean disabled) {
		// Nothing is drawn at or below a reveal of 0.02, for a missing caption, for an unusable
		// colour, or when the label band is under 2 px.
		if (labelReveal <= 0.02f || caption == null || caption.isBlank()
				|| labelFg == null || labelFg.isDisposed())
			return;
		int band = iconBandHeight(cell, labelReveal);
		int labelH = Math.round(ToolbarTransientLabelsPolicy.LABEL_BAND_PX * labelReveal);
		if (labelH < 2)
			return;
		String[] lines = caption.split("\n");
		Font font = ToolbarTextMetrics.font(display);
		int lineH = ToolbarTextMetrics.lineHeight(display);
		int totalTextH = lines.length * lineH;
		// Example: at reveal 1 alpha is 200, or round(200 * 0.55) = 110 when disabled; at reveal
		// 0.5 and enabled it is 100.
		int alpha = Math.round(200 * labelReveal * (disabled ? 0.55f : 1f));

		int prevA = gc.getAlpha();
		Color prevFg = gc.getForeground();
		Font prevFont = gc.getFont();
		try {
			gc.setFont(font);
			gc.setForeground(labelFg);
			gc.setAlpha(alpha);
			int gap = ToolbarTransientLabelsPolicy.LABEL_GAP_BELOW_ICON_PX;
			// Centres the text block in the label space left after the gap, and starts right after
			// the gap when the block is taller. totalTextH also counts blank lines, which are
			// skipped below without moving down a line.
			int ly = cell.y + band + gap + Math.max(0, (labelH - gap - totalTextH) / 2);
			for (String line : lines) {
				if (line.isBlank())
					continue;
				Point ext = gc.textExtent(line.trim());
				int lx = iconCenterX - ext.x / 2;
				gc.drawString(line.trim(), lx, ly, true);
				ly += lineH;
			}
		} finally {
			gc.setAlpha(prevA);
			gc.setForeground(prevFg);
			gc.setFont(prevFont);
		}
	}

	/**
	 * Clamps the radius to half the smaller side. Example: with r 4 and a rectangle 6 px wide, rr
	 * = min(4, 3) = 3.
	 */
	private static void fillRoundRect(GC gc, Rectangle b, Color fill, int r) {
		if (fill == null || fill.isDisposed() || b.width <= 0 || b.height <= 0)
			return;
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		gc.setBackground(fill);
		int rr = Math.min(r, Math.min(b.width / 2, b.height / 2));
		gc.fillRoundRectangle(b.x, b.y, b.width, b.height, rr, rr);
	}

	/**
	 * Draws a downward V from two round-capped lines. Example: for cy 20 the wings sit at y 18 and
	 * the tip at y 21, and the arms reach cx ± CHEVRON_HALF_SPAN_PX. Alpha is 82 when disabled,
	 * 255 when emphasized and 204 otherwise. A null or disposed fg falls back to the system widget
	 * foreground.
	 */
	private static void paintChevronStroked(GC gc, Display display, int cx, int cy, Color fg, boolean disabled,
			boolean emphasize) {
		Color use = fg;
		if (use == null || use.isDisposed())
			use = display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
		int alpha = disabled ? 82 : (emphasize ? 255 : 204);
		int arm = ToolbarLayoutEngine.CHEVRON_HALF_SPAN_PX;
		int ocy = cy - 1;
		int wingY = ocy - 1;
		int tipY = ocy + 2;
		int prevA = gc.getAlpha();
		int prevW = gc.getLineWidth();
		int prevJoin = gc.getLineJoin();
		int prevCap = gc.getLineCap();
		Color prevFg = gc.getForeground();
		try {
			gc.setForeground(use);
			gc.setAlpha(alpha);
			gc.setLineJoin(SWT.JOIN_ROUND);
			gc.setLineCap(SWT.CAP_ROUND);
			gc.setLineWidth(CHEVRON_STROKE_PX);
			gc.drawLine(cx - arm, wingY, cx, tipY);
			gc.drawLine(cx, tipY, cx + arm, wingY);
		} finally {
			gc.setAlpha(prevA);
			gc.setLineWidth(prevW);
			gc.setLineJoin(prevJoin);
			gc.setLineCap(prevCap);
			gc.setForeground(prevFg);
		}
	}

	private static Image emphasize(Image icon, boolean hover, boolean pressed, boolean disabled) {
		// The disabled state wins over hover and press, so a disabled icon is never tinted.
		if (disabled || (!hover && !pressed)) {
			return icon;
		}
		boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
		RGB accent = ToolbarIconTint.accent(pressed, dark);
		return ToolbarIconTint.emphasized(icon, accent, pressed);
	}

	/** SWT color for the chevron: dropdown accent when hovered/pressed, the given foreground otherwise. */
	private static Color accentOr(Color fg, boolean hover, boolean pressed, boolean disabled) {
		// The disabled check comes first here as well, so a disabled chevron always keeps fg.
		if (disabled || (!hover && !pressed))
			return fg;
		RGB accent = ToolbarIconTint.accent(pressed,
				ThemeBoss.INSTANCE.isEffectiveDarkTheme());
		return ColorCache.color(accent);
	}

	/**
	 * Maps a null or disposed image, a throwing supplier, or a null supplier (through the caught
	 * NullPointerException) to null.
	 */
	private static Image safe(Supplier<Image> sup) {
		try {
			Image i = sup.get();
			return i == null || i.isDisposed() ? null : i;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
