/*
 * Shows HTML diff content in browser-backed content areas, with no bird's-eye panel and no shared
 * scroll bar. A "MODIFIED" property event marks a pending update. That update runs once the
 * enclosing view holder reports this view as the active one. The holder arrives through setData
 * under "VIEW_HOLDER_KEY", which registers the active-view listener, and dispose detaches it
 * again. Each content update first runs the base update, then feeds every role's doc into its
 * browser.
 */
package com.garmedor.html.internal.ui;

import com.garmedor.Delta;
import com.garmedor.script.Role;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DiffController;
import com.garmedor.ui.DiffView;
import com.norvabex.jface.util.IActiveViewListener;
import com.norvabex.jface.util.IViewHolder;

import java.util.Set;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class HtmlDiffView extends DiffView {

	/**
	 * Set by a "MODIFIED" event and cleared only after the deferred refresh runs in
	 * activeViewerChanged.
	 */
	private boolean pendingUpdate;
	private IViewHolder viewHolder;
	/**
	 * Held in a final field so the same listener instance can later be removed from the old
	 * holder.
	 */
	private final IActiveViewListener onActiveView = new IActiveViewListener() {
		public void activeViewerChanged(IViewHolder multiViewer, int oldIndex, int newIndex) {
			HtmlDiffView.this.activeViewerChanged(multiViewer, oldIndex, newIndex);
		}
	};

	public HtmlDiffView(Composite parent, int viewIx) {
		super(parent, SWT.NONE, viewIx);
	}

	private void activeViewerChanged(IViewHolder multiViewer, int oldIndex, int newIndex) {
		// Ignores the switch unless this view is now active and a change is pending, so the flag
		// survives until the view is shown.
		if (this == multiViewer.activeView() && pendingUpdate) {
			updateContent();
			pendingUpdate = false;
		}
	}

	@Override
	public HtmlContentArea contentArea(Role role) {
		// The cast holds because createContentArea builds only HtmlContentArea instances.
		return (HtmlContentArea) super.contentArea(role);
	}

	@Override
	protected void createBirdsEye(Composite parent) {
		// no birds eye for HTML!
	}

	protected ContentArea createContentArea(Composite parent, Role role) {
		return new HtmlContentArea(parent, SWT.NONE, this, role);
	}

	@Override
	protected DiffController createController() {
		return new HtmlDiffController();
	}

	@Override
	public void dispose() {
		try {
			// Detaching inside try means super.dispose still runs if listener removal throws.
			setViewHolder(null);
		}
		finally {
			super.dispose();
		}
	}

	@Override
	public boolean getUseCommonScrollBar() {
		return false;
	}

	@Override
	public boolean hasDeltas(Set<Delta> deltas) {
		// Always reports no deltas, whatever set is passed.
		return false;
	}

	protected boolean propertyChange(PropertyChangeEvent event) {
		boolean consumed = super.propertyChange(event);
		String prop = event.getProperty();
		if ("MODIFIED".equals(prop)) {
			pendingUpdate = true;
			// Marks the event handled even when the superclass did not consume it.
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void setData(String key, Object value) {
		super.setData(key, value);
		// The superclass stores the value first, and this key also moves the listener
		// registration; null detaches it.
		if ("VIEW_HOLDER_KEY".equals(key)) {
			setViewHolder((IViewHolder) value);
		}
	}
	
	private void setViewHolder(IViewHolder viewHolder) {
		// Passing the current holder again is a no-op.
		if (this.viewHolder != viewHolder) {
			if (this.viewHolder != null) {
				this.viewHolder.removeActiveViewListener(onActiveView);
			}
			this.viewHolder = viewHolder;
			if (this.viewHolder != null) {
				this.viewHolder.addActiveViewListener(onActiveView);
			}
		}
	}

	@Override
	public int triadIndex() {
		return 1;
	}

	private void updateBrowsers() {
		for (Role role : roles()) {
			// Each area is cast through the contentArea override.
			HtmlContentArea area = contentArea(role);
			area.updateBrowserContent(doc(role));
		}
	}

	@Override
	public void updateCommonScrollBar() {
		// no common scroll bar for HTML views
	}

	@Override
	protected void updateContent() {
		super.updateContent();
		// Runs after the base update, once per role.
		updateBrowsers();
	}
}
