package com.garmedor.ui;

import org.eclipse.jface.action.IAction;

/**
 * A Comparison Summary Provider which also provides a single action on the provider.
 * 
 * 
 */
public interface IComparisonSummaryActionProvider extends IComparisonSummaryProvider {
	/**
	 * Get the Action available to be performed on this Provider.
	 * @return The action available on this provider, null if none available.
	 */
	public IAction getAction();
}
