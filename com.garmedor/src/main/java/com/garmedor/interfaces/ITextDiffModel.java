package com.garmedor.interfaces;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.text.MergeOp;
import com.norvabex.IAsyncResult;
import com.norvabex.eclipse.util.Goto;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;

/**
 * Represents text or binary delta model.
 *
 */
public interface ITextDiffModel extends IDiffModel {
    /**
     * DelayFire lets the selection change be announced later instead of at once.
     */
    void selectDelta(DiffRange delta, boolean viewable, boolean delayFire);

    DiffRange getSelected();

    List<DiffRange> getDeltas();

    /**
     * The asc flag picks ascending or descending document order.
     */
    List<DiffRange> getDeltas(boolean asc);

    /**
     * Returns the deltas excluding pseudo conflicts.
     * 
     * @return deltas excluding pseudo conflicts.
     */
    List<DiffRange> getTrueDiffs();

    /**
     * Returns whether this has at least one delta that isn't a pseudo conflict.
     * 
     * @return true if has a true delta and false if not
     */
    boolean hasTrueDiffs();

    /**
     * Recomputes deltas for diff model.
     */
    void computeDeltas();

    /**
     * Computes inline deltas for the given range.
     * 
     * @param dirty
     *            delta range to compute inline deltas for
     */
    Collection<DiffRange> computeInlineDeltas(DiffRange dirty);

    ITextDiffDoc deltaDoc();

    Set<DiffRange> getDeltasOfKind(final Delta.Kind deltaKind);

    boolean shouldShowPseudoConflicts();

    /**
     * Deletes all ranges for the given (deletion) roles.
     *
     */
    void deleteText(List<DiffRange> ranges, Set<Role> roles,
            IProgressMonitor monitor) throws BadLocationException;

    /**
     * Copies the listed ranges from source to destination using the given merge operation.
     */
    void merge(MergeOp op, List<DiffRange> range, Role source, Role destination, IProgressMonitor monitor)
            throws BadLocationException;

    /**
     * This is a gotoDelta method specifically for text viewers' delta goto. <b>This
     * is not the gotoDelta method for structure viewers' delta goto.</b>
     *
     * @param goal
     *            where to go
     * @param wrap
     *            whether to wrap around
     * @param kinds
     *            set of delta kinds
     * @param pivot
     *            pivot point to go relative to; may be null
     * @return true if goal reached and false otherwise
     */
    boolean gotoDelta(Goto goal, boolean wrap, Set<com.garmedor.Delta> kinds, DiffRange pivot);

    /**
     * Starts delta computation and returns a handle to wait on the result.
     */
    IAsyncResult beginGetDeltas();

    /**
     * {@link DiffRange}
     *
     */
    IAsyncResult beginGetInlineDeltas(DiffRange range);
}
