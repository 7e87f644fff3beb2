/*
 * Holds one process-wide set of breakpoint lines per script name, reachable through get(), and
 * passes the script name to registered listeners after each change. Null script names are ignored
 * by mutators and read as having no breakpoints. Per-script sets come from
 * ConcurrentHashMap.newKeySet and listeners sit in a copy-on-write list. Notification runs
 * synchronously on the thread that made the change.
 */
package com.garmedor.internal.script;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared breakpoint state, keyed by script name.
 */
public final class ScriptBreakpointModel {

	public interface ChangeListener {
		void onBreakpointsChanged(String scriptName);
	}

	private static final ScriptBreakpointModel INSTANCE = new ScriptBreakpointModel();

	private final Map<String, Set<Integer>> breakpoints = new ConcurrentHashMap<>();
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

	private ScriptBreakpointModel() {
	}

	public static ScriptBreakpointModel get() {
		return INSTANCE;
	}

	/** Toggle breakpoint for the given script and 1-based line. */
	public void toggle(String scriptName, int line) {
		if (scriptName == null || line <= 0) {
			return;
		}
		Set<Integer> lines = breakpoints.computeIfAbsent(scriptName, k -> ConcurrentHashMap.newKeySet());
		// A line that was present is removed; otherwise it is added, and listeners are told in
		// either case.
		if (lines.remove(line)) {
			notifyListeners(scriptName);
			return;
		}
		lines.add(line);
		notifyListeners(scriptName);
	}

	public void add(String scriptName, int line) {
		if (scriptName == null || line <= 0) {
			return;
		}
		Set<Integer> lines = breakpoints.computeIfAbsent(scriptName, k -> ConcurrentHashMap.newKeySet());
		lines.add(line);
		// Listeners are notified even when the line was already set.
		notifyListeners(scriptName);
	}

	public void remove(String scriptName, int line) {
		if (scriptName == null) {
			return;
		}
		Set<Integer> lines = breakpoints.get(scriptName);
		if (lines != null && lines.remove(line)) {
			notifyListeners(scriptName);
		}
	}

	public boolean isBreakpoint(String scriptName, int line) {
		if (scriptName == null) {
			return false;
		}
		Set<Integer> lines = breakpoints.get(scriptName);
		return lines != null && lines.contains(line);
	}

	public Set<Integer> getBreakpoints(String scriptName) {
		if (scriptName == null) {
			return Collections.emptySet();
		}
		Set<Integer> lines = breakpoints.get(scriptName);
		// The returned set is a read-only view, so it reflects later toggles rather than being a
		// snapshot.
		return lines == null || lines.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(lines);
	}

	public void clearAll(String scriptName) {
		if (scriptName == null) {
			return;
		}
		breakpoints.remove(scriptName);
		// Notifies even when the script had no breakpoints stored.
		notifyListeners(scriptName);
	}

	public boolean isEmpty(String scriptName) {
		if (scriptName == null) {
			return true;
		}
		Set<Integer> lines = breakpoints.get(scriptName);
		return lines == null || lines.isEmpty();
	}

	public void addChangeListener(ChangeListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(String scriptName) {
		// Iterates a snapshot of the list, so listeners added or removed during a callback affect
		// only later notifications; catching each exception lets the remaining listeners still
		// run.
		for (ChangeListener listener : listeners) {
			try {
				listener.onBreakpointsChanged(scriptName);
			} catch (Exception ignored) {
				// Listener failures are ignored.
			}
		}
	}
}
