package com.garmedor.ui;

import org.eclipse.jface.action.IAction;

/**
 * Provides a single action based on a summary.
 */
public interface IDiffSummaryActionProvider extends IDiffSummaryProvider {

	/**
	 * Gets a single action
	 * @return
	 */
	IAction getAction();
	
}
