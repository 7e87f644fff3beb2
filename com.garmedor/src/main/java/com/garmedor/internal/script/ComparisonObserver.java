package com.garmedor.internal.script;

import com.garmedor.interfaces.IDeltaDoc;

/**
 * Observer for {@link Comparison} lifecycle events.
 *
 * <p>All methods are {@code default} so implementors override only what they
 * need.
 *
 * @see ComparisonOp.State
 */
public interface ComparisonObserver {

    /**
     * Called when an op is first recorded, before it is dispatched.
     */
    default void operationRegistered(Comparison comp, ComparisonOp op) {}

    default void operationDispatched(Comparison comp, ComparisonOp op) {}

    default void operationSettling(Comparison comp, ComparisonOp op, String evt) {}

    default void operationCompleted(Comparison comp, ComparisonOp op, String evt) {}

    /**
     * Cancellation and failure carry a reason as well as the event name.
     */
    default void operationCancelled(Comparison comp, ComparisonOp op, String reason, String evt) {}

    default void operationFailed(Comparison comp, ComparisonOp op, String reason, String evt) {}

    default void comparisonClosed(Comparison comp) {}

    default void docReplaced(Comparison comp, IDeltaDoc oldDoc, IDeltaDoc newDoc) {}
}
