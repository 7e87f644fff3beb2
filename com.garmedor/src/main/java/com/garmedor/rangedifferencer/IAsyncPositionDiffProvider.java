/*
 * Extends IPositionDiffProvider with a getDiffs that takes allowWaiting, and with asynchronous
 * starts that return IAsyncResult.
 */
package com.garmedor.rangedifferencer;

import com.norvabex.IAsyncResult;

public interface IAsyncPositionDiffProvider extends IPositionDiffProvider {

	PositionDiff[] getDiffs(boolean allowWaiting);
	
	IAsyncResult beginGetDiffs();
	
	IAsyncResult beginGetInlineDiffs(PositionDiff difference);
	
}
