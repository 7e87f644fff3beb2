/*
 * Builds and caches accent-coloured variants of toolbar icons for hover, armed and pressed states.
 * emphasized classifies each base image once as monochrome or not. It then either recolours every
 * visible pixel to an accent or lightens or darkens the existing colours, producing the variant
 * lazily at each zoom through an ImageDataProvider. Both caches are static and weakly keyed by the
 * base image, and each emphasized call first disposes the variants of bases that were disposed.
 */
package com.garmedor.chrome.toolbar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** Blue accent for hover/armed toolbar glyphs; pressed uses one darker shade. */
public final class ToolbarIconTint {

    /**
     * Hover accents for the light and dark themes; the dark-theme value is the brighter of the
     * two.
     */
    public static final RGB BLUE_LIGHT = new RGB(0x15, 0x7D, 0xFB);
    public static final RGB BLUE_DARK = new RGB(0x4D, 0xA3, 0xFF);
    /** Darker accent shades used while a control is pressed (light and dark theme). */
    public static final RGB PRESSED_LIGHT = new RGB(0x0B, 0x5F, 0xC4);
    public static final RGB PRESSED_DARK = new RGB(0x2F, 0x86, 0xE8);

    /**
     * Monochrome verdict per base image, kept so that each image's pixels are scanned only once.
     */
    private static final Map<Image, Boolean> MONOCHROME = new WeakHashMap<>();
    /**
     * Variant images per base image, keyed by the strings built in emphasized; the weak keys let
     * entries go once a base is unreachable.
     */
    private static final Map<Image, Map<String, Image>> VARIANTS = new WeakHashMap<>();

    private ToolbarIconTint() {
    }

    public static RGB accent(boolean pressed, boolean dark) {
        return pressed
                ? (dark ? PRESSED_DARK : PRESSED_LIGHT)
                : (dark ? BLUE_DARK : BLUE_LIGHT);
    }

    /**
     * Emphasized icon for a hot/armed toolbar control. Monochrome glyphs are recoloured
     * to {@code accent}; multi-colour glyphs are lightened by 16% toward white, or
     * darkened by 12% when {@code pressed}. Variants are cached per base image.
     */
    public static Image emphasized(Image icon, RGB accent, boolean pressed) {
        // Runs first so that variants whose base has been disposed are themselves disposed and
        // dropped from the cache.
        releaseDisposed();
        if (icon == null || icon.isDisposed()) {
            return icon;
        }
        boolean mono = MONOCHROME.computeIfAbsent(icon, ToolbarIconTint::isMonochrome);
        // Monochrome keys include the accent, so each accent gets its own variant; other images
        // depend only on pressed.
        String key = mono ? "tint " + accent : (pressed ? "darken" : "lighten");
        Map<String, Image> variants = VARIANTS.computeIfAbsent(icon, k -> new HashMap<>());
        Image variant = variants.get(key);
        if (variant == null || variant.isDisposed()) {
            Display display = icon.getDevice() instanceof Display ? (Display) icon.getDevice()
                    : Display.getCurrent();
            // The provider keeps only a weak reference, because a strong one held by a cached
            // variant would keep its own WeakHashMap key reachable. Once the base is gone or
            // disposed, the provider returns null.
            WeakReference<Image> baseRef = new WeakReference<>(icon);
            ImageDataProvider provider = zoom -> {
                Image base = baseRef.get();
                if (base == null || base.isDisposed()) {
                    return null;
                }
                ImageData src = base.getImageData(zoom);
                if (src == null) {
                    return null;
                }
                return mono ? tint(src, accent) : shade(src, pressed ? -0.12f : 0.16f);
            };
            variant = new Image(display, provider);
            variants.put(key, variant);
        }
        return variant;
    }

    /**
     * Removing through the iterator avoids a ConcurrentModificationException while the variants of
     * disposed bases are disposed.
     */
    private static void releaseDisposed() {
        for (Iterator<Map.Entry<Image, Map<String, Image>>> it = VARIANTS.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Image, Map<String, Image>> entry = it.next();
            if (entry.getKey().isDisposed()) {
                for (Image variant : entry.getValue().values()) {
                    if (!variant.isDisposed()) {
                        variant.dispose();
                    }
                }
                it.remove();
            }
        }
    }

