/*
 * Prints every JSR-223 script engine that ScriptEngineManager finds to standard output, showing
 * the engine name and language name, with its MIME types on a tab-indented line; main only runs
 * that listing.
 */
package com.garmedor.internal.script;

import java.util.Arrays;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

public class ScriptUtil {
	
	/** Lists all JSR-223 scripting engines available in the current JVM. */
	public static void listAllEngines() {
		ScriptEngineManager manager = new ScriptEngineManager();
		List<ScriptEngineFactory> factoryList = manager.getEngineFactories();
		for (ScriptEngineFactory factory : factoryList) {
			System.out.println("Name='" + factory.getEngineName() + "', " +
				"LanguageName='" + factory.getLanguageName() + "' mimes=\n\t" +
				Arrays.toString(factory.getMimeTypes().toArray()));
		}
	}
	
	public static void main(String[] args) {
		listAllEngines();
	}
}
