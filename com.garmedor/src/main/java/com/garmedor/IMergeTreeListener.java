/*
 * Callback receiving each MergeTreeEvent that a merge tree fires.
 */
package com.garmedor;

import java.util.EventListener;

public interface IMergeTreeListener extends EventListener {
	public void handleEvent(MergeTreeEvent event);
}
