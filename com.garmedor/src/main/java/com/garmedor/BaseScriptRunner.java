/*
 * Runs each script passed to evaluate on a new background thread, so evaluate returns at once and
 * the caller gets no result or exception. Before the thread starts, evaluate clears the console.
 * The thread then calls the subclass's evaluateImpl and logs any failure instead of rethrowing it.
 * The thread records itself in scriptThread while it runs, so isScriptRunning reports true during
 * a run.
 */
package com.garmedor;

import com.garmedor.ui.actions.ShowConsoleAction;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import javax.script.ScriptException;

abstract class BaseScriptRunner implements IScriptRunner {

	protected final Logger LOG;
	protected final String mimeType;
	/**
	 * Volatile so that isScriptRunning, called from other threads, sees the value the script
	 * thread sets and clears.
	 */
	protected volatile Thread scriptThread = null;
	protected volatile String currentScriptName = null;

	@Override
	public boolean isScriptRunning() {
		return scriptThread != null;
	}

	@Override
	public void setCurrentScriptName(final String name) {
		this.currentScriptName = name;
	}

	protected BaseScriptRunner(String mimeType, Class<?> logSource) {
		this.LOG = LoggerFactory.getLogger(logSource);
		this.mimeType = Checker.notEmpty(mimeType, "mimeType");
	}

	@Override
	public final void evaluate(final String script) {
		// Checked on the caller's thread, before the console is cleared or any thread is created.
		Checker.notEmpty(script, "script");
		ShowConsoleAction.console().clearConsole();
		Thread thread = new Thread(() -> {
			synchronized (BaseScriptRunner.this) {
				scriptThread = Thread.currentThread();
			}
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug("-> Run script:\n" + script);
				}
				evaluateImpl(script);
				if (LOG.isDebugEnabled()) {
					LOG.debug("<- Run script:\n" + script);
				}
			} catch (Throwable ex) {
				// Script errors carry the stack trace only when info logging is enabled; otherwise
				// only the message is logged.
				if (ex instanceof ScriptException) {
					if (LOG.isInfoEnabled()) {
						LOG.error("Script error:", ex);
					} else {
						LOG.error("Script error: " + ex.getMessage());
					}
				} else {
					LOG.error("Internal error on script run:", ex);
				}
			} finally {
				synchronized (BaseScriptRunner.this) {
					// Only the thread that registered last clears the field. Otherwise an older
					// run that finishes after a newer one started would make isScriptRunning
					// report false while the newer one still runs.
					if (scriptThread == Thread.currentThread()) {
						scriptThread = null;
					}
				}
			}
		});
		thread.start();

	}

	protected abstract void evaluateImpl(final String script) throws ScriptException;

}
