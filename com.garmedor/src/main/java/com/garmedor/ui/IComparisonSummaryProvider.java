package com.garmedor.ui;

import com.norvabex.util.IPropertyChangeNotifier;

/**
 * Interface for a Provider of Comparison Summary data.
 * 
 */
public interface IComparisonSummaryProvider extends IPropertyChangeNotifier {
	/**
	 * This is the property name fired when getSummary changes: the interface class name followed
	 * by ".ComparisonSummary".
	 */
	String COMPARISON_SUMMARY = IComparisonSummaryProvider.class.getName()
									+ ".ComparisonSummary"; //$NON-NLS-1$
	IComparisonSummary getSummary();
}
