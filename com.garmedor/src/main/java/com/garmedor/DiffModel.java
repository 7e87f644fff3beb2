package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.interfaces.IDiffModelListener;
import com.garmedor.interfaces.IFilters;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.text.Filters;
import com.garmedor.ui.IDiffSummary;
import com.norvabex.ObjectUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collections;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * <strong>The base class of DiffModel classes, whether associated with a DiffView or running in the
 * background.</strong>
 */
public abstract class DiffModel extends EventManager implements IDiffModel {

  /** The Logger instance. */
  private static final Logger LOG = LoggerFactory.getLogger(DiffModel.class);

  /**
   * Returns {@code true} if the given element is either {@code null} or a {@code
   * NullStructElement} instance, which is considered a "null element".
   *
   * @param element The element to examine.
   */
  public static boolean isNullElement(Object element) {
    // A NullStructElement counts as "null" just as a real null does.
    if ((element == null) || (element instanceof NullStructElement)) {
      return true;
    }
    return false;
  }

  private final IApp app = App.instance();

  /** The diff document associated with this model. */
  protected IDiffDoc dDoc;
  /**
   * Built with the no-argument constructor, so events are delivered synchronously on the firing
   * thread.
   */
  private final DiffModelNotifier dmNotifier = new DiffModelNotifier();
  /**
   * Volatile because the merge job and its done listener read it from background threads.
   */
  private volatile boolean disposed;
  private volatile IDiffSummary summary;

  protected DiffModel(IDiffDoc dDoc) {
    this.dDoc = dDoc;
  }

  /**
   * Null is rejected before the disposed check, so a null listener always gets
   * NullPointerException, even after dispose.
   */
  @Override
  public void addModelListener(IDiffModelListener listener) {

    if (listener == null) {
      throw new NullPointerException("listener");
    }

    //
    // If disposed, reject request.
    //
    if (disposed) {
      throw new IllegalStateException("DiffModel disposed");
    }

    //
    // Prepare to listen.
    //
    dmNotifier.addListener(listener);
  }

  @Override
  public void addPropertyListener(IPropertyChangeListener listener) {

    //
    // If disposed, reject request.
    //
    if (disposed) {
      throw new IllegalStateException("DiffModel disposed");
    }

    //
    // Prepare to listen.
    //
    addListenerObject(listener);
  }

  protected boolean canUpdate() {
    return true;
  }

  /** Clears this model's summary info. */
  public void clearSummary() {
    summary = null;
  }

  /** Subclasses should override this when there is summary info to capture. */
  protected IDiffSummary createSummary() {
    return null;
  }

  @Override
  public IDiffDoc deltaDoc() {
    return dDoc;
  }

  @Override
  public void dispose() {

    //
    // Only dispose as needed.
    //
    if (disposed) {
      return;
    }
    // Set first so that adds, fires and the background merge job all see the model as disposed
    // while the rest is torn down.
    disposed = true;

    //
    // Remove listeners and dispose the model.
    //
    summary = null;
    dmNotifier.clearListeners();
    clearListeners();
    // After this, the accessors return empty defaults and requireDoc throws.
    dDoc = null;
  }

  @Override
  public IFilters filters() {

    if (disposed || (dDoc == null)) {
      // Callers get an empty folder-type filter set instead of null once the document is gone.
      return EMPTY_FILTERS;
    }
    return dDoc.filters();
  }

  /**
   * Returns {@code true} if there are three roles; {@code false} otherwise.
   */
  @Override
  public final boolean isThreeWay() {

    if (disposed || (dDoc == null)) {
      return false;
    }
    return dDoc.isThreeWay();
  }

  @Override
  public int roleCount() {

    if (disposed || (dDoc == null)) {
      return 0;
    }
    return dDoc.roleCount();
  }

  /**
   * Returns the IDiffDoc associated with this object, throwing IllegalStateException if none is
   * associated.
   */
  protected final IDiffDoc requireDoc() {

    if (dDoc == null) {
      throw new IllegalStateException("DiffModel disposed");
    }
    return dDoc;
  }

  /** Filters to use when no IDiffDoc is being modeled by this instance. */
  private static final IFilters EMPTY_FILTERS =
      new Filters(Collections.emptyList(), DocType.FOLDER);

  /**
   * Delivers the given event to all registered listeners, unless disposed is true in which case the
   * call is ignored.
   *
   * @param event The event to deliver.
   */
  private void fireEvent(DiffModelEvent event) {

    //
    // Ignore this call as applicable.
    //
    if (disposed) {
      return;
    }

    //
    // Send event to queue or to listeners directly.
    //
    if (canUpdate()) {
      // Events are dropped, not queued, whenever canUpdate returns false; the base version always
      // returns true.
      dmNotifier.notifyListeners(event);
    }
  }

