/*
 * Receives notice when a delta document switches three-way mode, starts comparing and finishes.
 */
package com.garmedor.interfaces;

public interface IDeltaDocListener
{
	void threeWayChanged(boolean threeWay);
	void comparing();
	void done();

	default void remoteTextContentLoadingChanged() {}
}
