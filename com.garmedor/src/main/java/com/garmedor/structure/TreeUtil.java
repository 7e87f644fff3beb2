/*
 * Walks an SWT tree's items to collect the items, their data, or the rows now in view. The element
 * and item walks keep a work stack in a list. Each pass pops the last entry and pushes its
 * children, so no recursion is needed. With viewableOnly set, children are pushed only for
 * expanded items. The visible-row helpers instead list the viewable items in display order by
 * recursion. From that list they cut the slice that starts at the tree's top item and holds as
 * many rows as the client area fits.
 */
package com.garmedor.structure;

import com.norvabex.util.ArrayListUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public final class TreeUtil
{

	/**
	 * @param tree
	 * @return All the elements that are present in the tree.
	 */
	public static Object[] getElements(Tree tree, boolean viewableOnly)
	{
		return getElements(tree, tree.getItems(), viewableOnly);
	}

	private static Object[] getElements(Tree tree, final TreeItem[] roots,
	                                    boolean viewableOnly)
	{

		// Starts at 16 slots and doubles whenever full (16, 32, 64...), then is trimmed to
		// selectedCount on return.
		Object[] selectedItems = new Object[16];
		int selectedCount = 0;

		ArrayList<TreeItem> items = ArrayListUtil.createInstance(roots, true);
		TreeItem item = null;
		while (true) {
			// item is null only on the first pass, before anything is popped; a popped item's
			// children are pushed on the next pass, so each item is taken once.
			if (item != null && (!viewableOnly || item.getExpanded())) {
				ArrayListUtil.addAll(items, item.getItems(), true);
			}
			int itemCount = items.size();

			if (itemCount == 0) {
				Object[] result = new Object[selectedCount];
				System.arraycopy(selectedItems, 0, result, 0, selectedCount);
				return result;
			}

			item = items.remove(itemCount - 1);

			// Capacity is checked before the data is read, and items whose data is null are
			// skipped, so the result can be shorter than the number of items walked.
			if (selectedItems.length == selectedCount) {
				Object[] newSelectedItems = new Object[2 * selectedItems.length];
				System.arraycopy(selectedItems, 0, newSelectedItems, 0,
				                 selectedItems.length);
				selectedItems = newSelectedItems;
			}

			Object selectedItem = item.getData();

			if (selectedItem != null)
				selectedItems[selectedCount++] = selectedItem;
		}
	}

	public static List<TreeItem> getItems(Tree tree, boolean viewableOnly)
	{
		return getItems(tree, tree.getItems(), viewableOnly);
	}

	private static List<TreeItem> getItems(Tree tree, final TreeItem[] roots,
	                                       boolean viewableOnly)
	{

		List<TreeItem> treeItems = new ArrayList<TreeItem>(16);

		ArrayList<TreeItem> items = ArrayListUtil.createInstance(roots, true);
		TreeItem item = null;
		while (true) {
			if (item != null && (!viewableOnly || item.getExpanded())) {
				ArrayListUtil.addAll(items, item.getItems(), true);
			}
			int itemCount = items.size();

			if (itemCount == 0) {
				return treeItems;
			}

			item = items.remove(itemCount - 1);

			// Unlike getElements, every walked item is kept whatever its data.
			treeItems.add(item);
		}
	}

	/**
	 * @param tree
	 * @return the elements that are viewable in the tree.
	 */
	public static Object[] getViewableElements(Tree tree)
	{
		return getElements(tree, true);
	}

	public static int getVisibleItemCount(Tree tree, boolean includePartial)
	{
		int itemHeight = tree.getItemHeight();
		// A zero row height would divide by zero below, so no rows count as visible.
		if (itemHeight == 0)
			return 0;

		int itemCount = 0;
		// With a 100-pixel client area and 18-pixel rows, partial counting gives ceil(5.56) = 6,
		// otherwise integer division gives 5.
		if (includePartial)
			itemCount = (int) Math.ceil((double) tree.getClientArea().height / itemHeight);
		else
			itemCount = tree.getClientArea().height / itemHeight;

		return itemCount;
	}

	public static List<TreeItem> getVisibleItems(Tree tree, boolean includePartial)
	{
		int itemCount = getVisibleItemCount(tree, includePartial);
		List<TreeItem> items = new ArrayList<TreeItem>(16);
		addViewableItems(tree.getItems(), items);
		// indexOf returns -1 when the top item is not in the list, which falls back to the first
		// row.
		int start = Math.max(0, items.indexOf(tree.getTopItem()));

		// Takes itemCount rows in display order, starting at the top row shown on screen.
		return items.subList(start, Math.min(start + itemCount, items.size()));
	}

	/**
	 * Adds each root before its children and descends only into expanded items, so the list
	 * follows the order rows appear on screen.
	 */
	static void addViewableItems(TreeItem[] roots, List<TreeItem> result)
	{
		for (TreeItem item : roots) {
			result.add(item);
			if (item.getExpanded())
				addViewableItems(item.getItems(), result);
		}
	}

	private TreeUtil()
	{}
}
