package com.garmedor.bin.data;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Overlay-based model for in-memory byte edits.
 *
 * <p>
 * The original binary data is immutable and accessed through an {@link IBinaryDataSource}.
 * All edits are stored in a sparse overlay (offset → byte), which is merged on read.
 * </p>
 *
 * <p>
 * This design keeps memory usage proportional to the number of edits rather than file size.
 * </p>
 */
public final class BinaryEditModel
{
    /**
     * The immutable source (backing) to query original values when needed.
     */
    private final IBinaryDataSource original;

    /**
     * Edited bytes overlay (offset → new byte value).
     *
     * <p>
     * This map is ordered (TreeMap) which allows efficient range queries for reads.
     * </p>
     */
    private final TreeMap<Long, Byte> editedBytes = new TreeMap<>();

    /**
     * Undo/redo stacks record individual transitions (oldValue → newValue).
     */
    private final Deque<BinaryEdit> undoStack = new ArrayDeque<>();
    /**
     * Both stacks push and pop at the head, so the newest transition is always undone or redone
     * first.
     */
    private final Deque<BinaryEdit> redoStack = new ArrayDeque<>();

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    public BinaryEditModel(IBinaryDataSource original)
    {
        this.original = original;
    }

    // ---------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------

    /**
     * Returns true if the given offset has a pending overlay value.
     */
    public boolean isEdited(long offset)
    {
        return this.editedBytes.containsKey(offset);
    }

    /**
     * Returns the edited byte at the given offset.
     *
     * @throws IllegalArgumentException if the offset is not edited
     */
    public byte getEditedByte(long offset)
    {
        var b = this.editedBytes.get(offset);
        if (b == null)
        {
            // Callers must check isEdited first; there is no fallback to the source here.
            throw new IllegalArgumentException("offset " + offset + " is not edited");
        }
        return b;
    }

    // ---------------------------------------------------------------------
    // Editing
    // ---------------------------------------------------------------------

    /**
     * Sets a single byte value in the overlay.
     *
     * <p>
     * If the new value equals the original source value, the overlay entry is removed
     * (so the byte becomes "unedited" again).
     * </p>
     *
     * <p>
     * The transition is recorded as an undoable edit and clears the redo stack.
     * </p>
     */
    public void setByte(long offset, byte value)
    {
        // Read the original value exactly once (used both for change-detection and overlay cleanup).
        byte originalByte = this.original.read(offset, 1)[0];

        // Determine the current effective value:
        // - if an overlay edit exists, use it
        // - otherwise, base it on the original value
        byte currentValue = this.editedBytes.containsKey(offset) ? this.editedBytes.get(offset) : originalByte;

        // No change -> nothing to do.
        if (currentValue == value)
        {
            // Returning before the push keeps no-op writes out of the undo history and leaves the
            // redo stack intact.
            return;
        }

        // Update the overlay (may remove the entry if value reverts to original).
        putOverlay(offset, value, originalByte);

        // Record the transition for undo/redo.
        // Any new edit invalidates the redo history (standard linear undo/redo behavior).
        this.undoStack.push(new BinaryEdit(offset, currentValue, value));
        // After undo then a fresh edit, the undone transitions can no longer be redone.
        this.redoStack.clear();
    }

    /**
     * Reverts an edited byte back to its original source value.
     *
     * <p>
     * This is implemented by delegating to {@link #setByte(long, byte)}.
     * After the revert, the byte is no longer edited (overlay entry removed).
     * </p>
     */
    public void revertByte(long offset)
    {
        // Without this check a revert of an unedited byte would still reach setByte, which returns
        // early, but the source read is skipped here.
        if (!this.editedBytes.containsKey(offset))
        {
            return;
        }

        byte originalByte = this.original.read(offset, 1)[0];

        // This will record a new edit (edited -> original) and remove the overlay entry.
        setByte(offset, originalByte);
    }

    /**
     * Reverts all edits and clears the undo/redo history.
     */
    public void revertAll()
    {
        // Overlay and history are cleared together; keeping the stacks would let undo reapply
        // transitions whose old values no longer match the effective bytes.
        this.editedBytes.clear();
        this.undoStack.clear();
        this.redoStack.clear();
    }