    /** True when at least 92% of the sufficiently-opaque pixels are grey/white (single-colour glyph). */
    static boolean isMonochrome(Image icon) {
        return isMonochrome(icon.getImageData());
    }

    /**
     * Pixels with alpha below 48 are ignored, and a visible pixel counts as grey when its largest
     * and smallest channels differ by less than 40. For example, 100 visible pixels with 93 grey
     * gives true and 91 grey gives false; a fully transparent image gives false.
     */
    static boolean isMonochrome(ImageData data) {
        int[] alphas = alphas(data);
        int visible = 0;
        int grey = 0;
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                if (alphas[y * data.width + x] < 48) {
                    continue;
                }
                visible++;
                RGB c = data.palette.getRGB(data.getPixel(x, y));
                int spread = Math.max(c.red, Math.max(c.green, c.blue))
                        - Math.min(c.red, Math.min(c.green, c.blue));
                if (spread < 40) {
                    grey++;
                }
            }
        }
        return visible > 0 && grey >= visible * 0.92;
    }

    /** Recolour every visible pixel to {@code rgb}, preserving per-pixel alpha. */
    static ImageData tint(ImageData src, RGB rgb) {
        ImageData out = new ImageData(src.width, src.height, 24,
                new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
        // The accent converts to a single direct-palette pixel that is reused at every position,
        // so only the alpha varies.
        int pixel = out.palette.getPixel(rgb);
        int[] alphas = alphas(src);
        byte[] alpha = new byte[src.width * src.height];
        for (int y = 0; y < src.height; y++) {
            for (int x = 0; x < src.width; x++) {
                out.setPixel(x, y, pixel);
                alpha[y * src.width + x] = (byte) alphas[y * src.width + x];
            }
        }
        out.alphaData = alpha;
        return out;
    }

    /**
     * Adjust every channel by {@code amount}: positive lightens toward white
     * ({@code v + (255 - v) * amount}); negative darkens by a fraction
     * ({@code v * (1 + amount)}). Preserves per-pixel alpha.
     */
    static ImageData shade(ImageData src, float amount) {
        ImageData out = new ImageData(src.width, src.height, 24,
                new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
        int[] alphas = alphas(src);
        byte[] alpha = new byte[src.width * src.height];
        for (int y = 0; y < src.height; y++) {
            for (int x = 0; x < src.width; x++) {
                RGB c = src.palette.getRGB(src.getPixel(x, y));
                out.setPixel(x, y, out.palette.getPixel(new RGB(
                        shade(c.red, amount), shade(c.green, amount), shade(c.blue, amount))));
                alpha[y * src.width + x] = (byte) alphas[y * src.width + x];
            }
        }
        out.alphaData = alpha;
        return out;
    }

    /**
     * For example, v=100 lightened by 0.16 gives round(124.8)=125, and darkened by -0.12 gives 88;
     * results are clamped to 0..255.
     */
    private static int shade(int v, float amount) {
        return Math.max(0, Math.min(255, Math.round(
                amount >= 0f ? v + (255 - v) * amount : v * (1f + amount))));
    }

    /**
     * Returns per-pixel alpha in row-major order: alphaData wins, otherwise the transparency mask
     * gives 0 or 255, otherwise every pixel is opaque.
     */
    static int[] alphas(ImageData data) {
        int[] out = new int[data.width * data.height];
        // The mask is built only when there is no alpha data and a mask or transparent pixel
        // exists.
        ImageData mask = (data.alphaData == null && (data.maskData != null || data.transparentPixel != -1))
                ? data.getTransparencyMask() : null;
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                int a;
                if (data.alphaData != null) {
                    a = data.getAlpha(x, y);
                } else if (mask != null) {
                    a = mask.getPixel(x, y) == 0 ? 0 : 255;
                } else {
                    a = 255;
                }
                out[y * data.width + x] = a;
            }
        }
        return out;
    }
}
