/*
 * Snapshots a text layout's text, alignment, width and font, along with the GC's clipping and
 * foreground color, so the text can be drawn later on another device. Drawing builds a fresh
 * TextLayout and Font from that snapshot, draws at the stored position, and disposes the layout,
 * the font and the color. It then restores the GC's clipping and foreground in that order.
 */
package com.garmedor.internal.ui.printing;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;

public class DeferredText implements IDeferredDrawable
{
    // Fields

    private final int alignment;
    private final Rectangle clipping;
    private final FontData[] fontData;
    private final RGB foreground;
    private final String text;
    private final int width;
    private final int x;
    private final int y;

    // Constructors

    public DeferredText(final TextLayout textLayout, final int x, final int y, final GC gc)
    {
        // All values are read at construction time, so later changes to the layout or GC do not
        // affect what is drawn.
        this.alignment = textLayout.getAlignment();
        this.clipping = gc.getClipping();
        this.fontData = textLayout.getFont().getFontData();
        this.foreground = gc.getForeground().getRGB();
        this.text = textLayout.getText();
        this.width = textLayout.getWidth();
        this.x = x;
        this.y = y;
    }

    // 'Methods'

    private TextLayout createTextLayout(final Device device, final String text, final int width, final int alignment)
    {
        final TextLayout textLayout = new TextLayout(device);
        textLayout.setAlignment(alignment);
        // The Font is created here for the target device and is freed only by disposeTextLayout,
        // so each layout from this method must be passed back to it.
        textLayout.setFont(new Font(device, fontData));
        textLayout.setText(text);
        // A width of 0 is not applied, which leaves the new layout with its default width.
        if (width != 0)
            textLayout.setWidth(width);
        return textLayout;
    }

    private void disposeTextLayout(final TextLayout textLayout)
    {
        // The font is read before the layout is disposed, and freed after it, so the layout never
        // outlives its font.
        final Font font = textLayout.getFont();
        textLayout.dispose();
        font.dispose();
    }

    @Override
    public void draw(final GC gc, final Device device)
    {
        final Rectangle oldClipping = gc.getClipping();
        final Color oldForeground = gc.getForeground();
        try
        {
            final Color foreground = new Color(device, this.foreground);
            try
            {
                // The recorded clipping is applied so text keeps the clip that was in effect when
                // it was recorded.
                gc.setClipping(clipping);
                gc.setForeground(foreground);
                final TextLayout textLayout = createTextLayout(device, text, width, alignment);
                try
                {
                    textLayout.draw(gc, x, y);
                }
                finally
                {
                    disposeTextLayout(textLayout);
                }
            }
            finally
            {
                foreground.dispose();
            }
        }
        finally
        {
            // Runs even if drawing throws, so the caller's GC always gets back its original
            // clipping and foreground.
            gc.setClipping(oldClipping);
            gc.setForeground(oldForeground);
        }
    }
}
