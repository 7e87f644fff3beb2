/*
 * Drives the reveal fraction that the toolbar canvas uses for captions. The fraction starts at 1,
 * and once an idle timer fires with no menu open, no button armed and the pointer off the toolbar,
 * it animates down to 0 and never comes back up. Filters on the whole Display restart the idle
 * timer on mouse, key and menu-detect events until collapse begins, and the pointer, menu and
 * armed setters cancel or restart the timer. Each tick moves the fraction by 0.05 every 16 ms and
 * reports it to the canvas.
 */
package com.garmedor.chrome.toolbar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

/**
 * Label strip that starts expanded and collapses once, after {@link #COLLAPSE_IDLE_MS} without
 * activity, unless the pointer is over the toolbar, a menu is open or a button is armed.
 */
public final class ToolbarTransientLabelsController {
	/** Fully expanded duration before fade-out begins (interaction ceases). */
	private static final long COLLAPSE_IDLE_MS = 5000L;

	/**
	 * Each of these event types, anywhere on the Display, counts as activity that restarts the
	 * idle countdown.
	 */
	private static final int[] ACTIVITY_EVENTS = {
			SWT.MouseMove, SWT.MouseDown, SWT.MouseUp, SWT.MouseWheel, SWT.KeyDown, SWT.MenuDetect
	};

	private final AppToolbarCanvas canvas;
	private final Runnable onStripHeightChanged;

	private float labelReveal;
	private float targetReveal;
	/**
	 * The constructor overwrites this with the expanded height, so the callback fires only when
	 * the finished height differs from the strip's starting height.
	 */
	private int lastStripHeightPx = ToolbarTransientLabelsPolicy.STRIP_HEIGHT_COMPACT_PX;

	private boolean pointerOverToolbar;
	private boolean menuOpen;
	private boolean buttonArmed;
	/**
	 * Set once when the idle task fires and never cleared, which makes collapse one-way.
	 */
	private boolean collapseStarted;

	private Runnable animTick;
	private Runnable idleCollapseTask;
	/**
	 * One Listener instance is kept so that removeFilter removes the same object that addFilter
	 * installed.
	 */
	private final Listener activityFilter = e -> noteActivity();
	private boolean activityFilterInstalled;

	public ToolbarTransientLabelsController(AppToolbarCanvas canvas, Runnable onStripHeightChanged) {
		this.canvas = canvas;
		this.onStripHeightChanged = onStripHeightChanged;
		this.targetReveal = 1f;
		this.labelReveal = 1f;
		this.lastStripHeightPx = ToolbarTransientLabelsPolicy.stripHeightPx(labelReveal);
	}

	/**
	 * Installs the filters and starts the first idle timer. The first animation tick finds reveal
	 * already at its target and only reports it to the canvas.
	 */
	public void attach() {
		installActivityFilter();
		scheduleAnimation();
		scheduleIdleCollapse();
	}

	public void dispose() {
		removeActivityFilter();
		cancelIdle();
		cancelAnimation();
	}

	public float labelReveal() {
		return labelReveal;
	}

	public int stripHeightPx() {
		return ToolbarTransientLabelsPolicy.stripHeightPx(labelReveal);
	}

	public void pointerEnter() {
		pointerOverToolbar = true;
		cancelIdle();
	}

	public void pointerExit() {
		pointerOverToolbar = false;
		scheduleIdleCollapse();
	}

	public void setMenuOpen(boolean open) {
		menuOpen = open;
		if (open)
			cancelIdle();
		else
			scheduleIdleCollapse();
	}

	public void setButtonArmed(boolean armed) {
		buttonArmed = armed;
		if (armed)
			cancelIdle();
		else
			scheduleIdleCollapse();
	}

	private void noteActivity() {
		scheduleIdleCollapse();
	}

	/**
	 * Works as a debounce: every call cancels any pending task and starts a fresh 5 s wait. While
	 * a blocking flag is set no timer is pending, and clearing that flag through its setter calls
	 * this again.
	 */
	private void scheduleIdleCollapse() {
		if (collapseStarted)
			return;
		cancelIdle();
		if (menuOpen || buttonArmed || pointerOverToolbar)
			return;
		Display d = canvas.getDisplay();
		if (d == null || d.isDisposed())
			return;
		idleCollapseTask = () -> {
			idleCollapseTask = null;
			// The flags are checked again when the timer fires, and collapse starts only if none
			// is set.
			if (collapseStarted || menuOpen || buttonArmed || pointerOverToolbar)
				return;
			collapseStarted = true;
			removeActivityFilter();
			setTargetReveal(0f);
		};
		d.timerExec((int) COLLAPSE_IDLE_MS, idleCollapseTask);
	}

	private void setTargetReveal(float target) {
		// A target within 0.001 of the current one is ignored, so repeated requests do not queue
		// extra ticks.
		if (Math.abs(targetReveal - target) < 0.001f)
			return;
		targetReveal = ToolbarTransientLabelsPolicy.clamp01(target);
		scheduleAnimation();
	}

	private void cancelIdle() {
		if (idleCollapseTask != null) {
			// Passing -1 to timerExec cancels the pending runnable.
			canvas.getDisplay().timerExec(-1, idleCollapseTask);
			idleCollapseTask = null;
		}
	}

	private void installActivityFilter() {
		if (activityFilterInstalled)
			return;
		Display d = canvas.getDisplay();
		if (d == null || d.isDisposed())
			return;
		for (int type : ACTIVITY_EVENTS)
			d.addFilter(type, activityFilter);
		activityFilterInstalled = true;
	}

	private void removeActivityFilter() {
		if (!activityFilterInstalled)
			return;
		activityFilterInstalled = false;
		Display d = canvas.getDisplay();
		if (d == null || d.isDisposed())
			return;
		for (int type : ACTIVITY_EVENTS)
			d.removeFilter(type, activityFilter);
	}

	private void scheduleAnimation() {
		// At most one tick is pending at any time.
		if (animTick != null)
			return;
		animTick = this::animationStep;
		canvas.getDisplay().timerExec(16, animTick);
	}

	private void cancelAnimation() {
		if (animTick != null) {
			canvas.getDisplay().timerExec(-1, animTick);
			animTick = null;
		}
	}

	private void animationStep() {
		// Cleared first so that scheduleAnimation below can queue the next tick. Example: going
		// from 1 to 0 takes about 20 ticks, and the last step snaps to the target once the
		// distance is within 0.05.
		animTick = null;
		float step = 0.05f;
		if (Math.abs(labelReveal - targetReveal) <= step)
			labelReveal = targetReveal;
		else if (labelReveal < targetReveal)
			labelReveal = Math.min(targetReveal, labelReveal + step);
		else
			labelReveal = Math.max(targetReveal, labelReveal - step);

		canvas.onLabelRevealChanged(labelReveal);

		boolean animationDone = Math.abs(labelReveal - targetReveal) <= 0.001f;
		// Strip height changes are reported only once the animation has finished, not on every
		// frame.
		if (animationDone) {
			int stripH = ToolbarTransientLabelsPolicy.stripHeightPx(labelReveal);
			if (stripH != lastStripHeightPx) {
				lastStripHeightPx = stripH;
				if (onStripHeightChanged != null)
					onStripHeightChanged.run();
			}
		}
		if (!animationDone)
			scheduleAnimation();
	}
}
