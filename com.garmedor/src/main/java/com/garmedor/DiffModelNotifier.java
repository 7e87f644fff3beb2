package com.garmedor;

import com.garmedor.interfaces.IDiffModelListener;
import com.norvabex.WorkerPool;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

/**
 * <strong>Manages listeners to DiffModel events.</strong>
 *
 */
public class DiffModelNotifier {

  /**
   * Wraps one event as a pool assignment, which lets getPendingEvents recover the events still
   * queued.
   */
  private class NotifierRunnable implements Runnable {

    private DiffModelEvent event;

    public NotifierRunnable(DiffModelEvent event) {
      this.event = event;
    }

    public DiffModelEvent getEvent() {
      return event;
    }

    @Override
    public void run() {
      notifyListenersImpl(event);
    }
  }

  /** The Logger instance. */
  private static final Logger LOG = LoggerFactory.getLogger(DiffModelNotifier.class);

  /**
   * Every access is synchronized on this notifier; notifyListenersImpl iterates over a snapshot
   * copy.
   */
  private final List<IDiffModelListener> listeners = new LinkedList<IDiffModelListener>();
  private WorkerPool pool;

  public DiffModelNotifier() {
    this(false);
  }

  /**
   * Creates an instance of this object that either supports asynchronous notification or not,
   * depending on the given parameter.
   *
   * @param asyncNotify If {@code true}, asynchronous notification is supported; if {@code false},
   *     synchronous notification is supported.
   */
  public DiffModelNotifier(boolean asyncNotify) {
    setAsyncNotify(asyncNotify);
  }

  /**
   * Adds a listener that is to be notified of model events.
   *
   * @param listener A listener.
   */
  public void addListener(IDiffModelListener listener) {

    //
    // Validate parameter.
    //
    if (listener == null) {
      throw new NullPointerException("listener");
    }

    //
    // In a thread-safe way, add the listener if needed. Restart the WorkerPool if needed.
    //
    synchronized (this) {
      if (!listeners.contains(listener)) {
        listeners.add(listener);
        // Going from zero to one listener restarts the pool that removeListener shut down when the
        // last listener left.
        if ((pool != null) && (listeners.size() == 1)) {
          pool.restart();
        }
      }
    }
  }

  public DiffModelEvent[] getPendingEvents() {
    return getPendingEvents(false);
  }

  public DiffModelEvent[] getPendingEvents(boolean takeOver) {

    //
    // If no WorkerPool, obviously don't need to do anything.
    //
    WorkerPool pool = this.pool;
    if (pool == null) {
      // In synchronous mode nothing is ever queued.
      return new DiffModelEvent[0];
    }

    //
    // Convert each assignment to a DiffModelEvent.
    //
    Runnable[] assignments = pool.getAssignments(takeOver);
    DiffModelEvent[] events = new DiffModelEvent[assignments.length];
    for (int assignmentIx = 0; assignmentIx < assignments.length; ++assignmentIx) {
      // Safe to cast because queueAssignment only ever receives NotifierRunnable instances.
      events[assignmentIx] = ((NotifierRunnable) assignments[assignmentIx]).getEvent();
    }

    return events;
  }

  /** Returns true if asynchronous notification is supported. */
  public boolean isAsyncNotify() {

    if (pool != null) {
      return true;
    }
    return false;
  }

  /**
   * Notifies all of this object's listeners of the given event, either synchronously, or
   * asynchronously, depending on configuration set via the constructor.
   *
   * @param event A fully-constructed event object to send to the listeners.
   */
  public void notifyListeners(DiffModelEvent event) {
    notifyListeners(event, false);
  }

  /**
   * Notifies all of this object's listeners of the given event, either synchronously, or
   * asynchronously, depending on configuration set via the constructor.
   *
   * @param event A fully-constructed event object to send to the listeners.
   * @param forceSync If {@code true}, the event is notified synchronously. If {@code false}, the
   *     notification style depends on configuration set via the constructor.
   */
  public void notifyListeners(DiffModelEvent event, boolean forceSync) {

    WorkerPool pool = this.pool;
    if (forceSync || (pool == null)) {
      // Synchronous delivery runs the listeners on the caller's thread.
      notifyListenersImpl(event);
    } else {
      pool.queueAssignment(new NotifierRunnable(event));
    }
  }

  private void notifyListenersImpl(DiffModelEvent event) {
    IDiffModelListener[] listeners;
    synchronized (this) {
      // Copied under the lock so listeners can add or remove listeners during delivery without
      // changing this pass.
      listeners = this.listeners.toArray(new IDiffModelListener[this.listeners.size()]);
    }
    for (IDiffModelListener listener : listeners) {
      try {
        listener.handleEvent(event);
      } catch (RuntimeException ex) {
        LOG.error("DiffModel listener threw", ex);
      }
    }
  }

  /**
   * Removes the given listener.
   *
   * @param listener A listener instance; cannot be {@code null}.
   */
  public void removeListener(IDiffModelListener listener) {

    //
    // Validate parameter.
    //
    if (listener == null) {
      throw new NullPointerException("listener");
    }

    //
    // In a thread-safe way, ensure the given listener is removed.
    //
    synchronized (this) {
      listeners.remove(listener);
      if ((pool != null) && (listeners.size() == 0)) {
        // Removing the last listener stops the pool; adding a listener again restarts it.
        pool.beginShutdown();
      }
    }
  }

  /** Removes all listeners and, if asynchronous notification is supported, shuts down the pool. */
  public void clearListeners() {

    //
    // In a thread-safe way, remove all listeners.
    //
    synchronized (this) {
      listeners.clear();
      if (pool != null) {
        pool.beginShutdown();
      }
    }
  }

  public synchronized void setAsyncNotify(boolean asyncNotify) {
    // One worker thread, so queued events reach listeners in the order they were fired. Replacing
    // the pool shuts down the old one.
    if (pool != null) {
      pool.beginShutdown();
    }
    pool = asyncNotify ? new WorkerPool(1) : null;
  }
}
