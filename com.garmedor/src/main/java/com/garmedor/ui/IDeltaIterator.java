/*
 * Steps backward or forward through a given set of deltas, with checks for a previous, next or any
 * delta.
 */
package com.garmedor.ui;

import com.garmedor.Delta;

import java.util.Set;

public interface IDeltaIterator
{
	public boolean hasPreviousDelta(Set<Delta> deltas);

	public void previousDelta(Set<Delta> deltas);

	public boolean hasNextDelta(Set<Delta> deltas);

	public void nextDelta(Set<Delta> deltas);

	public boolean hasDeltas(Set<Delta> deltas);
}
