package com.garmedor.structure;

import com.norvabex.util.ArrayListHelper;
import com.norvabex.util.OSHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Collection of tree-related helper methods.
 */
public final class TreeHelper {

	public static Object[] getElements(final Tree tree, final boolean onlyExpanded) {
		TreeItem[] items = tree.getItems();
		return collect(tree, items, onlyExpanded);
	}

	/**
	 * Walks the tree depth-first with an explicit stack, so deep trees cannot overflow the call
	 * stack.
	 */
	private static Object[] collect(final Tree tree, final TreeItem[] rootItems, final boolean onlyExpanded) {
		// Start with initial size
		Object[] elements = new Object[16];
		int count = 0;
		ArrayList<TreeItem> parents = ArrayListHelper.createInstance(rootItems, true);
		TreeItem current = null;
		do {
			if (current != null) {
				if (!onlyExpanded || current.getExpanded()) {
					// Children of collapsed items are skipped when only expanded items are wanted.
					ArrayListHelper.addAll(parents, current.getItems(), true);
				}
			}
			// Do not use index variable, array-list shrinks during loop
			int length = parents.size();
			if (length == 0) {
				break;
			}
			// Taking from the end makes the list a stack; the result order therefore differs from
			// display order.
			current = parents.remove(length - 1);
			// Increase size if needed
			if (elements.length == count) {
				Object[] tmp = new Object[2 * elements.length];
				System.arraycopy(elements, 0, tmp, 0, elements.length);
				elements = tmp;
			}
			Object data = current.getData();
			// Items without data take no slot in the result.
			if (data != null) {
				elements[count++] = data;
			}
		} while (true);
		// Trimmed to the exact count, so an empty tree yields a zero-length array.
		Object[] tmp = new Object[count];
		System.arraycopy(elements, 0, tmp, 0, count);
		return tmp;
	}

	/**
	 * Returns all viewable elements of the tree; on Windows the tree's viewable data, otherwise the data of all
	 * expanded items.
	 * @param tree
	 * @return Array of viewable elements
	 */
	public static Object[] getViewableElements(final Tree tree) {
		if (OSHelper.IS_WIN32) {
			return tree.getViewableData();
		} else {
			return TreeHelper.getElements(tree, true);
		}
	}

	public static int getVisibleItemCount(final Tree tree) {
		final int itemHeight = tree.getItemHeight();
		// A zero item height would otherwise divide by zero; e.g. a 200-pixel area with 20-pixel
		// rows gives 10.
		return itemHeight != 0 ? tree.getClientArea().height / itemHeight : 0;
	}

	/**
	 * Input x and y can be retrieved by calling <code>Display.getCursorLocation()</code> followed by a call to
	 * <code>Display.map(Control, Control, Point)</code>.
	 * @param tree
	 * @param x
	 * @param y
	 * @return Point [rowIndex, columnIndex] or [-1,-1]
	 */
	public static Point hitTest(final Tree tree, final int x, final int y) {
		Rectangle clientArea = tree.getClientArea();
		int itemCount = getVisibleItemCount(tree);
		// The rows in display order; the viewable elements are the items' data, not the items.
		List<TreeItem> viewable = new ArrayList<TreeItem>();
		TreeUtil.addViewableItems(tree.getItems(), viewable);
		int columnCount = tree.getColumnCount();
		Point hit = new Point(-1, -1);
		TreeItem topItem = tree.getTopItem();
		if (topItem == null) {
			return hit;
		}
		int topIdx = viewable.indexOf(topItem);
		// Visible rows are capped by the number of viewable elements.
		int end = Math.min(topIdx + itemCount, viewable.size());
		Rectangle bounds;
		for (int i = topIdx; i < end; i++) {
			TreeItem row = viewable.get(i);
			for (int j = 0; j < columnCount; j++) {
				bounds = row.getBounds(j);
				// Cells below the client area are not visible, so the rest of this row is skipped.
				if (bounds.y > clientArea.height) {
					break;
				}
				if (bounds.contains(x, y)) {
					hit.x = i;
					hit.y = j;
					break;
				}
			}
		}
		return hit;
	}

	private TreeHelper() {
		// No constructor for static class
	}

}
