package com.garmedor.structure.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garmedor.structure.TreeFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The search field of a folder comparison on a real display: a click into the field that shows
 * its prompt and then typing replaces the prompt, as a user clicks and types, also when the field
 * already has the focus and shows the prompt again after its X (clear).
 */
class SearchFieldTest {

    @Test
    void typingAfterAClickReplacesThePrompt() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            Text search = openSearchField(display, shell);
            click(display, search.toDisplay(20, search.getSize().y / 2));
            type(display, 'x');
            assertEquals("x", search.getText());

            // the X at the field's right edge, placed from the shell: the field's own coordinates
            // begin right of its search icon; the field keeps the focus
            Rectangle field = search.getBounds();
            click(display, shell.toDisplay(field.x + field.width - 10, field.y + field.height / 2));
            assertEquals("Search", search.getText());
            click(display, search.toDisplay(20, search.getSize().y / 2));
            type(display, 'y');

            assertEquals("y", search.getText());
        } finally {
            shell.dispose();
        }
    }

    private static Text openSearchField(Display display, Shell shell) {
        shell.setLayout(new FillLayout(SWT.VERTICAL));
        Text other = new Text(shell, SWT.BORDER);
        Text search = new SearchControlContribution(new TreeFilter("tip"), null) {
            Text create() {
                return (Text) createControl(shell);
            }
        }.create();
        shell.setSize(300, 80);
        shell.open();
        shell.forceActive();
        other.setFocus();
        settle(display);
        return search;
    }

    private static void click(Display display, Point at) {
        post(display, SWT.MouseMove, at, (char) 0);
        post(display, SWT.MouseDown, at, (char) 0);
        post(display, SWT.MouseUp, at, (char) 0);
        settle(display);
    }

    private static void type(Display display, char key) {
        post(display, SWT.KeyDown, null, key);
        post(display, SWT.KeyUp, null, key);
        settle(display);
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
