package com.garmedor.sessions;

import com.garmedor.script.Role;
import com.garmedor.structure.TreeFilter;
import com.norvabex.StringUtil;
import com.norvabex.util.ArrayUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SessionTreeFilter extends TreeFilter {

	private final SessionPatternFilter patternFilter;

	private TreeViewer treeViewer;

	public SessionTreeFilter(TreeViewer textTreeViewer, String initialText, boolean useMask) {
		super(initialText);

		patternFilter = new SessionPatternFilter(useMask);
		// Lets the pattern match text that does not start at the beginning.
		patternFilter.setIncludeLeadingWildcard(true);


		treeViewer = textTreeViewer;
		treeViewer.addFilter(patternFilter);

		// The filter is attached to the viewer before the tree is initialized.
		initialize(treeViewer.getTree());
	}

	/**
	 * Cached array of expanded elements.
	 * <p>
	 * <b>Must not</b> be used outside {@link #computeExpandedElements(Object[])}
	 * and {@link #clearExpandedElementCache()}.
	 * </p>
	 */
	private Object[] expanded;

	/**
	 * Resets cached expanded elements.
	 */
	public void clearExpandedElementCache()
	{
		expanded = null;
	}

	/**
	 * Computes the expanded elements, and maintains them in a cache.
	 * @param currentExpandedElements the elements currently expanded in the viewer
	 * @return An array of expanded elements.
	 */
	private Object[] computeExpandedElements(Object[] currentExpandedElements)
	{
		// replace the cache unless it is an empty array
		if (expanded == null || expanded.length > 0)
		{
			expanded = currentExpandedElements;
			return currentExpandedElements;
		}

		// replace the expanded element cache if the current element not in the cache
		for (Object element : currentExpandedElements)
		{
			// With an empty cache every current element is missing, so the cached array is kept
			// only when the current array is empty too.
			if (ArrayUtil.indexOf(expanded, element) == -1)
			{
				expanded = currentExpandedElements;
				return currentExpandedElements;
			}
		}

		// otherwise we return the currently cached array
		return expanded;
	}

	/**
	 * Returns the bold font if the element matches the current filter text,
	 * otherwise <code>null</code>.
	 */
	public Font getBoldFont(Object element)
	{
		// No bold while the text is unchanged or empty.
		if (!textChanged || StringUtil.isEmpty(text))
		{
			return null;
		}

		SessionPatternFilter filter = patternFilter;
		filter.setPattern(getFilterText());

		// visible leaf items
		if (filter.isLeafMatch(null, element))
		{
			return getBoldFont();
		}

		return null;
	}

	/**
	 * Follows only the first item at each level, then its children. Later siblings are never
	 * examined, and an empty level yields null.
	 */
	@Override
	protected TreeItem getFirstMatchingItem(TreeItem[] items, Role role) {
		SessionPatternFilter filter = patternFilter;
		if (items.length == 0)
		{
			return null;
		}
		else
		{
			TreeItem first = items[0];
			if (filter.isLeafMatch(null, first.getData())) {
				return first;
			}
			return getFirstMatchingItem(first.getItems(), role);
		}
	}

	@Override
	protected void onKey(final KeyEvent e)
	{
		final boolean hasItems = tree().getItemCount() > 0;

		// Down arrow moves focus into the tree only when it has items. Enter is left to
		// onTraverse.
		if (hasItems && e.keyCode == SWT.ARROW_DOWN)
		{
			tree.setFocus();
		}
		else if (e.character == SWT.CR)
		{
			return;
		}
	}

	@Override
	protected void onTraverse(TraverseEvent e)
	{
		if (e.detail == SWT.TRAVERSE_RETURN)
		{
			// Cancels the default Return traversal. Return instead selects the first match, or
			// beeps on an empty tree.
			e.doit = false;
			Role role = Role.ONE;
			Tree tree = tree();

			if (tree.getItemCount() == 0)
			{
				Display.getCurrent().beep();
			}
			else
			{
				boolean focus = tree.setFocus();
				String text = getFilterText();
				if (focus && textChanged && text.length() > 0)
				{
					TreeItem item = getFirstMatchingItem(tree.getItems(), role);

					if (item != null)
					{
						tree.select(item);
					}
				}
			}
		}
	}

	@Override
	protected IStatus runRefreshJob(IProgressMonitor monitor)
	{
		if (isDisposed())
		{
			return Status.CANCEL_STATUS;
		}

		String text = getFilterText();
		boolean filteringText = text != null && text.length() > 0;

		SessionPatternFilter filter = patternFilter;
		if (txtSearch != null) {
			// A null pattern while the text is unchanged lets every element through.
			filter.setPattern(textChanged ? text : null);
		}

		try
		{
			Object[] expandedElements = null;
			Tree tree = tree();

			// disable redraw
			tree.setRedraw(false);

			if (expandedElements == null)
			{
				// cache expanded elements
				if (textChanged && filteringText)
				{
					// do nothing here
				}
				else
				{
					// Expansion is saved only when not filtering, so it can be restored after the
					// refresh.
					expandedElements = computeExpandedElements(treeViewer.getExpandedElements());
				}
			}

			TreeItem[] items = tree.getItems();

			// collapse all top-level items
			for (TreeItem treeItem : items) {
				if (treeItem.getExpanded()) {
					treeViewer.setExpandedState(treeItem.getData(), false);
				}
			}

			treeViewer.refresh(true);

			if (textChanged && filteringText)
			{
				// expand all elements
				IContentProvider contentProvider = treeViewer.getContentProvider();
				Object[] array = ((IStructuredContentProvider)contentProvider).getElements(treeViewer.getInput());

				// Dropped so the saved expansion does not override the full expansion below.
				expandedElements = null;

				for (int i = 0; i < array.length; i++)
				{
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}

					treeViewer.expandToLevel(array[i], AbstractTreeViewer.ALL_LEVELS);
				}

				// The items were read before the refresh and may have been disposed since.
				if (items.length > 0 && !items[0].isDisposed())
				{
					tree.showItem(items[0]);
				}
			}

			if (expandedElements != null)
			{
				treeViewer.setExpandedElements(expandedElements);
			}
		}
		finally
		{
			// Runs on cancel and on exceptions too, so redraw is always switched back on.
			if (textChanged || textCleared)
			{
				// Cleared or empty text expands everything. The clear button shows only while text
				// is being filtered.
				if (!filteringText || textCleared)
				{
					treeViewer.expandAll();
				}
				boolean show = filteringText && (!textCleared);
				showClearButton(show);
			}

			// enable redraw
			treeViewer.getTree().setRedraw(true);
		}

		return Status.OK_STATUS;
	}

	@Override
	protected boolean shouldUpdateFont() {
		return false;
	}

	/**
	 * @return the tree
	 */
	@Override
	protected Tree tree() {
		return (Tree)tree;
	}
}
