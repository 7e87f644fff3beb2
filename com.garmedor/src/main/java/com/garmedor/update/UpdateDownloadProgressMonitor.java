/*
 * Turns the byte counts of a download into whole-percent progress and feeds it both to the Eclipse
 * job's monitor, as 100 units of a SubMonitor, and to UpdateService, which schedules a banner
 * refresh. beginTask with a size sets the total and resets the count; bytesTransferred accumulates
 * bytes and reports a percent, and itemTransferred forces 100. Repeated reports are throttled, and
 * cancellation from either the job monitor or the base class makes bytesTransferred return false.
 */
package com.garmedor.update;

import com.norvabex.io.NullSyncProgressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Monitors download through Eclipse Runtime's progress monitor and passes progress information to {@link UpdateService}
 * to display in the stripe.
 */
final class UpdateDownloadProgressMonitor extends NullSyncProgressMonitor {

	/**
	 * Minimum gap between repeated reports of the same percent; a changed percent is reported at
	 * once.
	 */
	private static final long THROTTLE_MS = 250;

	private final SubMonitor sub;

	/**
	 * A value of -1 means the size is unknown; bytes are still counted, but no percent is
	 * reported.
	 */
	private long total = -1L;

	private long cumulative;

	private int lastReported = -1;

	/**
	 * The percent already sent to sub, so that only the increase is passed to worked.
	 */
	private int lastEclipseWork;

	private long lastUiMs;

	UpdateDownloadProgressMonitor(IProgressMonitor jobMonitor) {
		// A null job monitor is replaced so that sub is never null; the 100 units match percent
		// points.
		IProgressMonitor rootPm = jobMonitor != null ? jobMonitor : new NullProgressMonitor();
		sub = SubMonitor.convert(rootPm, 100);
	}

	@Override
	public void beginTask(String pName, int pTotalWork) {}

	public void beginTask(String pName, long pTotalSize, int pTotalItems) {
		// Zero or negative sizes count as unknown.
		total = pTotalSize > 0 ? pTotalSize : -1L;
		cumulative = 0L;
		if (total > 0) {
			UpdateService.get().setDownloadProgressPercent(0);
			UpdateService.get().scheduleUpdateBannerFromDownloadProgress();
		}
	}

	@Override
	public boolean bytesTransferred(long pByteCount) {
		if (isCanceled()) {
			return false;
		}
		cumulative += pByteCount;
		if (total <= 0) {
			return true;
		}
		// Multiplying before dividing keeps integer precision, with the result capped at 100; for
		// example, 512 of 2048 bytes gives 51200 / 2048 = 25.
		int pct = (int)Math.min(100L, (cumulative * 100L) / total);
		reportProgress(pct, false);
		return true;
	}

	@Override
	public void itemTransferred() {
		// Forced past the throttle so that completion is always reported, even when the total is
		// unknown.
		reportProgress(100, true);
	}

	@Override
	public boolean isCanceled() {
		if (sub.isCanceled() || super.isCanceled()) {
			return true;
		}
		return false;
	}

	private void reportProgress(int pPercent, boolean pForce) {
		if (!pForce) {
			long now = System.currentTimeMillis();
			// For example, 25 reported again 100 ms after the last 25 is skipped, while 26, or 25
			// after 250 ms, is reported.
			if (pPercent == lastReported && now - lastUiMs < THROTTLE_MS) {
				return;
			}
		}
		lastReported = pPercent;
		lastUiMs = System.currentTimeMillis();

		// Sends progress to the job's progress monitor.
		int w = pPercent - lastEclipseWork;
		// Only forward steps reach the job monitor, so a percent lower than one already sent adds
		// no work.
		if (w > 0) {
			sub.worked(w);
			lastEclipseWork = pPercent;
		}

		UpdateService.get().setDownloadProgressPercent(pPercent);
		UpdateService.get().scheduleUpdateBannerFromDownloadProgress();
	}
}
