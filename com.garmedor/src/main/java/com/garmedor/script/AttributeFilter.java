package com.garmedor.script;

/**
 * Type for file/folder filtering by attribute.
 */
public interface AttributeFilter extends FolderFilter {

	public Resource.Attribute getAttribute();

	public boolean getExclude();
}