  /**
   * Sends the given event object created from the given parameters to registered listeners.
   *
   * @param type The event type.
   * @param detail The object passed to the IDiffModelListener#handleEvent method, or null if not
   *     applicable.
   */
  public void fireEvent(DiffModelEvent.Type type, Object detail) {
    fireEvent(new DiffModelEvent(this, type, detail));
  }

  /**
   * Sends the given event object created from the given parameters to registered listeners on the UI
   * thread.
   *
   * @param type The event type.
   * @param detail The object passed to the IDiffModelListener#handleEvent method, or null if not
   *     applicable.
   */
  public final void fireUiEvent(DiffModelEvent.Type type, Object detail) {

    //
    // Ignore this call as applicable.
    //
    if (disposed) {
      return;
    }

    //
    // Send event to the UI immediately if applicable.
    //
    if (UiExecutor.instance().isUiThread()) {
      // Already on the UI thread, so the event is delivered inline and keeps its ordering with the
      // caller's work.
      fireEvent(type, detail);
      return;
    }

    //
    // Send event to the UI asynchronously.
    //
    UiExecutor.instance().asyncExec(null, () -> {
      // disposed is checked again inside fireEvent, so a dispose that lands before this runs
      // suppresses the event.
      fireEvent(type, detail);
    });
  }

  /** Returns disposed. */
  protected final boolean isDisposed() {
    return disposed;
  }

  /**
   * Subclasses should override this if they support names.
   *
   * @return This base implementation always returns an empty string.
   */
  @Override
  public String getName() {
    return "";
  }

  @Override
  public void mergeNonConflicts() {

    //
    // Define the work to do on a background thread.
    //
    Job job = new Job("Merge non-conflicts") {

      @Override
      protected IStatus run(IProgressMonitor pm) {

        //
        // Skip if disposed.
        //
        IDiffDoc localDoc = dDoc;
        if ((localDoc == null) || disposed) {
          return Status.CANCEL_STATUS;
        }

        //
        // Merge the non-conflicts.
        //
        localDoc.setWorking(true, "merge");
        app.scriptBoss().fireEvent(ScriptBoss.Event.MERGE_STARTED, null, localDoc);
        IStatus status;
        try {
          mergeNonConflicts(pm);
          // A cancel that the subclass did not signal by throwing is still reported as CANCEL
          // rather than OK.
          status = pm.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
        } catch (MergeException ex) {
          status = new Status(IStatus.ERROR, GarmeDorPlugin.getPluginId(), ex.getLocalizedMessage());
        } catch (OperationCanceledException e) {
          status = Status.CANCEL_STATUS;
        }
        return status;
      }
    };

    job.setUser(false);
    job.addJobChangeListener(JobBoss.INSTANCE.jobListener());

    //
    // After-work when the job ends.
    //
    job.addJobChangeListener(new JobChangeAdapter() {

      @Override
      public void done(IJobChangeEvent event) {

        //
        // Skip if disposed.
        //
        IDiffDoc localDoc = dDoc;
        // If the model was disposed while the job ran, the working flag is not reset and
        // MERGE_ENDED is not fired.
        if ((localDoc == null) || disposed) {
          return;
        }
        localDoc.setWorking(false, null);
        app.scriptBoss().fireEvent(ScriptBoss.Event.MERGE_ENDED, null, localDoc);

        //
        // On error, log any exception.
        //
        IStatus status = event.getResult();
        if (!status.isOK()) {
          // Cancellation also lands here, since CANCEL_STATUS is not OK; its exception is null.
          LOG.error("Error merging non-conflicting differences.", status.getException());
        }
      }
    });

    //
    // Run the job in the background.
    //
    job.schedule();
  }

  /**
   * Merges each non-conflicting element. Errors are communicated by throwing an exception that
   * contains the error message.
   *
   * @param pm The instance in use for this operation. This method just needs to listen for
   *     cancellation and incremental progress.
   */
  protected void mergeNonConflicts(IProgressMonitor pm) throws MergeException {
  }

  @Override
  public void removeModelListener(IDiffModelListener listener) {

    if (listener == null) {
      throw new NullPointerException("listener");
    }

    //
    // Stop listening.
    //
    dmNotifier.removeListener(listener);
  }

  @Override
  public void removePropertyListener(IPropertyChangeListener listener) {
    removeListenerObject(listener);
  }

  /**
   * Sets the name that is internal to this model (the model may or may not ever need one).
   *
   * <p>
   * Subclasses should override this if they support names.
   *
   * @param name The name to set.
   */
  @Override
  public void setName(String name) {}

  protected void setSummary(IDiffSummary summary) {
    // Compared with ObjectUtil.areEqual, so an equal summary does not replace the held instance.
    if (!ObjectUtil.areEqual(this.summary, summary)) {
      this.summary = summary;
    }
  }

  @Override
  public IDiffSummary summary() {
    return summary;
  }
}
