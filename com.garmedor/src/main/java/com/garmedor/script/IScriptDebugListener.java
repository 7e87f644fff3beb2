package com.garmedor.script;

/**
 * Receives notifications when script execution pauses or resumes.
 *
 */
public interface IScriptDebugListener {

    /**
     * Called when execution has paused.
     *
     * @param frame Snapshot of the current scope variables and script position.
     */
    void onSuspended(ScriptDebugFrame frame);

    /**
     * Called when execution has resumed from a paused state.
     */
    void onResumed();
}
