package com.garmedor.internal.registration;

import com.garmedor.license.v3.V3Credential;
import com.garmedor.license.v3.V3Licensing;
import com.garmedor.license.v3.V3StatusMonitor;
import com.garmedor.license.v3.V3StatusScheduler;
import com.garmedor.ui.UIMsg;
import com.norvabex.Distribution;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Entry point for license status checks: schedules the background
 * {@link V3StatusScheduler} at workbench startup and announces revocations
 * surfaced by its monitor.
 */
public final class V3StatusChecks {

	private static V3StatusScheduler scheduler;
	private static V3StatusScheduler.Timer startupTimer;

	private V3StatusChecks() {
	}

	/**
	 * Call from workbench startup: starts the periodic status check in the
	 * background (no-op when licensing is disabled).
	 */
	public static void scheduleOnStartup() {
		// Uses the test timer if one was set, otherwise the real daemon timer.
		V3StatusScheduler.Timer t = startupTimer;
		schedule(t != null ? t : V3StatusScheduler.daemonTimer());
	}

	/** Test seam: timer to use instead of the real one. */
	public static synchronized void setStartupTimerForTesting(V3StatusScheduler.Timer timer) {
		startupTimer = timer;
	}

	/** Test seam: builds the same scheduler startup does, with a supplied timer. */
	static synchronized V3StatusScheduler schedule(V3StatusScheduler.Timer timer) {
		// Returns null when licensing is disabled, and no scheduler is created.
		if (!Distribution.isLicensingEnabled()) {
			return null;
		}
		if (scheduler == null) {
			// Created and started only once per process (until reset); later calls return the same
			// scheduler, ignoring the supplied timer.
			scheduler = new V3StatusScheduler(timer, V3Licensing::checkStatusNow, V3StatusChecks::announce);
			scheduler.start();
		}
		return scheduler;
	}

	/** Test seam: clears singleton state between tests. */
	public static synchronized void resetForTesting() {
		scheduler = null;
		startupTimer = null;
	}

	/**
	 * Runs on the scheduler's thread, so the dialog is posted to the UI thread; reports without a
	 * new revocation, or a missing or disposed display, show nothing.
	 */
	private static void announce(V3StatusMonitor.Report report) {
		if (report.newlyRevoked == null) {
			return;
		}
		V3Credential.Claims revoked = report.newlyRevoked;
		Display display = Display.getDefault();
		if (display == null || display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> showRevokedNotice(revoked));
	}

	static String noticeMessage(V3Credential.Claims revoked) {
		return NLS.bind(UIMsg.V3Revocation_message, Long.toString(revoked.licenseId));
	}

	private static void showRevokedNotice(V3Credential.Claims revoked) {
		MessageDialog.openWarning(LicenseSoftRecall.resolveShellForDialog(),
				UIMsg.LicenseSoftRecall_deactivatedTitle, noticeMessage(revoked));
	}
}
