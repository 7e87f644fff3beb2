/*
 * Keeps alerts in insertion order by their key and shows each through the first registered
 * presenter that accepts it. Presenters added later are tried first, so the built-in presenter is
 * the fallback. Each alert's widgets live in an AlertPresentation, which builds a child composite
 * inside the strip composite made by createControl. Alerts added before that composite exists stay
 * in the map and are presented when createControl runs. Removing or disposing an alert schedules
 * an asynchronous relayout of every ancestor of the strip.
 */
package com.garmedor.ui;

import com.garmedor.internal.ui.AlertPresenter;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * This implementation manages alerts belonging to an app window.
 *
 */
public class AlertService implements IAlertService {

  /**
   * Ties one alert to the presenter that accepted it and owns the wrapper composite and the
   * control the presenter built inside it.
   */
  protected class AlertPresentation {
    private IAlert alert;
    private Composite cmpPresentation;
    private Control ctlPresenter;
    public IAlertPresenter presenter;

    public  AlertPresentation(IAlert alert, IAlertPresenter presenter) {
      this.alert = alert;
      this.presenter = presenter;
    }

    /**
     * Each field is nulled after release, so a repeated call, such as one from the presenter
     * control's dispose listener, skips what is already gone.
     */
    public void dispose() {
      if (cmpPresentation != null && !cmpPresentation.isDisposed()) {
        cmpPresentation.dispose();
        cmpPresentation = null;
      }
      if (alert != null) {
        alert.dispose();
        alert = null;
      }
      if (presenter != null) {
        presenter.dispose();
        presenter = null;
      }
    }

    public Control present() {
      // If a live control already exists, it is redrawn and reused instead of building a second
      // wrapper.
      if (ctlPresenter != null && !ctlPresenter.isDisposed()) {
        ctlPresenter.update();
        return ctlPresenter;
      }

      AlertService alertService = AlertService.this;
      Composite ctlAlert = alertService.getControl();

      GridLayout layout = new GridLayout();
      layout.marginHeight = 0;
      layout.marginWidth  = 0;

      // The wrapper's parent is the strip from getControl(), so this path only runs once
      // createControl has made it.
      cmpPresentation = new Composite(ctlAlert, SWT.TRANSPARENT | SWT.NO_REDRAW_RESIZE | SWT.NO_BACKGROUND);
      cmpPresentation.setLayout(layout);
      cmpPresentation.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

      ctlPresenter = presenter.present(alert, alertService, cmpPresentation);
      // A null or disposed result tears the presentation down, which leaves cmpPresentation null;
      // presentImpl then gets null back and removes the key.
      if (ctlPresenter == null || ctlPresenter.isDisposed()) {
        dispose();
      }
      else {
        // When the presenter's control goes away, the alert and presenter are released with it.
        ctlPresenter.addListener(SWT.Dispose, new Listener() {
          public void handleEvent(Event event) {
            dispose();
          }
        });
      }

      return cmpPresentation;
    }
  }

  /**
   * Returned while no alerts exist, so an empty strip takes no space.
   */
  private static Point EMPTY_POINT = new Point(0, 0);

  private Composite cmpAlert;
  private boolean disposed;
  /**
   * Insertion order decides the order in which createControl presents alerts that were added
   * early.
   */
  private final Map<String,AlertPresentation> presentations = new LinkedHashMap<>();
  private final List<IAlertPresenter> presenters = new ArrayList<>();

  public AlertService() {
    addPresenter(new AlertPresenter());
  }

  /**
   * A key that is already present returns at once and does not replace the stored alert. A null
   * return means no presenter accepted it. The map entry is stored before presenting, so hasAlert
   * is true even while no control exists.
   */
  public String addAlert(IAlert alert) {
    String alertKey = alert.getKey();
    if (hasAlert(alertKey)) {
      return alertKey;     // Do nothing
    }

    // Find a presenter and delegate to it
    for (IAlertPresenter presenter : presenters) {
      if (presenter.canPresent(alert)) {
        AlertPresentation alertUi = new AlertPresentation(alert, presenter);
        presentations.put(alertKey, alertUi);
        present(alertUi);
        return alertKey;
      }
    }

    return null;    // Nobody volunteered
  }

  public void addPresenter(IAlertPresenter presenter) {
    assert presenter != null;
    presenters.add(0, presenter);
  }

  public void clearAlerts() {
    boolean disposed = false;
    // Iterates a copy because disposing a presentation can fire dispose listeners that call
    // removeAlert and change the map.
    for (AlertPresentation presentation : new ArrayList<>(presentations.values())) {
      if (disposePresentation(presentation)) {
        disposed = true;
      }
    }

    presentations.clear();

    if (disposed) {
      layout();
    }
  }

