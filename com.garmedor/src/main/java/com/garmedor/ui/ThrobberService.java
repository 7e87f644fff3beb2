/*
 * Shares one animated busy indicator among the throbbers of a display. One instance per Display is
 * kept in the display's data, loads its frames from the plugin bundle and holds a single frame
 * index. addThrobber subscribes to each throbber's "BUSY" property, and each change pushes that
 * throbber its current image and starts or stops the timer. While any registered throbber is busy
 * and there are at least two frames, a Runnable rescheduled through Display.timerExec advances the
 * shared index and pushes the new frame to every throbber. Idle throbbers get the idle image
 * instead.
 */
package com.garmedor.ui;

import com.garmedor.ImageConst;
import com.garmedor.internal.GarmeDorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class ThrobberService {
	private static final String DEFAULT_THROBBER_SERVICE = ThrobberService.class
			.getName() + ".defaultThrobberService";

	/**
	 * Creates the instance on the first call for a display and caches it under a class-derived
	 * key, so later calls with the same Display return the same object.
	 */
	public static ThrobberService getDefault(final Display pDisplay) {
		final String key = DEFAULT_THROBBER_SERVICE;
		ThrobberService result = (ThrobberService) pDisplay.getData(key);
		if (result == null) {
			result = new ThrobberService(pDisplay,
					new Point(16, 16));
			pDisplay.setData(key, result);
		}
		return result;
	}

	/**
	 * Cleared by stopAnimation; the scheduled animator checks it on each tick and drops itself
	 * once it is false.
	 */
	private boolean animating;

	/**
	 * Non-null while a timer callback is pending; startAnimation checks it so that only one
	 * callback chain runs at a time.
	 */
	private Runnable animator;

	private int[] busyDelays;

	/**
	 * Shared by all throbbers, so every busy throbber shows the same frame.
	 */
	private int currentFrameIx;

	private final Display display;

	private Image idleFrame;

	private Image[] imgFrames;

	private final IPropertyChangeListener onPop = new IPropertyChangeListener() {

		@Override
		public void propertyChange(final PropertyChangeEvent pEvent) {
			if ("BUSY".equals(pEvent.getProperty())) {
				busyChanged((IThrobber) pEvent.getSource());
			}

		}
	};

	private final List<IThrobber> spinners = new LinkedList<IThrobber>();

	/**
	 * On a read failure the stack trace is printed and no frames are loaded, so busy throbbers get
	 * a null image.
	 */
	private ThrobberService(final Display pDisplay, final Point pSize) {
		display = pDisplay;
		try {
			final InputStream isImage = GarmeDorPlugin.getDefault()
					.getBundle().getResource(ImageConst.SPINNER).openStream();
			try {
				final ImageLoader imageLoader = new ImageLoader();
				setBusyFrames(imageLoader.load(isImage));
			} finally {
				isImage.close();
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Duplicates are ignored, so the listener is attached at most once per throbber.
	 */
	public void addThrobber(final IThrobber pThrobber) {
		if (pThrobber == null) {
			throw new NullPointerException("throbber");
		}
		if (!spinners.contains(pThrobber)) {
			if (spinners.add(pThrobber)) {
				pThrobber.addPropertyListener(onPop);
			}
		}
	}

	/**
	 * Only the throbber that changed is updated at once; the others change when the animator next
	 * ticks.
	 */
	private void busyChanged(final IThrobber pThrobber) {
		pThrobber.currentFrameChanged(getCurrentFrame(pThrobber));
		if (isBusy()) {
			startAnimation();
		} else {
			stopAnimation(false);
		}
	}

	/**
	 * Returns the largest width and height over the idle image and all busy frames. For example,
	 * frames of 16x16 and 20x12 give 20x16, and 0x0 results when nothing is loaded.
	 */
	public Point computeSize(final int wHint,
			final int hHint,
			final boolean changed) {
		int width = 0;
		int height = 0;
		if (idleFrame != null) {
			final Rectangle bounds = idleFrame.getBounds();
			width = bounds.width;
			height = bounds.height;
		} else {
			width = 0;
			height = 0;
		}
		if (imgFrames != null) {
			Image image;
			for (int frameIx = 0, frameCount = imgFrames.length;
			frameIx < frameCount; frameIx++) {
				image = imgFrames[frameIx];
				final Rectangle bounds = image.getBounds();
				if (width < bounds.width) {
					width = bounds.width;
				}
				if (height < bounds.height) {
					height = bounds.height;
				}
			}
		}
		return new Point(width, height);
	}

	private void disposeBusyFrames() {
		if (imgFrames != null) {
			for (int busyFrameIx = 0, busyFrameCount = imgFrames.length;
			busyFrameIx < busyFrameCount;
			busyFrameIx++) {
				imgFrames[busyFrameIx].dispose();
			}
			imgFrames = null;
		}
	}

	private int getCurrentDelay() {
		int currentDelay;
		if ((busyDelays != null)
				&& (currentFrameIx >= 0)
				&& (currentFrameIx < busyDelays.length)) {
			currentDelay = busyDelays[currentFrameIx];
		} else {
			currentDelay = 0;
		}
		// frame delays are in hundredths of a second; timerExec wants milliseconds
		return currentDelay * 10;
	}

	/**
	 * Returns null when the throbber is busy but no frame exists at the current index.
	 */
	public Image getCurrentFrame(final IThrobber pThrobber) {
		final Image currentFrame;
		if (pThrobber.isBusy()) {
			if ((imgFrames != null)
					&& (currentFrameIx >= 0)
					&& (imgFrames.length > currentFrameIx)) {
				currentFrame = imgFrames[currentFrameIx];
			} else {
				currentFrame = null;
			}
		} else {
			currentFrame = idleFrame;
		}
		return currentFrame;
	}

	private Display getDisplay() {
		return display;
	}

	private boolean isBusy() {
		boolean busy = false;
		for (Iterator<IThrobber> throbberIt = spinners.iterator();
		throbberIt.hasNext();) {
			if (throbberIt.next().isBusy()) {
				busy = true;
				break;
			}
		}
		return busy;
	}

	private boolean isDisposed() {
		return false;
	}

	private void redraw() {
		for (Iterator<IThrobber> throbberIt = spinners.iterator();
		throbberIt.hasNext();) {
			final IThrobber throbber = throbberIt.next();
			throbber.currentFrameChanged(getCurrentFrame(throbber));
		}
	}

	public void removeThrobber(final IThrobber pThrobber) {
		if (spinners.remove(pThrobber)) {
			pThrobber.removePropertyListener(onPop);
		}
	}

	/**
	 * The new images are built before the old ones are disposed, and the index restarts at 0. If a
	 * throbber is busy, all throbbers are redrawn, and the animation runs only with two or more
	 * frames.
	 */
	public void setBusyFrames(final ImageData[] pImageData) {
		final int frameCount = pImageData.length;
		final Image[] imgFrames = new Image[frameCount];
		final int[] delays = new int[frameCount];
		ImageData frame;
		Image imgFrame;
		final Device device = getDisplay();
		for (int frameIx = 0; frameIx < frameCount; frameIx++) {
			frame = pImageData[frameIx];
			imgFrame = new Image(device, frame);
			imgFrames[frameIx] = imgFrame;
			delays[frameIx] = frame.delayTime;
		}
		disposeBusyFrames();
		this.imgFrames = imgFrames;
		this.busyDelays = delays;
		this.currentFrameIx = 0;
		if (isBusy()) {
			redraw();
			if ((pImageData == null)
					|| (frameCount < 2)) {
				stopAnimation(false);
			} else {
				startAnimation();
			}
		}
	}

	private void startAnimation() {
		// Recomputed on each call. If an animator already exists, only the flag changes and the
		// pending chain keeps running.
		animating =
				isBusy()
				&& (imgFrames != null)
				&& (imgFrames.length > 1);
		if (animating && (animator == null)) {
			final Display display = getDisplay();
			animator = new Runnable() {

				@Override
				public void run() {
					if (isDisposed()
							|| !isBusy()
							|| (imgFrames == null)
							|| (imgFrames.length <= 1)
							|| !animating
					) {
						animator = null;
					} else {
						// Wraps around, so with 8 frames index 7 becomes 0.
						currentFrameIx =
						(currentFrameIx + 1)
						% imgFrames.length;
						redraw();
						// The next delay is taken from the frame just shown.
						display.timerExec(getCurrentDelay(), this);
					}
				}
			};
			display.timerExec(getCurrentDelay(), animator);
		}
	}

	/**
	 * Pending timer callbacks are not cancelled. The animator sees the cleared flag on its next
	 * run and sets itself to null. The redraw gives every throbber its current frame or the idle
	 * image.
	 */
	private void stopAnimation(final boolean pDisposing) {
		animating = false;
		if (!pDisposing && !isDisposed()) {
			redraw();
		}
	}
}