    /**
     * Returns true if there are pending overlay edits.
     */
    public boolean isDirty()
    {
        return !this.editedBytes.isEmpty();
    }

    /**
     * Returns the number of overlay entries (edited bytes).
     */
    public long getEditedCount()
    {
        return this.editedBytes.size();
    }

    // ---------------------------------------------------------------------
    // Undo / Redo
    // ---------------------------------------------------------------------

    /**
     * Returns true if undo is possible.
     */
    public boolean canUndo()
    {
        return !this.undoStack.isEmpty();
    }

    /**
     * Returns true if redo is possible.
     */
    public boolean canRedo()
    {
        return !this.redoStack.isEmpty();
    }

    /**
     * Undoes the last set-byte operation (if available).
     *
     * @return the applied edit (after undo), or null if nothing to undo
     */
    public BinaryEdit undo()
    {
        if (this.undoStack.isEmpty())
        {
            return null;
        }

        var edit = this.undoStack.pop();
        // The same edit object moves between stacks, so repeated undo/redo alternates between
        // oldValue and newValue.
        this.redoStack.push(edit);

        // Apply the old value of the transition (restore old state).
        // If this reverts to the original value, overlay cleanup happens inside putOverlay().
        byte originalByte = this.original.read(edit.offset, 1)[0];
        // Restoring oldValue goes through putOverlay, so an edit whose old value was the source
        // byte removes the entry instead of storing it.
        putOverlay(edit.offset, edit.oldValue, originalByte);

        return edit;
    }

    /**
     * Redoes the last undone operation (if available).
     *
     * @return the applied edit (after redo), or null if nothing to redo
     */
    public BinaryEdit redo()
    {
        if (this.redoStack.isEmpty())
        {
            return null;
        }

        var edit = this.redoStack.pop();
        this.undoStack.push(edit);

        // Re-apply the "newValue" of the transition.
        byte originalByte = this.original.read(edit.offset, 1)[0];
        // If newValue equals the source byte, for example a revert being redone, the entry is
        // removed again.
        putOverlay(edit.offset, edit.newValue, originalByte);

        return edit;
    }

    // ---------------------------------------------------------------------
    // Internal helpers (package-private)
    // ---------------------------------------------------------------------

    /**
     * Returns all edited entries in the requested range.
     *
     * <p>
     * Used by higher layers to apply overlay on block reads.
     * </p>
     */
    NavigableMap<Long, Byte> editsInRange(long fromOffset, int length)
    {
        if (length == 0)
        {
            // An empty range avoids subMap(x, true, x, false), which would only give an empty view
            // anyway.
            return Collections.emptyNavigableMap();
        }

        // The result is a live view of the overlay, not a copy; callers must finish with it before
        // the overlay changes.
        return this.editedBytes.subMap(fromOffset, true, fromOffset + length, false);
    }

    /**
     * Returns an immutable frozen copy of the overlay.
     *
     * <p>
     * Used for snapshotting and persistence (save).
     * </p>
     */
    NavigableMap<Long, Byte> frozenCopy()
    {
        // The TreeMap copy detaches the result from later edits; the unmodifiable wrapper stops
        // callers from changing it.
        return Collections.unmodifiableNavigableMap(new TreeMap<>(this.editedBytes));
    }

    // ---------------------------------------------------------------------
    // Private helpers
    // ---------------------------------------------------------------------

    /**
     * Applies an overlay value or removes it if it equals the original source byte.
     *
     * <p>
     * This method implements the core invariant of the overlay design:
     * the overlay stores only bytes that differ from the underlying source.
     * </p>
     *
     * @param offset       the byte offset
     * @param value        the target value (may or may not equal originalByte)
     * @param originalByte the byte value from the source at the given offset
     */
    private void putOverlay(long offset, byte value, byte originalByte)
    {
        // Keeping only differing bytes makes isDirty and getEditedCount exact: a byte changed and
        // changed back counts as unedited.
        if (value == originalByte)
        {
            // If we "edit" back to the original value, remove the overlay entry to keep the model compact.
            this.editedBytes.remove(offset);
        }
        else
        {
            this.editedBytes.put(offset, value);
        }
    }
}
