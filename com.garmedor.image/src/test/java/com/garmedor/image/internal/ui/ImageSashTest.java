/*
 * Places an ImageSash strip at x 300 in a 600 by 400 shell, lets the display handle pending
 * events, and then finds the knob overlay among the shell's children. The overlay must contain
 * (310, 200), halfway down, but not (310, 20) near the top.
 */
package com.garmedor.image.internal.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.ui.Direction;

import java.util.EnumSet;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ImageSashTest {

    /** The knob's overlay covers the images beside the strip only around the knob, not along its whole height. */
    @Test
    void knobOverlayLeavesTheImagesBesideTheStripVisible() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            shell.setSize(600, 400);
            ImageSash sash = new ImageSash(shell, null, EnumSet.of(Direction.HORIZONTAL), true, null);
            sash.setBounds(300, 0, ImageSash.WIDTH, 400);
            shell.open();
            // Handles pending events until none remain, so the bounds are read after the shell has
            // opened and laid out its children.
            while (display.readAndDispatch()) {
            }
            Control overlay = null;
            for (Control c : shell.getChildren())
                if (c instanceof ImageSashKnobOverlay)
                    overlay = c;
            assertTrue(overlay.getBounds().contains(310, 200), "knob");
            assertFalse(overlay.getBounds().contains(310, 20), "image column beside the strip");
        } finally {
            shell.dispose();
        }
    }
}
