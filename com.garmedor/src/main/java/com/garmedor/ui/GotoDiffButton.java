/*
 * An image button that steps through deltas by running a supplied action. The Goto direction fixed
 * at construction picks both the action id and the image set. After construction, initialize hands
 * over the action, copies its tooltip, loads the images and mirrors the action's enabled state.
 */
package com.garmedor.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.ui.swt.ImageButton;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GotoDiffButton
    extends ImageButton
{
  public GotoDiffButton(Composite _parent, Goto _go)
  {
    super(_parent, SWT.NONE);
    go = _go;
  }

  /**
   * Returns "nextDelta" for Goto.NEXT and "previousDelta" for every other value.
   */
  String getActionId()
  {
    return (go == Goto.NEXT) ? "nextDelta" : "previousDelta";
  }

  protected void handleSelection()
  {
    action.run();
  }

  public void initialize(IAction _action)
  {
    // With a null action the method stops after storing it, so no listener, tooltip or images are
    // set.
    action = _action;
    if( action == null )
    {
      return;
    }
    // Keeps the button's enabled state in step with the action's ENABLED property; the action
    // outlives the button, so the listener leaves it when the button is disposed.
    IPropertyChangeListener onEnabled = e -> {
      String property = e.getProperty();
      if( property.equals(IAction.ENABLED) )
      {
        setEnabled(( (Boolean)e.getNewValue() ).booleanValue());
      }
    };
    _action.addPropertyChangeListener(onEnabled);
    addListener(SWT.Dispose, e -> _action.removePropertyChangeListener(onEnabled));
    // The tooltip is copied once; only the ENABLED property is followed afterwards.
    setToolTipText(action.getToolTipText());
    setImages();
    setImage(getDefaultImage());
  }

  private void setImages()
  {
    // Four images are loaded from ImageCache: default, disabled, pressed and hover. NEXT uses the
    // next-diff set and any other direction uses the previous-diff set.
    String imageId = go == Goto.NEXT ? ImageConst.NEXT_DIFF_OVR() : ImageConst.PREVIOUS_DIFF_OVR();
    setDefaultImage(ImageCache.getImage(imageId));
    imageId =
        go == Goto.NEXT ? ImageConst.NEXT_DIFF_OVR_DL() : ImageConst.PREVIOUS_DIFF_OVR_DL();
    setDisabledImage(ImageCache.getImage(imageId));
    imageId =
        go == Goto.NEXT ? ImageConst.NEXT_DIFF_OVR_DOWN() : ImageConst.PREVIOUS_DIFF_OVR_DOWN();
    setDownImage(ImageCache.getImage(imageId));
    imageId =
        go == Goto.NEXT ? ImageConst.NEXT_DIFF_OVR_HOT() : ImageConst.PREVIOUS_DIFF_OVR_HOT();
    setHoverImage(ImageCache.getImage(imageId));
  }

  private final Goto go;
  private IAction action;
}
