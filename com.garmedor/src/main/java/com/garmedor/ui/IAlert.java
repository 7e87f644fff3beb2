package com.garmedor.ui;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.RGB;

/**
 * An alert shown to the user, with text, styling, colours, actions and a return code.
 */
public interface IAlert
{
  /**
   * Adds an alert change listener. This listener will be informed of changes to the properties
   * send with the alert. See {@link IAlert} for information which properties may be changed.
   * 
   * @param alertListener
   *          The listener to add
   */
  public void addAlertChangeListener(IAlertChangeListener alertListener);

  /**
   * @return the right area decoration
   */
  public int getDecorationStyle();

  /**
   * @return the text styling
   */
  public int getStyle();
  
  /**
   * @return the text for this alert
   */
  public String getText();

  /**
   * Removes an alert change listener.
   * 
   * @param alertListener
   *          The listener to remove
   */
  public void removeAlertChangeListener(IAlertChangeListener alertListener);

  /**
   * Set area decoration o the right side
   * 
   * @param decoStyle
   *          decoration style. See {@link IAlert} for valid styles.
   */
  public void setDecorationStyle(int decoStyle);

  /**
   * Set the font styl e used to show the text. If <code>styleBits</code> is -1 default styling will be applied.
   * 
   * @param styleBits
   *          Style bits to apply
   */
  public void setStyle(int styleBits);

  /**
   * Set the text. If <code>text</code> is <code>null</code> a default text will be applied.
   * 
   * @param text
   *          Text to set.
   */
  public void setText(String text);

  /**
   * Called when the alert is closed.
   */
  public void onClose();

  /**
   * Disposes the underlying resources. When this method has been called any attempt to call other
   * methods will result in an undefined behavior. 
   */
  public void dispose();

  /**
   * The return code is set when the alert is closed by an action. getReturnCodeString gives a
   * readable label for a code.
   */
  int getReturnCode();

  void setReturnCode(int code);

  String getReturnCodeString(int code);

  /**
   * By default an alert has no actions; the returned list is immutable.
   */
  default List<AlertAction> getActions()
  {
    return Collections.emptyList();
  }

  /**
   * The key identifies the alert, for example so the same alert is not added twice.
   */
  String getKey();

  /**
   * Colours are given as RGB values rather than SWT Color objects, so the implementation owns any
   * Color resources it makes.
   */
  void setForegroundRgb(RGB rgb);

  void setBackgroundRgb(RGB rgb);

  RGB getForegroundRgb();

  RGB getBackgroundRgb();

}
