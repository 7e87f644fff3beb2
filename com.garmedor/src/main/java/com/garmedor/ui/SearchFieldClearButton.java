package com.garmedor.ui;

import com.norvabex.util.OS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

/**
 * Handles clicks on the clear ("X") button at the trailing end of a
 * find/replace {@link Text} widget on macOS.
 */
public final class SearchFieldClearButton {

    // Approximate trailing region reserved for the clear button.
    static final int BUTTON_WIDTH = 24;

    private SearchFieldClearButton() {
        // static use only
    }

    /**
     * @param x        x coordinate of a mouse event, in widget coordinates
     * @param fieldWidth width of the widget
     * @param hasText  whether the field currently contains non-empty text
     * @return {@code true} when the field has text and {@code x} falls
     *         in the trailing button region
     */
    static boolean isOnButton(int x, int fieldWidth, boolean hasText) {
        // With an empty field the click is never treated as the button, whatever its position. For
        // a 200-wide field the region starts at x=176.
        return hasText && x >= fieldWidth - BUTTON_WIDTH;
    }

    /**
     * Adds click handling for the clear button on {@code field}.
     *
     * <p>Does nothing except on macOS. There, a {@link SWT#MouseDown} in
     * the button region schedules {@code flush} to run asynchronously,
     * unless the field has been disposed by then.</p>
     *
     * @param field   the find or replace text widget
     * @param flush   callback run when the button is clicked
     */
    public static void install(final Text field, final Runnable flush) {
        if (!OS.OSX) {
            return;
        }
        field.addListener(SWT.MouseDown, event -> {
            if (isOnButton(event.x, field.getSize().x, !field.getText().isEmpty())) {
                // Defer the callback to the next event-loop tick.
                field.getDisplay().asyncExec(() -> {
                    if (!field.isDisposed()) {
                        flush.run();
                    }
                });
            }
        });
    }
}
