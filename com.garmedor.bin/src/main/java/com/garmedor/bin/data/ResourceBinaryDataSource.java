package com.garmedor.bin.data;

import com.garmedor.bin.internal.BinViewerDebug;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Opens an {@link IBinaryDataSource} for an arbitrary {@link com.garmedor.resources.IResource}.
 *
 * <p>When the resource is file-backed (path points to a local regular file), a {@link FileChannelBinaryDataSource}
 * is used for random access. Otherwise the resource bytes are loaded via {@link IPersistableResource} into a
 * {@link ByteSequenceBinaryDataSource}.</p>
 */
public final class ResourceBinaryDataSource implements IBinaryDataSource, AutoCloseable
{
    private final IBinaryDataSource delegate;
    /**
     * Null when the delegate owns nothing that needs closing, such as an in-memory sequence.
     */
    private final AutoCloseable closeable;

    private ResourceBinaryDataSource(IBinaryDataSource delegate, AutoCloseable closeable)
    {
        this.delegate = delegate;
        this.closeable = closeable;
    }

    /**
     * Creates a source for the given resource.
     *
     * @param resource resource to read, must not be {@code null}.
     */
    public static ResourceBinaryDataSource open(IResource resource) throws IOException
    {
        if (resource == null)
        {
            throw new IOException("Resource is null");
        }

        var localPath = localFilePath(resource);
        // A local regular file is read through a channel so it is never loaded whole into memory.
        if (localPath != null)
        {
            BinViewerDebug.log("ResourceBinaryDataSource: FileChannel path=" + localPath);
            var channel = new FileChannelBinaryDataSource(localPath);
            // The channel source is both the delegate and the resource to close, so closing this
            // object closes the file.
            return new ResourceBinaryDataSource(channel, channel);
        }

        if (resource instanceof IPersistableResource persistable)
        {
            BinViewerDebug.log("ResourceBinaryDataSource: load bytes uri=" + resource.getUri());
            // Non-file resources are loaded completely into memory.
            var sequence = persistable.load(null, null);
            if (sequence == null)
            {
                throw new IOException("No content loaded for: " + resource.getUri());
            }

            var memory = new ByteSequenceBinaryDataSource(sequence);
            return new ResourceBinaryDataSource(memory, null);
        }

        throw new IOException("Cannot read binary content from resource: " + resource.getUri());
    }

    /**
     * @return local file path for file-backed resources, or {@code null}.
     */
    private static Path localFilePath(IResource resource)
    {
        String path = resource.getPath();
        if (path == null || path.isEmpty())
        {
            return null;
        }

        var p = Paths.get(path);
        // Directories, missing paths and other non-regular files return null, so the persistable
        // route is tried instead.
        return Files.isRegularFile(p) ? p.toAbsolutePath() : null;
    }

    @Override
    public long size()
    {
        return this.delegate.size();
    }

    @Override
    public byte[] read(long offset, int length)
    {
        return this.delegate.read(offset, length);
    }

    @Override
    public void close() throws IOException
    {
        if (this.closeable != null)
        {
            try
            {
                this.closeable.close();
            }
            catch (IOException e)
            {
                // IOException is passed on unchanged; only other exception types are wrapped, to
                // keep the close signature to IOException.
                throw e;
            }
            catch (Exception e)
            {
                throw new IOException("Failed to close binary data source", e);
            }
        }
    }
}
