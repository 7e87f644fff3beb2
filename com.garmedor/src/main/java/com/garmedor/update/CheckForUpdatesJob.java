/*
 * Runs as an Eclipse background job that asks the update server for downloads that apply to the
 * current module. It keeps the first match in a field that callers read through getDownloadFile
 * after the job has run. run clears that field, builds the base URL and fetches candidates using
 * the update licence value, then picks a match and reports the result. It returns OK on success,
 * CANCEL_STATUS on cancellation, and an error status carrying the exception text on I/O or runtime
 * failure.
 */
package com.garmedor.update;

import com.garmedor.AddonInfoUtil;
import com.garmedor.Msg;
import com.garmedor.UpdateLicence;
import com.norvabex.net.DownloadFile;
import com.norvabex.net.HttpSubmitter;
import com.norvabex.util.ModuleInfo;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class CheckForUpdatesJob extends Job { 

	private static final Logger LOG = LoggerFactory.getLogger(CheckForUpdatesJob.class);

	/**
	 * Fixed at construction and exposed through isManual for whoever schedules or observes the
	 * job.
	 */
	private final boolean manual;

	/**
	 * Holds the result of the latest run and is reset to null at the start of each run, so it
	 * never carries a match over from an earlier check.
	 */
	private DownloadFile downloadFile;

	public CheckForUpdatesJob(boolean pManual) {
		super(Msg.UpdateService_checkJobName);
		manual = pManual;
	}

	public boolean isManual() {
		return manual;
	}

	public DownloadFile getDownloadFile() {
		return downloadFile;
	}

	/**
	 * Yields null when the add-on info has no update licence; that null is then passed on to both
	 * the update query and the telemetry call.
	 */
	static String licenceValue() {
		UpdateLicence ul = AddonInfoUtil.addonInfo().updateLicence();
		return ul == null ? null : ul.value();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			downloadFile = null;
			URL baseUrl = new URL(HttpSubmitter.updateBaseUrl());
			ModuleInfo current = ModuleInfo.getCurrent();
			if (LOG.isInfoEnabled()) {
				LOG.info("Check for updates, base: " + baseUrl + ", current: " + current);
			}
			String licenceValue = licenceValue();
			Set<DownloadFile> list = HttpSubmitter.getDWUpdates(current, baseUrl, licenceValue);
			if (!list.isEmpty()) {
				// Takes the first candidate, in the set's iteration order, that applies to the
				// current module; the loop variable shadows the field, hence the explicit this
				// when storing it.
				for (DownloadFile downloadFile : list) {
					if (downloadFile.isForModuleUpdate(current)) {
						this.downloadFile = downloadFile;
						break;
					}
				}
			}
			if (LOG.isInfoEnabled()) {
				LOG.info("Check for updates result: " + downloadFile);
			}
			// Runs whether or not a match was found, so the download passed here may be null.
			HttpSubmitter.postUpdateCheckTelemetryAsync(baseUrl, current, downloadFile, licenceValue);
			return Status.OK_STATUS;
		} catch (OperationCanceledException e) {
			LOG.warn("Check for updates cancelled", e);
			return Status.CANCEL_STATUS;
		} catch (IOException | RuntimeException e) {
			LOG.warn("Failed to get updates", e);
			// Falls back to toString when the exception has no message, so the status text never
			// ends in a bare null.
			String msg = e.getMessage();
			return Status
					.error("Check for updates failed. Error: " + (msg != null ? msg : e.toString()), e);
		}
	}

}
