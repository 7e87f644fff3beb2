/*
 * Keeps several JFace viewers as tabs of a bottom-aligned CTabFolder, one viewer per tab: the tab
 * item's "VIEWER_KEY" data holds the viewer, and the tab's control is the viewer's control. Tabs
 * may exist without a viewer; getViewer asks the subclass's createViewer for one on demand and
 * binds it. Tab changes pass through the overridden showItem, which can redirect to the first tab
 * via canShowViewer and then runs updateActiveViewer, which calls the activeViewerChanged hook.
 * Listeners are kept by EventManager, and the tab strip is hidden while fewer than two tabs exist.
 */
package com.norvabex.ui;

import com.garmedor.NotifyHelper;
import com.norvabex.AdaptableHelper;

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

public abstract class MultiViewer extends EventManager implements IMultiViewer, IAdaptable
{
	protected final CTabFolder tabFolder;
	/**
	 * Attached to every tab made by addTab, so disposing a tab also disposes its viewer's control.
	 */
	private final Listener disposeListener = new Listener() { public void handleEvent(Event event) { 
		handleDispose(event); 
	} };
	/**
	 * Index last reported to activeViewerChanged. It stays -1 until the first report, so that call
	 * gets prevIndex -1.
	 */
	private int activeIndex = -1;
	private boolean updating;
	
	public MultiViewer(Composite parent)
	{
		tabFolder = new CTabFolder(parent, SWT.BOTTOM|SWT.FLAT) {
			@Override
			public void showItem(CTabItem item) {
				// A vetoed tab makes the first tab selected instead, so index 0 is the fallback.
				// Either way, the active index is re-checked afterwards.
				if (canShowViewer(tabFolder.indexOf(item)))
					super.showItem(item);
				else
					setSelection(0);
				updateActiveViewer();
			}
		};
	}
	
	public void activateViewer(int index)
	{
		// Indices at or past the item count throw. Focus moves to the folder before the selection
		// changes.
		if (index >= tabFolder.getItemCount())
			throw new IndexOutOfBoundsException();
		
		tabFolder.setFocus();
		tabFolder.setSelection(index);
	}

	protected void activeViewerChanged(int prevIndex, int curIndex) { }
	
	public void addActiveViewerChangeListener(IActiveViewerChangeListener listener)
	{
		addListenerObject(listener);
	}
	
