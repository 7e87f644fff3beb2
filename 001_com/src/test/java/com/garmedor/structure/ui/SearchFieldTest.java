package com.garmedor.structure.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garmedor.structure.TreeFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The search field of a folder comparison on a real display: a click into the field that shows
 * its prompt and then typing replaces the prompt, as a user clicks and types.
 */
class SearchFieldTest {

    @Test
    void typingAfterAClickReplacesThePrompt() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout(SWT.VERTICAL));
        try {
            Text other = new Text(shell, SWT.BORDER);
            Text search = (Text) new SearchControlContribution(new TreeFilter("tip"), null) {
                Text create() {
                    return (Text) createControl(shell);
                }
            }.create();
            shell.setSize(300, 80);
            shell.open();
            shell.forceActive();
            other.setFocus();
            settle(display);

            Point at = search.toDisplay(20, search.getSize().y / 2);
            post(display, SWT.MouseMove, at, (char) 0);
            post(display, SWT.MouseDown, at, (char) 0);
            post(display, SWT.MouseUp, at, (char) 0);
            settle(display);
            post(display, SWT.KeyDown, null, 'x');
            post(display, SWT.KeyUp, null, 'x');
            settle(display);

            assertEquals("x", search.getText());
        } finally {
            shell.dispose();
        }
    }

    private static void post(Display display, int type, Point at, char key) {
        Event event = new Event();
        event.type = type;
        if (at != null) {
            event.x = at.x;
            event.y = at.y;
            event.button = 1;
        }
        event.character = key;
        display.post(event);
        settle(display);
    }

    private static void settle(Display display) {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
