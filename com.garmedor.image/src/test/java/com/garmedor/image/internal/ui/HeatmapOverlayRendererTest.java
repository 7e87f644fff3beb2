/*
 * Paints a heatmap of the differences between REF and ONE onto a white 640 by 480 SWT image and
 * checks, on a grid of every fourth pixel, that only pixels inside the changed rectangle are
 * painted. Both providers have all their tiles drawn with paintAll before the renderer is built
 * and painted.
 */
package com.garmedor.image.internal.ui;

import static com.garmedor.image.internal.ImageDifferencerTest.data;
import static com.garmedor.image.internal.ImageDifferencerTest.paintAll;
import static com.garmedor.image.internal.ImageDifferencerTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garmedor.image.internal.IImageProvider;
import com.garmedor.image.internal.ImageDifferencer;
import com.garmedor.image.internal.Scale;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.nio.file.Path;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeatmapOverlayRendererTest {

    @TempDir
    Path dir;

    @Test
    void heatmapMarksExactlyTheChangedBlocks() throws Exception {
        // The change's edges 320, 384, 192 and 240 are multiples of 4, so the sampling grid hits
        // its first row and column exactly.
        Rectangle change = new Rectangle(320, 192, 64, 48);
        Display display = Display.getDefault();
        ImageDifferencer differencer = new ImageDifferencer();
        Image canvas = new Image(display, 640, 480);
        try {
            differencer.setupSource(Role.REF, data(write(dir, "ref.png", "png", 640, 480, null)));
            differencer.setupSource(Role.ONE, data(write(dir, "one.png", "png", 640, 480, change)));
            IImageProvider ref = differencer.provider(Role.REF, ImageDeltaKind.ALL);
            IImageProvider one = differencer.provider(Role.ONE, ImageDeltaKind.ALL);
            paintAll(ref);
            paintAll(one);
            HeatmapOverlayRenderer heatmap = new HeatmapOverlayRenderer(ref, one, 0, null);
            GC gc = new GC(canvas);
            // White is the background so that any pixel the heatmap paints differs from RGB(255,
            // 255, 255).
            gc.setBackground(display.getSystemColor(org.eclipse.swt.SWT.COLOR_WHITE));
            gc.fillRectangle(0, 0, 640, 480);
            Rectangle client = new Rectangle(0, 0, 640, 480);
            heatmap.paint(new ImageOverlayContext(Role.REF, new Point(0, 0), client, client,
                    new Dimension(640, 480), new Dimension(640, 480), Scale.NO, true), gc);
            gc.dispose();
            heatmap.dispose();
            ImageData pixels = canvas.getImageData();
            for (int y = 0; y < 480; y += 4) {
                for (int x = 0; x < 640; x += 4) {
                    // The palette turns the raw pixel value into an RGB, whether the image data is
                    // direct or indexed.
                    RGB rgb = pixels.palette.getRGB(pixels.getPixel(x, y));
                    assertEquals(change.contains(x, y), !rgb.equals(new RGB(255, 255, 255)), "at " + x + "," + y);
                }
            }
        } finally {
            // The canvas and differencer are released in finally; the GC and heatmap are disposed
            // before the pixels are read.
            canvas.dispose();
            differencer.dispose();
        }
    }
}
