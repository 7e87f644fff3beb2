/*
 * Declares the session-level entry points for comparisons: several create methods, each taking a
 * listener for state changes, plus lookup by id, listing all, counting, and history access and
 * removal.
 */
package com.garmedor.script;

/**
 * The open comparisons and the history of a session.
 */
public interface Comparisons {

	public Comparison create(Comparison.Type type, String[] paths, ComparisonListener listener);

	public Comparison createEx(Comparison.Type type, UriInfo[] uriInfos, ComparisonListener listener);

	public Comparison createFromHistory(Object id, ComparisonListener listener);

	public Comparison createFromReport(String path, ComparisonListener listener);

	public Comparison get(Object id);

	public Comparison[] getAll();

	public int getCount();

	public HistoryEntry[] getHistory();

	public boolean removeFromHistory(Object id);
}
