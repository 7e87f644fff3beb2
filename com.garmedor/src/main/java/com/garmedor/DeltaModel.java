package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDeltaModelListener;
import com.garmedor.interfaces.IFilters;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.text.Filters;
import com.garmedor.ui.IDeltaSummary;
import com.norvabex.ObjectUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * <strong>The base class of the delta models of an {@link IDeltaDoc}: text, folder, binary and
 * XML.</strong> It holds the document, the model listeners and the summary, and runs the merge of
 * non-conflicting differences as a background job.
 */
public abstract class DeltaModel extends EventManager implements IDeltaModel {

  /** The Logger instance. */
  private static final Logger LOG = LoggerFactory.getLogger(DeltaModel.class);

  /** Filters to use when no IDeltaDoc is being modeled by this instance. */
  private static final IFilters EMPTY_FILTERS =
      new Filters(Collections.emptyList(), DocType.FOLDER);

  /**
   * Returns {@code true} if the given element is either {@code null} or a {@code
   * NullStructElement} instance, which is considered a "null element".
   *
   * @param element The element to examine.
   */
  public static boolean isNullElement(Object element) {
    return (element == null) || (element instanceof NullStructElement);
  }

  private final IApp app = App.instance();

  /** The delta document associated with this model. */
  protected IDeltaDoc dDoc;
  /** Events are delivered synchronously on the firing thread. */
  private final List<IDeltaModelListener> modelListeners =
      new CopyOnWriteArrayList<IDeltaModelListener>();
  /** Volatile because the merge job and its done listener read it from background threads. */
  private volatile boolean disposed;
  private volatile IDeltaSummary summary;

  protected DeltaModel(IDeltaDoc dDoc) {
    this.dDoc = dDoc;
  }

  @Override
  public void addModelListener(IDeltaModelListener listener) {
    if (listener == null) {
      throw new NullPointerException("listener");
    }
    if (disposed) {
      throw new IllegalStateException("DeltaModel disposed");
    }
    if (!modelListeners.contains(listener)) {
      modelListeners.add(listener);
    }
  }

  @Override
  public void addPropertyListener(IPropertyChangeListener listener) {
    if (disposed) {
      throw new IllegalStateException("DeltaModel disposed");
    }
    addListenerObject(listener);
  }

  /** Events are dropped while this returns false. */
  protected boolean canUpdate() {
    return true;
  }

  /** Clears this model's summary info. */
  public void clearSummary() {
    summary = null;
  }

  /** Subclasses should override this when there is summary info to capture. */
  protected IDeltaSummary createSummary() {
    return null;
  }

  @Override
  public IDeltaDoc deltaDoc() {
    return dDoc;
  }

  @Override
  public void dispose() {
    if (disposed) {
      return;
    }
    disposed = true;
    summary = null;
    modelListeners.clear();
    clearListeners();
    dDoc = null;
  }

  @Override
  public IFilters filters() {
    IDeltaDoc doc = dDoc;
    if (disposed || (doc == null)) {
      return EMPTY_FILTERS;
    }
    return doc.filters();
  }

  /**
   * Sends the given event object created from the given parameters to registered listeners, on the
   * calling thread; ignored once disposed.
   *
   * @param type The event type.
   * @param detail The detail of the event, or null if not applicable.
   */
  public void fireEvent(DeltaModelEvent.Type type, Object detail) {
    if (disposed || !canUpdate()) {
      return;
    }
    DeltaModelEvent event = new DeltaModelEvent(this, type, detail);
    for (IDeltaModelListener listener : modelListeners) {
      listener.handleEvent(event);
    }
  }

  /**
   * Sends the event to registered listeners on the UI thread: at once when called there, otherwise
   * asynchronously.
   */
  public final void fireUiEvent(DeltaModelEvent.Type type, Object detail) {
    if (disposed) {
      return;
    }
    if (UiExecutor.instance().isUiThread()) {
      fireEvent(type, detail);
      return;
    }
    UiExecutor.instance().asyncExec(null, () -> fireEvent(type, detail));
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
  public final boolean isThreeWay() {
    IDeltaDoc doc = dDoc;
    if (disposed || (doc == null)) {
      return false;
    }
    return doc.isThreeWay();
  }

  @Override
  public void mergeNonConflicts() {
    final IDeltaDoc[] workingDoc = new IDeltaDoc[1];
    Job job = new Job("Merge non-conflicts") {

      @Override
      protected IStatus run(IProgressMonitor pm) {
        IDeltaDoc localDoc = dDoc;
        if ((localDoc == null) || disposed) {
          return Status.CANCEL_STATUS;
        }
        localDoc.setWorking(true, "merge");
        workingDoc[0] = localDoc;
        app.scriptBoss().fireEvent(ScriptBoss.Event.MERGE_STARTED, null, localDoc);
        try {
          mergeNonConflicts(pm);
          return pm.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
        } catch (MergeException ex) {
          return new Status(IStatus.ERROR, GarmeDorPlugin.getPluginId(), ex.getLocalizedMessage(), ex);
        } catch (OperationCanceledException e) {
          return Status.CANCEL_STATUS;
        }
      }
    };
    job.setUser(false);
    job.addJobChangeListener(JobBoss.INSTANCE.jobListener());
    job.addJobChangeListener(new JobChangeAdapter() {

      @Override
      public void done(IJobChangeEvent event) {
        IDeltaDoc localDoc = workingDoc[0];
        if (localDoc == null) {
          return;
        }
        localDoc.setWorking(false, null);
        app.scriptBoss().fireEvent(ScriptBoss.Event.MERGE_ENDED, null, localDoc);
        IStatus status = event.getResult();
        if (status.getSeverity() == IStatus.ERROR) {
          LOG.error("Error merging non-conflicting differences.", status.getException());
        }
      }
    });
    job.schedule();
  }

  /**
   * Merges each non-conflicting difference. Errors are communicated by throwing an exception that
   * contains the error message.
   *
   * @param pm Listened to for cancellation and incremental progress.
   */
  protected void mergeNonConflicts(IProgressMonitor pm) throws MergeException {
  }

  /** Replaces the summary with a newly created one. */
  public void refreshSummary() {
    setSummary(createSummary());
  }

  @Override
  public void removeModelListener(IDeltaModelListener listener) {
    if (listener == null) {
      throw new NullPointerException("listener");
    }
    modelListeners.remove(listener);
  }

  @Override
  public void removePropertyListener(IPropertyChangeListener listener) {
    removeListenerObject(listener);
  }

  /**
   * Returns the IDeltaDoc associated with this object, throwing IllegalStateException if none is
   * associated.
   */
  protected final IDeltaDoc requireDoc() {
    IDeltaDoc doc = dDoc;
    if (doc == null) {
      throw new IllegalStateException("DeltaModel disposed");
    }
    return doc;
  }

  @Override
  public int roleCount() {
    IDeltaDoc doc = dDoc;
    if (disposed || (doc == null)) {
      return 0;
    }
    return doc.roleCount();
  }

  /**
   * Sets the name that is internal to this model. Subclasses should override this if they support
   * names.
   */
  public void setName(String name) {}

  protected void setSummary(IDeltaSummary summary) {
    if (!ObjectUtil.areEqual(this.summary, summary)) {
      this.summary = summary;
    }
  }

  @Override
  public IDeltaSummary summary() {
    return summary;
  }
}
