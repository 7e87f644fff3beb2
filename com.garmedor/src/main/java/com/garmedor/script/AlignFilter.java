package com.garmedor.script;

/**
 * Type of filter that aligns files or folders whose names differ.
 */
public interface AlignFilter extends FolderFilter {

	public String getApplyToFolders();

	public boolean getCaseSensitive();

	public String getSecondaryExpression();
}
