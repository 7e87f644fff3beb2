package com.garmedor.script;

/**
 * Cancellation signal for a running script. Scripts can poll
 * {@code isCancelled()} to stop long-running work.
 *
 */
public final class ScriptCancellationToken {

    /** The human-readable reason supplied to {@link #cancel(String)}; {@code null} until cancelled. */
    private volatile String _reason = null;

    /** {@code false} until {@link #cancel(String)} is called. */
    private volatile boolean _cancelled = false;

    /** Signals script cancellation. Only the first call has an effect.
     *  @param reason Human-readable description */
    public void cancel(String reason) {
        // The first cancel wins; later calls keep the original reason. The check and the two
        // writes are not atomic, so concurrent first calls may each set a reason.
        if (!_cancelled) {
            // The reason is written before the flag, so a thread that sees the flag as true also
            // sees the reason.
            _reason    = (reason != null) ? reason : "Script cancelled";
            _cancelled = true;
        }
    }

    /** Convenience overload. */
    public void cancel() { cancel(null); }

    /** Returns {@code true} if {@link #cancel} has been called. */
    public boolean isCancelled() { return _cancelled; }

    /** Returns the reason string, or {@code null} if not yet cancelled. */
    public String reason() { return _reason; }

    @Override
    public String toString() {
        return _cancelled
            ? "ScriptCancellationToken[cancelled=" + _reason + "]"
            : "ScriptCancellationToken[active]";
    }
}
