package com.garmedor.interfaces;

import com.garmedor.resources.IResource;

/**
 * Comparable, so script docs can be sorted; it shares the open-view and timestamp accessors with
 * IDeltaDoc.
 */
public interface IScriptDoc extends Comparable<IScriptDoc> {

	boolean getHasOpenView();

	long getTimeCreated();

	long getTimeLastOpened();

	boolean isEmpty();
	
	/**
	 * Reduces a persistance file to session-only mode. Once a file is reduced to
	 * session only, the change cannot be reversed.
	 */
	void reduceToSession();

	IResource resource();

	void runScript();

	void setHasOpenView(boolean hasOpenView);
	
}
