/*
 * Draws a narrow canvas strip with one rectangle marker per delta and lets the user click a marker
 * to select its delta. Subclasses build the markers in createMarkers, which runs on a background
 * executor each time the strip is resized or refreshed. Paint, hit testing and tooltips then read
 * the shared markers list on the UI thread. When a marker task completes the canvas is redrawn,
 * and disposing the widget shuts the executor down.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.Delta;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IThemeBoss;
import com.norvabex.ui.concurrency.BackgroundTask;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.OS;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class BirdsEye extends Canvas {

	/**
	 * INSET is the horizontal gap on each side of the markers; WIDTH is the strip width in pixels.
	 */
	public static final int //
			INSET = 2, //
			WIDTH = OS.LINUX ? 20 : 12; //Linux is wider

	protected static final int LINE_WIDTH = 1;

	/**
	 * Set by resize and refresh, and consumed once by shouldRecreateMarkers to force a full
	 * rebuild.
	 */
	private boolean clearMarkers;

	private final DeltaView dView;

	private final ExecutorService exec = Executors.newCachedThreadPool();

	/**
	 * Written on the UI thread by cacheHeight and declared volatile so that other threads see the
	 * latest value.
	 */
	protected volatile int height;

	private final Listener listener = new Listener() {
		@Override
		public void handleEvent(final Event e) {
			switch (e.type) {
			case SWT.MouseDown:
			case SWT.MouseMove:
				handleMouseEvent(e);
				break;
			case SWT.Paint:
				paint(e.gc);
				break;
			case SWT.Resize:
				clearMarkers = true;
				cacheHeight();
				// Coalesces bursts of resize events: while a scheduled runnable is pending,
				// further resizes only update the flag and the height.
				if (skipEvent[0]) {
					return;
				}
				skipEvent[0] = true;
				UiExecutor.instance().asyncExec(getDisplay(), new Runnable() {
					@Override
					public void run() {
						// The executor is shut down on dispose, so a runnable that runs afterwards
						// must not submit to it.
						if (! exec.isShutdown()) {
							exec.execute(createMarkerTask());
						}
						skipEvent[0] = false;
					}
				});
				break;
			default:
				assert false;
			}
		}
	};

	/**
	 * Copy-on-write lets the UI thread iterate while another thread replaces the contents, without
	 * a ConcurrentModificationException.
	 */
	protected final List<Marker> markers = new CopyOnWriteArrayList<Marker>();

	private BackgroundTask<?> markerTask;

	private Cursor oldCursor;

	protected float scale = 1;

	private final boolean[] skipEvent = new boolean[1];

	private DefaultToolTip toolTip;

	{
		clearMarkers = false;
	}

	public BirdsEye(final Composite parent, final DeltaView dView) {
		super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
		this.dView = dView;
		addListener(SWT.MouseDown, listener);
		addListener(SWT.MouseMove, listener);
		addListener(SWT.Paint, listener);
		addListener(SWT.Resize, listener);

		toolTip = new DefaultToolTip(this) {
			@Override
			protected String getText(Event event) {
                // The subclass can return a background colour through this one-element array; when
                // it leaves it null, the system info background is used.
                final Color[] clrBg = new Color[1];
                String text = BirdsEye.this.getToolTipText(event, clrBg);
                final Color bgColor = clrBg[0] != null ? clrBg[0] : getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
				toolTip.setBackgroundColor(bgColor);
				return text == null ? super.getText(event) : text;
			}
			@Override
			protected boolean shouldCreateToolTip(Event event) {
				if (! super.shouldCreateToolTip(event)) {
					return false;
				}
				if (getText(event) != null) {
					return true;
				}
				return false;
			}
		};
		// Pops up immediately, 16 pixels below the pointer.
		toolTip.setShift(new Point(0, 16));
		toolTip.setPopupDelay(0);
        final Font font = JFaceResources.getFont("com.garmedor.ui.editorFont");
		toolTip.setFont(font);

		if (OS.OSX) {
            final Color clrBg = DeltaColor.getListBackgroundSystemColor();
			setBackground(clrBg);
		}

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				BirdsEye.this.dispose();
				// shutdownNow also interrupts a marker task that is still running.
				exec.shutdownNow();
			}
		});
	}

	protected boolean areMarkersUpToDate() {
		for (final Marker marker : markers) {
			if (! marker.isUpToDate()) {
				return false;
			}
		}
		return true;
	}

	protected void cacheHeight() {
		// Clamped to at least 1, so a collapsed canvas with a client height of 0 still yields 1.
		height = Math.max(1, getClientArea().height);
	}

	protected void clearMarkers() {
		for (final Marker marker : markers) {
			marker.dispose();
		}
		markers.clear();
	}

	protected abstract List<Marker> createMarkers();

	private BackgroundTask<?> createMarkerTask() {
		// Only the newest task counts, so a previous one that has not finished is cancelled before
		// it is replaced.
		if (markerTask != null) {
			markerTask.cancel(true);
		}
		markerTask = new BackgroundTask<Void>() {

			@Override
			public Void compute() {
				BirdsEye.this.createMarkers();
				return null;
			}
			@Override
			protected void onCompletion(final Void result, final Throwable exception, final boolean cancelled) {
				// A newer task may already have replaced this one, so the field is cleared only
				// when it still points here.
				if (markerTask == this) {
					markerTask = null;
				}
				if (! BirdsEye.super.isDisposed()) {
					BirdsEye.super.redraw();
					BirdsEye.super.update();
				}
			}

		};
		return markerTask;
	}

	protected abstract Color getColor(Marker marker, DeltaPart part, boolean isSelectedMarker);

	protected abstract String getToolTipText(Event event, Color[] clrBg);

	/**
	 * A click selects the delta of the marker under the pointer. Moving shows a hand cursor over a
	 * marker with a delta and the default cursor elsewhere. setCursor is called only when the
	 * cursor actually changes.
	 */
	private void handleMouseEvent(final Event e) {
        final Cursor handCursor = dView.getCursor(SWT.CURSOR_HAND);
		Marker marker = hitTest(e.y);
		Delta delta = marker != null ? marker.delta() : null;
		if (e.type == SWT.MouseDown) {
			if (delta != null) {
				select(delta);
			}
		} else if (e.type == SWT.MouseMove) {
			Cursor newCursor = null;
			if (delta != null) {
				newCursor = handCursor;
			}
			if (newCursor != oldCursor) {
				setCursor(newCursor);
				oldCursor = newCursor;
			}
		}
	}

	/**
	 * Returns the first marker in list order whose span holds y, so the list order decides which
	 * overlapping marker wins.
	 */
	protected Marker hitTest(final int y) {
		for (final Marker marker : markers) {
			if (marker.spans(y)) {
				return marker;
			}
		}
		return null;
	}

	protected abstract boolean isMarkerSelected(Marker marker);

	protected void paint(final GC gc) {
		if (isDisposed()) {
			return;
		}

        final IThemeBoss themeBoss = App.instance().themeBoss();
        final IColorProvider colorProvider = themeBoss.getColorProvider(getDisplay());

        Color clrBg = colorProvider.getColor(IColorProvider.ColorId.DefaultBackground);
        Color clrFg = colorProvider.getColor(IColorProvider.ColorId.DefaultForeground);

		if (clrBg == null || clrBg.isDisposed()) {

			clrBg = getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);

		}

		if (clrFg == null || clrFg.isDisposed()) {

			clrFg = getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND);

		}

		gc.setBackground(clrBg);
		gc.fillRectangle(gc.getClipping());

		if (markers.isEmpty()) {
			return;
		}

        // Selected markers get a 2-pixel border and others a 1-pixel one. With a width of 12 and
        // INSET 2, w is 8; a selected marker gets x 4 and width 6, and a marker at y 10 with
        // height 5 becomes y 12 with height 3.
        final int w = getClientArea().width - (INSET << 1);
		for (final Marker marker : markers) {
			// Checked inside the loop too, since the subclass colour callbacks run between draws.
			if (isDisposed()) {
				return;
			}

            final boolean isSelectedMarker = isMarkerSelected(marker);
            final int w_ = LINE_WIDTH * (isSelectedMarker ? 2 : 1);
            final int x = INSET + w_;
            final int y = marker.y + w_;
            // On Linux eight more pixels are taken off, so a width of 20 leaves an unselected
            // marker 16 - 1 - 8 = 7 pixels wide.
            final int width = w - w_ - (OS.LINUX ? 8 : 0);
            final int height = marker.height - w_;

            //fill
            Color clr = getColor(marker, DeltaPart.BG, isSelectedMarker);
			if (clr == null || clr.isDisposed()) {
				clr = clrBg;
			}
			gc.setBackground(clr);
			gc.fillRectangle(x, y, width, height);

			//border
			clr = getColor(marker, DeltaPart.BORDER, isSelectedMarker);
			if (clr == null || clr.isDisposed()) {
				clr = clrFg;
			}

			gc.setForeground(clr);
			gc.setLineWidth(w_);
			gc.drawRectangle(x, y, width, height);
		}
	}

	/**
	 * Like a resize but without coalescing, so every call cancels the current task and submits a
	 * new one.
	 */
	public void refresh() {
		clearMarkers = true;
		cacheHeight();
		if (! exec.isShutdown()) {
			exec.execute(createMarkerTask());
		}
	}

	protected abstract void select(Delta delta);

	/**
	 * True once after a resize or refresh, and otherwise only when some marker reports it is out
	 * of date.
	 */
	protected boolean shouldRecreateMarkers() {
		if (clearMarkers) {
			clearMarkers = false;
			return true;
		}
		return areMarkersUpToDate() ? false : true;
	}

	protected DeltaView view() {
		return dView;
	}

	/**
	 * A vertical band of the strip in canvas pixels; merging can extend it to cover neighbouring
	 * bands.
	 */
	public abstract class Marker {

		public static final int MIN_HEIGHT = 3;

		protected Delta delta;
		public int //
				y, height;
		private boolean merged = false;

		protected Marker() {
		}

		protected Marker(final int y, final int height) {
			this.y = y;
			// Short bands are raised to MIN_HEIGHT, so a height of 1 becomes 3 and stays clickable
			// and visible.
			this.height = Math.max(height, MIN_HEIGHT);
		}

		public boolean canMergeWith(final Marker marker) {
			// Both markers need a delta: mergeable when this band covers the other's top edge and
			// their deltas share an overall kind.
			if (spans(marker.y) && delta().isOverallKind(marker.delta())) {
				return true;
			}
			return false;
		}

		public abstract boolean containsDelta(Delta delta);

		public Delta delta() {
			return delta;
		}

		public abstract void dispose();

		public abstract boolean isUpToDate();

		/**
		 * Only ever grows the band: for y 10, height 5 and another at y 12, height 8, the bottom
		 * moves from 15 to 20 and the height becomes 10.
		 */
		public void mergeWith(final Marker marker) {
			if (marker == null) {
				throw new NullPointerException("marker");
			}
			int bottom = y + height;
			int mBottom = marker.y + marker.height;
			if (bottom < mBottom) {
				height += mBottom - bottom;
				merged = true;
			}
		}

		/**
		 * Inclusive at both ends, so y 10 with height 5 covers rows 10 through 15.
		 */
		public boolean spans(final int y) {
			if (y >= this.y && y <= this.y + height) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return "y=" + y + "    h=" + height + "    m=" + merged;
		}
	}

}
