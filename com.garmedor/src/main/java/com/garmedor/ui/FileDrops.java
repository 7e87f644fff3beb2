package com.garmedor.ui;

import com.garmedor.DroppedFiles;
import com.garmedor.UriInfo;
import com.garmedor.internal.PromiseCollector;
import com.norvabex.ui.dnd.FilePromises;
import com.norvabex.ui.dnd.PromisedFileTransfer;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Turns drag-and-drop payloads into local files. A drop can arrive in two shapes:
 * <ul>
 * <li>a list of file paths ({@link FileTransfer});</li>
 * <li>OS file promises ({@link PromisedFileTransfer}), which are written on request to a new drop
 * folder.</li>
 * </ul>
 * <p>
 * Must be called on the SWT UI thread. For the promise path the result is handed over later via
 * {@link Display#asyncExec(Runnable)}.
 * </p>
 */
public final class FileDrops
{
	/**
	 * How long to wait for all file promises to be fulfilled before giving up ({@value} ms).
	 */
	static final int PROMISE_TIMEOUT_MILLIS= 180_000;

	private static final Logger LOG= LoggerFactory.getLogger(FileDrops.class);

	private FileDrops()
	{
	}

	/**
	 * The transfer types to register on a drop target: plain files always, and OS file promises as
	 * well when the platform supports them.
	 */
	public static Transfer[] transfers()
	{
		// A null instance means the platform offers no file promises, so only plain file paths are
		// registered.
		PromisedFileTransfer promised= PromisedFileTransfer.getInstance();
		return promised != null
			? new Transfer[] { FileTransfer.getInstance(), promised }
			: new Transfer[] { FileTransfer.getInstance() };
	}

	/** Whether this drop-target transfer type is one this class can turn into files. */
	public static boolean isSupportedType(TransferData dataType)
	{
		return isFileType(dataType) || isPromiseType(dataType);
	}

	/** Whether the type is a plain file path list. */
	static boolean isFileType(TransferData dataType)
	{
		// A null type is never supported, so callers may pass event fields that are still unset.
		return dataType != null && FileTransfer.getInstance().isSupportedType(dataType);
	}

	/** Whether the type is an OS file promise. */
	static boolean isPromiseType(TransferData dataType)
	{
		PromisedFileTransfer promised= PromisedFileTransfer.getInstance();
		return dataType != null && promised != null && promised.isSupportedType(dataType);
	}

	/**
	 * Whether the drag payload offers a type this class can turn into files, so the drop target can
	 * accept the drop.
	 */
	public static boolean accepts(DropTargetEvent event)
	{
		// dataTypes can be null before the payload is known; that case is declined rather than
		// thrown.
		if (event.dataTypes != null)
		{
			for (TransferData dataType : event.dataTypes)
			{
				if (isSupportedType(dataType))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prepares the drop event: a drop that offers no supported type is declined; otherwise the data
	 * type to receive and the drop operation are chosen.
	 */
	public static void prepare(DropTargetEvent event)
	{
		// accepts runs first, so selectDataType only sees a non-null dataTypes array.
		if (!accepts(event))
		{
			event.detail= DND.DROP_NONE;
		}
		else
		{
			selectDataType(event);
			event.detail= chooseOperation(event.detail, event.operations);
		}
	}

	/**
	 * Keeps the requested operation when it is a concrete one that is allowed; otherwise falls back
	 * through move, copy, then link.
	 */
	static int chooseOperation(int detail, int operations)
	{
		// A request is kept only if it is concrete and every bit of it is allowed. For example,
		// detail COPY with operations MOVE|COPY gives COPY, while detail DEFAULT with operations
		// COPY|LINK falls through to COPY. NONE is excluded by name because 0 & operations is
		// always 0.
		if (detail != DND.DROP_DEFAULT && detail != DND.DROP_NONE && (detail & operations) == detail)
		{
			return detail;
		}
		if ((operations & DND.DROP_MOVE) != 0)
		{
			return DND.DROP_MOVE;
		}
		if ((operations & DND.DROP_COPY) != 0)
		{
			return DND.DROP_COPY;
		}
		if ((operations & DND.DROP_LINK) != 0)
		{
			return DND.DROP_LINK;
		}
		return DND.DROP_NONE;
	}

	/**
	 * Selects the data type to receive on the event, preferring a plain file payload over an OS file
	 * promise.
	 */
	private static void selectDataType(DropTargetEvent event)
	{
		// The current type is kept when it already fits; scanning for another starts only if it
		// does not.
		if (isFileType(event.currentDataType))
		{
			return;
		}
		for (TransferData dataType : event.dataTypes)
		{
			if (isFileType(dataType))
			{
				event.currentDataType= dataType;
				return;
			}
		}
		if (isPromiseType(event.currentDataType))
		{
			return;
		}
		for (TransferData dataType : event.dataTypes)
		{
			if (isPromiseType(dataType))
			{
				event.currentDataType= dataType;
				return;
			}
		}
	}

	/**
	 * Collects the files carried by a drop and hands them to {@code then}. File paths are handed
	 * over at once; file promises are received asynchronously via {@link #receivePromises}, which
	 * calls {@code then} on the UI thread if any file arrived. A drop without a usable payload
	 * completes with an empty list.
	 */
	public static void collect(DropTargetEvent event, Control owner, Consumer<List<File>> then)
	{
		// Paths already on the event are used as they are; otherwise they are read from the native
		// data of the current type.
		if (event.data instanceof String[] paths)
		{
			then.accept(toFiles(paths));
		}
		else if (isFileType(event.currentDataType))
		{
			Object data= FileTransfer.getInstance().nativeToJava(event.currentDataType);
			// Native data that is not a path array completes with an empty list rather than
			// failing.
			then.accept(data instanceof String[] paths ? toFiles(paths) : Collections.emptyList());
		}
		else if (event.data == PromisedFileTransfer.PROMISED || isPromiseType(event.currentDataType))
		{
			receivePromises(owner, then);
		}
		else
		{
			then.accept(Collections.emptyList());
		}
	}

	/**
	 * Turns the dropped paths into files, skipping <code>null</code> entries.
	 */
	private static List<File> toFiles(String[] paths)
	{
		// Sized for every path, but null entries are skipped, so the list may be shorter.
		List<File> files= new ArrayList<>(paths.length);
		for (String path : paths)
		{
			if (path != null)
			{
				files.add(new File(path));
			}
		}
		return files;
	}

	/**
	 * Receives OS file promises into a new drop folder. If the folder cannot be made, an error
	 * dialog is shown and then is never called. Otherwise a busy cursor is shown until the
	 * collector reports.
	 */
	private static void receivePromises(Control owner, Consumer<List<File>> then)
	{
		Display display= owner.getDisplay();
		Shell shell= owner.getShell();

		File dir;
		try
		{
			dir= DroppedFiles.newDropFolder();
		}
		catch (IOException ex)
		{
			LOG.warn("Couldn't create a folder for dropped files: " + ex);
			MessageDialog.openError(shell, UIMsg.FileDrops_dialogTitle, NLS.bind(UIMsg.FileDrops_allFailed, UIMsg.FileDrops_noFolder));
			return;
		}

		// The cursor in place before the drop is saved so it can be restored once the collector
		// reports.
		Cursor oldCursor= shell.getCursor();
		shell.setCursor(display.getSystemCursor(SWT.CURSOR_APPSTARTING));

		var collector= new PromiseCollector((files, errors, timedOut) ->
		{
			// A disposed display accepts no runnables, so the result is dropped and then is never
			// called.
			if (display.isDisposed())
			{
				return;
			}
			display.asyncExec(() ->
			{
				if (!shell.isDisposed())
				{
					shell.setCursor(oldCursor);
				}
				reportFailures(shell, files, errors, timedOut);
				// then runs only when at least one file arrived; failures are already reported by
				// then.
				if (!files.isEmpty())
				{
					then.accept(files);
				}
			});
		});
		// The count goes to the collector even when it is negative.
		int expected= FilePromises.receive(dir, collector);
		if (expected < 0)
		{
			LOG.warn("Couldn't start receiving the dropped file promises");
		}
		collector.expect(expected);

		// Give up on promises still outstanding when the timeout has passed.
		if (!collector.isDone())
		{
			// finish runs on the UI thread after PROMISE_TIMEOUT_MILLIS ms (180 000 ms = 3
			// minutes); no timer is set if the collector is already done.
			display.timerExec(PROMISE_TIMEOUT_MILLIS, collector::finish);
		}
	}

	/**
	 * Reports the per-file failures and the timeout, if any, in the log and in a dialog. Silence
	 * only when every promise delivered.
	 */
	private static void reportFailures(Shell shell, List<File> files, List<String> errors, boolean timedOut)
	{
		// The errors are copied, so adding the timeout reason leaves the caller's list unchanged.
		var reasons= new ArrayList<String>(errors);
		if (timedOut)
		{
			reasons.add(UIMsg.FileDrops_timedOut);
		}
		if (reasons.isEmpty())
		{
			return;
		}

		LOG.warn("Dropped files not received: " + reasons);
		// A null or disposed shell gives the dialog no parent instead of failing.
		Shell parent= shell != null && !shell.isDisposed() ? shell : null;
		String list= String.join("\n", reasons);
		if (files.isEmpty())
		{
			MessageDialog.openError(parent, UIMsg.FileDrops_dialogTitle, NLS.bind(UIMsg.FileDrops_allFailed, list));
		}
		else
		{
			// The count is errors.size(), so a timeout is listed as a reason but not counted as a
			// failed file.
			MessageDialog.openWarning(parent, UIMsg.FileDrops_dialogTitle, NLS.bind(UIMsg.FileDrops_someFailed, errors.size(), list));
		}
	}

	/**
	 * Gives untitled temporary copies of dropped files a title naming their origin: a mail
	 * attachment, a Messages attachment, or another temporary copy. Anything already titled is left
	 * untouched.
	 */
	public static UriInfo decorate(UriInfo uriInfo)
	{
		// Only untitled temporary copies get a title; a null info is returned as it is.
		if (uriInfo != null && uriInfo.title().isEmpty() && DroppedFiles.isTemporaryCopy(uriInfo))
		{
			String name= new File(uriInfo.uri()).getName();
			// The mail check comes before the Messages check, so a URI matching both gets the mail
			// title.
			String pattern= DroppedFiles.isMailAttachment(uriInfo.uri()) ? UIMsg.FileDrops_mailAttachmentTitle
				: DroppedFiles.isMessagesAttachment(uriInfo.uri()) ? UIMsg.FileDrops_messagesAttachmentTitle
				: UIMsg.FileDrops_temporaryCopyTitle;
			return uriInfo.cloneUpdateTitle(NLS.bind(pattern, name));
		}
		return uriInfo;
	}
}
