/*
 * Watches single files for changes through a native event queue and passes each change on to the
 * storage listeners registered for that file; it also declares the file-system features of this
 * platform and moves files to the trash. Adding a listener creates the queue on first use, opens
 * the file for events, registers a vnode filter and starts one background wait loop on a shared
 * thread pool. The loop reads events, maps each one back to a subscription by descriptor and path
 * hash, subscribes again after a rename, delete or revoke, and notifies the listeners.
 * Subscriptions sit in a copy-on-write list that is shared by the listener methods, which lock
 * this instance, and by the loop, which locks only around its queue and empty checks.
 */
package com.norvabex.internal.io.macosx;

import com.norvabex.internal.io.AbstractFileSystem;
import com.norvabex.internal.io.BaseFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileSystem extends BaseFileSystem {
	private static final Logger LOG = LoggerFactory.getLogger(FileSystem.class);

	/**
	 * Holds one open descriptor per watched path together with its listeners; udata is the tag
	 * placed in the registered event, so a returned event is matched by both descriptor and tag.
	 */
	private static class StorageSubscription {
		public final int fileDesc;
		/**
		 * Copy-on-write lets notifyListeners iterate while other threads add or remove listeners,
		 * without a ConcurrentModificationException.
		 */
		private final List<IStorageListener> listeners = new CopyOnWriteArrayList<>();
		public final String path;
		public final int udata;
		/**
		 * Read-only live view over listeners, returned by getListeners so that re-subscribing can
		 * read the listeners without being able to change them.
		 */
		private final List<IStorageListener> umListeners = Collections.unmodifiableList(listeners);

		public StorageSubscription(String path, int fileDesc, int udata) {
			super();
			this.path = path;
			this.fileDesc = fileDesc;
			this.udata = udata;
		}

		public void addListener(IStorageListener listener) {
			// A listener that is already present is only logged as a warning, so each listener is
			// called at most once per event.
			if (!listeners.contains(listener)) {
				listeners.add(listener);

				if (LOG.isInfoEnabled()) {
					LOG.info(new StringBuilder("Add listener to subscription: ").append(this).append(' ').append(listener).toString());
				}
			} else {
				LOG.warn(new StringBuilder("Listener already exists: ").append(this).append(' ').append(listener).toString());
			}
		}

		List<IStorageListener> getListeners() {
			return umListeners;
		}

		public void notifyListeners(StorageEvent event) {
			for (IStorageListener listener : listeners) {
				listener.storageChanged(event);
			}
		}

		public int removeListener(IStorageListener listener) {
			boolean removed = listeners.remove(listener);
			if (removed) {
				if (LOG.isInfoEnabled()) {
					LOG.info(new StringBuilder("Remove listener to subscription: ").append(this).append(' ').append(listener).toString());
				}
			} else {
				LOG.warn(new StringBuilder("No listener to Remove to subscription: ").append(this).append(' ').append(listener).toString());
			}

			// Returns the count left even when nothing was removed; the caller drops the whole
			// subscription when this reaches zero.
			return listeners.size();
		}

		@Override
		public String toString() {
			return new StringBuilder("path='").append(path).append("', fileDesc=").append(fileDesc).append(", udata=").append(udata).toString();
		}
	}

	private static final IPath[] EMPTY_PATH_CAUSES = { Path.EMPTY };

	private static final int EV_ADD = 0x0001;

	private static final int EV_CLEAR = 0x0020;

	private static final int EV_DELETE = 0x0002;

	private static final int EV_DISABLE = 0x0008;

	private static final int EV_ENABLE = 0x0004;

	/**
	 * Filter for events on file descriptors
	 */
	private static final int EVFILT_VNODE = -4;

	/**
	 * Created only on OS X or Windows; elsewhere it is null, so ensureKEventWait never starts a
	 * loop and registered events are never read.
	 */
	private static final ExecutorService exec = OS.OSX || OS.WIN ? Executors.newCachedThreadPool() : null;

	private static final int KEVENT_FFLAGS = 3;

	private static final int KEVENT_FILTER = 1;

	/**
	 * These indices address the six-int event array that is exchanged with the native kevent call.
	 */
	private static final int KEVENT_IDENT = 0;

	private static final int KEVENT_UDATA = 5;

	private static final int KEVENT_WAIT_TIMEOUT = 30;

	/**
	 * Attributes modified events, like access/modification time
	 */
	private static final int NOTE_ATTRIB = 0x0008;

	private static final int NOTE_DELETE = 0x0001;

	private static final int NOTE_EXTEND = 0x0004;

	private static final int NOTE_LINK = 0x0010;

	private static final int NOTE_RENAME = 0x0020;

	private static final int NOTE_REVOKE = 0x0040;

	private static final int NOTE_WRITE = 0x0002;

	private static final int O_EVTONLY = 0x8000;

	private static final int S_IFLNK = 0120000;

	/**
	 * Set while a wait loop runs for the current queue; it is cleared when the queue closes or a
	 * notification throws, so the next ensureKEventWait can start a new loop.
	 */
	private Runnable keventWait;

	/**
	 * Native queue descriptor, or -1 when none is open; getKQueue(true) creates it on demand.
	 */
	private int kqueue = -1;

	private final List<StorageSubscription> subscriptions = new CopyOnWriteArrayList<>();

	public FileSystem() {
		super(EnumSet.of(AbstractFileSystem.Feature.COPY,
				AbstractFileSystem.Feature.COMPARE_BB,
				AbstractFileSystem.Feature.GET_FILE_INFO,
				AbstractFileSystem.Feature.SET_FILE_INFO,
				AbstractFileSystem.Feature.CREATE_SYM_LINK,
				AbstractFileSystem.Feature.READ_SYM_LINK,
				AbstractFileSystem.Feature.MOVE_TO_TRASH,
				AbstractFileSystem.Feature.DIR_LIST,
				AbstractFileSystem.Feature.URL_EX,
				AbstractFileSystem.Feature.GET_USER,
				AbstractFileSystem.Feature.GET_GROUP),
				268369920);
	}

	/**
	 * Watches the absolute path; a further listener on a path that is already watched, matched
	 * without regard to case, joins the existing subscription instead of opening another
	 * descriptor. When no queue can be created, the listener is dropped with a warning.
	 */
	public synchronized void addStorageListenerImpl(File file, IStorageListener listener) {
		final int kqueue = getKQueue(true);
		if (kqueue > -1) {
			String path = file.getAbsolutePath();
			StorageSubscription subscription = getStorageSubscription(path);

			if (subscription == null) {
				List<IStorageListener> listeners = new ArrayList<>();
				listeners.add(listener);
				subscription = addStorageSubscription(path, listeners, kqueue);

			} else {
				subscription.addListener(listener);
			}
		} else {
			LOG.warn(new StringBuilder("FAILED to get queue ").append(file).toString());
		}
	}

	/**
	 * Opens the path for events only and registers a clear-on-read vnode filter for delete, write,
	 * extend, attribute, link, rename and revoke notes. Returns null on any failure; a failed
	 * registration removes the subscription it just added and closes its descriptor, so no
	 * listener is attached.
	 */
	private StorageSubscription addStorageSubscription(String path, List<IStorageListener> listeners, int kqueue) {
		StorageSubscription subscription = null;
		if (kqueue > -1) {
			int fd[] = { -1 };
			if (open(path, O_EVTONLY, fd) == 0) {
				// The path hash becomes the udata tag, so an event found under a reused descriptor
				// number matches only when the path hash matches too.
				subscription = new StorageSubscription(path, fd[0], path.hashCode());
				// Added before registration so that a failed registration can be undone through
				// removeStorageSubscription.
				subscriptions.add(subscription);
				int kevent[] = { fd[0], EVFILT_VNODE, EV_ADD | EV_ENABLE | EV_CLEAR, NOTE_DELETE | NOTE_WRITE | NOTE_EXTEND | NOTE_ATTRIB | NOTE_LINK | NOTE_RENAME | NOTE_REVOKE, 0, subscription.udata };
				if (kevent(kqueue, kevent, null, 0) == 0) {
					for (IStorageListener listener : listeners) {
						subscription.addListener(listener);
					}
					if (LOG.isInfoEnabled()) {
						LOG.info(new StringBuilder("Add new subscription ").append(subscription).toString());
					}
					// Starts the wait loop only after a successful registration; while keventWait
					// is set, this call does nothing.
					ensureKEventWait(kqueue);
				} else {
					LOG.warn(new StringBuilder("FAILED to Add new subscription ").append(subscription).toString());
					removeStorageSubscription(subscription);
					subscription = null;
				}
			} else {
				LOG.warn(new StringBuilder("FAILED to open new subscription ").append(path).toString());
			}
		} else {
			LOG.warn(new StringBuilder("No queue Add new subscription ").append(path).toString());
		}
		return subscription;
	}

	private native void close(int fd);

	/**
	 * Resets keventWait and closes every subscribed descriptor; the clear runs in finally, so the
	 * list is emptied even if a close throws.
	 */
	private void closeKQueue() {
		if (kqueue != -1) {
			close(kqueue);
			kqueue = -1;
		}
		keventWait = null;
		try {
			for (Iterator<StorageSubscription> i = subscriptions.iterator(); i.hasNext();) {
				StorageSubscription s = i.next();
				close(s.fileDesc);
			}
		} finally {
			subscriptions.clear();
		}
	}

	/**
	 * Splits the file into its parent directory and its name for the native trash call; a root
	 * file has no parent and would fail here.
	 */
	protected boolean deleteToTrash(File file) {
		return moveToTrash(file.getParentFile().getAbsolutePath(), file.getName());
	}

	private void ensureKEventWait(final int kqueue) {
		if (exec != null && kqueue != -1 && keventWait == null) {
			keventWait = new Runnable() {
				@Override
				public void run() {
					keventWait(kqueue);
				}
			};
			exec.execute(keventWait);
		}
	}

	/**
	 * With create false this only reads the current queue, which is how the wait loop finds out
	 * that its queue was closed or replaced; a failed native call leaves -1.
	 */
	private int getKQueue(boolean create) {
		if (kqueue == -1 && create) {
			int kqueue[] = { -1 };
			if (kqueue(kqueue) == 0) {
				this.kqueue = kqueue[0];
			}
		}
		return kqueue;
	}

	private StorageSubscription getStorageSubscription(int fileDesc, int udata) {
		for (StorageSubscription subscription : subscriptions) {
			if (subscription.fileDesc == fileDesc && subscription.udata == udata) {
				if (LOG.isInfoEnabled()) {
					LOG.info(new StringBuilder("Get storage subscription by desc: ").append(fileDesc).append(": ").append(subscription).toString());
				}
				return subscription;
			}
		}
		if (LOG.isInfoEnabled()) {
			LOG.info(new StringBuilder("NO storage subscription by desc: ").append(fileDesc).toString());
		}
		return null;
	}

	/**
	 * The comparison ignores case, so "/A/x" and "/a/X" share one subscription.
	 */
	private StorageSubscription getStorageSubscription(String path) {
		for (StorageSubscription subscription : subscriptions) {
			if (subscription.path.equalsIgnoreCase(path)) {
				if (LOG.isInfoEnabled()) {
					LOG.info(new StringBuilder("Get storage subscription by path: ").append(path).append(": ").append(subscription).toString());
				}
				return subscription;
			}
		}
		if (LOG.isInfoEnabled()) {
			LOG.info(new StringBuilder("NO storage subscription by path: ").append(path).toString());
		}
		return null;
	}

	private native int kevent(int kqueue, int[] changeList, int[] eventList, int timeout);

	/**
	 * Runs on one queue until that queue is no longer current, an error occurs or nothing is
	 * subscribed; the last two cases close the queue and every descriptor. keventIsPopulated marks
	 * that the array already holds an event read while peeking after a rename, so the next pass
	 * handles it instead of waiting again.
	 */
	private void keventWait(int kqueue) {
		boolean keventIsPopulated = false;
		int errno = 0;
		int kevent[] = new int[6];
		for (;;) {
			if (!keventIsPopulated) {
				errno = kevent(kqueue, null, kevent, KEVENT_WAIT_TIMEOUT);
			} else {
				keventIsPopulated = false;
			}
			// Checked under the instance lock so the check cannot interleave with adding or
			// removing listeners, which synchronize on this as well.
			synchronized (this) {
				if (kqueue != getKQueue(false)) {
					/* The queue of this thread is not the current kqueue of this FileSystem. */
					break;
				}
				if (errno != 0 || subscriptions.isEmpty()) {
					/* An error occurred or the listeners are all removed. */
					closeKQueue();
					break;
				}
			}
			if (EVFILT_VNODE != kevent[KEVENT_FILTER]) {
				/* Not an event for a file descriptor. */
				continue;
			}
			StorageSubscription subscription = getStorageSubscription(kevent[KEVENT_IDENT], kevent[KEVENT_UDATA]);
			if (subscription == null) {
				continue;
			}
			// Write, extend or attribute notes give type 2; fflags with none of the tracked bits
			// leave 0, and nothing is sent. For example, fflags 0x0006 (write and extend) gives 2.
			int stgEventType = 0, fflags = kevent[KEVENT_FFLAGS];
			if (NOTE_WRITE == (fflags & NOTE_WRITE) || NOTE_EXTEND == (fflags & NOTE_EXTEND) || NOTE_ATTRIB == (fflags & NOTE_ATTRIB)) {
				stgEventType = 2;
			}
			if (NOTE_RENAME == (fflags & NOTE_RENAME)) {
				/*
				 * Peek at the next event: if it deletes the same file, leave it to the next
				 * iteration of the loop.
				 */
				errno = kevent(kqueue, null, kevent, 5);
				keventIsPopulated = true;
				// A failed peek keeps errno set and keventIsPopulated true, so the next pass skips
				// waiting and the error check closes the queue.
				if (errno != 0) {
					continue;
				}
				int newFflags = kevent[KEVENT_FFLAGS];
				// The rename itself is then not reported; the delete handled on the next pass
				// subscribes again and sends the event.
				if (kevent[KEVENT_IDENT] == subscription.fileDesc && NOTE_DELETE == (newFflags & NOTE_DELETE)) {
					continue;
				}
			}

			if (NOTE_RENAME == (fflags & NOTE_RENAME) || NOTE_DELETE == (fflags & NOTE_DELETE) || NOTE_REVOKE == (fflags & NOTE_REVOKE)) {
				/* Re-subscribe to the file events if it has been renamed, deleted or revoked. */

				removeStorageSubscription(subscription);
				// Listeners are read from the removed subscription, which still holds them, and
				// registered on a fresh descriptor for the same path. If the path can no longer be
				// opened, the event becomes type 4 and goes to the old subscription's listeners.
				StorageSubscription newSubscription = addStorageSubscription(subscription.path, subscription.getListeners(), getKQueue(true));

				if (newSubscription == null) {
					stgEventType = 4;
				} else {
					subscription = newSubscription;
					stgEventType = 2;
				}
			}
			if (stgEventType != 0) {
				StorageEvent event = new StorageEvent(this, stgEventType, EMPTY_PATH_CAUSES);
				boolean success = false;
				// If a listener throws while this loop's queue is still current, keventWait is
				// cleared; when subscriptions remain, a new loop starts and the break in finally
				// ends this one and drops the exception, and otherwise the exception leaves run.
				try {
					subscription.notifyListeners(event);
					success = true;
				} finally {
					if (!success && kqueue == getKQueue(false)) {
						keventWait = null;
						if (!subscriptions.isEmpty()) {
							ensureKEventWait(kqueue);
							break;
						}
					}
				}
			}
		}
	}

	private native int kqueue(int[] fd);

	private native boolean moveToTrash(String parentPath, String name);

	private native int open(String path, int flags, int fd[]);

	/**
	 * Unknown paths are ignored. When no listeners remain, the descriptor is closed, and the wait
	 * loop closes the queue once it sees the list empty.
	 */
	public synchronized void removeStorageListenerImpl(File file, IStorageListener listener) {
		StorageSubscription subscription = getStorageSubscription(file.getAbsolutePath());
		if (subscription != null && subscription.removeListener(listener) <= 0) {
			/* The last listener is removed, so drop the underlying subscription. */
			removeStorageSubscription(subscription);
		}
	}

	/**
	 * Used both when the last listener goes and when the wait loop subscribes again; without a
	 * queue it only logs, and the descriptor has already been closed and removed from the list.
	 */
	private void removeStorageSubscription(StorageSubscription subscription) {
		subscriptions.remove(subscription);
		/*
		 * The file descriptor of the file is no longer required. A file descriptor is itself a
		 * native resource which must be closed.
		 */
		close(subscription.fileDesc);

		if (LOG.isInfoEnabled()) {
			LOG.info(new StringBuilder("Remove subscription ").append(subscription).toString());
		}

		int kqueue = getKQueue(false);
		if (kqueue > -1) {
			int kevent[] = { subscription.fileDesc, EVFILT_VNODE, EV_DELETE | EV_DISABLE, 0, 0, 0 };
			/* Remove the vnode filter of this file descriptor from the queue. */
			kevent(kqueue, kevent, null, 0);
		} else {
			LOG.warn(new StringBuilder("FAILED to get queue on remove ").append(subscription).toString());
		}
	}
}
