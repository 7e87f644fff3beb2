/*
 * Declares what a comparison's input container offers: inputs reached by triad index and role,
 * queries for dirty inputs, listener registration beside fire methods for comparison start and
 * end, and flags for three-way mode and comparison in progress.
 */
package com.garmedor;

import com.garmedor.interfaces.IFilters;

import java.util.UUID;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A comparison's inputs: one or more triads of {@link IInput}s, each indexed by Role, with the
 * comparison's preferences, filters and session.
 */
public interface ICompositeInput {

	public void addCompareInputChangeListener(ICompareInputChangeListener listener);

	public IInput[] dirtyInputs(int triadIndex);

	public void dispose();

	public IFilters filters();

	public UUID filtersId();

	public void fireComparing();

	public void fireDone();

	public String getName();

	public UUID getSessionId();

	/**
	 * Triad indexes are meant to range over what triadCount reports; side picks the input within
	 * that triad.
	 */
	public IInput input(int triadIndex, Role side);

	public boolean isComparisonInProgress();

	public boolean isDirty();

	public boolean isThreeWay();

	public IPreferenceStore preferences();

	public void removeCompareInputChangeListener(ICompareInputChangeListener listener);

	public void setComparisonInProgress(boolean comparisonInProgress);

	public void setSessionId(UUID sessionId);

	public void setThreeWay(boolean threeWay);

	/**
	 * Returns a whole triad as an array of IInput, where input returns one side.
	 */
	public IInput[] triad(int index);

	public int triadCount();

	public InputType triadType(int index);
}
