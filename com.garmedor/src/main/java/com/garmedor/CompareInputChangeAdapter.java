package com.garmedor;

/**
 * No-op listener to subclass when only some callbacks are needed.
 */
public class CompareInputChangeAdapter implements ICompareInputChangeListener {
	public void comparing() {
		// intentionally unimplemented
	}

	public void done() {
		// intentionally unimplemented
	}

	public void threeWayChanged(boolean isThreeWay) {
		// intentionally unimplemented
	}
}
