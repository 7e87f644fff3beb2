/*
 * File-backed resource that streams or fully loads a file's bytes, writes new content from an
 * input stream, and chooses an icon and content type for the file. load reads the file into a
 * ByteBuffer, or reads the symbolic link's own data when links are not followed. getContents uses
 * load for a resource with no parent and a direct buffered stream otherwise. save lifts the
 * read-only and hidden flags for the duration of a write, copies the stream in chunks through a
 * per-thread buffer while reporting progress, then restores the flags and refreshes the file info.
 */
package com.garmedor.resources;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.IStreamContentAccessor;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.InputStreamUtil;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.ByteBuffer;
import com.norvabex.io.ByteSequenceInputStream;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.norvabex.io.IByteSequence;
import com.norvabex.io.IFile;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.io.IStreamProvider;
import com.norvabex.io.StreamUtil;
import com.norvabex.io.UriInfoKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public abstract class FileResource extends Resource implements IStreamProvider, IStreamContentAccessor {

    /**
     * Each thread gets one 64 KiB array that every save on that thread reuses, so concurrent saves
     * never share it and no save allocates its own.
     */
    private static final ThreadLocal<byte[]> buffer = ThreadLocal.withInitial(() -> new byte[64 * 1024]);
    /**
     * Computed once from the bounds of the generic file image, then used by every instance as the
     * size passed to the extension image lookup.
     */
    private static Point szImage;

    public static Point getImageSize() {

        if (szImage == null) {

            Rectangle rcImage = ImageCache.getImage(ImageConst.FILE()).getBounds();
            szImage = new Point(rcImage.width, rcImage.height);
        }
        return szImage;
    }

    /**
     * Never null; an unknown type is replaced once contentType runs detection.
     */
    private ContentType cType;

    public FileResource(IFile file, FolderResource parent, ContentType cType, boolean followLinks) {

        super(file, parent, followLinks);

        if (cType == null) {
            throw new NullPointerException("cType");
        }
        this.cType = cType;
    }

    @Override
    public ContentType contentType() throws IOException {

        // Detection runs only for an unknown type, and a detected known type is cached so later
        // calls skip it.
        if (cType.isUnknown()) {

            cType = App.instance().contentTypeBoss().detectType(this);
        }

        return cType;
    }

    @Override
    public InputStream createInputStream(boolean buffered) throws IOException {

        return file().createInputStream(buffered);
    }

    public OutputStream createOutputStream(boolean buffered) throws IOException {

        return file().createOutputStream(buffered);
    }

    @Override
    public InputStream getContents() throws IOException {

        // A parentless resource returns its fully loaded content, which follows load's rule for
        // symbolic links; other resources stream the file directly.
        if (getParent() == null) {

            IByteSequence contents = load(null, null);

            return new ByteSequenceInputStream(contents);

        } else {

            return file().createInputStream(true);
        }
    }

    @Override
    public String getExtension() {

        return FileUtil.getExtension(getName());
    }

    @Override
    public final Image getImage() {

        String extension = getExtension();
        FileUtil.ProgramInfo pi = FileUtil.getImageFromExtension(extension, getImageSize());
        // Overlay flags for an unreadable file and for a symbolic link are applied to whichever
        // image is chosen below, falling back to the generic file image when no image exists for
        // the extension.
        EnumSet<ImageCache.Type> types = EnumSet.noneOf(ImageCache.Type.class);

        if (!file().isReadable()) {
            types.add(ImageCache.Type.NO_PERMISSION);
        }

        if (file().isSymbolicLink()) {
            types.add(ImageCache.Type.SYM_LINK);
        }

        if (pi != null) {
            return ImageCache.getProcessedImage(pi.image, extension, types);
        } else {
            return ImageCache.getProcessedImage(ImageConst.FILE(), types);
        }
    }

    @Override
    public String getName() {

        return file().getName();
    }

    @Override
    public long getSize() {

        return file().size();
    }

    @Override
    public FileType getType() {

        return FileType.FILE;
    }

    @Override
    public IByteSequence load(String uri, IProgressMonitor pm) throws IOException {

        IFileSystem fs = IO.fileSystem();

        // when links are not followed, the link data itself is the content
        boolean readLink = fs.isReadSymbolicLinkSupported() && !followLinks() && isSymbolicLink();
        byte[] bytes;
        int blockSize;
        int size;

        if (readLink) {

            bytes = fs.readSymbolicLinkData(file().getPath());
            size = bytes.length;

        } else {

            bytes = null;
            size = (int)file().size();
        }

        blockSize = size;
        // The block size is the content size capped at 64 KiB, and 64 KiB is also used when the
        // size is zero or negative: a 200-byte file gives 200, while an empty file or a 1 MiB file
        // gives 65536.
        if (blockSize <= 0 || blockSize > 64 * 1024) {
            blockSize = 64 * 1024;
        }

        // A negative size is clamped to 0 before it is passed to ByteBuffer.
        if (size <= 0) {
            size = 0;
        }

        ByteBuffer byteBuffer = new ByteBuffer(blockSize, size);
        if (readLink) {

            byteBuffer.append(bytes, 0, bytes.length);

        } else {

            InputStream is = file().createInputStream(true);
            try {

                InputStreamUtil.readStream(is, byteBuffer);

            } finally {

                // The stream is closed even if reading throws, and errors from closing are
                // swallowed.
                StreamUtil.closeSilently(is);
            }
        }

        return byteBuffer;
    }

    @Override
    public void renameTo(String name, Map<UriInfoKey, Object> uriProps, boolean move) throws IOException {

        // The capability check runs before the file is touched.
        Capability.FOLDER_FILE_OPS.checkExecutableIO();

        file().renameTo(name, uriProps, move);
    }

    @Override
    public long resourceForkSize() {

        return file().resourceForkSize();
    }

    @Override
    public boolean save(String path, InputStream is, IProgressMonitor pm) throws IOException {

        // A null monitor is replaced so the copy loop can always call it, and the SubMonitor gets
        // an UNKNOWN total because the stream's length is not known.
        final IProgressMonitor rootPm = pm != null ? pm : new NullProgressMonitor();
        final SubMonitor safePm = SubMonitor.convert(rootPm, IProgressMonitor.UNKNOWN);
        OutputStream outStream = null;
        try {

            boolean toRestoreAttrs = false;
            if (!isWritable()) {

                // The result of setWritable(true) decides whether setWritable(false) runs in the
                // finally block below.
                toRestoreAttrs = setWritable(true);
            }

            boolean hidden = isHidden();
            if (hidden) {

                // The hidden flag is cleared before the output is opened and set again in the
                // finally block, even when the copy fails or is cancelled.
                setHidden(false);
            }
            
            try {

                outStream = file().createOutputStream(true);
                byte[] buf = buffer.get();
                int bytesRead;
                while ((bytesRead = is.read(buf)) != -1) {

                    outStream.write(buf, 0, bytesRead);

                    // Cancellation is checked after each chunk is written, so a cancelled save
                    // returns false and keeps the chunks already written; the finally blocks still
                    // restore the flags, close the stream and refresh the info.
                    if (safePm.isCanceled()) {

                        return false;
                    }

                    // Each chunk counts as one work unit, and an ISyncProgressMonitor also
                    // receives the number of bytes in that chunk.
                    safePm.worked(1);
                    if (rootPm instanceof ISyncProgressMonitor) {

                        ((ISyncProgressMonitor)rootPm).bytesTransferred(bytesRead);
                    }
                }

            } finally {
                
                // restore the attributes changed to allow writing
                if (toRestoreAttrs) {
                    
                    setWritable(false);
                }
                
                if (hidden) {
                    
                    setHidden(true);
                }
            }

        } finally {

            try {

                StreamUtil.closeSilently(outStream);

            } finally {

                // Runs after the stream is closed, so the refreshed info reflects the written
                // content.
                updateFileInfo();
            }

            safePm.done();
        }
        return true;
    }

    @Override
    public void setSize(long size) {

        // Always throws, because a file's size cannot be set directly through this class.
        throw new UnsupportedOperationException("com.garmedor.resources.FileResource#setSize");
    }

}
