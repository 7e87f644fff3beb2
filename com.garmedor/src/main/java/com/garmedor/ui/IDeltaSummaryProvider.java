package com.garmedor.ui;

import com.norvabex.eclipse.util.IPropertyChangeNotifier;

public interface IDeltaSummaryProvider
    extends IPropertyChangeNotifier
{
  /**
   * The property ID for the property changed. The old value should be <code>null</code> and the new
   * value the new summary.
   */
  public static final String DIFF_SUMMARY = IDeltaSummaryProvider.class.getName() + ".DeltaSummary";

  /**
   * Returns the summary.
   * 
   * @return the summary
   */
  public IDeltaSummary summary();

}
