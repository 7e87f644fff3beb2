package com.garmedor.image.internal;

import com.garmedor.Doc;
import com.garmedor.DocType;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.CachedInputStreamSynchronizer;
import com.norvabex.io.ContentType;
import com.norvabex.io.StreamUtil;
import com.norvabex.io.TempFileBoss;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class ImageDoc extends Doc implements IDataProvider {

    /** Application logger. */
    private static final Logger LOG = LoggerFactory.getLogger(ImageDoc.class);

    /**
     * whether to share one cached copy of VFS content between streams
     */
    private static final boolean USE_CIS_SYNCER = ("true".equalsIgnoreCase(
            System.getProperty("com.garmedor.image.synchronizer", "true")));

    /**
     * Created lazily once per document and shared by every stream obtained later; guarded by this.
     */
    private CachedInputStreamSynchronizer cisSyncer = null;

    /**
     * Construct a single image input
     * 
     * @param dDoc
     *            Parent diff doc
     * @param role
     *            The role of this input
     * @param resource
     *            Resource object
     * @param cType
     *            Content type
     */
    public ImageDoc(IDeltaDoc dDoc, Role role, IResource resource,
            ContentType cType) {

        super(dDoc, role, resource, cType);

        if (LOG.isInfoEnabled()) {
            LOG.info("Create input '" + role + "' with resource: '"
                    + resource + "'");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {

        // Close the synchronizer if used.
        if (USE_CIS_SYNCER) {
            // Closed but not reset to null, so a call to obtainDataSource after dispose still
            // returns the closed synchronizer.
            synchronized (this) {
                // Dispose shared cached data
                if (cisSyncer != null) {
                    StreamUtil.closeSilently(cisSyncer);
                }
            }
        }
        super.dispose();
    }

    /**
     * PDF content is handled as an image document.
     */
    @Override
    public DocType docType() {

        return (contentType() == ContentType.PDF) ? DocType.IMAGE
                : super.docType();
    }

    /**
     * Delegates to {@link Doc#hasResource()}.
     */
    @Override
    public boolean hasData() {

        return hasResource();
    }

    /**
     * Translate to a stream or file object. This depends on the protocol type, if
     * it can be delivered as file use that, otherwise provide a stream.
     * 
     * @return File or InputStream object
     * 
     * @throws IOException
     *             Failed to create stream
     */
    @Override
    public Object obtainDataSource() throws IOException {

        if (!hasData()) {
            throw new IOException("No resource set");
        }

        IResource resource = resource();
        Object dataSource;
        String uri = resource.getUri();
        if (!VfsUtil.hasVfsScheme(uri)) {
            // A URI without a VFS scheme is treated as a local file path.
            dataSource = new File(uri);
        } else if (resource instanceof IPersistableResource) {
            // We need a stream
            InputStream stream = null;
            InputStream cachedStream = null;
            CachedInputStreamSynchronizer cis;
            if (USE_CIS_SYNCER) {
                cis = null;
                synchronized (this) {
                    cis = cisSyncer;
                }

                if (cis == null) {
                    // The stream is opened outside the lock so a slow open does not block other
                    // readers; losing the race closes it again.
                    stream = resource.file().createInputStream(true);

                    boolean close = false;

                    // Create the shared data instance, need to synchronize
                    // reading of data back, otherwise we will read multiple
                    // copies.
                    try {
                        synchronized (this) {
                            if (cisSyncer == null) {
                                // The -1 argument is passed as given to the synchronizer; its
                                // meaning lies in that class.
                                cisSyncer = new CachedInputStreamSynchronizer(
                                        stream, TempFileBoss.getInstance(), -1);
                                cis = cisSyncer;
                                if (LOG.isInfoEnabled()) {
                                    LOG.info(
                                            "Create Cached input stream synchronizer");
                                }
                            } else {
                                close = true;
                            }
                        }
                    } catch (IOException ex) {
                        // On failure the open stream is kept and returned directly below as the
                        // fallback.
                        LOG.error(
                                "Failed to create cached stream from " + resource,
                                ex);
                    }
                    if (close) {
                        // Another thread created the synchronizer meanwhile
                        LOG.warn("2 threads created input stream");
                        StreamUtil.closeSilently(stream);
                        stream = null;
                    }
                }

                if (cis != null) {
                    // Create a synchronized stream
                    cachedStream = cis.createStream();
                }
            }

            if (cachedStream != null) {
                dataSource = cachedStream;
            } else {
                // Reached when the synchronizer is off or the losing thread closed its stream, so
                // a fresh plain stream is opened.
                if (stream == null) {
                    // Fall back to a plain stream.
                    stream = resource.file().createInputStream(true);
                }
                dataSource = stream;
            }
        } else {
            throw new IOException("Cannot acquire file content");
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("+ Create source from resource '" + resource + "': "
                    + dataSource);
        }
        return dataSource;
    }
}
