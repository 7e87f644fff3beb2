package com.garmedor.script;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the script execution state at a pause.
 *
 * <p>Passed to {@link IScriptDebugListener#onSuspended(ScriptDebugFrame)}.
 * {@link #variables} is a defensive copy.</p>
 *
 */
public final class ScriptDebugFrame {

    /** Line number where execution is currently paused. */
    public final int lineNumber;

    /**
     * Name of the currently executing script, or {@code "<script>"} if none
     * was given.
     */
    public final String scriptName;

    /**
     * Snapshot of the variables at the current pause point.
     * Keys are variable names; values are string representations.
     * Unmodifiable.
     */
    public final Map<String, String> variables;

    /**
     * Creates a frame snapshot.
     *
     * @param lineNumber Current line where execution is paused.
     * @param scriptName Script name, or {@code null} for {@code "<script>"}.
     * @param variables  Variable map to snapshot (a defensive copy is made).
     */
    public ScriptDebugFrame(int lineNumber, String scriptName,
                            Map<String, String> variables) {
        // The caller's map is copied into insertion order and wrapped, so later changes to it
        // don't show up in the frame. A null map throws NullPointerException.
        this.lineNumber = lineNumber;
        this.scriptName = scriptName != null ? scriptName : "<script>";
        this.variables  = Collections.unmodifiableMap(new LinkedHashMap<>(variables));
    }

    @Override
    public String toString() {
        return "ScriptDebugFrame[line=" + lineNumber
            + ", script=" + scriptName
            + ", vars=" + variables.size() + "]";
    }
}
