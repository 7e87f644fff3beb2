package com.garmedor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** A margin bar whose painting is left to subclasses. */
public abstract class Margin extends Canvas {

    /** Width of the margin bar. */
    public static final int WIDTH = 3;

    /** Create a new control. */
    public Margin(final Composite parent) {
        // Double buffering stops flicker when repainting; NO_FOCUS keeps the bar out of keyboard
        // focus.
        super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(final PaintEvent event) {
                Margin.this.paint(event);
            }
        });
    }

    /**
     * Called for every paint event of the bar; subclasses draw within the WIDTH pixel strip.
     */
    protected abstract void paint(final PaintEvent event);
}
