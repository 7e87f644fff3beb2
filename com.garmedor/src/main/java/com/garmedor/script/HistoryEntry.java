package com.garmedor.script;

/**
 * A comparison kept in the history, which can be opened again.
 */
public interface HistoryEntry {

	public long getCreationTime();

	public String getDisplayCreationTime();

	public Object getId();

	public String getName();

	public String[] getPaths();

	public Role[] getRoles();

	public Settings getSettings();

	public Comparison.Type getType();

	public UriInfo[] getUriInfos();

	public void setName(String name);
}
