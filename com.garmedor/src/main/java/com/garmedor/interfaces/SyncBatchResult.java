package com.garmedor.interfaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable result of a {@link ISyncOperation} batch apply
 * ({@code applyBatch}), reporting which nodes were touched and which
 * failed.
 * <p>
 * A sync operation treats <b>failures as data</b>, never as thrown
 * exceptions: {@code applyBatch} applies nodes best-effort. A
 * per-item failure (a node that could not be synced) is dataified into
 * {@link SyncBatchResult} rather than escaping as an exception and
 * aborting the rest of the batch - the user is told the sync applied
 * only a subset, with the failures attributed so any follow-up marking
 * stays sane.
 * </p>
 * <dl>
 * <dt>{@link #affected()}</dt>
 * <dd>Always non-{@code null} and never {@code null}-containing,
 *     insertion-ordered. A sync that applied nothing yields an empty
 *     set.</dd>
 * <dt>{@link #failures()}</dt>
 * <dd>Read-only and never {@code null}; elements may not be
 *     {@code null}. Empty when the batch applied completely.</dd>
 * </dl>
 *
 * @see ISyncOperation
 */
public final class SyncBatchResult
{
    /**
     * A single failed component of a sync operation. The operation is
     * best-effort: one bad item is dataified as a failure so the rest
     * of the batch still applies. There are two failure shapes,
     * discriminated by {@link #isPhaseFailure()}:
     *
     * <ul>
     * <li><b>Per-node</b> ({@link #isPhaseFailure()} {@code false},
     *     {@link #node()} set): this one node could not be
     *     synced.</li>
     * <li><b>Phase / program-fault</b> ({@link #isPhaseFailure()}
     *     {@code true}, {@link #node()} {@code null}): a per-phase
     *     precondition did not hold. No node can be attributed to
     *     this.</li>
     * </ul>
     *
     * @see SyncBatchResult#failures()
     */
    public static final class ItemFailure
    {
        private final IDiffNode node;
        private final String detail;
        private final Throwable cause;

        private ItemFailure(IDiffNode node, String detail, Throwable cause)
        {
            this.node = node;
            this.detail = detail;
            this.cause = cause;
        }

        /**
         * Creates a per-node failure.
         *
         * @param node   the node that could not be synced; must not be
         *               {@code null}.
         * @param detail a short human-readable reason (may be
         *               {@code null} when only the cause is known).
         * @param cause  the underlying failure (may be {@code null}).
         * @return a per-node {@link ItemFailure}.
         *
         * @throws NullPointerException if {@code node} is {@code null}.
         */
        public static ItemFailure forNode(IDiffNode node, String detail,
                Throwable cause)
        {
            Objects.requireNonNull(node, "node"); //$NON-NLS-1$

            return new ItemFailure(node, detail, cause);
        }

        /**
         * Creates a phase / program-fault failure (no attributable
         * node).
         *
         * @param detail a short human-readable reason (may be
         *               {@code null} when only the cause is known).
         * @param cause  the underlying failure, or {@code null} when
         *               the phase failure carries no underlying
         *               exception.
         * @return a phase {@link ItemFailure}.
         */
        public static ItemFailure forPhase(String detail, Throwable cause)
        {
            return new ItemFailure(null, detail, cause);
        }

        /**
         * Creates a phase / program-fault failure (no attributable node, no
         * underlying exception). Equivalent to {@code forPhase(detail, null)}.
         *
         * @param detail a short human-readable reason; may be {@code null}.
         * @return a phase {@link ItemFailure}.
         */
        public static ItemFailure forPhase(String detail)
        {
            return forPhase(detail, null);
        }

        /**
         * Whether this is a per-phase / program-fault failure with
         * no attributable node.
         */
        public boolean isPhaseFailure()
        {
            // A per-node failure always has a node, because forNode rejects null, so a null node
            // alone marks a phase failure.
            return node == null;
        }

        /**
         * Whether this failure is attributable to a single node
         * (the inverse of {@link #isPhaseFailure()}). When {@code true},
         * {@link #node()} is non-{@code null}.
         *
         * @return {@code true} when {@link #node()} is non-{@code null}.
         */
        public boolean hasNode()
        {
            return node != null;
        }

        /**
         * The node that could not be synced, or {@code null} for a
         * phase / program-fault failure.
         */
        public IDiffNode node()
        {
            return node;
        }

        /**
         * A short human-readable reason for the failure, may be
         * {@code null}.
         */
        public String detail()
        {
            return detail;
        }

        /**
         * The underlying failure, may be {@code null} when only a reason was
         * given.
         *
         * @return the underlying failure, may be {@code null}.
         */
        public Throwable cause()
        {
            return cause;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder("ItemFailure["); //$NON-NLS-1$
            // A phase failure prints "phase" instead of "node=null", so the two shapes stay
            // distinct in logs.
            sb.append(isPhaseFailure() ? "phase" : "node=" + this.node); //$NON-NLS-1$ //$NON-NLS-2$
            if (detail != null)
            {
                sb.append(", detail=").append(detail); //$NON-NLS-1$
            }
            if (cause != null)
            {
                sb.append(", cause=").append(cause); //$NON-NLS-1$
            }
            return sb.append(']').toString();
        }
    }

    /**
     * Built through the public constructor with two nulls, so it holds an empty set and an empty
     * list and reports isComplete() as true.
     */
    private static final SyncBatchResult EMPTY =
            new SyncBatchResult(null, null);

    private final Set<IDiffNode> affected;
    private final List<ItemFailure> failures;

    /**
     * Creates a new {@link SyncBatchResult}.
     *
     * @param affected the successfully applied nodes, or {@code null}
     *                 for an empty set. {@link #affected()} never
     *                 returns {@code null}; a {@code null} element is
     *                 dropped.
     * @param failures the best-effort failures, or {@code null} for no
     *                 failures. {@link #failures()} never returns
     *                 {@code null}; a {@code null} element is dropped.
     */
    public SyncBatchResult(Set<IDiffNode> affected,
            List<ItemFailure> failures)
    {
        // Copying into a fresh LinkedHashSet keeps the caller's iteration order and detaches this
        // result from later changes to the caller's set; a null argument gives an empty set.
        Set<IDiffNode> a = (affected == null) ? new LinkedHashSet<>(0)
                : new LinkedHashSet<>(affected);
        // A null element is dropped here, so affected() never contains null even when the caller's
        // set allowed one.
        a.remove(null);
        this.affected = Collections.unmodifiableSet(a);

        // Same policy as affected: copy first, then strip nulls, so the caller's list is never
        // modified and failures() never holds null.
        List<ItemFailure> f = (failures == null) ? new ArrayList<>(0)
                : new ArrayList<>(failures);
        f.removeIf(Objects::isNull);
        this.failures = Collections.unmodifiableList(f);
    }

    /**
     * Returns the shared empty result: no affected nodes and no failures.
     */
    public static SyncBatchResult empty()
    {
        return EMPTY;
    }

    /**
     * Creates a result reporting the given applied nodes with no
     * failures. Convenience for the common complete-batch case.
     *
     * @param affected the successfully applied nodes; may be
     *        {@code null} or empty (yielding {@link #empty()}).
     * @return an equivalent {@link SyncBatchResult} with no failures.
     */
    public static SyncBatchResult of(Set<IDiffNode> affected)
    {
        // Preserve the shared empty() identity for the no-work-done
        // case.
        if (affected == null || affected.isEmpty())
        {
            // Returns the shared instance, so every empty or null input to of() yields the same
            // object as empty().
            return EMPTY;
        }
        return new SyncBatchResult(affected, null);
    }

    /**
     * Returns the successfully applied nodes; never {@code null}, never
     * {@code null}-containing. A sync that applied nothing yields an
     * empty, unmodifiable, insertion-ordered set.
     *
     * @return the successfully applied nodes.
     */
    public Set<IDiffNode> affected()
    {
        return this.affected;
    }

    /**
     * Returns the best-effort failures; never {@code null}, elements
     * never {@code null}. Empty for a complete batch. An unmodifiable
     * list.
     *
     * @return the best-effort failures.
     */
    public List<ItemFailure> failures()
    {
        return this.failures;
    }

    /**
     * Whether the batch applied completely (no failures).
     *
     * @return {@code true} when {@link #failures()} is empty.
     */
    public boolean isComplete()
    {
        return this.failures.isEmpty();
    }

    @Override
    public String toString()
    {
        // Only the count of affected nodes is printed, while failures are listed in full, which
        // keeps large successful batches from flooding the output.
        return "SyncBatchResult[affected=" + this.affected.size() //$NON-NLS-1$
                + ", failures=" + this.failures + ']'; //$NON-NLS-1$
    }
}
