package com.garmedor.ui;

/**
 * Interface of a listener which listens to changes to an {@link IAlert}.
 */
public interface IAlertChangeListener
{
  /**
   * Called when the text style of an alert has been changed.
   * 
   * @param alert
   *          The alert for which the text style changes
   * @param oldStyle
   *          The styling bits for the old text style 
   * @param newStyle
   *          The styling bits for the new text style
   */
  public void styleChanged(IAlert alert, int oldStyle, int newStyle);

  /**
   * Called when the text of an alert has been changed.
   * 
   * @param alert
   *          The alert to which the text has been changed
   * @param oldText
   *          The old text
   * @param newText
   *          The new text
   */
  public void textChanged(IAlert alert, String oldText, String newText);

  /**
   * Empty by default, so listeners that don't care about action changes need not implement this.
   */
  default void actionsChanged(IAlert alert)
  {
    // NOP
  }
}
