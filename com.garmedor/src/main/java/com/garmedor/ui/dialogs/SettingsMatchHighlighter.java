/*
 * Marks the labelled controls on a settings page that match a search query, by storing a tint
 * colour in each control's data under KEY and asking PrefDialogThemer to repaint it. apply gathers
 * the highlightable labelled controls recursively, chooses all-word or any-word matching, and only
 * touches controls whose marked state changes. The tint is created lazily once per instance, and
 * dispose releases it.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.DeltaColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** Tints the labels of controls on a page that match the current settings search. */
final class SettingsMatchHighlighter {

    /**
     * Data key whose value is the tint colour while a control is marked, and null while it is not.
     */
    static final String KEY = SettingsMatchHighlighter.class.getName() + ".match";

    private static final RGB MARKER = new RGB(255, 200, 61);
    /**
     * Dark backgrounds take less of the marker colour than light ones (32% against 55%).
     */
    private static final double SHARE_DARK = 0.32;
    private static final double SHARE_LIGHT = 0.55;
    private Color color;

    void apply(Control page, SettingsSearchQuery query) {
        if (page == null || page.isDisposed()) {
            return;
        }
        List<Control> labelled = new ArrayList<>();
        collect(page, labelled);
        // When some label holds every search word, only such labels are marked
        boolean everyWord = false;
        // Example: for the query "font size", if some label holds both words, labels with only
        // "font" stay unmarked.
        if (!query.isEmpty()) {
            for (Control control : labelled) {
                if (query.matchesAll(Collections.singletonList(SettingsPageText.labelOf(control)))) {
                    everyWord = true;
                    break;
                }
            }
        }
        for (Control control : labelled) {
            String label = SettingsPageText.labelOf(control);
            boolean found = !query.isEmpty() && label != null
                    && (everyWord ? query.matchesAll(Collections.singletonList(label)) : query.matchesAny(label));
            boolean shown = control.getData(KEY) != null;
            // Controls whose marked state already matches are not repainted.
            if (found != shown) {
                control.setData(KEY, found ? color(control.getDisplay()) : null);
                PrefDialogThemer.paint(control);
            }
        }
    }

    /**
     * Releases the cached tint; a later apply creates a new one.
     */
    void dispose() {
        if (color != null) {
            color.dispose();
            color = null;
        }
    }

    private static void collect(Control control, List<Control> into) {
        if (control.isDisposed()) {
            return;
        }
        if (SettingsPageText.isHighlightable(control) && SettingsPageText.labelOf(control) != null) {
            into.add(control);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, into);
            }
        }
    }

    private Color color(Display display) {
        if (color == null) {
            RGB base = DeltaColor.getListBackgroundSystemColor().getRGB();
            // Uses luma weights of 0.299, 0.587 and 0.114, so a background luma below 128 counts
            // as dark. Example: base (30,30,30) gives luma 30, so the share is 0.32 and the red
            // channel is 30 + 225 × 0.32 = 102.
            boolean dark = 0.299 * base.red + 0.587 * base.green + 0.114 * base.blue < 128;
            double share = dark ? SHARE_DARK : SHARE_LIGHT;
            // Cached after the first call, so it belongs to the display passed on that call.
            color = new Color(display,
                    mix(base.red, MARKER.red, share),
                    mix(base.green, MARKER.green, share),
                    mix(base.blue, MARKER.blue, share));
        }
        return color;
    }

    private static int mix(int from, int to, double share) {
        return (int) Math.round(from + (to - from) * share);
    }
}
