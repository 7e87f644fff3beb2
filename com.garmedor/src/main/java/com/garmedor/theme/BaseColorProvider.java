/*
 * Resolves a color for a ColorId through the getColorImpl hook that subclasses supply. When the
 * hook returns null, it falls back to the default color given at construction. The theme id must
 * be non-empty and is used only by toString.
 */
package com.garmedor.theme;

import com.garmedor.interfaces.IColorProvider;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.swt.graphics.Color;

abstract class BaseColorProvider implements IColorProvider {

    protected final Logger LOG;
    private final String themeId;
    private final Color defaultColor;

    protected BaseColorProvider(String themeIdString, Color defaultColor, Class<?> loggerClass) {
        super();
        LOG = LoggerFactory.getLogger(loggerClass);
        this.themeId = Checker.notEmpty(themeIdString, "themeId");
        this.defaultColor = defaultColor;
    }

    @Override
    public String toString() { return "theme=" + themeId; }

    @Override
    public final Color getColor(ColorId colorId) {
        Checker.notNull(colorId, "colorId");

        Color color = getColorImpl(colorId);
        if (color == null) {
            LOG.warn("Missing color " + colorId);
            // A missing entry is not treated as an error: the caller gets the fallback color and
            // only a warning is logged.
            color = defaultColor;

        } else if (LOG.isDebugEnabled()) {
            LOG.debug("Get color " + colorId + "=" + color);
        }
        return color;
    }

    protected abstract Color getColorImpl(ColorId colorId);
}
