/*
 * Draws a row of toolbar items on a double-buffered SWT canvas and turns mouse and keyboard input
 * into item actions. ToolbarLayoutEngine fills boundsCache with each item's bounds. Painting and
 * hit testing then read that same cache, so the class re-runs performSpringLayout after item, size
 * or label-reveal changes. A left press arms a slot and segment, and the release activates only if
 * it lands on that same slot and segment. The label reveal fraction comes either from a pinned
 * preference or from a transient labels controller, and it drives both the preferred height and
 * the layout.
 */
package com.garmedor.chrome.toolbar;

import com.garmedor.ui.actions.ToolbarDropdownDiagnostics;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public final class AppToolbarCanvas extends Canvas {
	private final List<ToolbarItem> items = new ArrayList<>();
	private final ToolbarItemBoundsCache boundsCache = new ToolbarItemBoundsCache();
	private Color chromeBackground;
	private Color hoverFill;
	private Color pressedFill;
	private Color chevronForeground;
	private Color labelForeground;
	/**
	 * Caption reveal as a fraction from 0 to 1. It is clamped when set through
	 * setLabelRevealImmediate and taken as given from the controller in onLabelRevealChanged.
	 */
	private float labelReveal;
	private ToolbarTransientLabelsController labelsController;
	private boolean labelsPinned;
	private Runnable onStripHeightChanged;
	/**
	 * Hover, press and arm state are slot indices into items, with -1 meaning none. Each is paired
	 * with a segment, where 0 is the primary part of a segmented item and 1 is its dropdown part.
	 */
	private int hoverSlot = -1;
	private int hoverSegment;
	private int pressedSlot = -1;
	private int pressedSegment;
	/**
	 * Captured at mouse down and passed to tryActivate on release; it is reset to -1 after every
	 * release or pointer exit.
	 */
	private int armSlot = -1;
	private int armSegment;
	/**
	 * Keyboard focus as an index into items, not into the interactive subset; it stays -1 until
	 * the first arrow traversal.
	 */
	private int focusSlot = -1;
	/**
	 * Minimum spring width handed to the layout engine; the setter keeps it at least 1.
	 */
	private int springMinPx = 8;

	private final Cursor handCursor;

	public AppToolbarCanvas(Composite parent, int style) {
		// Clears and then re-adds DOUBLE_BUFFERED, so the canvas is buffered whatever style the
		// caller passes.
		super(parent, (style & ~SWT.DOUBLE_BUFFERED) | SWT.DOUBLE_BUFFERED);
		setBackgroundMode(SWT.INHERIT_NONE);
		handCursor = new Cursor(getDisplay(), SWT.CURSOR_HAND);
		// The canvas owns both the labels controller and the hand cursor, so it releases them when
		// it is disposed.
		addListener(SWT.Dispose, e -> {
			if (labelsController != null) {
				labelsController.dispose();
				labelsController = null;
			}
			if (handCursor != null && !handCursor.isDisposed()) {
				handCursor.dispose();
			}
		});
		addPaintListener(this::paint);
		hookMouse();
		hookKeyboard();
		// Every resize recomputes item bounds, because hit testing and painting read the cache
		// built from the client area.
		addListener(SWT.Resize, e -> performSpringLayout());
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Without hints, the width defaults to 120 px and the height follows the reveal fraction,
		// so the strip grows as captions appear. Explicit hints are raised to at least 1.
		int w = wHint == SWT.DEFAULT ? 120 : Math.max(1, wHint);
		int h = hHint == SWT.DEFAULT ? ToolbarTransientLabelsPolicy.canvasHeightPx(labelReveal) : Math.max(1, hHint);
		return new Point(w, h);
	}

	/**
	 * Picks one of three modes: pinned labels when the preference asks for them, a fully revealed
	 * onboarding state managed by a new controller, or hidden labels. Only the controller mode
	 * makes the pointer enter and exit methods do anything.
	 */
	public void installTransientLabels(Runnable onStripHeightChanged, Color labelFg) {
		this.onStripHeightChanged = onStripHeightChanged;
		this.labelForeground = labelFg;
		if (ToolbarTransientLabelsPolicy.isShowLabelsPreferred()) {
			applyPinnedLabels(true);
		} else if (ToolbarTransientLabelsPolicy.consumeOnboardingHintIfAvailable()) {
			// Assigned directly, without the relayout and height callback that
			// setLabelRevealImmediate would run.
			labelReveal = 1f;
			labelsController = new ToolbarTransientLabelsController(this, onStripHeightChanged);
			labelsController.attach();
		} else {
			labelReveal = 0f;
		}
	}

	/**
	 * Both branches drop any transient controller, so afterwards the reveal stays fixed at 1 or 0
	 * and pointer enter and exit have no effect.
	 */
	public void setShowToolbarLabels(boolean show) {
		if (show) {
			if (labelsController != null) {
				labelsController.dispose();
				labelsController = null;
			}
			applyPinnedLabels(true);
		} else {
			labelsPinned = false;
			if (labelsController != null) {
				labelsController.dispose();
				labelsController = null;
			}
			setLabelRevealImmediate(0f);
		}
	}

	private void applyPinnedLabels(boolean pinned) {
		labelsPinned = pinned;
		setLabelRevealImmediate(pinned ? 1f : 0f);
	}

	/**
	 * Clamps the value, relays out, repaints and then notifies the host so it can resize the
	 * strip; for example, 1.3 becomes 1.
	 */
	private void setLabelRevealImmediate(float reveal) {
		labelReveal = ToolbarTransientLabelsPolicy.clamp01(reveal);
		performSpringLayout();
		redraw();
		if (onStripHeightChanged != null) {
			onStripHeightChanged.run();
		}
	}

	public int transientStripHeightPx() {
		return ToolbarTransientLabelsPolicy.stripHeightPx(labelReveal);
	}

	public void transientLabelsPointerEnter() {
		if (labelsController != null) {
			labelsController.pointerEnter();
		}
	}

	public void transientLabelsPointerExit() {
		if (labelsController != null) {
			labelsController.pointerExit();
		}
	}

	/**
	 * Package-private entry point for the controller. Unlike setLabelRevealImmediate, it neither
	 * clamps the value nor runs the strip height callback.
	 */
	void onLabelRevealChanged(float reveal) {
		labelReveal = reveal;
		performSpringLayout();
		redraw();
	}

	public void setSpringMinimumWidthPx(int px) {
		// Values below 1 become 1. Nothing is laid out here, so the new minimum applies at the
		// next layout.
		springMinPx = Math.max(1, px);
	}

	/**
	 * Copies the entries into the canvas's own list, so later changes to the caller's list don't
	 * affect the toolbar; null clears it.
	 */
	public void setToolbarItems(List<ToolbarItem> newItems) {
		items.clear();
		if (newItems != null) {
			items.addAll(newItems);
		}
		performSpringLayout();
	}

	public void setChromeBackground(Color bg) {
		chromeBackground = bg;
		setBackground(bg);
	}

	public void setChevronForeground(Color fg) {
		chevronForeground = fg;
		redraw();
	}

	public void setInteractionFills(Color hover, Color pressed) {
		hoverFill = hover;
		pressedFill = pressed;
		redraw();
	}

	/**
	 * Recomputes every item's bounds into boundsCache from the current client area. It returns
	 * early once disposed, because querying a disposed widget throws.
	 */
	public void performSpringLayout() {
		if (isDisposed()) {
			return;
		}
		Rectangle clientArea = getClientArea();
		ToolbarLayoutEngine.layout(items, clientArea.width, clientArea.height, springMinPx, boundsCache,
				labelReveal, getDisplay());
		redraw();
	}

	private void paint(PaintEvent e) {
		// Nothing is drawn until a live chrome background has been set.
		if (isDisposed() || chromeBackground == null || chromeBackground.isDisposed()) {
			return;
		}
		Rectangle clip = e.gc.getClipping();
		ToolbarPainter.paintBackground(e.gc, clip, chromeBackground);
		// Hover and pressed fills fall back to the background, and captions fall back to the
		// chevron color, when they are unset or disposed.
		Color hoverBackground = hoverFill != null && !hoverFill.isDisposed() ? hoverFill : chromeBackground;
		Color pressedBackground = pressedFill != null && !pressedFill.isDisposed() ? pressedFill : chromeBackground;
		Color labelFg = labelForeground != null && !labelForeground.isDisposed() ? labelForeground : chevronForeground;
		ToolbarPainter.paintItems(e.gc, getDisplay(), items, boundsCache, hoverBackground, pressedBackground,
				chevronForeground, labelFg, labelReveal, hoverSlot, pressedSlot, hoverSegment, pressedSegment);
	}

	private void hookMouse() {
		addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				updateHover(e.x, e.y);
			}
		});
		addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				if (labelsController != null) {
					labelsController.pointerEnter();
				}
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// Leaving the canvas clears hover, press and arm state, so a release that follows
				// cannot activate the item pressed earlier.
				clearHoverArm();
				if (labelsController != null) {
					labelsController.pointerExit();
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Only the primary button arms an item.
				if (e.button != 1) {
					return;
				}
				// hit returns {slot, segment}, where a negative slot means a miss. The segment is
				// raised to 0 before it is stored.
				int[] hit = ToolbarHitTester.hit(items, boundsCache, e.x, e.y);
				if (hit[0] < 0) {
					return;
				}
				ToolbarItem item = items.get(hit[0]);
				// Dividers and any other item kinds cannot be pressed.
				if (!(item instanceof ToolbarButtonItem)
						&& !(item instanceof ToolbarDropdownButtonItem)
						&& !(item instanceof ToolbarSegmentedDropdownButtonItem)) {
					return;
				}
				pressedSlot = hit[0];
				pressedSegment = Math.max(0, hit[1]);
				armSlot = pressedSlot;
				armSegment = pressedSegment;
				if (labelsController != null) {
					labelsController.setButtonArmed(true);
				}
				redraw();
			}

			@Override
			public void mouseUp(MouseEvent e) {
				if (e.button != 1) {
					return;
				}
				// Activation uses the armed slot and segment captured at mouse down. All press
				// state is then reset whether or not anything fired.
				int[] hit = ToolbarHitTester.hit(items, boundsCache, e.x, e.y);
				tryActivate(hit, armSlot, armSegment);
				pressedSlot = -1;
				pressedSegment = 0;
				armSlot = -1;
				if (labelsController != null) {
					labelsController.setButtonArmed(false);
				}
				redraw();
			}
		});
	}

	/**
	 * Fires only when the release hit matches the armed slot and segment exactly; for example, a
	 * press on segment 1 of slot 3 followed by a release on segment 0 of slot 3 does nothing.
	 * Items whose enabled supplier doesn't return TRUE, including null, are ignored.
	 */
	private void tryActivate(int[] releaseHit, int armedSlot, int armedSegment) {
		if (armedSlot < 0
				|| releaseHit[0] != armedSlot
				|| releaseHit[1] != armedSegment) {
			return;
		}
		ToolbarItem item = items.get(armedSlot);
		if (item instanceof ToolbarButtonItem button) {
			if (Boolean.TRUE.equals(button.enabled().get())) {
				button.onActivate().run();
			}
		} else if (item instanceof ToolbarDropdownButtonItem dropdown) {
			if (!Boolean.TRUE.equals(dropdown.enabled().get())) {
				return;
			}
			// A plain dropdown always anchors its menu on segment 0.
			openDropdownMenu(dropdown.dropdownPresenter(), armedSlot, 0);
		} else if (item instanceof ToolbarSegmentedDropdownButtonItem segmented) {
			if (!Boolean.TRUE.equals(segmented.enabled().get())) {
				return;
			}
			// Segment 0 runs the primary action. Any other segment opens the menu, anchored on
			// segment 1.
			if (armedSegment == 0) {
				ToolbarDropdownDiagnostics.logLifecycle("AppToolbarCanvas",
						"ACTION primary-click slot=" + armedSlot, this);
				segmented.primaryAction().run();
			} else {
				openDropdownMenu(segmented.dropdownPresenter(), armedSlot, 1);
			}
		}
	}

	/**
	 * Converts the anchor's canvas bounds to display coordinates, then keeps the labels controller
	 * told that a menu is open for as long as the presenter reports it.
	 */
	private void openDropdownMenu(IDropdownPresenter presenter, int slot, int segment) {
		// Presenters that anchor to the whole item get the segment 0 bounds, whichever segment was
		// clicked.
		org.eclipse.swt.graphics.Rectangle local = ToolbarHitTester.dropdownAnchorBoundsLocal(boundsCache, slot,
				presenter.anchorsToWholeItem() ? 0 : segment);
		// With null or empty anchor bounds, the click is logged and dropped without showing
		// anything.
		if (local == null || local.width <= 0 || local.height <= 0) {
			ToolbarDropdownDiagnostics.logLifecycle("AppToolbarCanvas",
					"ACTION dropdown-click aborted — zero anchor bounds slot=" + slot
							+ " segment=" + segment,
					this);
			return;
		}
		ToolbarDropdownDiagnostics.logLifecycle("AppToolbarCanvas",
				"ACTION dropdown-click slot=" + slot + " segment=" + segment, this);
		Point topLeft = toDisplay(local.x, local.y);
		Rectangle displayRect = new Rectangle(topLeft.x, topLeft.y, local.width, local.height);
		if (labelsController != null) {
			labelsController.setMenuOpen(true);
		}
		// A menu listener presenter reports the close through its callback, so the open flag stays
		// set until then. Other presenters are treated as closed as soon as show returns.
		if (presenter instanceof ToolbarMenuListenerPresenter menuPresenter) {
			menuPresenter.show(this, displayRect, () -> {
				if (labelsController != null) {
					labelsController.setMenuOpen(false);
				}
			});
		} else {
			presenter.show(this, displayRect);
			if (labelsController != null) {
				labelsController.setMenuOpen(false);
			}
		}
	}

	/**
	 * Updates the tooltip and cursor and repaints only when the slot or segment changes, not on
	 * every move within one item.
	 */
	private void updateHover(int x, int y) {
		int[] hit = ToolbarHitTester.hit(items, boundsCache, x, y);
		int newSlot = hit[0];
		int newSegment = Math.max(0, hit[1]);
		if (newSlot != hoverSlot || newSegment != hoverSegment) {
			hoverSlot = newSlot;
			hoverSegment = newSegment;
			updateTooltipFromHover();
			updateCursorFromHover();
			redraw();
		}
	}

	private void updateCursorFromHover() {
		boolean hand = false;
		// The bounds check covers a miss (-1) and a slot left over from an earlier, longer item
		// list.
		if (hoverSlot >= 0 && hoverSlot < items.size()) {
			ToolbarItem item = items.get(hoverSlot);
			if (item instanceof ToolbarButtonItem button) {
				hand = Boolean.TRUE.equals(button.enabled().get());
			} else if (item instanceof ToolbarDropdownButtonItem dropdown) {
				hand = Boolean.TRUE.equals(dropdown.enabled().get());
			} else if (item instanceof ToolbarSegmentedDropdownButtonItem segmented) {
				hand = Boolean.TRUE.equals(segmented.enabled().get());
			}
		}
		// Passing null restores the control's default cursor.
		setCursor(hand ? handCursor : null);
	}

	private void updateTooltipFromHover() {
		if (hoverSlot >= 0 && hoverSlot < items.size()) {
			ToolbarItem item = items.get(hoverSlot);
			String text = null;
			// A tooltip supplier that throws is treated as having no tooltip.
			try {
				if (item instanceof ToolbarButtonItem button) {
					text = button.tooltip().get();
				} else if (item instanceof ToolbarDropdownButtonItem dropdown) {
					text = dropdown.tooltip().get();
				} else if (item instanceof ToolbarSegmentedDropdownButtonItem segmented) {
					text = segmented.tooltip().get();
				}
			} catch (RuntimeException ignored) {
				text = null;
			}
			setToolTipText(text);
		} else {
			setToolTipText(null);
		}
	}

	private void clearHoverArm() {
		hoverSlot = -1;
		hoverSegment = 0;
		pressedSlot = -1;
		pressedSegment = 0;
		armSlot = -1;
		setToolTipText(null);
		setCursor(null);
		redraw();
	}

	private void hookKeyboard() {
		addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Cancels arrow traversal (doit = false) so focus stays in the canvas, and uses
				// the arrows to move between items instead.
				if (event.detail == SWT.TRAVERSE_ARROW_NEXT
						|| event.detail == SWT.TRAVERSE_ARROW_PREVIOUS) {
					event.doit = false;
					boolean forward = event.detail == SWT.TRAVERSE_ARROW_NEXT;
					cycleFocus(forward);
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter, keypad Enter and space all activate the focused item.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR || e.character == ' ') {
					activateFocused();
					e.doit = false;
				}
			}
		});
	}

	/**
	 * Collects the interactive slot indices and steps through them with wraparound; for example,
	 * with interactive slots {0, 2, 5} and focus on 5, forward gives (2 + 1) % 3 = 0, which is
	 * slot 0. With no current focus, forward starts at the first slot and backward at the last.
	 */
	private void cycleFocus(boolean forward) {
		List<Integer> interactive = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			ToolbarItem item = items.get(i);
			if (item instanceof ToolbarButtonItem || item instanceof ToolbarDropdownButtonItem
					|| item instanceof ToolbarSegmentedDropdownButtonItem) {
				interactive.add(i);
			}
		}
		if (interactive.isEmpty()) {
			return;
		}
		// focusSlot is boxed, so indexOf matches by value; -1 is never in the list.
		int idx = interactive.indexOf(focusSlot);
		int next;
		if (idx < 0) {
			next = forward ? 0 : interactive.size() - 1;
		} else {
			next = forward ? (idx + 1) % interactive.size()
					: (idx + interactive.size() - 1) % interactive.size();
		}
		focusSlot = interactive.get(next);
		// Focus is shown by reusing the hover highlight, always on segment 0.
		hoverSlot = focusSlot;
		hoverSegment = 0;
		if (labelsController != null) {
			labelsController.pointerEnter();
		}
		updateCursorFromHover();
		redraw();
	}

	/**
	 * Keyboard counterpart of tryActivate that always acts on segment 0, so a segmented item runs
	 * its primary action rather than opening its menu.
	 */
	private void activateFocused() {
		if (focusSlot < 0 || focusSlot >= items.size()) {
			return;
		}
		ToolbarItem item = items.get(focusSlot);
		if (item instanceof ToolbarButtonItem button) {
			if (Boolean.TRUE.equals(button.enabled().get())) {
				button.onActivate().run();
			}
		} else if (item instanceof ToolbarDropdownButtonItem dropdown) {
			if (Boolean.TRUE.equals(dropdown.enabled().get())) {
				openDropdownMenu(dropdown.dropdownPresenter(), focusSlot, 0);
			}
		} else if (item instanceof ToolbarSegmentedDropdownButtonItem segmented) {
			if (Boolean.TRUE.equals(segmented.enabled().get())) {
				segmented.primaryAction().run();
			}
		}
	}
}
