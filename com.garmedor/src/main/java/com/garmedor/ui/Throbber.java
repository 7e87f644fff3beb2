/*
 * Draws a spinning arc on a canvas while busy. setBusy starts or stops a timer loop on the display
 * thread. About every 16 ms the loop advances the angle by the real elapsed time and repaints. The
 * paint listener draws an arc whose length swells and shrinks with the angle. Listeners receive a
 * "BUSY" property change after each real state change, and disposal clears the running flag so any
 * pending tick ends.
 */
package com.garmedor.ui;

import com.garmedor.NotifyUtil;
import com.garmedor.theme.ThemeBoss;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Self-animating spinner control. Manages its own animation via
 * {@link org.eclipse.swt.widgets.Display#timerExec(int, Runnable)}, drawing an SWT arc sweep.
 */
public final class Throbber extends Canvas implements IThrobber {

    /**
     * About sixty ticks per second.
     */
    private static final int DELAY_MS = 16;

    /**
     * 0.36 degrees per millisecond, so a 16 ms tick advances the arc by 5.76 degrees.
     */
    private static final float DEGREES_PER_MS = 360f / 1000f; // full rotation per second

    private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>();

    private boolean busy;

    private float angle;

    private boolean running;

    private long lastTime;

    public Throbber(final Composite parent, final int style) {
        // Double buffering keeps the arc from flickering on each repaint, and NO_BACKGROUND stops
        // SWT from clearing the background before painting.
        super(parent, style | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);

        setBackgroundMode(SWT.INHERIT_DEFAULT);
        addPaintListener(this::paintSpinner);
        addDisposeListener(e -> running = false);
    }

    @Override
    public void addPropertyListener(final IPropertyChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePropertyListener(final IPropertyChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void currentFrameChanged(Image currentFrame) {
        redraw();
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    /**
     * Returns early when the state is unchanged, so listeners hear only real changes; the timer is
     * started or stopped before they are notified.
     */
    @Override
    public void setBusy(final boolean busy) {
        if (this.busy == busy) {
            return;
        }
        boolean old = this.busy;
        this.busy = busy;
        if (busy) {
            start();
        } else {
            stop();
        }
        NotifyUtil.firePropertyChange(listeners, this, "BUSY", old, this.busy);
    }

    /**
     * The running guard stops a second timer chain from starting. Resetting lastTime keeps the
     * first tick from counting idle time.
     */
    private void start() {
        if (running) {
            return;
        }
        running = true;
        lastTime = System.currentTimeMillis();
        schedule();
    }

    /**
     * Resets the angle and repaints; paintSpinner then sees busy as false and draws no arc.
     */
    private void stop() {
        running = false;
        angle = 0;
        redraw();
    }

    /**
     * Each tick schedules the next one. The check is repeated inside the runnable because stop()
     * or disposal can happen between scheduling and firing.
     */
    private void schedule() {
        if (!running || isDisposed()) {
            return;
        }
        getDisplay().timerExec(DELAY_MS, () -> {
            if (!running || isDisposed()) {
                return;
            }
            long now = System.currentTimeMillis();
            long delta = now - lastTime;
            lastTime = now;
            angle += delta * DEGREES_PER_MS;
            // Subtracts one full turn so the angle stays small across long spins.
            if (angle >= 360) {
                angle -= 360;
            }
            redraw();
            schedule();
        });
    }

    private void paintSpinner(final PaintEvent e) {
        if (!busy) {
            return;
        }

        GC gc = e.gc;
        gc.setAntialias(SWT.ON);

        Rectangle area = getClientArea();
        int size = Math.min(area.width, area.height);
        if (size <= 0) {
            return;
        }

        // For a 32-pixel area the stroke is max(2, 3) = 3 and the radius is 16 - 3 = 13, leaving
        // room for the stroke inside the square.
        int stroke = Math.max(2, size / 10);
        int radius = (size / 2) - stroke;
        int cx = area.width / 2;
        int cy = area.height / 2;

        gc.setLineWidth(stroke);
        gc.setLineCap(SWT.CAP_ROUND);
        boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
        // A new Color is made for each paint and disposed at the end, matching the current light
        // or dark theme.
        Color color = dark ? //
                new Color(getDisplay(), 240, 240, 240) : new Color(getDisplay(), 90, 90, 90);
        gc.setForeground(color);

        // The sweep ranges from 50 to 130 degrees: an angle of 90 gives 130, and an angle of 270
        // gives 50.
        float sweep = 90f + 40f * (float) Math.sin(angle * Math.PI / 180.0);
        gc.drawArc(cx - radius, cy - radius, radius * 2, radius * 2, (int) angle, (int) sweep);

        color.dispose();
    }

    /**
     * Always square: a width hint wins, then a height hint, and otherwise the size is 16.
     */
    @Override
    public Point computeSize(final int wHint, final int hHint, final boolean changed) {
        int size = 16;
        if (wHint != SWT.DEFAULT) {
            size = wHint;
        } else if (hHint != SWT.DEFAULT) {
            size = hHint;
        }
        return new Point(size, size);
    }
}
