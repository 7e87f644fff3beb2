package com.garmedor.script;

/**
 * Type of filter that applies to the files and folders of a folder comparison.
 */
public interface FolderFilter extends Filter {

	/**
	 * The entries a folder filter applies to.
	 */
	public enum Target {
		FILES,
		FILES_AND_FOLDERS,
		FOLDERS
	}

	public Target getTarget();
}