	protected CTabItem addTab()
	{
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);
		item.addListener(SWT.Dispose, disposeListener);
		updateLayout();
		return item;
	}
	
	public int addViewer(Viewer viewer)
	{
		CTabItem item = addTab();
		// addTab appends, so the new item's index equals the item count minus one. Binding also
		// selects the new tab.
		bindViewer(viewer, tabFolder.indexOf(item));
		return tabFolder.getItemCount()-1;
	}
	
	/**
	 * Override in derived classes to prevent the viewer at the given index from being shown.
	 * @param index the tab index of the viewer.
	 */
	protected boolean canShowViewer(int index) { return true; }
	
	protected abstract Viewer createViewer(Composite parent, int index);
	
	protected void fireActiveViewerChanged(int prevIndex, int curIndex)
	{
		// getListeners() returns the objects registered through addActiveViewerChangeListener.
		NotifyHelper.fireActiveViewerChanged(getListeners(), this, prevIndex, curIndex);
	}
	
	public Viewer getActiveViewer()
	{
		CTabItem item = tabFolder.getSelection();
		if (item != null)
			return getViewer(tabFolder.indexOf(item), false);
		else
			return null;
	}
	
	public Object getAdapter(Class adapter)
	{
		return AdaptableHelper.getAdapter(getActiveViewer(), adapter);
	}

	public Control getControl()
	{
		return tabFolder;
	}

	public Viewer getViewer(int index, boolean create)
	{
		CTabItem item = tabFolder.getItem(index);
		Object obj = item.getData("VIEWER_KEY");
		if (obj instanceof Viewer)
			return (Viewer)obj;
		else if (!create)
			return null;
		
		// This is lazy creation: the subclass builds a viewer on the folder, and bindViewer then
		// selects its tab. So getViewer(i, true) on an unbound tab changes the selection.
		Viewer viewer = createViewer(tabFolder, index);
		bindViewer(viewer, index);
		return viewer;
	}

	public int getViewerCount(boolean created) 
	{
		// true counts only bound viewers without creating any; false counts tabs.
		if (created)
			return getViewers(false).length;
		else
			return tabFolder.getItemCount();
	}

	public Viewer[] getViewers(boolean create) 
	{
		int count = tabFolder.getItems().length;
		int n = 0;
		Viewer[] viewers = new Viewer[count];
		for (int i = 0; i < count; i++)
		{
			Viewer viewer = getViewer(i, create);
			if (viewer != null)
				viewers[n++] = viewer;
		}
		
		// Unbound tabs are skipped. For example, three tabs with only the middle one unbound, and
		// create false, give an array of two.
		Viewer[] results = new Viewer[n];
		System.arraycopy(viewers, 0, results, 0, n);
		return results;
	}
	
	protected void handleDispose(Event event)
	{
		Widget item = event.widget;
		if (item.isDisposed())
			return;
		
		if (item instanceof CTabItem)
		{
			Control control = ((CTabItem)item).getControl();
			if (control != null && !control.isDisposed())
				control.dispose();
		}
	}
	
	public int indexOf(Viewer viewer)
	{
		int count = tabFolder.getItemCount();
		for (int i = 0; i < count; i++)
			if (viewer != null && viewer.equals(tabFolder.getItem(i).getData("VIEWER_KEY")))
				return i;
		
		return -1;
	}

	private void bindViewer(Viewer viewer, int index)
	{
		CTabItem item = tabFolder.getItem(index);
		item.setData("VIEWER_KEY", viewer);
		// The viewer records its host under MULTI_VIEWER_KEY, so code holding only the viewer can
		// reach this MultiViewer.
		viewer.setData(MULTI_VIEWER_KEY, this);
		item.setControl(viewer.getControl());
		tabFolder.setSelection(index);
	}
	
	protected void refresh()
	{	
		// Only viewers already created are refreshed; unbound tabs stay without a viewer.
		Viewer[] viewers = getViewers(false);
		for (int i = 0; i < viewers.length; i++)
			viewers[i].refresh();
	}
	
	public void removeActiveViewerChangeListener(IActiveViewerChangeListener listener)
	{
		removeListenerObject(listener);
	}
	
	public void removeViewer(int index)
	{
		// Disposing the item triggers disposeListener, which disposes the viewer's control. The
		// last remaining tab is then selected.
		tabFolder.getItem(index).dispose();
		
		int count = tabFolder.getItemCount();
		if (count > 0)
			tabFolder.setSelection(count-1);

		updateLayout();
	}
	
	final void updateActiveViewer()
	{
		// The flag prevents re-entry while activeViewerChanged runs. activeIndex is updated before
		// the hook runs, and a selection changed by the hook is reported next.
		if (!updating)
		{
			updating = true;
			try
			{
				int curIndex = tabFolder.getSelectionIndex();
				// An empty folder (index -1) leaves activeIndex unchanged.
				while (curIndex != -1 && curIndex != activeIndex)
				{
					int prevIndex = activeIndex;
					activeIndex = curIndex;
					activeViewerChanged(prevIndex, curIndex);
					curIndex = tabFolder.getSelectionIndex();
				}
			}
			finally
			{
				updating = false;
			}
		}
	}

	protected void updateLayout()
	{
		int count = tabFolder.getItemCount();
		// Height 0 hides the tab strip for zero or one tab; -1 restores the default height.
		tabFolder.setTabHeight(count < 2 ? 0 : -1);
		tabFolder.layout();
	}

}
