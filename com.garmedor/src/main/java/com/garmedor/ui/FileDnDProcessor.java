/*
 * Wires file drag-and-drop onto the control of an IFileDropTarget: the constructor creates one SWT
 * DropTarget on that control, attaches a lazily made FileDropListener and registers its transfer
 * types. The listener leaves acceptance and drag preparation to FileDrops and hands the drop event
 * to the target's dropped method. getDroppedFiles turns the paths collected by FileDrops into
 * IFiles through LocalFileFactory, and uriInfosFromFiles maps such a list onto roles, counting
 * from the last file.
 */
package com.garmedor.ui;

import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.internal.resources.local.LocalFileFactory;
import com.garmedor.script.Role;
import com.norvabex.io.IFile;
import com.norvabex.ui.dnd.IFileDropTarget;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.util.DelegatingDropAdapter;
import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class FileDnDProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(FileDnDProcessor.class);

	/**
	 * Returns a map assigning the files, taken from the end of the list, to roles.
	 */
	public static Map<Role, UriInfo> uriInfosFromFiles(List<IFile> files) {
		Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
		// For files [a, b, c], argIx 0 takes c, 1 takes b and 2 takes a, each role coming from
		// Relation.argToRole(argIx, 3). Negative indices are skipped when there are fewer files
		// than roles, and the earliest files are ignored when there are more. An empty list yields
		// an empty map.
		int endArgIx = files.size() - 1;
		for (int argIx = 0; argIx < Role.count(); argIx++) {
			int newArgIx = endArgIx - argIx;
			if (newArgIx >= 0) {
				Role role = Relation.argToRole(argIx, files.size());
				uriInfos.put(role, FileDrops.decorate(new UriInfo(files.get(newArgIx).getUri())));
			}
		}
		return uriInfos;
	}

	private DropTarget dropTarget;
	private DropTargetListener onDropTarget;
	final IFileDropTarget dndTarget;

	public FileDnDProcessor(IFileDropTarget fileDropTarget) {
		dndTarget = fileDropTarget;
		setupDropTarget();
	}

	private DropTarget createDropTarget() {
		// Created only once; later calls return the same target.
		if (dropTarget == null)
			dropTarget = new DropTarget(dndTarget.control(), DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		return dropTarget;
	}

	public DropTarget dropTarget() {
		return dropTarget;
	}

	public final class FileDropListener implements TransferDropTargetListener {

		@Override
		public void dragEnter(DropTargetEvent event) {
			// Entering is handled like an operation change, so FileDrops.prepare sees the event
			// from the first moment of the drag.
			dragOperationChanged(event);
		}

		@Override
		public void dragLeave(DropTargetEvent event) {}

		@Override
		public void dragOperationChanged(DropTargetEvent event) {
			FileDrops.prepare(event);
		}

		@Override
		public void dragOver(DropTargetEvent event) {}

		@Override
		public void drop(DropTargetEvent event) {
			dndTarget.dropped(event);
		}

		@Override
		public void dropAccept(DropTargetEvent event) {}

		@Override
		public Transfer getTransfer() {
			return FileTransfer.getInstance();
		}

		/**
		 * getTransfer reports only FileTransfer to satisfy the TransferDropTargetListener
		 * contract, whereas this returns the full FileDrops set that setupDropTarget and
		 * ContentArea register.
		 */
		public Transfer[] getTransfers() {
			return FileDrops.transfers();
		}

		@Override
		public boolean isEnabled(DropTargetEvent event) {
			return FileDrops.accepts(event);
		}
	}

	public DropTargetListener dropTargetListener() {
		// Cached after the first call, so repeated calls return one instance.
		if (onDropTarget == null)
			onDropTarget = new FileDropListener();
		return onDropTarget;
	}

	/**
	 * Collects the dropped files from the event and passes them on as {@link IFile}s.
	 */
	public void getDroppedFiles(final DropTargetEvent event, Consumer<List<IFile>> then) {
		// The result arrives through the callback rather than as a return value, already converted
		// by toIFiles.
		FileDrops.collect(event, dndTarget.control(), paths -> then.accept(toIFiles(paths)));
	}

	/**
	 * Turns the collected paths into a list of {@link IFile}s.
	 */
	static List<IFile> toIFiles(List<File> paths) {
		List<IFile> files = new LinkedList<>();
		for (File file : paths)
			try {
				files.add(LocalFileFactory.createFile(file));
			} catch (IOException ex) {
				LOG.warn("Couldn't create local file: ", ex);
			}
		return files;
	}

	private void setupDropTarget() {
		final DropTarget dropTarget = createDropTarget();
		if (dropTarget == null)
			return;
		final DropTargetListener onDrop = dropTargetListener();
		if (onDrop == null)
			return;
		dropTarget.addDropListener(onDrop);
		// Removes the listener again when the drop target is disposed.
		dropTarget.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				dropTarget.removeDropListener(onDrop);
			}
		});
		// FileDropListener is tested first because it also implements TransferDropTargetListener;
		// in the other order only FileTransfer would be registered instead of the full FileDrops
		// set.
		if (onDrop instanceof FileDropListener)
			dropTarget.setTransfer(((FileDropListener) onDrop).getTransfers());
		else if (onDrop instanceof TransferDropTargetListener)
			dropTarget.setTransfer(new Transfer[] { ((TransferDropTargetListener) onDrop).getTransfer() });
		else if (onDrop instanceof DelegatingDropAdapter)
			dropTarget.setTransfer(((DelegatingDropAdapter) onDrop).getTransfers());
	}
}
