/*
 * Extends IDiffProvider with begin-style asynchronous requests, both for all diffs and for the
 * inline diffs of one diff.
 */
package com.garmedor.differencer.range;

import com.norvabex.IAsyncResult;

public interface IAsyncDiffProvider extends IDiffProvider {
	IAsyncResult beginGetDiffs();
	IAsyncResult beginGetInlineDiffs(final Diff diff);

	Diff[] getDiffs(boolean inlineDiffs);
}
