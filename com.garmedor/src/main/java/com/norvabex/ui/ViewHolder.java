/*
 * Hosts MVC views as tabs in a CTabFolder and stores each view in its tab's data, so the
 * subclass's createView can build a view lazily when it is first requested. Placing a view selects
 * its tab, and removing a tab selects the last one left. The folder's showItem override passes
 * selection changes through tabChanged to activeViewChanged. Disposing a tab item disposes its
 * control, and the tab strip is hidden while fewer than two tabs exist. Listeners registered
 * through EventManager are notified by fireActiveViewerChanged, and adapter lookups go to the
 * active view.
 */
package com.norvabex.ui;

import com.garmedor.NotifyUtil;
import com.norvabex.AdaptableUtil;
import com.norvabex.interfaces.IMvcView;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public abstract class ViewHolder extends EventManager implements
    IViewHolder, IAdaptable {
  private static final String VIEWER_KEY = "VIEWER_KEY";
  /**
   * The index last reported to activeViewChanged; it is -1 until the first report, so the first
   * selected tab always counts as a change.
   */
  private int activeIx = -1;

  private final Listener onDispose = new Listener() {
    @Override
    public void handleEvent(Event event) {
      handleDispose(event);
    }
  };

  protected final CTabFolder tabFolder;

  private boolean insideTabChanged;

  public ViewHolder(Composite parent) {
    // When canShowViewer rejects a tab, tab 0 is selected instead; tabChanged runs in both cases
    // so the resulting selection is reported.
    tabFolder = new CTabFolder(parent, SWT.FLAT | SWT.BORDER) {
      @Override
      public void showItem(CTabItem item) {
        if (canShowViewer(tabFolder.indexOf(item))) {
          super.showItem(item);
        } else {
          setSelection(0);
        }
        tabChanged();
      }
    };
  }

  @Override
  public void activate(int index) {
    // Only the upper bound is checked here; focus moves to the folder before the selection
    // changes.
    if (index >= tabFolder.getItemCount()) {
      throw new IndexOutOfBoundsException();
    }
    tabFolder.setFocus();
    tabFolder.setSelection(index);
  }

  @SuppressWarnings("unused")
  protected void activeViewChanged(int oldIndex, int newIndex) {
    // Ignore. To be implemented by subclasses.
  }

  @Override
  public void addActiveViewListener(IActiveViewListener activeViewListener_) {
    addListenerObject(activeViewListener_);
  }

  /**
   * Each tab listens for its own disposal so that its control is disposed with it; updateLayout
   * then shows the tab strip once a second tab exists.
   */
  protected CTabItem addTab() {
    CTabItem item = new CTabItem(tabFolder, 0);
    item.addListener(SWT.Dispose, onDispose);

    updateLayout();

    return item;
  }

  @Override
  public int add(IMvcView mvcView_) {
    CTabItem tabItem = addTab();
    placeViewInTab(mvcView_, tabFolder.indexOf(tabItem));
    return tabFolder.getItemCount() - 1;
  }

  protected boolean canShowViewer(@SuppressWarnings("unused") int index) {
    return true;
  }

  protected abstract IMvcView createView(Composite parent, int index);

  protected void fireActiveViewerChanged(int oldIndex, int newIndex) {
    NotifyUtil.fireActiveViewerChanged(getListeners(), this, oldIndex,
        newIndex);
  }

  @Override
  public IMvcView activeView() {
    IMvcView retValue;
    if (tabFolder.isDisposed()) {
      retValue = null;
    } else {
      CTabItem selection = tabFolder.getSelection();
      if (selection != null) {
        retValue = view(tabFolder.indexOf(selection), false);
      } else {
        retValue = null;
      }
    }
    return retValue;
  }

  @Override
  public Object getAdapter(Class adapter) {
    return AdaptableUtil.getAdapter(activeView(), adapter);
  }

  @Override
  public Control getControl() {
    return tabFolder;
  }

  @Override
  public IMvcView view(int index, boolean create) {
    CTabItem tabItem = tabFolder.getItem(index);
    Object o = tabItem.getData(VIEWER_KEY);
    IMvcView retValue;
    if (o instanceof IMvcView) {
      retValue = (IMvcView) o;
    } else if (!create) {
      retValue = null;
    } else {
      IMvcView newView = createView(tabFolder, index);
      placeViewInTab(newView, index);
      retValue = newView;
    }
    return retValue;
  }

  @Override
  public int viewCount(boolean createdOnly_) {
    int retValue;
    if (createdOnly_) {
      retValue = views(false).length;
    } else {
      retValue = tabFolder.getItemCount();
    }
    return retValue;
  }

  @Override
  public IMvcView[] views(boolean create_) {
    CTabItem[] tabItems = tabFolder.getItems();
    List views = new LinkedList();
    for (int i = 0; i < tabItems.length; i++) {
      IMvcView view = view(i, create_);
      if (view != null) {
        views.add(view);
      }
    }
    IMvcView[] retValue = new IMvcView[views.size()];
    views.toArray(retValue);
    return retValue;
  }

  protected void handleDispose(Event e) {
    // Runs from each tab's dispose listener and disposes the tab's control as well, unless it is
    // already disposed.
    Widget w = e.widget;
    if (!w.isDisposed() && w instanceof CTabItem) {
      Control control = ((CTabItem) w).getControl();
      if (control != null && !control.isDisposed()) {
        control.dispose();
      }
    }
  }

  @Override
  public int indexOf(IMvcView mvcView_) {
    int retValue = -1;
    for (int i = 0, n = tabFolder.getItemCount(); i < n; i++) {
      CTabItem item = tabFolder.getItem(i);
      Object data = item.getData(VIEWER_KEY);
      if (data != null && data.equals(mvcView_)) {
        retValue = i;
        break;
      }
    }
    return retValue;
  }

  /**
   * The view must also be a Viewer or the cast fails. The holder is recorded on it under
   * VIEW_HOLDER_KEY, and the tab takes the view's control and becomes selected.
   */
  private void placeViewInTab(IMvcView mvcView_, int index) {
    CTabItem item = tabFolder.getItem(index);
    item.setData(VIEWER_KEY, mvcView_);
    Viewer vr = (Viewer) mvcView_;
    vr.setData("VIEW_HOLDER_KEY", this);
    Control control = mvcView_.control();
    item.setControl(control);
    tabFolder.setSelection(index);
  }

  protected void refresh() {
    // Refreshes only views that already exist; none are created.
    IMvcView[] views2 = views(false);
    for (int i = 0; i < views2.length; i++) {
      if (views2[i] instanceof Viewer) {
        ((Viewer) views2[i]).refresh();
      }
    }
  }

  @Override
  public void removeActiveViewListener(
      IActiveViewListener activeViewListener_) {
    removeListenerObject(activeViewListener_);
  }

  @Override
  public void remove(int index) {
    tabFolder.getItem(index).dispose();
    int itemCount = tabFolder.getItemCount();
    if (itemCount > 0) {
      tabFolder.setSelection(itemCount - 1);
    }
    updateLayout();
  }

  private void tabChanged() {
    // The guard stops re-entry when a subclass's handler changes the selection; activeIx is
    // updated before the handler runs, and a selection changed by the handler is reported next.
    if (!insideTabChanged) {
      insideTabChanged = true;
      try {
        int selectionIndex = tabFolder.getSelectionIndex();
        while (selectionIndex != -1 && selectionIndex != activeIx) {
          int oldIx = activeIx;
          activeIx = selectionIndex;
          activeViewChanged(oldIx, selectionIndex);
          selectionIndex = tabFolder.getSelectionIndex();
        }
      } finally {
        insideTabChanged = false;
      }
    }
  }

  protected void updateLayout() {
    // This is so that we do not display a tab when there is only one view.
    int itemCount = tabFolder.getItemCount();
    tabFolder.setTabHeight(itemCount < 2 ? 0 : SWT.DEFAULT);
    tabFolder.layout();
  }
}
