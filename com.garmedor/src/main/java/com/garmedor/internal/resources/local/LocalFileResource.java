/*
 * Wraps a local file as a resource that can register for storage change notices and decide whether
 * a change really happened on disk. Listener registration and removal are queued on one shared
 * worker created at class load, and only when the platform file system supports storage listeners;
 * otherwise both calls do nothing. A refresh reloads each passed cause, or this resource when no
 * cause is given. Change detection compares the remembered modification time, read under this
 * object's lock, with the time the disk reports now.
 */
package com.garmedor.internal.resources.local;

import com.garmedor.IStorageNotifier;
import com.garmedor.resources.FileResource;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResourceFactory;
import com.norvabex.io.ContentType;
import com.norvabex.io.IFile;
import com.norvabex.io.IO;
import com.norvabex.io.IStorageListener;
import com.norvabex.util.DateFormatUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Represents a local file resource
 * 
 * Some methods of FileResource are implemented here.
 * 
 *
 */
public class LocalFileResource extends FileResource implements IStorageNotifier {

    /**
     * Executor Service for adding and removing storage listeners, or null when the
     * file system does not support storage listeners.
     */
    private static final ExecutorService exec;

    static {
        // Left null when listeners are unsupported; both listener methods test for null, so they
        // quietly do nothing in that case.
        exec = IO.fileSystem().isStorageListenerSupported() ? newOrderedExecutor() : null;
    }

    private static ExecutorService newOrderedExecutor() {
        // One worker runs the add and remove calls in the order they were made; it ends when idle.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Without this the single core thread would stay alive forever once started; with it, the
        // thread ends after 60 idle seconds and a new one starts on the next call.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    LocalFileResource(File file, ContentType cType, boolean followLinks) throws IOException {
        // Builds a top-level resource with no parent folder.
        this(LocalFileFactory.createFile(file), null, cType, followLinks);
    }

    LocalFileResource(IFile file, LocalFolderResource parent, ContentType cType, boolean followLinks) {
        super(file, parent, cType, followLinks);
    }

    @Override
    public void addStorageListener(final IStorageListener listener) {
        if (exec != null) {
            // Registration runs later on the worker, so the listener may not be active yet when
            // this method returns; file() must be a LocalFile or the cast fails on the worker.
            exec.execute(() -> IO.fileSystem().addStorageListener(((LocalFile) file()).file(), listener));
        }
    }

    @Override
    public IResourceFactory factory() {
        return LocalResourceFactory.getInstance();
    }

    @Override
    public void refreshFromStorage(Object[] causes) throws IOException {
        // A null or empty array reloads this resource; otherwise only the causes are reloaded,
        // each of which must be an IPersistableResource.
        if (causes != null && causes.length > 0) {
            for (Object cause : causes) {
                IPersistableResource pr = (IPersistableResource) cause;
                pr.load(null, null);
            }
        } else {
            load(null, null);
        }
    }

    @Override
    public void removeStorageListener(IStorageListener listener) {
        if (exec != null) {
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the same single worker as additions, so an add followed by a remove
                    // executes in that order.
                    IO.fileSystem().removeStorageListener(((LocalFile) file()).file(), listener);
                }
            });
        }
    }

    @Override
    public final boolean shouldFireStorageEvents() {
        long lastModifiedTime;
        synchronized (this) {
            lastModifiedTime = getLastModifiedTime();
        }

        // Compare the remembered time with the one currently on disk
        long currentLastModifiedTime = new File(getPath()).lastModified();

        // Any difference counts, newer or older. File.lastModified gives 0 for a missing file, so
        // a file remembered at 1000 that was deleted gives 1000 != 0 and reports a change.
        if (lastModifiedTime != currentLastModifiedTime) {
            if (LOG_DBG) {
                LOG.debug("Detect change " + formatTime(lastModifiedTime) + " != " + formatTime(currentLastModifiedTime));
            }
            return true;
        }

        if (LOG_DBG) {
            LOG.debug("No change " + formatTime(lastModifiedTime));
        }
        return false;
    }

    private final static String formatTime(long time) {
        // Prints the RFC 1123 form followed by the raw milliseconds in parentheses, for debug
        // output.
        return DateFormatUtil.formatRFC1123(new Date(time)) + " (" + time + ")";
    }
}
