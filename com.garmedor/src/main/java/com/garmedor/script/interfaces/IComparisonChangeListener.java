/*
 * Lifecycle callbacks for comparisons; each event names its comparison by id string.
 */
package com.garmedor.script.interfaces;

public interface IComparisonChangeListener {
	void closed(String id);
	void finished(String id);
	void started(String id);
}
