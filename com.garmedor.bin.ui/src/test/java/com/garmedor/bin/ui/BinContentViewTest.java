/*
 * Builds a shell with a fill layout, places the hex view's controls in it and opens a 4096-byte
 * file of zeros, then a path that does not exist. It checks the part name, a description holding
 * the absolute path, the scroll range of the shell's first child canvas, and an error description
 * for the missing file.
 */
package com.garmedor.bin.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.test.TestPlatform;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens one file in the hex view, as the open-binary command does after its file dialog.
 */
@ExtendWith(TestPlatform.class)
class BinContentViewTest {

    @TempDir
    Path dir;

    @Test
    void showsFileInHexRows() throws Exception {
        // 4096 zero bytes at 16 bytes a row give 4096 / 16 = 256 rows, the vertical scroll maximum
        // checked below.
        Path file = Files.write(dir.resolve("data.bin"), new byte[4096]);
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        BinContentView view = new BinContentView();
        try {
            view.createPartControl(shell);
            shell.setSize(800, 600);
            shell.open();
            view.openFile(file);
            assertEquals("data.bin", view.getPartName());
            assertEquals(file.toAbsolutePath().toString(), view.getContentDescription());
            Canvas canvas = (Canvas) shell.getChildren()[0];
            assertEquals(4096 / 16, canvas.getVerticalBar().getMaximum());

            // Opening a missing file replaces the description with one starting with "Error: ";
            // the full description goes into the failure message.
            view.openFile(dir.resolve("missing.bin"));
            assertTrue(view.getContentDescription().startsWith("Error: "), view.getContentDescription());
        } finally {
            view.dispose();
            shell.dispose();
        }
    }
}
