/*
 * Runs scripts through the javax.script API: a ScriptEngine for the runner's mime type is created
 * on first evaluation, checked to be Invocable, given the scripting App as the global "App", and
 * reused for later evaluations.
 */
package com.garmedor;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

//=== ScriptRunnerJavaAPI =====================================================================
/**
 * A {@link IScriptRunner} using the Java scripting API.
 *
 */
final class ScriptRunnerJavaAPI extends BaseScriptRunner
{
	/**
	 * If true, every evaluation would build a fresh engine with new bindings.
	 */
	private static final boolean RECREATE_ENGINE = false;

	private ScriptEngine engine;

	ScriptRunnerJavaAPI(String mimeType)
	{
		super(mimeType, ScriptRunnerJavaAPI.class);
	}

	/**
	 * Synchronized so concurrent first calls build a single engine; on failure the field is left
	 * null, so the next call tries again.
	 */
	private synchronized ScriptEngine
	engine()
	{
		if (engine == null || RECREATE_ENGINE)
		{
			ScriptEngineManager manager = new ScriptEngineManager();

			engine = manager.getEngineByMimeType(mimeType);

			if (engine == null)
			{
				throw new IllegalArgumentException("Cannot find engine: " + mimeType);
			}

			if (!(engine instanceof Invocable))
			{
				engine = null;
				throw new IllegalArgumentException(mimeType + " dos not support javax.script.Invocable");
			}

			// Expose the scripting App object to scripts as the global "App".
			com.garmedor.script.App app = com.garmedor.internal.script.App.instance();
			engine.put("App", app);
		}

		return engine;
	}

	@Override protected final void
	evaluateImpl(String script) throws ScriptException
	{
		engine().eval(script);
	}
}
