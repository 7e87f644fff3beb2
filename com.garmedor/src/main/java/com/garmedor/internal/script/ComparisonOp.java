package com.garmedor.internal.script;

import com.garmedor.script.ScriptOperation;

import java.util.UUID;

/**
 * Per-op state-machine holder paired with a {@link ScriptOperation}.
 *
 * <p>State transitions are monotonic &mdash; once
 * {@link #isTerminal(State) terminal}, an op stays in that state. A backward
 * transition ({@code next.ordinal() < state.ordinal()}) throws
 * {@link IllegalStateException}.
 *
 * @see ComparisonObserver
 */
public final class ComparisonOp {

    /**
     * Declaration order is the transition order; reordering these constants changes which moves
     * count as backward.
     */
    public enum State { CREATED, DISPATCHED, SETTLING, COMPLETED, CANCELLED, FAILED }

    public enum Kind { COMPARE, PRINT, MERGE, SYNC, REPORT }

    /**
     * Random per op, so two ops of the same kind stay distinguishable in the debug strings.
     */
    private final UUID opId = UUID.randomUUID();
    private final Kind kind;
    private final ScriptOperation promise;
    /**
     * Volatile so state reads from other threads see the latest transition without locking.
     */
    private volatile State state;

    ComparisonOp(Kind kind, ScriptOperation promise) {
        this.kind = kind;
        this.promise = promise;
        this.state = State.CREATED;
    }

    public UUID opId() {
        return opId;
    }

    public Kind kind() {
        return kind;
    }

    public State state() {
        return state;
    }

    public ScriptOperation promise() {
        return promise;
    }

    public static boolean isTerminal(State s) {
        return s == State.COMPLETED || s == State.CANCELLED || s == State.FAILED;
    }

    /**
     * Advances the op's state.
     *
     * @throws IllegalStateException if {@code next.ordinal() < state.ordinal()} (backward transitions never allowed)
     */
    void transitionTo(State next) {
        // Read once into a local so all checks below judge the same value.
        State current = this.state;
        // Re-entering the current state is a no-op, not an error.
        if (current == next) {
            return;
        }
        // Checked before the ordinal test, so even a backward move out of a terminal state returns
        // quietly instead of throwing; COMPLETED to CANCELLED is also ignored.
        if (isTerminal(current)) {
            // Once terminal, op stays terminal; ignored rather than thrown.
            return;
        }
        // Skipping forward is allowed, for example CREATED straight to FAILED.
        if (next.ordinal() < current.ordinal()) {
            throw new IllegalStateException("ComparisonOp backward transition rejected: "
                + current + " → " + next + " [op=" + opId + " kind=" + kind + "]");
        }
        this.state = next;
    }

    /** Diagnostic one-line dump including the comparison id. */
    public String toDebugString(UUID compDocId) {
        return "comp=" + compDocId + " op=" + opId + " kind=" + kind
            + " state=" + state + " thread=" + Thread.currentThread().getName();
    }

    /** Diagnostic one-line dump without comparison id. */
    public String toDebugString() {
        return "op=" + opId + " kind=" + kind + " state=" + state
            + " thread=" + Thread.currentThread().getName();
    }

    @Override
    public String toString() {
        return "ComparisonOp[" + kind + "/" + opId + "/" + state + "]";
    }
}
