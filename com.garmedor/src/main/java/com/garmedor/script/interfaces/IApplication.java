/*
 * Scripting entry point for comparisons, settings, the window, and session import or export.
 */
package com.garmedor.script.interfaces;

public interface IApplication {
	IComparisons comparisons();
	void exportSessions(String path);
	void importSessions(String path);
	ISettings settings();
	IWindow window();
}
