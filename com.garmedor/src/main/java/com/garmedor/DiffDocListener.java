package com.garmedor;

import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffDocListener;
import com.garmedor.ui.DiffView;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * <strong>A listener on the owned IDiffDoc of the given DiffView.</strong>
 *
 */
public class DiffDocListener {

  private IDiffDoc dDoc;
  private final DiffView dView;

  /**
   * Forwards each document callback to the overridable methods below, so subclasses never register
   * with the IDiffDoc themselves.
   */
  private final IDiffDocListener onDiffDoc = new IDiffDocListener() {

    @Override
    public void comparing() {
      DiffDocListener.this.comparing();
    }

    @Override
    public void done() {
      DiffDocListener.this.done();
    }

    @Override
    public void threeWayChanged(boolean threeWay) {
      DiffDocListener.this.threeWayChanged(threeWay);
    }
  };

  private final IPropertyChangeListener onProp = new IPropertyChangeListener() {

    @Override
    public void propertyChange(PropertyChangeEvent event) {
      if ("INPUT".equals(event.getProperty())) {
        // Both values are ignored; modelChanged rereads the view's current input, so the cast only
        // fails if the view publishes a non-DiffDoc value.
        modelChanged((DiffDoc) event.getOldValue(), (DiffDoc) event.getNewValue());
      }
    }
  };

  /**
   * The current input is hooked before the property listener is added, so an input present at
   * construction is tracked without waiting for an INPUT event.
   */
  public DiffDocListener(DiffView dView) {
    // Keep the given DiffView.
    this.dView = dView;
    // Initialize for the current DiffView input.
    modelChanged(null, dView.getInput());
    // Listen for changes to the DiffView input.
    dView.addPropertyListener(onProp);
  }

  /** Subclasses can override with no need to call super. */
  protected void comparing() {
  }

  /**
   * Notifies the diffDocChanged.
   *
   * @param oldValue The old value of the IDiffDoc that is unlistened from.
   * @param newValue The new value of the IDiffDoc that is listened to.
   */
  protected void diffDocChanged(IDiffDoc oldValue, IDiffDoc newValue) {
  }

  /**
   * Take this object out of service: Unhook listeners, drops references, etc. Most importantly, call
   * this to remove registered listeners.
   */
  public void dispose() {
    dView.removePropertyListener(onProp);
    // Passing null unhooks the listener from the current document and still reports the change to
    // diffDocChanged.
    setDiffDoc(null);
  }

  /** Subclasses can override with no need to call super. */
  protected void done() {
  }

  private void modelChanged(IDiffDoc oldValue, IDiffDoc newValue) {
    // Uses the view's input rather than the event values, so the tracked document always matches
    // what the view holds now.
    setDiffDoc(dView.getInput());
  }

  private void setDiffDoc(IDiffDoc dDoc) {

    // Setting the same document again is a no-op, which prevents double registration and a
    // spurious diffDocChanged call.
    if (this.dDoc != dDoc) {

      if (this.dDoc != null) {
        this.dDoc.removeDiffDocListener(onDiffDoc);
      }

      IDiffDoc oldValue = this.dDoc;
      this.dDoc = dDoc;

      if (this.dDoc != null) {
        this.dDoc.addDiffDocListener(onDiffDoc);
      }

      // Called only after the old document is unhooked and the new one hooked, so an override sees
      // the final state.
      diffDocChanged(oldValue, this.dDoc);
    }
  }

  /**
   * Subclasses can override with no need to call super.
   *
   * @param threeWay {@code true} if the owned IDiffDoc is now 3-way.
   */
  protected void threeWayChanged(boolean threeWay) {
  }
}
