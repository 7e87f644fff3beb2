/*
 * Captures a line, an outlined rectangle or a filled rectangle, together with the GC's color and
 * line width at creation time, so it can be drawn later on another GC. Drawing sets the captured
 * state on the target GC, draws the shape, and then puts the GC's previous color and line width
 * back.
 */
package com.garmedor.internal.ui.printing;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;

public class DeferredLineOrRectangle implements IDeferredDrawable
{
    // Constants

    public static final int DRAW_RECTANGLE = 2;
    public static final int FILL_RECTANGLE = 4;
    public static final int LINE = 1;

    // Fields

    private final RGB color;
    private final int lineWidth;
    private final int style;
    private final int x1;
    private final int x2;
    private final int y1;
    private final int y2;

    // Constructors

    public DeferredLineOrRectangle(final int style, final int x1, final int y1, final int x2, final int y2, final GC gc)
    {
        // Only the three style constants are accepted, and any other value fails here rather than
        // being silently ignored at draw time.
        switch (style)
        {
        case DRAW_RECTANGLE:
        case FILL_RECTANGLE:
        case LINE:
            this.style = style;
            break;
        default:
            throw new IllegalArgumentException("style");
        }

        this.x1 = x1;
        this.y1 = y1;

        this.x2 = x2;
        this.y2 = y2;

        // A fill paints with the background color and the other styles paint with the foreground,
        // so the matching color is captured now, before the caller changes it.
        this.color = (this.style == FILL_RECTANGLE ? gc.getBackground() : gc.getForeground()).getRGB();

        this.lineWidth = gc.getLineWidth();
    }

    // 'Methods'

    @Override
    public void draw(final GC gc, final Device device)
    {
        // Saves the state this draw overwrites so the finally block below can restore it, even if
        // drawing throws.
        final Color oldColor = style == FILL_RECTANGLE ? gc.getBackground() : gc.getForeground();
        final int oldLineWidth = gc.getLineWidth();
        try
        {
            // A new Color is built from the stored RGB for this target device and is disposed in
            // the inner finally.
            final Color color = new Color(device, this.color);
            try
            {
                if (style == FILL_RECTANGLE)
                    gc.setBackground(color);
                else
                    gc.setForeground(color);
                gc.setLineWidth(lineWidth);

                switch (style)
                {
                case DRAW_RECTANGLE:
                    // The corners are turned back into width and height: PreviewPrinterGC passes x
                    // + width, so x1 = 10 and x2 = 40 gives a width of 30 again.
                    gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
                    break;

                case FILL_RECTANGLE:
                    gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
                    break;

                case LINE:
                    gc.drawLine(x1, y1, x2, y2);
                    break;
                }
            }
            finally
            {
                color.dispose();
            }
        }
        finally
        {
            // Restores the same color slot that was overwritten above, because the choice depends
            // on the style.
            if (style == FILL_RECTANGLE)
                gc.setBackground(oldColor);
            else
                gc.setForeground(oldColor);
            gc.setLineWidth(oldLineWidth);
        }
    }
}
