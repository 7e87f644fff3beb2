/*
 * Shows an update alert whose text, icon, buttons and closability depend on the update service
 * state and on whether the download is a forced update. The public constructor captures a snapshot
 * of UpdateService state, and the static builders turn that snapshot into the message, the SWT
 * style bits and the decoration style passed to Alert. Button labels follow the snapshot, but
 * setReturnCode acts on the service's live state by starting a download, starting an install or
 * opening the changes page. refreshTextFromServiceState rebuilds only the text, so the icon,
 * buttons and labels stay as built.
 */
package com.garmedor.update;

import com.garmedor.Msg;
import com.garmedor.ui.Alert;
import com.norvabex.StringUtil;
import com.norvabex.net.DownloadFile;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;

public final class UpdateAvailableAlert extends Alert {

	public static final String ALERT_KEY = "update.available";

	private final DownloadFile download;

	/**
	 * Snapshot used for the button labels; setReturnCode reads the live state instead, so the two
	 * can differ once the service moves on.
	 */
	private final UpdateState stateWhenBuilt;

	public UpdateAvailableAlert(DownloadFile pDownload) {
		this(pDownload, UpdateService.get().getState());
	}

	/**
	 * Takes the snapshot as a parameter so the three builders and the field all see one state,
	 * rather than each querying the service separately.
	 */
	private UpdateAvailableAlert(DownloadFile pDownload, UpdateState pSnapshot) {
		super(ALERT_KEY, buildMessage(pDownload, pSnapshot), buildStyle(pSnapshot, pDownload),
				buildDecorationStyle(pDownload));
		download = pDownload;
		stateWhenBuilt = pSnapshot;
	}

	public UpdateState getStateWhenBuilt() {
		return stateWhenBuilt;
	}

	public DownloadFile getDownloadFile() {
		return download;
	}

	private static int buildStyle(UpdateState pSnapshot, DownloadFile pDownload) {
		// A null snapshot is treated as IDLE, which gives it the action buttons.
		UpdateState snapshot = pSnapshot != null ? pSnapshot : UpdateState.IDLE;
		boolean force = pDownload != null && pDownload.isForceUpdate();
		// For example, a forced update in IDLE gives ICON_WARNING | YES | NO, while an unforced
		// one that is downloading gives ICON_INFORMATION alone.
		int modeStyle = force ? SWT.ICON_WARNING : SWT.ICON_INFORMATION;
		switch (snapshot) {
		case DOWNLOADING:
			return modeStyle;
		case IDLE:
		case READY_TO_INSTALL:
		default:
			// SWT.YES and SWT.NO are also the return codes handled in setReturnCode; while
			// downloading these flags are left out, so no actions are offered.
			return modeStyle | SWT.YES | SWT.NO;
		}
	}

	private static int buildDecorationStyle(DownloadFile pDownload) {
		// Forced updates get no close decoration (0), which matches onClose refusing to dismiss
		// them.
		if (pDownload != null && pDownload.isForceUpdate()) {
			return 0;
		}
		return SWT.CLOSE;
	}

	private static String buildMessage(DownloadFile pDownload, UpdateState pSnapshot) {
		// Requires a non-null download with a file version, since both are dereferenced here
		// before any null check.
		String ver = StringUtil.makeSafe(pDownload.getFileVersion().toString());
		// State takes precedence over the force flag, so a forced update that is downloading or
		// ready shows the state message rather than the force message.
		if (pSnapshot == UpdateState.READY_TO_INSTALL) {
			return NLS.bind(Msg.UpdateAvailableAlert_messageReady, ver);
		}
		if (pSnapshot == UpdateState.DOWNLOADING) {
			// A negative percent means the total size is unknown and selects the message without a
			// figure; otherwise 42, for example, is bound as the string "42".
			int pct = UpdateService.get().getDownloadProgressPercent();
			if (pct < 0) {
				return NLS.bind(Msg.UpdateAvailableAlert_messageDownloading, ver);
			}
			return NLS.bind(Msg.UpdateAvailableAlert_messageDownloadingProgress, ver, Integer.toString(pct));
		}
		if (pDownload != null && pDownload.isForceUpdate()) {
			return Msg.UpdateAvailableAlert_messageForce;
		}
		return NLS.bind(Msg.UpdateAvailableAlert_message, ver);
	}

	/** Rebuilds the message text from the current update service state. */
	public void refreshTextFromServiceState() {
		setText(buildMessage(download, UpdateService.get().getState()));
	}

	@Override
	public String getReturnCodeString(int pReturnCode) {
		// DOWNLOADING and any other state yield null labels, in line with the style that omits YES
		// and NO for downloading.
		switch (stateWhenBuilt) {
		case IDLE:
			return labelsIdle(pReturnCode);
		case DOWNLOADING:
			return null;
		case READY_TO_INSTALL:
			return labelsReady(pReturnCode);
		default:
			return null;
		}
	}

	private static String labelsIdle(int pReturnCode) {
		switch (pReturnCode) {
		case SWT.YES:
			return Msg.UpdateAvailableAlert_actionDownload;
		case SWT.NO:
			return Msg.UpdateAvailableAlert_actionWhatsNew;
		default:
			return null;
		}
	}

	private static String labelsReady(int pReturnCode) {
		switch (pReturnCode) {
		case SWT.YES:
			return Msg.UpdateAvailableAlert_actionInstall;
		case SWT.NO:
			return Msg.UpdateAvailableAlert_actionWhatsNew;
		default:
			return null;
		}
	}

	@Override
	public void setReturnCode(int pReturnCode) {
		// The base class records the code first; the action then depends on the live state, so a
		// click arriving while a download runs does nothing.
		super.setReturnCode(pReturnCode);
		UpdateState current = UpdateService.get().getState();
		if (current == UpdateState.DOWNLOADING) {
			return;
		}
		if (current == UpdateState.READY_TO_INSTALL) {
			if (pReturnCode == SWT.YES) {
				UpdateService.get().installUpdate();
			} else if (pReturnCode == SWT.NO) {
				// Opens the download's changes page with the platform's associated program; IDLE
				// does the same for NO.
				Program.launch(getDownloadFile().getChangesUrl().toExternalForm());
			}
			return;
		}
		if (current == UpdateState.IDLE) {
			if (pReturnCode == SWT.YES) {
				UpdateService.get().downloadUpdate(getDownloadFile());
			} else if (pReturnCode == SWT.NO) {
				Program.launch(getDownloadFile().getChangesUrl().toExternalForm());
			}
		}
	}

	@Override
	public void onClose() {
		if (download != null && download.isForceUpdate()) {
			// Forced updates cannot be dismissed.
			return;
		}
		// Non-forced closes are recorded with the service before the base close runs.
		UpdateService.get().recordUpdateStripClosedThisSession();
		super.onClose();
	}

}
