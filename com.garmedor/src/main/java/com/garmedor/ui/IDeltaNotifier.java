/*
 * Registers and unregisters listeners told of delta and selection changes.
 */
package com.garmedor.ui;

public interface IDeltaNotifier
{
	public void addDeltaListener(IDeltaListener deltaListener);

	public void removeDeltaListener(IDeltaListener deltaListener);
}
