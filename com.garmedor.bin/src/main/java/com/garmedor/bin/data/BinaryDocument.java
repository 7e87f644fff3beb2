package com.garmedor.bin.data;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A byte oriented document that allows in-memory editing over a <b>fixed length</b> data source.
 *
 * <p>This document provides:</p>
 * <ul>
 *     <li>base binary data from an {@link IBinaryDataSource}</li>
 *     <li>an in-memory edit overlay ({@link BinaryEditModel})</li>
 *     <li>read access with overlay applied</li>
 *     <li>direct byte level editing ({@link #setByte(long, byte)})</li>
 *     <li>overlay behavior with automatic removal when a byte is reverted to original value</li>
 *     <li>revert operations (single byte or all)</li>
 *     <li>dirty state tracking</li>
 *     <li>listener notifications on changes</li>
 *     <li>in-place save (overwrites edited bytes on disk by writing the same size)</li>
 * </ul>
 *
 * <p><b>Fixed-length contract:</b> editing never changes the data length and save writes do not change the file length.
 * Therefore {@link #save(Path)} requires the save target file length to equal {@link #size()}.</p>
 *
 * <p>Notes:</p>
 * <ul>
 *     <li>This class does not require or depend on JavaFX.</li>
 *     <li>Notifications happen on the caller thread. The UI layer must dispatch to the FX thread if needed.</li>
 * </ul>
 */
public final class BinaryDocument implements IBinaryDataSource
{
    /**
     * The immutable base source that provides the original file content.
     */
    private final IBinaryDataSource source;

    /**
     * The in-memory edit overlay and edit history.
     */
    private final BinaryEditModel editModel;

    /**
     * Document listeners, notified on changes and dirty transitions.
     */
    private final List<BinaryDocumentListener> listeners = new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------------
    // Lifecycle / read access
    // ---------------------------------------------------------------------

    /**
     * Creates a new document for the given base source.
     *
     * @param source the base binary data source, must not be {@code null}.
     */
    public BinaryDocument(IBinaryDataSource source)
    {
        this.source = source;
        this.editModel = new BinaryEditModel(source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size()
    {
        return this.source.size();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This reads the base bytes from the source and applies the in-memory overlay (edits win).
     * </p>
     */
    @Override
    public byte[] read(long offset, int length)
    {
        // The source may return fewer bytes than asked near EOF, so the overlay is limited to
        // result.length and never indexes past the array.
        var result = this.source.read(offset, length);

        for (Map.Entry<Long, Byte> entry : this.editModel.editsInRange(offset, result.length).entrySet())
        {
            // Keys come from editsInRange starting at offset, so the difference lies in [0,
            // result.length) and fits in an int; for example, an edit at 1030 read from 1024 lands
            // at index 6.
            result[(int)(entry.getKey() - offset)] = entry.getValue();
        }

        return result;
    }

    /**
     * Returns the effective value of a single byte (edited value if present, otherwise the source value).
     *
     * @param offset the byte offset to read, 0-based.
     * @return the effective byte value at that offset.
     */
    public byte getByte(long offset)
    {
        // Checking the overlay first avoids a source read for edited bytes; getEditedByte would
        // throw if called on an unedited offset.
        if (this.editModel.isEdited(offset))
        {
            return this.editModel.getEditedByte(offset);
        }

        // A one-byte read at an offset inside the document yields one element; at offset == size()
        // the array may be empty and [0] throws.
        return this.source.read(offset, 1)[0];
    }

    // ---------------------------------------------------------------------
    // Editing
    // ---------------------------------------------------------------------

    /**
     * Sets a single byte at the given offset.
     *
     * <p>
     * If the new value equals the original source byte, the overlay entry is removed automatically
     * (same semantics as {@link BinaryEditModel}).
     * </p>
     *
     * <p>
     * If the value actually changes, all registered {@link BinaryDocumentListener}s are notified about the change.
     * In addition, {@link BinaryDocumentListener#dirtyChanged(boolean)} is notified if the dirty state changed.
     * </p>
     *
     * @param offset the byte offset to modify, 0-based.
     * @param value the new byte value.
     */
    public void setByte(long offset, byte value)
    {
        // Capture dirty state before the modification.
        var wasDirty = this.editModel.isDirty();

        // Determine whether the value effectively changes.
        var before = getByte(offset);

        // The model itself skips unchanged values, so no undo entry is recorded when before equals
        // value.
        this.editModel.setByte(offset, value);

        // Listeners hear only about real changes; an equal value leaves the overlay, the history
        // and the dirty state untouched.
        if (before != value)
        {
            fireByteChanged(offset);
            // The dirty flag flips only on the first edit or when the last overlay entry
            // disappears, so most edits fire no dirtyChanged.
            notifyDirtyIfChanged(wasDirty);
        }
    }

    /**
     * Reverts a previously edited byte back to its base source value.
     *
     * <p>
     * If the offset is not edited, nothing happens.
     * </p>
     *
     * @param offset the byte offset to revert.
     */
    public void revertByte(long offset)
    {
        // Avoid wasted work/notifications when there is nothing to revert.
        if (!this.editModel.isEdited(offset))
        {
            // Reverting an unedited byte would otherwise push a no-op undo entry and notify
            // listeners for nothing.
            return;
        }

        var wasDirty = this.editModel.isDirty();
        // The model records the revert as an ordinary edit, so it can itself be undone.
        this.editModel.revertByte(offset);

        fireByteChanged(offset);
        notifyDirtyIfChanged(wasDirty);
    }

    /**
     * Reverts all edits and clears all undo/redo history.
     */
    public void revertAll()
    {
        var wasDirty = this.editModel.isDirty();
        // No byteChanged is fired for the cleared offsets; listeners relying only on byteChanged
        // must repaint when they get dirtyChanged(false).
        this.editModel.revertAll();
        notifyDirtyIfChanged(wasDirty);
    }

    // ---------------------------------------------------------------------
    // State / queries
    // ---------------------------------------------------------------------

    /**
     * Returns {@code true} if there are any pending edits.
     *
     * @return {@code true} if dirty, otherwise {@code false}.
     */
    public boolean isDirty()
    {
        return this.editModel.isDirty();
    }

    /**
     * Returns the number of currently edited bytes.
     *
     * @return the count of edited bytes.
     */
    public long getEditedCount()
    {
        return this.editModel.getEditedCount();
    }

    // ---------------------------------------------------------------------
    // Undo / redo
    // ---------------------------------------------------------------------

    /**
     * Returns {@code true} if an undo operation is possible.
     *
     * @return {@code true} if undo is available, otherwise {@code false}.
     */
    public boolean canUndo()
    {
        return this.editModel.canUndo();
    }

    /**
     * Returns {@code true} if a redo operation is possible.
     *
     * @return {@code true} if redo is available, otherwise {@code false}.
     */
    public boolean canRedo()
    {
        return this.editModel.canRedo();
    }

    /**
     * Undoes the latest set-byte operation if available.
     */
    public void undo()
    {
        var wasDirty = this.editModel.isDirty();

        var edit = this.editModel.undo();
        // A null edit means the stack was empty; no listener is notified then.
        if (edit != null)
        {
            // The offset is the same for undo and redo, so one byteChanged covers either
            // direction.
            fireByteChanged(edit.offset);
            notifyDirtyIfChanged(wasDirty);
        }
    }

    /**
     * Redoes the last undone operation if available.
     */
    public void redo()
    {
        var wasDirty = this.editModel.isDirty();

        var edit = this.editModel.redo();
        if (edit != null)
        {
            fireByteChanged(edit.offset);
            notifyDirtyIfChanged(wasDirty);
        }
    }

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------

    /**
     * Persists all edited bytes in-place to the given target file by writing the same size.
     *
     * <p>
     * Uses {@code RandomAccessFile} seek/write and forces data to disk via {@code FileDescriptor#sync()}.
     * </p>
     *
     * <p><b>Fixed-length contract:</b><br>
     * Save is only allowed if the current target length equals {@link #size()}. This ensures that the current overlay
     * offsets remain valid.</p>
     *
     * @param path the file path to write to, must not be {@code null}.
     * @throws IOException if the target fails validation or cannot be written or flushed.
     */
    public void save(Path path) throws IOException
    {
        // Frozen copy ensures a stable snapshot of edits during the I/O loop, even if the overlay
        // changes afterwards.
        NavigableMap<Long, Byte> edits = this.editModel.frozenCopy();
        // With no edits the target file is not opened or validated at all, so even a missing path
        // returns silently.
        if (edits.isEmpty())
        {
            return;
        }

        // Enforce fixed-length semantics (no offset remapping required).
        validateSaveTarget(path);

        // Mode "rw" would create a missing file, which is why validation must run first.
        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw"))
        {
            for (Map.Entry<Long, Byte> entry : edits.entrySet())
            {
                // Only edited offsets are written; all other bytes on disk are left as they are,
                // so the file must hold the same base content for the result to match the
                // document.
                raf.seek(entry.getKey());
                // RandomAccessFile.write(int) writes the low 8 bits; masking keeps a negative byte
                // such as -1 as 0xFF.
                raf.write(entry.getValue() & 0xFF);
            }

            // Forces the written bytes to the storage device before the file is closed; the
            // overlay is kept afterwards, so the document stays dirty after save.
            raf.getFD().sync();
        }
    }

    /**
     * Validates that the save target is suitable for in-place fixed-size persistence.
     *
     * @param path the target path.
     * @throws IOException if the target is not a regular file, not writable or its length differs from the current
     *                     document size.
     */
    private void validateSaveTarget(Path path) throws IOException
    {
        if (!Files.isRegularFile(path))
        {
            throw new IOException("Save target is not a regular file: " + path);
        }

        var onDisk = Files.size(path);
        // The length is compared with the base source, which equals size() because editing never
        // changes length.
        var expected = this.source.size();
        if (onDisk != expected)
        {
            throw new IOException("Save target length " + onDisk
                    + " does not match document length " + expected
                    + " (fixed-length editing): " + path);
        }

        if (!Files.isWritable(path))
        {
            throw new IOException("Save target is read-only: " + path);
        }
    }

    // ---------------------------------------------------------------------
    // Snapshot
    // ---------------------------------------------------------------------

    /**
     * Creates a snapshot of the current document state (base source + frozen overlay).
     *
     * @return a new snapshot.
     */
    public BinaryDocumentSnapshot snapshot()
    {
        // The snapshot copies the overlay but shares the source, so later edits do not show
        // through it.
        return new BinaryDocumentSnapshot(this.source, this.editModel.frozenCopy());
    }

    // ---------------------------------------------------------------------
    // Listener handling
    // ---------------------------------------------------------------------

    /**
     * Adds a listener receiving document change and dirty state callbacks.
     *
     * @param listener the listener to add.
     */
    public void addListener(BinaryDocumentListener listener)
    {
        this.listeners.add(listener);
    }

    /**
     * Removes a previously added listener.
     *
     * @param listener the listener to remove.
     */
    public void removeListener(BinaryDocumentListener listener)
    {
        this.listeners.remove(listener);
    }

    /**
     * Notifies listeners that a byte at the given offset has changed.
     *
     * @param offset the modified offset.
     */
    private void fireByteChanged(long offset)
    {
        for (var l : this.listeners)
        {
            l.byteChanged(offset);
        }
    }

    /**
     * Notifies listeners if the dirty state changed.
     *
     * <p>
     * This method is called after any operation that may affect dirty state.
     * It only triggers {@link BinaryDocumentListener#dirtyChanged(boolean)} when
     * dirty changes compared to {@code wasDirty}.
     * </p>
     *
     * @param wasDirty dirty state before the operation.
     */
    private void notifyDirtyIfChanged(boolean wasDirty)
    {
        boolean isDirty = this.editModel.isDirty();

        if (wasDirty != isDirty)
        {
            for (var l : this.listeners)
            {
                // Every listener receives the new state, not the old one.
                l.dirtyChanged(isDirty);
            }
        }
    }
}
