package com.garmedor.ui;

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
 * Vector icons for the view pane's zoom/pan modes: an antialiased stroke mask
 * rasterised through {@link Path}, then turned into the alpha channel of a
 * 24-bit image filled with the ink colour.
 *
 * <p>Rasterised at the device pixel size for the requested zoom and cached
 * per kind + ink; the cache is disposed together with the display.</p>
 */
public final class ViewModeIcons
{
	/** Logical icon size in pixels. */
	public static final int SIZE = 16;

	/**
	 * The key is kind and RGB text, for example "PAN/RGB {0, 0, 0}"; this cache is not
	 * synchronized, so it is used from the UI thread only.
	 */
	private static final Map<String, Image> CACHE = new HashMap<>();

	/**
	 * Set while a dispose hook is registered, so each display registers only one hook.
	 */
	private static boolean disposeHooked;

	private ViewModeIcons()
	{
	}

	public enum Kind
	{
		/** Fill-to-window: corner brackets around an empty centre. */
		FIT(1.4f),
		/** 1:1 pixels. */
		ACTUAL(1.4f),
		/** Pan: open-hand grab outline. */
		PAN(1.3f);

		private final float stroke;

		Kind(float stroke)
		{
			this.stroke = stroke;
		}

		public float strokeWidth()
		{
			return stroke;
		}
	}

	/**
	 * Returns the cached icon for the current display, creating it on first use
	 * or after it was disposed.
	 */
	public static Image get(Kind kind, RGB ink)
	{
		// Display.getCurrent is null off the UI thread, so get must be called on the UI thread.
		Display display = Display.getCurrent();
		String key = kind + "/" + ink;

		Image image = CACHE.get(key);
		if (image == null || image.isDisposed())
		{
			// The provider renders lazily at each zoom SWT asks for, so each cache entry stays
			// sharp at any scaling.
			ImageDataProvider provider = zoom -> render(display, kind, ink, zoom);
			image = new Image(display, provider);
			CACHE.put(key, image);
			hookDispose(display);
		}
		return image;
	}

	/**
	 * Rasterises one icon at the device-pixel size for {@code zoom} (percent),
	 * coloured with {@code ink}.
	 */
	public static ImageData render(Display display, Kind kind, RGB ink, int zoom)
	{
		// For example, at zoom 150: round(16 * 1.5) = 24 px, and the scale is 1.5. Math.max keeps
		// at least 1 px for tiny zooms.
		int px = Math.max(1, Math.round(SIZE * zoom / 100f));
		float scale = px / (float) SIZE;

		ImageData mask = renderMask(display, kind, px, scale);

		// Direct 24-bit RGB masks, so getPixel(ink) packs the colour with no palette lookup.
		ImageData out = new ImageData(px, px, 24, new PaletteData(0x00FF0000, 0x0000FF00, 0x000000FF));
		int pixel = out.palette.getPixel(ink);
		byte[] alpha = new byte[px * px];
		for (int y = 0; y < px; y++)
		{
			for (int x = 0; x < px; x++)
			{
				// The white-on-black mask's brightness becomes the ink's alpha.
				RGB m = mask.palette.getRGB(mask.getPixel(x, y));
				out.setPixel(x, y, pixel);
				// Taking the brightest channel as alpha keeps the antialiased edges even if the
				// rasteriser tints the greys.
				alpha[y * px + x] = (byte) Math.max(m.red, Math.max(m.green, m.blue));
			}
		}
		out.alphaData = alpha;
		return out;
	}

	/**
	 * Strokes the icon's geometry (logical coordinates scaled by the
	 * transform) white-on-black into an image whose brightness is the mask.
	 */
	private static ImageData renderMask(Display display, Kind kind, int px, float scale)
	{
		// The mask is drawn on black, so anything not stroked ends up fully transparent.
		Image target = new Image(display, px, px);
		GC gc = new GC(target);
		Transform transform = new Transform(display, scale, 0, 0, scale, 0, 0);
		Path path = new Path(display);
		try
		{
			gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
			gc.fillRectangle(0, 0, px, px);
			gc.setAntialias(SWT.ON);
			gc.setTransform(transform);

			Color white = display.getSystemColor(SWT.COLOR_WHITE);
			gc.setForeground(white);
			gc.setBackground(white);
			gc.setLineAttributes(new LineAttributes(kind.strokeWidth(), SWT.CAP_ROUND, SWT.JOIN_ROUND));

			outline(kind, new PathSink() {
				@Override
				public void moveTo(float x, float y)
				{
					path.moveTo(x, y);
				}

				@Override
				public void lineTo(float x, float y)
				{
					path.lineTo(x, y);
				}

				@Override
				public void cubicTo(float cx1, float cy1, float cx2, float cy2, float x, float y)
				{
					path.cubicTo(cx1, cy1, cx2, cy2, x, y);
				}

				@Override
				public void close()
				{
					path.close();
				}
			});

			gc.drawPath(path);
			// The transform is reset before getImageData and before the Transform is disposed in
			// finally.
			gc.setTransform(null);
			return target.getImageData();
		}
		finally
		{
			// Path, Transform, GC and Image are native resources; all are freed even if rendering
			// throws.
			path.dispose();
			transform.dispose();
			gc.dispose();
			target.dispose();
		}
	}

	// --------------------------------------------------------------------
	// Outlines, in logical coordinates on the 16 unit grid.
	// --------------------------------------------------------------------

