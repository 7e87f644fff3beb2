/*
 * Builds a fixed ColorId-to-Color table for either the Light or the Dark theme in the constructor,
 * then answers lookups from that table without changing it. Each entry is given as red, green and
 * blue values, which become an RGB and then a Color through ColorCache.color. A lookup that finds
 * no entry returns null, so BaseColorProvider.getColor substitutes the red fallback color chosen
 * here.
 */
package com.garmedor.theme;

import com.garmedor.interfaces.IColorProvider;
import com.garmedor.text.source.ColorCache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

final class PredefinedColorProvider extends BaseColorProvider {

    private final ThemeColorMap map;

    PredefinedColorProvider(ColorTheme theme, Display display) {
        // The fallback is red: the display's system red when a display is given, otherwise a Color
        // from ColorCache for RGB 255,0,0. The theme id is the enum name, for example "Dark".
        super(theme.name(),
                (display != null) ? display.getSystemColor(SWT.COLOR_RED) : ColorCache.color(new RGB(255,0,0)),
                PredefinedColorProvider.class);
        // Each theme adds 17 entries, more than the initial capacity of 10, so the map grows. The
        // capacity affects only the starting size.
        map = new ThemeColorMap(10);

        switch (theme) {
        case Light:
            map.add(ColorId.DefaultBackground, 255, 255, 255)
                .add(ColorId.DefaultForeground, 0, 0, 0)
                .add(ColorId.ChromeToolbarStrip, 243, 243, 243)
                .add(ColorId.ToolbarControlBorder, 180, 180, 180);
            map.add(ColorId.SourceDefault, 0, 0, 0)
                .add(ColorId.SourceKeyword, 140, 29, 105)       // Purple
                .add(ColorId.SourceString, 42, 0, 255)          // Blue
                .add(ColorId.SourceSingleLineComment, 63, 127, 95)  // Green
                .add(ColorId.SourceBlockComment, 63, 127, 95)   // Green
                .add(ColorId.XmlComment, 147, 161, 161)         // Gray
                .add(ColorId.XmlString, 42, 0, 255)             // Blue
                .add(ColorId.XmlBlock, 0, 0, 128)               // Navy
                .add(ColorId.XmlProcInst, 128, 128, 128)
                .add(ColorId.JavaDocDefault, 66, 98, 189)       // Blue
                .add(ColorId.JavaDocKeyword, 63, 63, 191)       // Deep Indigo
                .add(ColorId.JavaDocTag, 127, 127, 159)         // Blue-Gray
                .add(ColorId.JavaDocLink, 63, 63, 191)          // Deep Indigo
                ;
            break;

        case Dark:
            // Dark gray background
            map.add(ColorId.DefaultBackground, 50, 50, 50)
                .add(ColorId.DefaultForeground, 190, 190, 190)
                .add(ColorId.ChromeToolbarStrip, 58, 61, 62)
                .add(ColorId.ToolbarControlBorder, 96, 96, 96);
            map.add(ColorId.SourceDefault, 136, 222, 255)       // Teal (bright)
                .add(ColorId.SourceKeyword, 57, 157, 219)       // Blue (bright)
                .add(ColorId.SourceString, 217, 142, 115)       // Salmon
                .add(ColorId.SourceSingleLineComment, 91, 155, 76) // Green
                .add(ColorId.SourceBlockComment, 91, 155, 76)   // Green
                .add(ColorId.XmlComment, 91, 155, 76)           // Green
                .add(ColorId.XmlString, 217, 142, 115)          // Salmon
                .add(ColorId.XmlBlock, 136, 222, 255)           // Teal
                .add(ColorId.XmlProcInst, 128, 128, 128)
                .add(ColorId.JavaDocDefault, 91, 155, 76)       // Green
                .add(ColorId.JavaDocKeyword, 57, 157, 219)      // Blue (bright)
                .add(ColorId.JavaDocTag, 30, 120, 155)          // Teal (dark)
                .add(ColorId.JavaDocLink, 57, 157, 219)         // Blue (bright)
                ;
            break;

        // Leaves the table empty, so every lookup would fall back to red. Both declared ColorTheme
        // values have their own case.
        default:
            break;
        }
    }

    @Override
    protected Color getColorImpl(ColorId colorId) { return map.get(colorId); }

    /**
     * Insertion-ordered map whose add methods return the map itself, so the constructor can chain
     * entries.
     */
    private static final class ThemeColorMap {
        private final Map<ColorId, Color> map;

        ThemeColorMap(int initialCapacity) { this.map = new LinkedHashMap<>(initialCapacity); }

        /**
         * SWT's RGB expects each component in 0..255 and throws IllegalArgumentException outside
         * that range.
         */
        ThemeColorMap add(ColorId colorId, int red, int green, int blue) {
            RGB rgb = new RGB(red, green, blue);
            return add(colorId, rgb);
        }

        ThemeColorMap add(ColorId colorId, RGB rgb) {
            return add(colorId, ColorCache.color(rgb));
        }

        /**
         * Adding the same ColorId twice throws IllegalArgumentException, so a repeated entry in
         * one theme's list makes the provider's constructor throw.
         */
        ThemeColorMap add(ColorId colorId, Color color) {
            Color old = map.put(colorId, color);
            if (old != null) { throw new IllegalArgumentException("Duplicated " + colorId + " " + color + ", old: " + old); }
            return this;
        }

        Color get(ColorId colorId) {
            return map.get(colorId);
        }
    }

    enum ColorTheme {
        Light,
        Dark
    }
}
