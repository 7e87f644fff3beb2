package com.garmedor.sessions;

import com.garmedor.script.Role;
import com.garmedor.structure.TreeFilter;
import com.norvabex.StringUtil;
import com.norvabex.util.ArrayUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Implements the history filter tree.
 * See {@link TreeFilter} for details.
 */
public class HistoryTreeFilter extends TreeFilter
{
	private Object[] expanded;
	private TreeViewer treeViewer;
	private final SessionPatternFilter patternFilter;

	public HistoryTreeFilter (TreeViewer treeViewer, String toolTip, boolean threeWay) {
		super (toolTip);
		patternFilter = new SessionPatternFilter (threeWay);
		patternFilter.setIncludeLeadingWildcard (true);
		this.treeViewer = treeViewer;

		treeViewer.addFilter (patternFilter);
		initialize (treeViewer.getTree());
	}

	public void clearExpandedElementCache() {
		expanded = null;
	}

	/**
	 * Returns the array to restore after a refresh and keeps it as the cache; after
	 * clearExpandedElementCache the next call takes the viewer's current set.
	 */
	private Object[] computeExpandedElements (Object[] expanded) {
		if (this.expanded == null || this.expanded.length > 0) {
			this.expanded = expanded;
			return expanded;
		}
		// Just changed order? Keep our previous order.
		for (Object e : expanded) {
			if (ArrayUtil.indexOf (this.expanded, e) == -1) {
				this.expanded = expanded;
				return expanded;
			}
		}
		return this.expanded;
	}

	public Font getBoldFont (Object element) {
		// Bold marks matching leaves only while a changed, non-empty filter text is in effect.
		if (textChanged && !StringUtil.isEmpty (text)) {
			patternFilter.setPattern (getFilterText());

			// Is element a leaf that matches?
			if (patternFilter.isLeafMatch (null, element))
				return getBoldFont();
		}
		return null;
	}

	@Override  // abstract TreeFilter
	protected TreeItem getFirstMatchingItem (TreeItem[] items, Role role) {
		SessionPatternFilter filter = patternFilter;
		if (items.length == 0)
			return null;

		TreeItem item = items[0];
		if (filter.isLeafMatch (null, item.getData()))
			return item;

		return getFirstMatchingItem (item.getItems(), role);
	}

	@Override  // abstract TreeFilter
	protected void onKey (KeyEvent e) {
		// Down arrow moves focus from the search field into the tree, but only when the tree has
		// items.
		if (tree().getItemCount() > 0 && e.keyCode == SWT.ARROW_DOWN) {
			tree.setFocus();
		}
		else if (e.character == SWT.CR) {
			return;
		}
	}

	@Override  // abstract TreeFilter
	protected void onTraverse (TraverseEvent e) {
		if (e.detail == SWT.TRAVERSE_RETURN) {
			// Consuming Return keeps it from also triggering the dialog's default button.
			e.doit = false;

			// Get the one matching item and select it.
			Role role = Role.ONE;
			Tree tree = tree();
			if (tree.getItemCount() == 0) {
				Display.getCurrent().beep();
			}
			else {
				boolean hasFocus = tree.setFocus();
				String filterText = getFilterText();
				// Selects only when the tree took focus and the filter text has changed.
				if (hasFocus && textChanged && filterText.length() > 0) {
					TreeItem item = getFirstMatchingItem (tree.getItems(), role);
					if (item != null)
						tree.select (item);
				}
			}
		}
	}

	@Override  // TreeFilter
	protected IStatus runRefreshJob (IProgressMonitor pm) {
		// The job can run after the widget is gone.
		if (isDisposed())
			return Status.CANCEL_STATUS;

		String text = getFilterText();
		boolean filterTextPresent = text != null && text.length() > 0;

		// A null pattern lets every element through, so unchanged text shows the full tree.
		if (txtSearch != null)
			patternFilter.setPattern (textChanged ? text : null);

		try {
			Tree tree = tree();
			// Redraw stays off through collapse, refresh and re-expand to avoid flicker; the
			// finally block always turns it back on, even on cancel.
			tree.setRedraw (false);

			Object[] expandedElements = null;

			// We do not care about keeping the current expanded elements if the filter string changes,
			// in fact we must empty the current expanded elements because we will get strange results if we don't.
			if (expandedElements == null && (!textChanged || !filterTextPresent))
				expandedElements = computeExpandedElements (treeViewer.getExpandedElements());

			// Collapse all the existing elements in the tree, don't want any
			// hidden nodes still being expanded
			TreeItem[] items = tree.getItems();
			// Only top-level items are collapsed.
			for (TreeItem item : items) {
				if (item.getExpanded()) {
					treeViewer.setExpandedState (item.getData(), false);
				}
			}

			// Do the refresh, returns the filtered elements
			treeViewer.refresh (true);

			// Refilter mechanism, reget the elements after the model has updated
			if (textChanged && filterTextPresent) {
				// Elements are fetched again after refresh. Clearing expandedElements means
				// filtered results are fully expanded instead of restoring the old expansion.
				Object[] elements = ((IStructuredContentProvider)treeViewer.getContentProvider()).getElements (treeViewer.getInput());
				expandedElements = null;
				for (int elementIx = 0;  elementIx < elements.length;  elementIx++) {
					if (pm.isCanceled())
						return Status.CANCEL_STATUS;
					treeViewer.expandToLevel (elements[elementIx], AbstractTreeViewer.ALL_LEVELS);
				}

				// Ensure the first element in the tree is visible
				if (items.length > 0 && !items[0].isDisposed())
					tree.showItem (items[0]);
			}

			// Restore expanded elements.
			if (expandedElements != null)
				treeViewer.setExpandedElements (expandedElements);
		}
		finally {
			// With empty or cleared text the whole tree is expanded.
			if (textChanged || textCleared) {
				if (!filterTextPresent || textCleared)
					treeViewer.expandAll();
				showClearButton (filterTextPresent && !textCleared);
			}
			treeViewer.getTree().setRedraw (true);
		}
		return Status.OK_STATUS;
	}

	@Override  // abstract TreeFilter
	protected boolean shouldUpdateFont() {
		return false;
	}

	@Override  // abstract TreeFilter
	protected Tree tree() {
		return (Tree) tree;
	}
}
