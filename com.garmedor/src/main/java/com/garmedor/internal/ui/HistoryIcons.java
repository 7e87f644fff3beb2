package com.garmedor.internal.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

/**
 * Cached SWT icon images for the history list actions (favorite / rename /
 * delete): outlined glyphs with theme-appropriate colours so they read on both
 * light and dark backgrounds.
 *
 * <p><b>Resolution independence.</b> Each image is built from an
 * {@link ImageDataProvider}, so SWT asks for the pixel size that matches the
 * current display zoom and the glyph is drawn at that size.
 *
 * <p><b>Transparency.</b> The glyph is antialiased in white onto an opaque
 * black background, so its coverage mask is alpha = max(R,G,B) of that draw.
 * That mask is then re-tinted with the target colour to build an RGBA image
 * with a real alpha channel.
 *
 * <p>Callers pick the matching {@link RGB} from the active palette and call
 * {@link #get(Kind, RGB)}; each (kind, colour) pair is cached. Images are owned
 * here and released when the display is disposed. The glyphs are drawn as
 * {@link Path}s.
 */
public final class HistoryIcons {
	public enum Kind {
		FAVORITE_ON, FAVORITE_OFF, DELETE, RENAME
	}

	/** Base design size (logical px); rendering scales to the zoom you ask for. */
	public static final int SIZE = 16;

	/** Light-theme "on" tint. */
	public static final RGB ROSE_LIGHT = new RGB(0xE0, 0x4A, 0x72);
	/** Dark-theme "on" tint. */
	public static final RGB ROSE_DARK = new RGB(0xF2, 0x6D, 0x8F);
	/** Resting outline — a neutral grey per theme. */
	public static final RGB NEUTRAL_DARK = new RGB(0x9A, 0xA0, 0xA8);
	public static final RGB NEUTRAL_LIGHT = new RGB(0x6E, 0x74, 0x7C);
	/** Dark-theme "hot" outline for the delete cross — soft red. */
	public static final RGB DANGER_DARK = new RGB(0xF2, 0x6B, 0x6B);
	/** Light-theme "hot" outline for the delete cross. */
	public static final RGB DANGER_LIGHT = new RGB(0xD6, 0x3B, 0x3B);

	private static final Map<String, Image> CACHE = new HashMap<>();
	private static boolean disposeHooked;

	private HistoryIcons() {
	}

	/**
	 * The icon for the given state, tinted for light or dark theme.
	 *
	 * @param onOrHot hover/selection state (FAVORITE_ON is always tinted)
	 * @param dark    dark theme
	 */
	public static Image get(Kind kind, boolean onOrHot, boolean dark) {
		return get(kind, colorOf(kind, onOrHot, dark));
	}

	/** The tint for the given state — resting grey vs. hot/on colour. */
	public static RGB colorOf(Kind kind, boolean onOrHot, boolean dark) {
		switch (kind) {
		case FAVORITE_ON:
			return dark ? ROSE_DARK : ROSE_LIGHT;
		case FAVORITE_OFF:
			return onOrHot ? (dark ? ROSE_DARK : ROSE_LIGHT) : (dark ? NEUTRAL_DARK : NEUTRAL_LIGHT);
		case DELETE:
			return onOrHot ? (dark ? DANGER_DARK : DANGER_LIGHT) : (dark ? NEUTRAL_DARK : NEUTRAL_LIGHT);
		default:
			// RENAME and anything else: blue on hot.
			return onOrHot ? (dark ? new RGB(0x4D, 0xA3, 0xFF) : new RGB(0x15, 0x7D, 0xFB))
					: (dark ? NEUTRAL_DARK : NEUTRAL_LIGHT);
		}
	}

	/**
	 * The icon as a zoom-aware {@link Image} (cached, display-owned).
	 * {@code color} is the stroke (and heart fill) colour.
	 */
	public static Image get(Kind kind, RGB color) {
		Display display = Display.getCurrent();
		// The cache key is built from the kind name and the RGB's string form, so equal colours
		// share one image however the RGB was created.
		String key = kind + "/" + color;
		Image img = CACHE.get(key);
		// A disposed image is rebuilt rather than returned, so a stale entry left in the cache is
		// never handed out.
		if (img == null || img.isDisposed()) {
			// The provider captures this display, kind and colour, and SWT can call it again later
			// for each zoom it needs.
			ImageDataProvider provider = zoom -> render(display, kind, color, zoom);
			img = new Image(display, provider);
			CACHE.put(key, img);
			hookDispose(display);
		}
		return img;
	}

