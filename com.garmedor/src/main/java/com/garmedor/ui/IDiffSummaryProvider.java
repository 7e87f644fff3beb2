/*
 * Declares a provider that supplies a diff summary and also takes on the property-change notifier
 * contract.
 */
package com.garmedor.ui;

import com.norvabex.eclipse.util.IPropertyChangeNotifier;

/**
 * Provider for diff summary.
 */
public interface IDiffSummaryProvider extends IPropertyChangeNotifier  {
	/**
	 * Built on this interface's qualified name, so it differs from keys built on other class
	 * names.
	 */
	String DIFF_SUMMARY = IDiffSummaryProvider.class.getName() + ".DiffSummary";

	IDiffSummary summary();
	
}
