/*
 * Supplies the change model for a binary comparison. It reports no individual deltas and no
 * merging of non-conflicts, judges emptiness from the document's alignment segments, and builds
 * its summary from that document. Copying replaces one side's whole file with another's. The
 * checks run on the calling thread, the bytes pass through a temporary file in a background job,
 * and the document is then reloaded from disk on the UI thread.
 */
package com.garmedor.bin.internal;

import com.garmedor.DeltaModel;
import com.garmedor.bin.alignment.AlignmentDiagnostics;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.resources.IResource;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaSummary;
import com.norvabex.io.TempFileBoss;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Delta model for binary comparisons: emptiness from alignment segments and whole-file copy. */
public final class BinDeltaModel extends DeltaModel {

	private static final Logger LOG = LoggerFactory.getLogger(BinDeltaModel.class);

	public BinDeltaModel(IDeltaDoc dDoc) {
		super(dDoc);
	}

	@Override
	public boolean canMergeNonConflicts() {
		return false;
	}

	/**
	 * Binary differences are not modelled as deltas, so every kind lookup yields an empty set.
	 */
	@Override
	public Set<? extends Delta> getDeltasOfKind(Delta.Kind kind) {
		return Collections.emptySet();
	}

	@Override
	public Set<? extends Delta> getDeltasOfOverallKind(com.garmedor.Delta delta) {
		return Collections.emptySet();
	}

	/**
	 * Until the alignment job delivers, the segments checked here are the length-based placeholder
	 * ones.
	 */
	@Override
	public boolean isEmpty() {
		BinDeltaDoc binDoc = binDoc();
		if (binDoc == null) {
			return true;
		}
		return !AlignmentDiagnostics.hasNonEqual(binDoc.alignmentSegments());
	}

	@Override
	protected IDeltaSummary createSummary() {
		BinDeltaDoc binDoc = binDoc();
		if (binDoc == null) {
			return null;
		}
		return new BinDeltaSummary(binDoc);
	}

	@Override
	public void refreshSummary() {
		// Rebuilds the summary from the document's current state on each call; the summary is null
		// when the model has no binary document.
		setSummary(createSummary());
	}

	/**
	 * Checks run in order and stop at the first failure: a binary document, both sides being
	 * binary docs, both resources present, a writable destination, then an optional confirmation.
	 * Only the missing-document case shows no error dialog.
	 */
	@Override
	public void copy(Role src, Role dst, boolean move, IReplaceable replaceable) {
		BinDeltaDoc binDoc = binDoc();
		if (binDoc == null) {
			LOG.warn("[copy] aborted: no BinDeltaDoc");
			return;
		}
		LOG.info("[copy] requested src=" + src + " dst=" + dst + " move=" + move);
		IDoc srcDoc = binDoc.doc(0, src);
		IDoc dstDoc = binDoc.doc(0, dst);
		if (!(srcDoc instanceof BinDoc) || !(dstDoc instanceof BinDoc)) {
			LOG.warn("[copy] aborted: doc not BinDoc src=" + srcDoc + " dst=" + dstDoc);
			showError("Copy is unavailable for this comparison.");
			return;
		}
		IResource srcRes = ((BinDoc) srcDoc).resource();
		IResource dstRes = ((BinDoc) dstDoc).resource();
		if ((srcRes == null) || (dstRes == null)) {
			LOG.warn("[copy] aborted: null resource srcRes=" + srcRes + " dstRes=" + dstRes);
			showError("Copy is unavailable: a file is missing.");
			return;
		}
		try {
			// canEverWrite can itself fail with IOException, which aborts the copy like a
			// read-only destination.
			if (!dstRes.canEverWrite()) {
				LOG.warn("[copy] aborted: dst not writable: " + dstRes.getUri());
				showError("Cannot copy: the destination is read-only.\n" + dstRes.getUri());
				return;
			}
		} catch (IOException ex) {
			LOG.error("[copy] aborted: canEverWrite check failed", ex);
			showError("Cannot copy: " + ex.getMessage());
			return;
		}

		// A null replaceable skips confirmation entirely, as does one that does not ask for it.
		if ((replaceable != null) && replaceable.shouldConfirm()) {
			boolean confirmed = MessageDialog.openConfirm(
				activeShell(),
				"Replace File",
				"Replace the contents of " + dstRes.getUri() + " with the contents of " + srcRes.getUri() + "?");
			if (!confirmed) {
				LOG.info("[copy] cancelled by user at confirm dialog");
				return;
			}
		}

		// The job body runs off the UI thread, so errors reach the user through showError, which
		// posts to the UI thread.
		Job job = Job.create("Copy binary file", (IProgressMonitor monitor) -> {
			long written = 0L;
			LOG.info("[copy] started " + srcRes.getUri() + " -> " + dstRes.getUri());
			File spool = null;
			try (InputStream in = srcRes.file().createInputStream(true)) {
				spool = TempFileBoss.getInstance().createTempFile("copy", ".bin");
				byte[] buf = new byte[64 * 1024];
				int n;
				// Cancellation is checked per 64 KiB block while the source is read into a temporary
				// file; the destination is opened only after the whole source is read, so a cancelled
				// copy leaves it untouched.
				try (OutputStream tmp = new FileOutputStream(spool)) {
					while ((n = in.read(buf)) >= 0) {
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						tmp.write(buf, 0, n);
					}
				}
				try (OutputStream out = dstRes.file().createOutputStream(true)) {
					// Files.copy returns the number of bytes written, which only feeds the log
					// messages.
					written = Files.copy(spool.toPath(), out);
				}
			} catch (IOException ex) {
				LOG.error("[copy] I/O failed after " + written + " bytes: " + ex.getMessage(), ex);
				showError("Copy failed: " + ex.getMessage());
				return new Status(IStatus.ERROR, "com.garmedor.bin", ex.getMessage(), ex);
			} finally {
				// Runs on every exit, so the temporary file is removed on cancellation and I/O
				// failure as well.
				if (spool != null) {
					spool.delete();
				}
			}

			// written is not effectively final, so a final copy is captured by the UI lambda.
			long total = written;
			LOG.info("[copy] completed bytes=" + total + " -> " + dstRes.getUri());
			UiExecutor.instance().asyncExec(null, () -> {
				// The model may have been disposed while the copy ran, and then no reload happens.
				if (!isDisposed()) {
					BinDeltaDoc localDoc = binDoc();
					if (localDoc != null) {
						LOG.info("[copy] reload scheduled (wrote " + total + " bytes)");
						localDoc.reloadFromDisk();
					}
				}
			});
			return Status.OK_STATUS;
		});
		job.schedule();
	}

	private static void showError(String message) {
		UiExecutor.instance().asyncExec(null, () ->
			MessageDialog.openError(activeShell(), "Copy", message));
	}

	/**
	 * Falls back to the first visible, undisposed shell when there is no active one, and returns
	 * null when none qualifies.
	 */
	private static Shell activeShell() {
		Display d = Display.getDefault();
		Shell sh = d.getActiveShell();
		if (sh != null && !sh.isDisposed()) {
			return sh;
		}
		for (Shell s : d.getShells()) {
			if (s != null && !s.isDisposed() && s.isVisible()) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Null when the model's delta document is not a BinDeltaDoc; each caller here checks for that.
	 */
	private BinDeltaDoc binDoc() {
		IDeltaDoc doc = deltaDoc();
		if (doc instanceof BinDeltaDoc) {
			return (BinDeltaDoc) doc;
		}
		return null;
	}
}