  public Composite createControl(Composite parent, int style) {
    // A repeated call returns the same strip, but only for the same parent.
    if (cmpAlert != null) {
      if (cmpAlert.getParent() != parent) {
        throw new IllegalArgumentException("parent");
      }

      return cmpAlert;
    }

    GridLayout layout = new GridLayout();
    layout.verticalSpacing = 8;
    // With GridLayout's defaults of 5, the left and right margins become 6 and the top margin 6,
    // and marginHeight 0 leaves the bottom at 0.
    int fudge = 1;  // Save real estate
    layout.marginWidth += fudge;
    layout.marginTop = layout.marginHeight + fudge;
    layout.marginHeight = 0;

    cmpAlert = new Composite(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE) {

      @Override
      public Point computeSize(int wHint, int hHint, boolean changed) {
        // A width hint of 0 is treated as unconstrained (SWT.DEFAULT), so the content is measured
        // at its natural width rather than squeezed to nothing.
        if (wHint == 0) {
          wHint = SWT.DEFAULT;
        }

        if (presentations.isEmpty()) {
          return EMPTY_POINT;
        }

        return super.computeSize(wHint, hHint, changed);
      }
    };

    cmpAlert.setLayout(layout);
    cmpAlert.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    ((GridData)cmpAlert.getLayoutData()).exclude = presentations.isEmpty();

    // The disposed flag stops later layout requests once the strip is gone.
    cmpAlert.addListener(SWT.Dispose, new Listener() {
      public void handleEvent(Event event) {
        disposed = true;
        cmpAlert = null;
      }
    });

    // Presents alerts that were added before the strip existed.
    for (AlertPresentation presentation : new ArrayList<>(presentations.values())) {
      presentImpl(presentation);
    }

    return cmpAlert;
  }

  /**
   * Returns true only when a presentation was present, so callers relayout only when something
   * changed.
   */
  private boolean disposePresentation(AlertPresentation presentation) {
    boolean disposed = false;
    if (presentation != null) {
      presentation.dispose();
      disposed = true;
    }

    return disposed;
  }

  public IAlert getAlert(String alertKey) {
    AlertPresentation presentation = presentations.get(alertKey);
    return presentation != null ? presentation.alert : null;
  }

  public Composite getControl() {
    return cmpAlert;
  }

  public boolean hasAlert(String alertKey) {
    return presentations.containsKey(alertKey);
  }

  private void layout() {
    if (disposed || cmpAlert == null) {
      return;
    }
    
    // Deferred to the display's queue and re-checked there, because the strip may be disposed by
    // the time it runs.
    UiExecutor.instance().asyncExec(cmpAlert.getDisplay(), new Runnable() {
        public void run() {
          if (cmpAlert != null && !cmpAlert.isDisposed()) {
            for (  Composite parent = cmpAlert.getParent();
                   parent != null && !parent.isDisposed();
                   parent = parent.getParent()) {
              parent.layout(true, true);
            }
          }
        }
    });
  }

  protected void present(final AlertPresentation alertUI) {
    // Before createControl, the alert stays in the map and is shown later by createControl.
    if (cmpAlert == null || cmpAlert.isDisposed()) {
      return;
    }

    // Display in UI thread
    UiExecutor.instance().execute(new Runnable() {
      @Override
      public void run() {
        ((GridData)cmpAlert.getLayoutData()).exclude = presentations.isEmpty();

        presentImpl(alertUI);
      }
    });
  }

  private void presentImpl(final AlertPresentation alertUi) {
    // Read the key first; presenting may dispose the presentation and clear its alert
    String alertKey = alertUi.alert.getKey();
    // Presenting may dispose the presentation. A null or disposed result means the presenter
    // produced nothing usable, so the key is dropped.
    Control ctlUi = alertUi.present();
    if (ctlUi == null || ctlUi.isDisposed()) {
      removeAlert(alertKey);
      return;
    }

    ctlUi.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    // Closing or otherwise disposing the presented control removes its key, so hasAlert turns
    // false and the same key can be added again.
    ctlUi.addListener(SWT.Dispose, new Listener() {
      public void handleEvent(Event event) {
        removeAlert(alertKey);
      }
    });

    layout();
  }

  public void removeAlert(String alertKey) {
    // An unknown key yields null, so nothing is disposed and no layout is scheduled.
    AlertPresentation presentation = presentations.remove(alertKey);
    if (disposePresentation(presentation)) {
      layout();
    }
  }
}
