package com.garmedor.update;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.ui.Alert;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertService;
import com.garmedor.ui.UpdateAlertServiceSupport;
import com.norvabex.Distribution;
import com.norvabex.StringUtil;
import com.norvabex.net.DownloadFile;
import com.norvabex.net.HttpSubmitter;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.ModuleInfo;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Coordinates update checks, user-visible update messaging on Dashboard, explicit UI state, download,
 * and installer launch.
 *
 * <p>Update alerts may be issued on all windows that have a descendant {@link IAlertService}; use
 * {@link #presentUpdateOnAllDashboards()} to align UI with session state.
 *
 * <p>Download progress is reflected on the dashboard via the normal alert/banner mechanism (not the status bar).
 */
public final class UpdateService
{
	/** Alert key for update check and download status messages on dashboards. */
	public static final String ALERT_KEY_STATUS = "update.status";

	/**
	 * Eagerly created singleton; every caller shares this instance's lock and state.
	 */
	private static final UpdateService INST = new UpdateService();

	private static final Logger LOG = LoggerFactory.getLogger(UpdateService.class);

	public UpdateState getState()
	{
		return state;
	}

	/**
	 * At most one automatic check per this interval (manual checks always run). Value is milliseconds.
	 */
	private static final long CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L;

	/**
	 * Guards currentUpdate and the compound updates of state, downloadedFilePath and progress; the
	 * volatile fields may still be read without it.
	 */
	private final Object lock = new Object();
	/** Latest offered {@link DownloadFile} from the update API. */
	private DownloadFile currentUpdate;
	private volatile UpdateState state = UpdateState.IDLE;
	private volatile String downloadedFilePath;
	/** Set when an update could not be presented because no dashboard was available. */
	private volatile boolean deferredUpdatePresentation;
	/** Version whose banner the user closed in this run; forced updates ignore it (see {@link #shouldShowUpdate}). */
	private volatile String sessionClosedUpdateVersion = "";
	/** -1 = indeterminate/none; 0..100 during streaming download (see {@link UpdateDownloadProgressMonitor}). */
	private volatile int downloadProgressPercent = -1;
	/** Bumped when the offer is reset; a download job started under an older value discards its result. */
	private long downloadGeneration;

	/** Returns the shared instance. */
	public static UpdateService get()
	{
		return INST;
	}

	/** Download progress percent while {@link UpdateState#DOWNLOADING}; -1 means unknown. */
	public int getDownloadProgressPercent()
	{
		return downloadProgressPercent;
	}

	void setDownloadProgressPercent(int percent)
	{
		downloadProgressPercent = percent;
	}

	/**
	 * Refreshes the update row in the dashboard alert strip (e.g. progress text) without
	 * {@link #presentUpdateOnAllDashboards()}, which skips rebuild while
	 * {@link UpdateState#DOWNLOADING} and would starve UI updates during a long download.
	 */
	void scheduleUpdateBannerFromDownloadProgress()
	{
		// Runs on the UI thread; only refreshes text of existing update alerts and never adds or
		// replaces one.
		runOnUi(this::updateDownloadMessageInPlace);
	}

	private void updateDownloadMessageInPlace()
	{
		// Progress callbacks queued before the download finished or failed are ignored once the
		// state has moved on.
		if (getState() != UpdateState.DOWNLOADING)
		{
			return;
		}
		for (IAlertService as : UpdateAlertServiceSupport.getAlertServices())
		{
			if (as == null)
			{
				continue;
			}
			IAlert a = as.getAlert("update.available");
			if (a instanceof UpdateAvailableAlert)
			{
				((UpdateAvailableAlert) a).refreshTextFromServiceState();
			}
		}
	}

	public Optional<DownloadFile> getCurrentUpdate()
	{
		synchronized (lock)
		{
			return currentUpdate == null ? Optional.empty() : Optional.of(currentUpdate);
		}
	}

	/**
	 * Same version keeps download state and the session close (a re-check must not interrupt a
	 * running download); a different version resets to IDLE and clears the close; null clears
	 * everything including progress.
	 */
	public void setCurrentUpdate(DownloadFile df)
	{
		synchronized (lock)
		{
			if (df == null)
			{
				currentUpdate = null;
				downloadGeneration++;
				state = UpdateState.IDLE;
				downloadedFilePath = null;
				sessionClosedUpdateVersion = "";
				downloadProgressPercent = -1;
			}
			else if (currentUpdate != null && currentUpdate.getFileVersion().equals(df.getFileVersion()))
			{
				currentUpdate = df;
			}
			else
			{
				downloadGeneration++;
				state = UpdateState.IDLE;
				downloadedFilePath = null;
				currentUpdate = df;
				sessionClosedUpdateVersion = "";
			}
		}
	}

	/**
	 * Clears a previous "dismissed until version" suppression if this offer differs from the
	 * previously dismissed one.
	 */
	public void clearDismissedIfVersionChanged(String offeredVersion)
	{
		// Nothing is cleared when either the stored or the offered version is empty.
		String o = StringUtil.makeSafe(offeredVersion);
		String d = getDismissedVersion();
		if (d.isEmpty() || o.isEmpty())
		{
			return;
		}
		if (!o.equals(d))
		{
			PrefUtil.getGlobalPrefs().setToDefault(PrefKey.C_UPDATE_DISMISSED_VERSION.toString());
		}
	}

	private String getDismissedVersion()
	{
		return StringUtil.makeSafe(PrefUtil.getGlobalPrefs().getString(PrefKey.C_UPDATE_DISMISSED_VERSION.toString()));
	}

	private long getLastCheckTime()
	{
		return PrefUtil.getGlobalPrefs().getLong(PrefKey.C_UPDATE_LAST_CHECK_TIME.toString());
	}

	private void setLastCheckTime(long t)
	{
		PrefUtil.getGlobalPrefs().setValue(PrefKey.C_UPDATE_LAST_CHECK_TIME.toString(), t);
	}

	/**
	 * True if this update may be shown: current module matches and (if not forced) the version is not
	 * the one the user just closed for this run.
	 */
	public boolean shouldShowUpdate(DownloadFile df)
	{
		if (df == null)
		{
			return false;
		}

		if (!df.isForModuleUpdate(ModuleInfo.getCurrent()))
		{
			return false;
		}

		if (df.isForceUpdate())
		{
			return true;
		}

		// An empty version never matches the session close, so such an offer is always shown.
		String v = StringUtil.makeSafe(df.getFileVersion().toString());
		if (!v.isEmpty() && v.equals(StringUtil.makeSafe(sessionClosedUpdateVersion)))
		{
			return false;
		}

		return true;
	}

	public boolean isForceUpdate()
	{
		return getCurrentUpdate().map(DownloadFile::isForceUpdate).orElse(false);
	}

	/**
	 * Starts the update check job. If {@code manualTrigger} is true, the check always runs and its outcome is
	 * shown to the user. If false, the check is skipped when the auto-check interval has not elapsed.
	 *
	 * @param manualTrigger true for explicit "Check for updates" from the menu
	 */
	public void checkForUpdates(boolean manualTrigger)
	{
		if (!Distribution.isSelfUpdateEnabled())
		{
			return;
		}

		// A stored time of 0 or less counts as never checked, so the first automatic check always
		// runs.
		long now = System.currentTimeMillis();
		if (!manualTrigger)
		{
			long last = getLastCheckTime();
			// Example: last check at 10:00, now 09:00 the next day, so 23h elapsed and the check
			// is skipped; at 10:00 it runs.
			if (last > 0 && (now - last) < CHECK_INTERVAL_MS)
			{
				if (LOG.isInfoEnabled())
				{
					LOG.info("Check for updates skipped: automatic check not due yet (throttled to 24h)");
				}
				return;
			}
		}

		CheckForUpdatesJob job = new CheckForUpdatesJob(manualTrigger);
		job.addJobChangeListener(new JobChangeAdapter()
		{
			@Override
			public void done(IJobChangeEvent event)
			{
				// Listener runs on the job thread; handleUpdateResult hands the work to the UI
				// thread.
				handleUpdateResult(job.getDownloadFile(), event.getResult(), manualTrigger);
			}
		});
		// Manual checks are user jobs, so the platform shows their progress.
		job.setUser(manualTrigger);
		job.schedule();
	}

	/**
	 * Handles the result of an update check job.
	 *
	 * @param downloadFile the update file returned by the API (when completed), or null
	 * @param status the job result status
	 * @param manual true when the check was user-initiated, so errors and "up to date" are shown
	 */
	public void handleUpdateResult(DownloadFile downloadFile, IStatus status, boolean manual)
	{
		runOnUi(() -> handleUpdateResultOnUiThread(downloadFile, status, manual));
	}

	private void handleUpdateResultOnUiThread(DownloadFile downloadFile, IStatus status, boolean manual)
	{
		// A cancelled check returns before the timestamp is written, so the next automatic check
		// is not delayed.
		if (status.getSeverity() == IStatus.CANCEL)
		{
			return;
		}

		// Failures also count as a check, so automatic retries wait for the full interval.
		setLastCheckTime(System.currentTimeMillis());

		if (!status.isOK())
		{
			if (manual)
			{
				// Removed first so repeated manual checks never stack status alerts.
				UpdateAlertServiceSupport.removeAlertKeyFromAll(ALERT_KEY_STATUS);
				String err = StringUtil.makeSafe(status.getException() != null ? status.getException().getMessage()
					: status.getMessage() != null ? status.getMessage() : status.toString());
				IAlertService st = workbenchService();
				if (st != null)
				{
					IAlert a = new Alert(ALERT_KEY_STATUS, err, SWT.ICON_ERROR, SWT.CLOSE)
					{
						@Override
						public void onClose()
						{
							UpdateAlertServiceSupport.removeAlertKeyFromAll(ALERT_KEY_STATUS);
						}
					};
					st.addAlert(a);
					UpdateAlertServiceSupport.relayoutDashboard(st);
				}
			}
			else
			{
				LOG.warn("Check for updates failed: " + errLog(status));
			}
			return;
		}

		if (downloadFile == null)
		{
			// No offer means up to date, which also resets any download state and the session
			// close.
			setCurrentUpdate(null);
			UpdateAlertServiceSupport.removeAlertKeyFromAll("update.available");
			IAlertService ut = workbenchService();
			if (manual)
			{
				UpdateAlertServiceSupport.removeAlertKeyFromAll(ALERT_KEY_STATUS);
				if (ut != null)
				{
					IAlert a = new Alert(ALERT_KEY_STATUS, Msg.UpdateService_upToDate, SWT.ICON_INFORMATION, SWT.CLOSE)
					{
						@Override
						public void onClose()
						{
							UpdateAlertServiceSupport.removeAlertKeyFromAll(ALERT_KEY_STATUS);
						}
					};
					ut.addAlert(a);
					UpdateAlertServiceSupport.relayoutDashboard(ut);
				}
			}
			return;
		}

		setCurrentUpdate(downloadFile);
		// Runs after setCurrentUpdate so the banner decision sees the new offer.
		clearDismissedIfVersionChanged(downloadFile.getFileVersion().toString());
		presentUpdateOnAllDashboards();
	}

	private String errLog(IStatus s)
	{
		if (s.getException() != null)
		{
			return s.getException().getMessage() != null ? s.getException().getMessage() : s.getException().toString();
		}
		return s.getMessage() != null ? s.getMessage() : s.toString();
	}

	private IAlertService workbenchService()
	{
		return UpdateAlertServiceSupport.resolveForUpdateAlert();
	}

	/**
	 * Applies or clears the update banner on <em>every</em> shell that has an {@link IAlertService} in its tree (Dashboard).
	 */
	public void presentUpdateOnAllDashboards()
	{
		DownloadFile df;
		synchronized (lock)
		{
			df = currentUpdate;
		}
		// With no offer or a hidden one, stale banners are removed from all dashboards.
		if (df == null || !isUpdateBannerShownFor(df))
		{
			UpdateAlertServiceSupport.removeAlertKeyFromAll("update.available");
			return;
		}
		// Copied so the loop works on a snapshot of the services.
		List<IAlertService> list = new ArrayList<>(UpdateAlertServiceSupport.getAlertServices());
		if (list.isEmpty())
		{
			// No dashboard yet: remember the offer so flushPendingUpdateIfAny can show it when a
			// window opens.
			markDeferredIfNoDashboard();
			return;
		}
		deferredUpdatePresentation = false;
		for (IAlertService as : list)
		{
			applyUpdateOfferToService(as);
		}
	}

	/** @deprecated Use {@link #presentUpdateOnAllDashboards()} */
	@Deprecated
	public void tryPresentUpdateOnActiveDashboard()
	{
		presentUpdateOnAllDashboards();
	}

	/**
	 * Re-applies the pending update presentation (e.g. called when a window is shown).
	 */
	public void flushPendingUpdateIfAny()
	{
		if (deferredUpdatePresentation)
		{
			deferredUpdatePresentation = false;
		}
		// Always re-presents, whether or not anything was deferred, so a new window gets the
		// current banner.
		presentUpdateOnAllDashboards();
	}

	private void markDeferredIfNoDashboard()
	{
		DownloadFile df;
		synchronized (lock)
		{
			df = currentUpdate;
		}
		if (df == null)
		{
			return;
		}
		if (!isUpdateBannerShownFor(df))
		{
			return;
		}
		deferredUpdatePresentation = true;
	}

	/**
	 * Adds or replaces the update banner on the given service unless an equivalent one is already shown.
	 */
	private void applyUpdateOfferToService(IAlertService as)
	{
		if (as == null)
		{
			return;
		}
		Control c = as.getControl();
		if (c == null || c.isDisposed())
		{
			return;
		}
		DownloadFile df;
		synchronized (lock)
		{
			df = currentUpdate;
		}
		if (df == null)
		{
			return;
		}
		IAlert existing = as.getAlert("update.available");
		if (existing instanceof UpdateAvailableAlert)
		{
			UpdateAvailableAlert u = (UpdateAvailableAlert)existing;
			// Skips rebuild when version and state match what the banner was built for; a state
			// change forces a new alert so its action matches.
			if (df.getFileVersion().equals(u.getDownloadFile().getFileVersion())
				&& u.getStateWhenBuilt() == getState())
			{
				return;
			}
		}
		// The key is removed before adding so each service holds at most one update banner.
		if (as.hasAlert("update.available"))
		{
			as.removeAlert("update.available");
		}
		as.addAlert(new UpdateAvailableAlert(df));
		UpdateAlertServiceSupport.relayoutDashboard(as);
	}

	/**
	 * While downloading or ready to install, keep the banner for the current file. If the user closed the strip
	 * for this file version in this session, do not draw it again for the same version. In other states,
	 * {@link #shouldShowUpdate} applies (module match, session close, etc.).
	 */
	private boolean isUpdateBannerShownFor(DownloadFile df)
	{
		if (df == null)
		{
			return false;
		}
		synchronized (lock)
		{
			// Only the current offer can have a banner; an older DownloadFile passed in is
			// rejected.
			if (currentUpdate == null || !currentUpdate.getFileVersion().equals(df.getFileVersion()))
			{
				return false;
			}
			// In these states the forced and module checks of shouldShowUpdate are bypassed; only
			// the session close can hide the banner.
			if (state == UpdateState.DOWNLOADING || state == UpdateState.READY_TO_INSTALL)
			{
				String v = StringUtil.makeSafe(df.getFileVersion().toString());
				if (!v.isEmpty() && v.equals(StringUtil.makeSafe(sessionClosedUpdateVersion)))
				{
					return false;
				}
				return true;
			}
		}
		// Called outside the lock because shouldShowUpdate reads currentUpdate through
		// getCurrentUpdate, which takes the lock.
		return shouldShowUpdate(df);
	}

	private void runUpdateBannerRefreshOnUiThread()
	{
		Display d = Display.getDefault();
		if (d == null)
		{
			return;
		}
		Runnable r = this::presentUpdateOnAllDashboards;
		// Run directly on the display thread, otherwise hand off to it.
		if (Thread.currentThread() == d.getThread())
		{
			r.run();
		}
		else
		{
			runOnUi(r);
		}
	}

	/**
	 * Starts an asynchronous download of the update installer. When finished successfully, the update alert shows a
	 * single primary action to install (same alert; no separate <em>download panel</em>).
	 */
	public void downloadUpdate(DownloadFile df)
	{
		if (df == null)
		{
			return;
		}
		final long gen;
		synchronized (lock)
		{
			// A second request while downloading is ignored, so only one download job runs at a
			// time.
			if (state == UpdateState.DOWNLOADING)
			{
				return;
			}
			if (state == UpdateState.READY_TO_INSTALL && downloadedFilePath != null)
			{
				Path p = Paths.get(downloadedFilePath);
				// The file must still exist and match the requested version; otherwise the
				// installer is downloaded again.
				if (Files.isRegularFile(p) && currentUpdate != null && currentUpdate.getFileVersion().equals(df.getFileVersion()))
				{
					// Installer for this version is already on disk: only refresh the banner.
					runUpdateBannerRefreshOnUiThread();
					return;
				}
			}
			// Set under the lock before any job starts, so a concurrent call sees DOWNLOADING and
			// returns.
			state = UpdateState.DOWNLOADING;
			downloadProgressPercent = -1;
			gen = downloadGeneration;
		}

		// Report the download start; a failure here must not stop the download.
		try
		{
			HttpSubmitter.postUpdateDownloadStartTelemetryAsync(df);
		}
		catch (Throwable t)
		{
			LOG.debug("Update download telemetry unavailable", t);
		}

		// Show the downloading state before the job starts.
		runUpdateBannerRefreshOnUiThread();

		Job j = new Job(StringUtil.makeSafe(Msg.UpdateService_jobDownload))
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				try
				{
					UpdateDownloadProgressMonitor pm = new UpdateDownloadProgressMonitor(monitor);
					// Blocks on the job thread; progress reaches the banner through
					// UpdateDownloadProgressMonitor.
					Path p = HttpSubmitter.downloadDWUpdate(df, pm);
					// Path, state and progress change together so readers never see
					// READY_TO_INSTALL without a path.
					synchronized (lock)
					{
						if (gen != downloadGeneration)
						{
							return Status.CANCEL_STATUS;
						}
						downloadProgressPercent = -1;
						downloadedFilePath = p.toAbsolutePath().toString();
						state = UpdateState.READY_TO_INSTALL;
					}
					runOnUi(() -> UpdateService.get().presentUpdateOnAllDashboards());
					return Status.OK_STATUS;
				}
				catch (IOException e)
				{
					if (isStaleDownload(gen))
					{
						return Status.CANCEL_STATUS;
					}
					return failDownloadInJob(e);
				}
				catch (RuntimeException e)
				{
					if (isStaleDownload(gen))
					{
						return Status.CANCEL_STATUS;
					}
					return failDownloadInJob(e);
				}
			}
		};
		j.setUser(true);
		j.schedule();
	}

	private boolean isStaleDownload(long gen)
	{
		synchronized (lock)
		{
			return gen != downloadGeneration;
		}
	}

	/**
	 * Resets download state to {@link UpdateState#IDLE}, clears per-file progress, and shows an
	 * error alert on the dashboard.
	 */
	private IStatus failDownloadInJob(Throwable e)
	{
		// State is reset before the UI work so the refreshed banner offers a download again.
		LOG.warn("Update download failed", e);
		synchronized (lock)
		{
			state = UpdateState.IDLE;
			downloadedFilePath = null;
			downloadProgressPercent = -1;
		}
		runOnUi(() -> {
			showUpdateDownloadError(e);
			presentUpdateOnAllDashboards();
		});
		return Status.error("download", e);
	}

	/**
	 * Opens the downloaded installer so the user can install and dismisses the update banner
	 * (installer owns the next step).
	 */
	public void installUpdate()
	{
		String localPath;
		synchronized (lock)
		{
			localPath = downloadedFilePath;
		}
		// Does nothing unless a download has completed.
		if (localPath == null)
		{
			return;
		}
		// On macOS, {@link Program#launch} on a {@code .dmg} mounts the image; bring Finder forward so the
		// mounted volume and installer window are visible.
		Program.launch(localPath);
		scheduleMacOsFinderToFrontAfterDmgOrInstallerOpen();
		synchronized (lock)
		{
			// The installer file is no longer tracked, so a later install needs a new download.
			state = UpdateState.IDLE;
			downloadedFilePath = null;
		}
		dismissUpdateAvailableEverywhere();
	}

	private void scheduleMacOsFinderToFrontAfterDmgOrInstallerOpen()
	{
		if (!Platform.OS_MACOSX.equals(Platform.getOS()))
		{
			return;
		}
		final Display d = Display.getDefault();
		if (d == null || d.isDisposed())
		{
			return;
		}
		// The 900 ms delay gives the opened image or installer time to appear before Finder is
		// activated.
		d.timerExec(900, () -> {
			// The display may close during the delay.
			if (d.isDisposed())
			{
				return;
			}
			try
			{
				new ProcessBuilder("/usr/bin/osascript", "-e", "tell application \"Finder\" to activate").start();
			}
			catch (IOException e)
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug("Could not bring Finder to front after opening the installer", e);
				}
			}
		});
	}

	/**
	 * Short headline plus a concrete line from the exception.
	 */
	private static String buildDownloadErrorAlertText(Throwable e)
	{
		final String intro = Msg.UpdateService_downloadFailed;
		if (e == null)
		{
			return intro;
		}
		String detail = extractHumanReadableDownloadFailureDetail(e);
		if (detail.isEmpty())
		{
			return intro;
		}
		return intro + "\n\n" + detail;
	}

	/**
	 * Best-effort human message: walks this exception, then the immediate cause if this message is blank.
	 */
	private static String extractHumanReadableDownloadFailureDetail(Throwable e)
	{
		// Order: localized, then plain message, then the same for the immediate cause; deeper
		// causes are not read.
		String m = StringUtil.makeSafe(e.getLocalizedMessage());
		if (m.isBlank())
		{
			m = StringUtil.makeSafe(e.getMessage());
		}
		m = m.trim();
		if (m.isBlank() && e.getCause() != null)
		{
			m = StringUtil.makeSafe(e.getCause().getLocalizedMessage());
			if (m.isBlank())
			{
				m = StringUtil.makeSafe(e.getCause().getMessage());
			}
			m = m.trim();
		}
		if (m.isBlank())
		{
			return "";
		}
		int nl = m.indexOf('\n');
		// Only the first line is kept; when the message starts with a newline, nl is 0 and the
		// message is kept whole.
		if (nl > 0)
		{
			m = m.substring(0, nl).trim();
		}
		// Example: a 500-char message becomes 397 chars plus "...", exactly 400.
		if (m.length() > 400)
		{
			m = m.substring(0, 397) + "...";
		}
		return m;
	}

	/**
	 * Shows an error alert under {@link #ALERT_KEY_STATUS} when the installer download failed.
	 */
	private void showUpdateDownloadError(Throwable e)
	{
		IAlertService alertService = workbenchService();
		if (alertService == null)
		{
			return;
		}
		UpdateAlertServiceSupport.removeAlertKeyFromAll(ALERT_KEY_STATUS);
		IAlert a = new Alert(ALERT_KEY_STATUS, buildDownloadErrorAlertText(e), SWT.ICON_ERROR, SWT.CLOSE)
		{
			@Override
			public void onClose()
			{
				UpdateAlertServiceSupport.removeAlertKeyFromAll(ALERT_KEY_STATUS);
			}
		};
		alertService.addAlert(a);
		UpdateAlertServiceSupport.relayoutDashboard(alertService);
	}

	/**
	 * Records this update version as closed for this session (non-forced updates stay hidden)
	 * and removes the banner everywhere.
	 */
	public void recordUpdateStripClosedThisSession()
	{
		synchronized (lock)
		{
			if (currentUpdate != null)
			{
				// Stores the current offer's version, not the version of the banner that was
				// closed.
				sessionClosedUpdateVersion = StringUtil.makeSafe(currentUpdate.getFileVersion().toString());
			}
		}
		dismissUpdateAvailableEverywhere();
	}

	/**
	 * Removes the update banner from every dashboard. Notifications may reappear on later check cycles if
	 * {@link #shouldShowUpdate} is still true (e.g. newer offer).
	 */
	public void dismissUpdateAvailableEverywhere()
	{
		UpdateAlertServiceSupport.removeAlertKeyFromAll("update.available");
	}

	private void runOnUi(Runnable r)
	{
		Display d = Display.getDefault();
		if (d == null)
		{
			r.run();
			return;
		}
		UiExecutor.instance().asyncExec(d, r);
	}

	/**
	 * @deprecated Use {@link #downloadUpdate(DownloadFile)} (async; progress via {@link #get()}).
	 */
	@Deprecated
	public void downloadAndInstall(DownloadFile df)
	{
		downloadUpdate(df);
	}
}