	/** Render the icon at {@code zoom}% of the base size, with real alpha. */
	static ImageData render(Display display, Kind kind, RGB color, int zoom) {
		// The pixel size is rounded and kept at least 1, e.g. 150% zoom gives 24 px and 125% gives
		// 20 px.
		int px = Math.max(1, Math.round(SIZE * zoom / 100f));
		float s = px / (float) SIZE; // logical → pixel scale
		// 1) Trace once on an opaque background to get the coverage mask.
		ImageData mask = renderMask(display, kind, px, s);
		// 2) Re-tint into a 24-bit image + 8-bit alpha.
		ImageData out = new ImageData(px, px, 24, new PaletteData(0x00FF0000, 0x0000FF00, 0x000000FF));
		int colorPixel = out.palette.getPixel(color);
		byte[] alpha = new byte[px * px];
		for (int y = 0; y < px; y++) {
			for (int x = 0; x < px; x++) {
				RGB c = mask.palette.getRGB(mask.getPixel(x, y));
				// The mask is white on black, so the brightest channel is the antialiased coverage
				// of that pixel (0 to 255).
				int a = Math.max(c.red, Math.max(c.green, c.blue));
				// Every pixel gets the same tint, and the shape comes only from the alpha byte
				// written next to it.
				out.setPixel(x, y, colorPixel);
				alpha[y * px + x] = (byte) a;
			}
		}
		out.alphaData = alpha;
		return out;
	}

	private static ImageData renderMask(Display display, Kind kind, int px, float s) {
		Image back = new Image(display, px, px);
		GC gc = new GC(back);
		// This scales the 16-unit design coordinates to the target pixel size, so the path
		// coordinates never change with zoom.
		Transform xform = new Transform(display, s, 0, 0, s, 0, 0);
		Path path = new Path(display);
		try {
			// The opaque black fill must come before any drawing, because any pixel left unpainted
			// would not read as zero coverage.
			gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
			gc.fillRectangle(0, 0, px, px);
			gc.setAntialias(SWT.ON);
			gc.setTransform(xform);
			Color white = display.getSystemColor(SWT.COLOR_WHITE);
			gc.setForeground(white);
			gc.setBackground(white);

			switch (kind) {
			case FAVORITE_ON:
			case FAVORITE_OFF:
				heart(path);
				// Only FAVORITE_ON is filled; both heart states share the same stroked outline.
				if (kind == Kind.FAVORITE_ON) {
					gc.fillPath(path);
				}
				gc.setLineAttributes(new LineAttributes(1.4f, SWT.CAP_ROUND, SWT.JOIN_ROUND));
				gc.drawPath(path);
				break;
			case DELETE:
				gc.setLineAttributes(new LineAttributes(1.5f, SWT.CAP_ROUND, SWT.JOIN_ROUND));
				path.moveTo(4.75f, 4.75f);
				path.lineTo(11.25f, 11.25f);
				path.moveTo(11.25f, 4.75f);
				path.lineTo(4.75f, 11.25f);
				gc.drawPath(path);
				break;
			default: // RENAME — a pencil.
				gc.setLineAttributes(new LineAttributes(1.3f, SWT.CAP_ROUND, SWT.JOIN_ROUND));
				path.moveTo(10.4f, 2.9f);
				path.lineTo(13.1f, 5.6f);
				path.lineTo(6.1f, 12.6f);
				path.lineTo(2.8f, 13.2f);
				path.lineTo(3.4f, 9.9f);
				path.close();
				// lead / tip cross-line
				path.moveTo(9, 4.3f);
				path.lineTo(11.7f, 7);
				gc.drawPath(path);
				break;
			}
			// The transform is reset before the transform object is disposed in finally, so the GC
			// never keeps a disposed transform.
			gc.setTransform(null);
			// The image data is read before finally runs, because the backing image is disposed
			// there.
			return back.getImageData();
		} finally {
			path.dispose();
			xform.dispose();
			gc.dispose();
			back.dispose();
		}
	}

	/** Heart outline in logical space; caller scales. Lobes top, point bottom. */
	private static void heart(Path p) {
		p.moveTo(8f, 13.4f);
		p.cubicTo(3.7f, 10.4f, 1.9f, 8.2f, 1.9f, 5.8f);
		p.cubicTo(1.9f, 3.9f, 3.3f, 2.5f, 5.1f, 2.5f);
		p.cubicTo(6.4f, 2.5f, 7.4f, 3.2f, 8.0f, 4.3f);
		p.cubicTo(8.6f, 3.2f, 9.6f, 2.5f, 10.9f, 2.5f);
		p.cubicTo(12.7f, 2.5f, 14.1f, 3.9f, 14.1f, 5.8f);
		p.cubicTo(14.1f, 8.2f, 12.3f, 10.4f, 8.0f, 13.4f);
		p.close();
	}

	private static void hookDispose(Display display) {
		// Only one dispose hook is registered per display lifetime, and a null display (off the UI
		// thread) registers none.
		if (disposeHooked || display == null) {
			return;
		}
		disposeHooked = true;
		display.disposeExec(() -> {
			for (Image img : CACHE.values()) {
				if (!img.isDisposed()) {
					img.dispose();
				}
			}
			CACHE.clear();
			// The flag is cleared after the cache is emptied, so a new display can register its
			// own hook.
			disposeHooked = false;
		});
	}
}
