package com.garmedor;

import com.norvabex.util.Checker;

import java.util.HashMap;
import java.util.Map;

//=== ScriptRunnerFactory =====================================================================
/**
 * A {@link IScriptRunner} factory class.
 */
public final
class ScriptRunnerFactory
{
	/**
	 * Whether script runners use the Java scripting API ({@code javax.script})
	 * instead of the GraalVM Polyglot API.
	 */
	private static final boolean USE_JDK_API = false;

	private static final ScriptRunnerFactory INSTANCE = new ScriptRunnerFactory();

	/** One script runner per mimeType. */
	private final Map<String, IScriptRunner> runners = new HashMap<String, IScriptRunner>();

	private
	ScriptRunnerFactory()
	{}

	/**
	 * @param mimeType A pre-registered mimeType such as <code>application/scala</code>,
	 *                 <code>application/javascript</code>, etc.
	 * @return A script runner for the <code>mimeType</code>.
	 */
	public IScriptRunner
	getRunner(String mimeType)
	{
		Checker.notEmpty(mimeType, "mimeType");
		// Creates at most one runner per mimeType. If createRunner throws, nothing is stored and
		// the next call tries again.
		return runners.computeIfAbsent(mimeType, this::createRunner);
	}

	/**
	 * @return <code>true</code> if there is an initialized script runner for the mimeType.
	 */
	public boolean
	isInitialized(String mimeType)
	{
		Checker.notEmpty(mimeType, "mimeType");
		// Only reports whether a runner was already created. It never creates one.
		return runners.containsKey(mimeType);
	}

	private IScriptRunner
	createRunner(String mimeType)
	{
		// The capability check runs before either engine is constructed.
		Capability.SCRIPTING.checkExecutable();

		if (USE_JDK_API)
		{
			return new ScriptRunnerJavaAPI(mimeType);
		}

		// Loaded reflectively so this class has no compile-time GraalVM references.
		try
		{
			Class<?> cls = Class.forName("com.garmedor.ScriptRunnerGraalVM");
			// The runner must have a public-or-accessible constructor taking the mimeType String.
			return (IScriptRunner) cls.getDeclaredConstructor(String.class).newInstance(mimeType);
		}
		catch (ReflectiveOperationException e)
		{
			// Any reflective failure, such as a missing class or constructor, is surfaced as
			// IllegalStateException with the original cause.
			throw new IllegalStateException("Failed to load GraalVM scripting engine", e);
		}
	}

	/**
	 * @return the only instance of this factory class.
	 */
	public static ScriptRunnerFactory
	getInstance()
	{
		return INSTANCE;
	}
}
