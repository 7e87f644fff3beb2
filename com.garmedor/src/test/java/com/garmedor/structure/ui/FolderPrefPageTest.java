/*
 * Builds FolderPrefPage on a real SWT shell over a fresh PreferenceStore that holds only the
 * method default. It finds the page's check boxes by their labels, changes two of them and applies
 * the page, then checks the stored bit mask and flag and that Restore Defaults resets the boxes.
 * The shell is disposed in finally so a failed assertion does not leave it open.
 */
package com.garmedor.structure.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.PrefKey;
import com.garmedor.script.Comparison;
import com.garmedor.ui.UIMsg;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The folder comparison page on a real display: it shows the stored values, keeps what the user
 * ticks, and Restore Defaults brings the defaults back.
 */
class FolderPrefPageTest {

    @Test
    void storesTickedMethodsAndOptions() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            PreferenceStore prefs = new PreferenceStore();
            String method = PrefKey.D_COMP_METHOD.toString();
            // The default is an int parsed from the key's default string; the page reads from its
            // bits which method boxes start ticked.
            prefs.setDefault(method, Integer.parseInt(PrefKey.D_COMP_METHOD.defaultValue()));
            FolderPrefPage page = new FolderPrefPage();
            page.setPreferenceStore(prefs);
            page.createControl(shell);

            Button bbb = check(page.getControl(), Comparison.Method.BYTE_BY_BYTE.toDisplayString());
            Button daylight = check(page.getControl(), UIMsg.FolderPrefPage_ignoreDaylight);
            assertTrue(bbb.getSelection());
            bbb.setSelection(false);
            daylight.setSelection(true);
            // performOk writes the page's state into prefs and must return true.
            assertTrue(page.performOk());

            int stored = prefs.getInt(method);
            // Methods share one int as bits: unticking byte-by-byte clears its bit, while the size
            // bit stays set.
            assertEquals(0, stored & Comparison.Method.BYTE_BY_BYTE.toInt());
            assertTrue((stored & Comparison.Method.SIZE.toInt()) != 0);
            assertTrue(prefs.getBoolean(PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS.toString()));

            page.performDefaults();
            assertTrue(bbb.getSelection());
            assertFalse(daylight.getSelection());
        } finally {
            shell.dispose();
        }
    }

    /** The check box with {@code text}. */
    private static Button check(Control root, String text) {
        // Gathers every button under root depth first, then returns the first whose text equals
        // the label; the error names a missing label.
        List<Button> boxes = new ArrayList<>();
        collect(root, boxes);
        for (Button box : boxes) {
            if (text.equals(box.getText())) {
                return box;
            }
        }
        throw new AssertionError("no check box " + text);
    }

    private static void collect(Control control, List<Button> out) {
        // A Button is not searched further; a Composite is walked through its children, and any
        // other control is ignored.
        if (control instanceof Button) {
            out.add((Button) control);
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, out);
            }
        }
    }
}
