package com.garmedor;

import com.garmedor.script.IScriptDebugListener;

import java.util.Map;

/**
 * Script evaluation service; every method except evaluate has a default no-op, so minimal runners
 * need only implement evaluate.
 */
public interface IScriptRunner {
	/**
	 * MIME type naming the JavaScript engine.
	 */
	public final static String JS = "application/javascript";

	/**
	 * Throws IllegalArgumentException for code the runner rejects.
	 */
	public void evaluate(String code) throws IllegalArgumentException;

	/**
	 * Signals a running script to stop.
	 */
	default void cancelRunning(String reason) {}

	/**
	 * Sets the display name of the script currently running.
	 */
	default void setCurrentScriptName(String scriptName) {}

	/**
	 * Enables or disables interactive script debugging.
	 */
	default void setDebugMode(boolean enabled) {}

	default void addDebugListener(IScriptDebugListener listener) {}

	default void removeDebugListener(IScriptDebugListener listener) {}

	/**
	 * Resumes a suspended script. No-op if not suspended.
	 */
	default void continueScript() {}

	/**
	 * Steps to the next line. No-op if not suspended.
	 */
	default void stepOver() {}

	/**
	 * @return true while the debugger has suspended execution
	 */
	default boolean isScriptSuspended() {
		// Default runners have no debugger, so they never report suspension.
		return false;
	}

	/**
	 * @return true while a script is evaluating (including while suspended in the debugger)
	 */
	default boolean isScriptRunning() {
		return false;
	}

	/**
	 * Exposes workflow parameters to the next script run(s).
	 */
	default void setWorkflowParameters(Map<String, String> params) {}

	/**
	 * Clears all workflow parameters.
	 */
	default void clearWorkflowParameters() {}
}
