/*
 * Builds the colors used to paint binary rows and hands them out by role. The constructor creates
 * every `Color` once, from the system list colors and the diff colors of `DeltaColor`. It falls
 * back to fixed RGB values where those are missing, and uses the `ThemeBoss` dark flag to pick the
 * tones for the empty area, selection and caret. `backgroundFor` and `foregroundFor` map an
 * `AlignmentSegmentType` and a selected flag to one of these shared instances. The owner must call
 * `dispose` to release all twelve colors.
 */
package com.garmedor.bin.viewer.theme;

import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.SemanticDefaults;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** One {@link Color} per semantic role; created from {@link ThemeBoss} / {@link DeltaColor}. */
public final class BinTheme {

    private static final Logger LOG = LoggerFactory.getLogger(BinTheme.class);

    private final Color bgNormal;
    private final Color bgModified;
    private final Color bgInserted;
    private final Color bgDeleted;
    private final Color bgSelected;
    private final Color bgEmpty;
    private final Color bgCaret;
    private final Color fgNormal;
    private final Color fgModified;
    private final Color fgInserted;
    private final Color fgDeleted;
    private final Color fgAddress;

    public BinTheme(Display display) {
        // Read once, so later theme switches need a new `BinTheme`.
        boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
        if (LOG.isInfoEnabled()) {
            LOG.info("[theme-audit] BinTheme constructed dark=" + dark
                + " sysDark=" + Display.isSystemDarkTheme());
        }
        Color sysBgColor = DeltaColor.getListBackgroundSystemColor();
        Color sysFgColor = DeltaColor.getListForegroundSystemColor();
        // The fixed dark fallbacks are used whenever a system color is absent, whatever the value
        // of `dark`.
        RGB bg = sysBgColor != null ? sysBgColor.getRGB() : new RGB(0x1E, 0x1E, 0x1E);
        RGB fg = sysFgColor != null ? sysFgColor.getRGB() : new RGB(0xD4, 0xD4, 0xD4);

        this.bgNormal = new Color(display, bg);
        RGB emptyTarget = dark ? new RGB(0, 0, 0) : new RGB(200, 200, 200);
        // The empty area is the normal background blended with black (dark) or gray 200 (light) by
        // a factor of 0.10, so it stays close to the row color.
        this.bgEmpty = new Color(display, DeltaColor.interpolate(bg, emptyTarget, 0.10));
        this.bgSelected = new Color(display, dark ? new RGB(38, 79, 120) : new RGB(173, 214, 255));
        this.bgCaret = new Color(display, dark ? new RGB(174, 175, 173) : new RGB(70, 70, 70));

        // When `DeltaColor` returns null, these fall back to the `SemanticDefaults` dark values in
        // both light and dark themes.
        this.bgInserted = resolve(display, DeltaColor.rgbForAddition(DeltaPart.BG), SemanticDefaults.DARK_ADDITION);
        this.bgDeleted = resolve(display, DeltaColor.rgbForDeletion(DeltaPart.BG), SemanticDefaults.DARK_DELETION);
        this.bgModified = resolve(display, DeltaColor.rgbForChange(DeltaPart.BG), SemanticDefaults.DARK_CHANGE);

        this.fgInserted = resolve(display, DeltaColor.rawAdditionRgb(), SemanticDefaults.DARK_ADDITION);
        this.fgDeleted = resolve(display, DeltaColor.rawDeletionRgb(), SemanticDefaults.DARK_DELETION);
        this.fgModified = resolve(display, DeltaColor.rawChangeRgb(), SemanticDefaults.DARK_CHANGE);

        this.fgNormal = new Color(display, fg);
        // Address text blends foreground and background with a factor of 0.45, so it reads more
        // muted than the byte text.
        this.fgAddress = new Color(display, DeltaColor.interpolate(fg, bg, 0.45));
    }

    /**
     * Each call creates a new `Color`, which `dispose` must release.
     */
    private static Color resolve(Display d, RGB rgb, RGB fallback) {
        return new Color(d, rgb != null ? rgb : fallback);
    }

    /**
     * Selection wins over segment type, so selected bytes on any diff segment share one
     * background.
     */
    public Color backgroundFor(AlignmentSegmentType type, boolean selected) {
        if (selected) return bgSelected;
        return switch (type) {
            // `REALIGNED` is painted like `EQUAL`.
            case EQUAL, REALIGNED -> bgNormal;
            case MODIFIED -> bgModified;
            case INSERT -> bgInserted;
            case DELETE -> bgDeleted;
        };
    }

    /**
     * Selected bytes use the normal foreground on the selection background instead of their diff
     * color.
     */
    public Color foregroundFor(AlignmentSegmentType type, boolean selected) {
        if (selected) return fgNormal;
        return switch (type) {
            case EQUAL, REALIGNED -> fgNormal;
            case MODIFIED -> fgModified;
            case INSERT -> fgInserted;
            case DELETE -> fgDeleted;
        };
    }

    public Color addressFg() {
        return fgAddress;
    }

    public Color normalBg() {
        return bgNormal;
    }

    public Color emptyBg() {
        return bgEmpty;
    }

    /**
     * `BinRowRenderer` uses this as the foreground for the caret outline, not as a fill.
     */
    public Color caretBg() {
        return bgCaret;
    }

    /** Foreground for pending edits; same color as inserted bytes. */
    public Color pendingEditFg() {
        return fgInserted;
    }

    /**
     * Releases each of the twelve colors made in the constructor. Colors already returned to
     * callers become unusable afterwards.
     */
    public void dispose() {
        bgNormal.dispose();
        bgModified.dispose();
        bgInserted.dispose();
        bgDeleted.dispose();
        bgSelected.dispose();
        bgEmpty.dispose();
        bgCaret.dispose();
        fgNormal.dispose();
        fgModified.dispose();
        fgInserted.dispose();
        fgDeleted.dispose();
        fgAddress.dispose();
    }
}
