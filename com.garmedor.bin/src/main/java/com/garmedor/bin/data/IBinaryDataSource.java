package com.garmedor.bin.data;

/**
 * Abstract binary base layer ({@code .bin viewer}/editor).
 *
 * <p>
 * A binary data source provides random access read operations on an underlying byte source.
 * The content is modeled as <em>offset-addressable</em> data, which is suitable for large files:
 * no full in-memory copy is required.
 * </p>
 *
 * <p>
 * <b>Typical implementations:</b>
 * </p>
 * <ul>
 *     <li>{@code FileChannelBinaryDataSource} (disk-backed random access via {@code FileChannel})</li>
 *     <li>{@code ByteSequenceBinaryDataSource} (adapter around an existing {@code IByteSequence})</li>
 *     <li>{@code MemoryBinaryDataSource} (backed by a {@code byte[]})</li>
 * </ul>
 *
 * <p>
 * <b>Threading / concurrency:</b><br>
 * Implementations should be safe for concurrent reads (e.g. random access {@code FileChannel}).
 * If an implementation is not thread-safe, it must document that clearly and callers must serialize reads.
 * </p>
 *
 * <p>
 * <b>Important:</b><br>
 * This interface represents the <em>base layer</em> only. Editing/saving (patch overlay, undo/redo, dirty state)
 * is separated into a higher-level model.
 * </p>
 *
 * <p>
 * <b>Errors:</b><br>
 * Implementations may throw unchecked exceptions (e.g. {@link java.io.UncheckedIOException}).
 * </p>
 */
public interface IBinaryDataSource
{
    /**
     * Returns the total size of the underlying binary data in bytes.
     *
     * <p>
     * The returned value is expected to be constant for the lifetime of the data source.
     * </p>
     *
     * @return the size of the data in bytes, always {@code >= 0}.
     */
    long size();

    /**
     * Reads up to {@code length} bytes starting at {@code offset}.
     *
     * <p><b>Contract:</b></p>
     * <ul>
     *     <li>{@code offset} must satisfy {@code 0 <= offset <= size()}.</li>
     *     <li>{@code length} must be {@code >= 0}.</li>
     *     <li>The returned array contains only the bytes that were actually read.</li>
     *     <li>If reading at or beyond EOF, the returned array may have length {@code 0}.</li>
     * </ul>
     *
     * @param offset start position in bytes.
     * @param length maximum number of bytes to read.
     * @return a byte array containing the read bytes (may be shorter than {@code length} at EOF).
     */
    byte[] read(long offset, int length);
}
