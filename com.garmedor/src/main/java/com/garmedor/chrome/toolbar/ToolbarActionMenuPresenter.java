/*
 * Shows a fixed list of JFace actions as a pop-up menu just below an anchor rectangle. The
 * constructor keeps the non-null actions in order. Each show builds a new Menu on the anchor's
 * shell and fills it with one contribution item per action. The menu is disposed after it hides,
 * so every call creates and cleans up its own menu.
 */
package com.garmedor.chrome.toolbar;

import com.garmedor.ui.actions.ToolbarDropdownDiagnostics;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public final class ToolbarActionMenuPresenter implements IDropdownPresenter {
	private final List<IAction> actions = new ArrayList<>();

	/**
	 * A null array or null entries are skipped, so an empty presenter shows an empty menu.
	 */
	public ToolbarActionMenuPresenter(IAction... items) {
		if (items != null) {
			for (IAction a : items) {
				if (a != null) {
					actions.add(a);
				}
			}
		}
		ToolbarDropdownDiagnostics.logLifecycle("ToolbarActionMenuPresenter",
				"PRESENTER created itemCount=" + actions.size());
	}

	@Override
	public void show(Control anchor, Rectangle displayAnchorBounds) {
		// A missing or disposed anchor, or missing bounds, is logged and no menu is created.
		if (anchor == null || anchor.isDisposed() || displayAnchorBounds == null) {
			ToolbarDropdownDiagnostics.logLifecycle("ToolbarActionMenuPresenter",
					"MENU show aborted — invalid anchor/bounds", anchor);
			return;
		}
		ToolbarDropdownDiagnostics.logLifecycle("ToolbarActionMenuPresenter", "MENU show requested", anchor);
		Menu menu = new Menu(anchor.getShell(), SWT.POP_UP);
		for (IAction action : actions) {
			ActionContributionItem contributionItem = new ActionContributionItem(action);
			// An index of -1 appends, keeping the menu in the same order as the actions.
			contributionItem.fill(menu, -1);
		}
		ToolbarDropdownDiagnostics.logLifecycle("ToolbarActionMenuPresenter",
				"MENU populated itemCount=" + menu.getItemCount(), anchor, menu);
		// Places the menu's top-left at the anchor's bottom-left; for example, bounds (100, 40,
		// 24, 24) give (100, 64).
		menu.setLocation(displayAnchorBounds.x, displayAnchorBounds.y + displayAnchorBounds.height);
		menu.addListener(SWT.Hide, e -> {
			ToolbarDropdownDiagnostics.logLifecycle("ToolbarActionMenuPresenter", "MENU hidden", anchor, menu);
			// Disposal runs on a later turn of the event loop, outside the Hide handler. The
			// isDisposed check covers a menu already gone by then, such as one disposed together
			// with its shell.
			anchor.getDisplay().asyncExec(() -> {
				ToolbarDropdownDiagnostics.logLifecycle("ToolbarActionMenuPresenter", "MENU asyncExec-dispose",
						anchor);
				if (!menu.isDisposed()) {
					menu.dispose();
				}
				ToolbarDropdownDiagnostics.logLifecycle("ToolbarActionMenuPresenter", "MENU disposed", anchor);
			});
		});
		menu.setVisible(true);
		ToolbarDropdownDiagnostics.logLifecycle("ToolbarActionMenuPresenter", "MENU shown", anchor, menu);
	}
}
