package com.garmedor;

/**
 * Receives the state changes of a {@link CompareInput}.
 */
public interface ICompareInputChangeListener {

	public void comparing();

	public void done();

	public void threeWayChanged(boolean isThreeWay);
}
