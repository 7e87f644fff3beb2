package com.garmedor.ui;

import org.eclipse.jface.action.IAction;

/**
 * Sub-interface of {@link IDeltaSummaryProvider} which also provides an action for the summary
 * data.
 */
public interface IDeltaSummaryActionProvider
    extends IDeltaSummaryProvider
{
  /**
   * The action which can be for example added to a menu item or a button to be notified when the
   * summary is changed. The returned action must not be <code>null</code>.
   * 
   * @return Return the action which is notified on changes.
   */
  IAction getAction();

}