	public interface PathSink
	{
		void moveTo(float x, float y);

		void lineTo(float x, float y);

		void cubicTo(float cx1, float cy1, float cx2, float cy2, float x, float y);

		void close();
	}

	/** Replays the outline of {@code kind} into {@code out} (logical coordinates). */
	public static void outline(Kind kind, PathSink out)
	{
		switch (kind)
		{
		case FIT:
			fit(out);
			break;
		case ACTUAL:
			actualSize(out);
			break;
		// PAN and any kind added later fall through to the hand outline.
		default:
			hand(out);
			break;
		}
	}

	/** Four corner brackets, the top-left one mirrored to the others. */
	private static void fit(PathSink out)
	{
		corner(out, 2.6f, 2.6f, +1, +1, 3.6f);
		corner(out, 13.4f, 2.6f, -1, +1, 3.6f);
		corner(out, 2.6f, 13.4f, +1, -1, 3.6f);
		corner(out, 13.4f, 13.4f, -1, -1, 3.6f);
	}

	/**
	 * Draws an L shape: an arm along x toward dx, the corner, then an arm along y toward dy.
	 */
	private static void corner(PathSink out, float x, float y, int dx, int dy, float arm)
	{
		out.moveTo(x + dx * arm, y);
		out.lineTo(x, y);
		out.lineTo(x, y + dy * arm);
	}

	/** "1:1": two serifed ones with two dots between them. */
	private static void actualSize(PathSink out)
	{
		one(out, 3.8f, 3.8f, 12.2f);
		one(out, 12.2f, 3.8f, 12.2f);
		out.moveTo(8.0f, 6.5f);
		// Zero-length segments with round caps draw as dots whose diameter is the stroke width.
		out.lineTo(8.0f, 6.5f);
		out.moveTo(8.0f, 9.5f);
		out.lineTo(8.0f, 9.5f);
	}

	private static void one(PathSink out, float x, float top, float bottom)
	{
		out.moveTo(x - 1.7f, top + 1.5f);
		out.lineTo(x, top);
		out.lineTo(x, bottom);
		out.moveTo(x - 1.8f, bottom);
		out.lineTo(x + 1.8f, bottom);
	}

	/**
	 * Open-hand grab outline, scaled about its centre to fill the tile.
	 */
	private static void hand(PathSink target)
	{
		final float base = 8.0f;
		final float scale = 0.930f;
		final float centerX = 7.65f;
		final float centerY = 8.05f;

		PathSink out = new PathSink()
		{
			private float x(float x)
			{
				// For example, 4.2 maps to (4.2 - 7.65) * 0.93 + 8, which is about 4.79, centring
				// the hand on the 16-unit tile.
				return (x - centerX) * scale + base;
			}

			private float y(float y)
			{
				return (y - centerY) * scale + base;
			}

			@Override
			public void moveTo(float x, float y)
			{
				target.moveTo(x(x), y(y));
			}

			@Override
			public void lineTo(float x, float y)
			{
				target.lineTo(x(x), y(y));
			}

			@Override
			public void cubicTo(float cx1, float cy1, float cx2, float cy2, float x, float y)
			{
				target.cubicTo(x(cx1), y(cy1), x(cx2), y(cy2), x(x), y(y));
			}

			@Override
			public void close()
			{
				target.close();
			}
		};

		out.moveTo(4.2f, 7.92f);
		out.lineTo(4.2f, 3.7f);
		float tops[] = { 3.7f, 2.7f, 3.5f, 5.2f };
		for (int i = 0; i < 4; i++)
		{
			// Four fingers, each 2.4 units wide, starting at x = 4.2; each finger top is an arc
			// that rises 1.6 above tops[i].
			float l = 4.2f + i * 2.4f;
			float r = l + 2.4f;
			out.cubicTo(l + 0, tops[i] - 1.6000001f + 0, r + 0, tops[i] - 1.6000001f + 0, r + 0, tops[i] + 0);
			if (i < 3)
			{
				out.lineTo(r + 0, tops[i + 1] + 0);
			}
		}
		out.lineTo(13.8f, 10.4f);
		out.cubicTo(13.8f, 12.8f, 11.9f, 14.6f, 9.5f, 14.6f);
		out.lineTo(7.4f, 14.6f);
		out.cubicTo(5.6f, 14.6f, 4.2f, 13.7f, 3.32f, 12.3f);
		out.lineTo(1.63f, 7.93f);
		out.cubicTo(1.05f, 6.44f, 3.290f, 5.58f, 3.87f, 7.07f);
		out.close();

		// The three inner finger gaps are drawn as separate lines down to y = 8.4.
		for (int i = 0; i < 3; i++)
		{
			float x = 4.2f + (i + 1) * 2.4f;
			out.moveTo(x + 0, tops[i] + 0);
			out.lineTo(x + 0, 8.4f);
		}
	}

	// --------------------------------------------------------------------
	// Cache lifecycle
	// --------------------------------------------------------------------

	private static void hookDispose(Display display)
	{
		if (disposeHooked || display == null)
		{
			return;
		}
		disposeHooked = true;
		// On dispose, every image is freed and the cache emptied, and the flag is cleared so a
		// later display can hook again.
		display.disposeExec(() -> {
			for (Image image : CACHE.values())
			{
				if (!image.isDisposed())
				{
					image.dispose();
				}
			}
			CACHE.clear();
			disposeHooked = false;
		});
	}
}
