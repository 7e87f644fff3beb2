package com.garmedor.script;

/**
 * Structured cancellation reason object. Callers may inspect the
 * {@code cancelled} flag and {@code message} field to distinguish a
 * cancellation from a normal value result.
 *
 */
public final class ScriptCancellationError {

    /** Always {@code true} — the value is a cancellation marker. */
    public final boolean cancelled = true;

    /** Human-readable cancellation reason. */
    public final String message;

    /**
     * @param reason Human-readable cancellation reason; {@code null} → "Script operation cancelled"
     */
    public ScriptCancellationError(String reason) {
        // A null reason is replaced by a default text, so message is never null.
        this.message = (reason != null) ? reason : "Script operation cancelled";
    }

    @Override
    public String toString() {
        return message;
    }
}
