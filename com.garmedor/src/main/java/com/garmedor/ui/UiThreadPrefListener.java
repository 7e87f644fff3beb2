package com.garmedor.ui;

import com.norvabex.ui.concurrency.UiExecutor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/** Wraps a <code>IPropertyChangeListener</code> delegate so that all events from an
 *  <code>IPreferenceStore</code> are delivered on the UI thread.
 */
final class UiThreadPrefListener
  implements IPropertyChangeListener
{
  // MEMBERS
  private final IPropertyChangeListener delegate;


  /** @param delegate_ The client's listener that receives the events. */
  private UiThreadPrefListener(IPropertyChangeListener delegate_) { delegate = delegate_; }


  /** Utility method for creating instances of this decorator class.
   * 
   *  @param delegate_ The client's listener for the delegate.
   */
  static IPropertyChangeListener wrap(IPropertyChangeListener delegate_)
  {
    // Each call returns a new wrapper with no equals override, so removing it from a store needs
    // this returned object, not the delegate.
    UiThreadPrefListener retVal = new UiThreadPrefListener(delegate_);
    return(retVal);
  }


  /** {@inheritDoc} */
  @Override  public void propertyChange(final PropertyChangeEvent event)
  {
    UiExecutor exec = UiExecutor.instance();

    /* If an event from an IPreferenceStore is not on the UI thread, ensure that it is... */
    if (event.getSource() instanceof IPreferenceStore && ! exec.isUiThread())
      exec.asyncExec(null, new Runnable() {
          @Override public void run()
          {
            // Runs after propertyChange has returned, so the store may already hold a newer value
            // than the event reports.
            delegate.propertyChange(event);
          }
        });

    // Otherwise, either a non-IPreferenceStore fired the event or we're already on the UI thread...
    else
      delegate.propertyChange(event);
  }
}
