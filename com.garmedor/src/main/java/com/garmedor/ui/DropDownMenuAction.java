/*
 * Action with a drop-down menu: it installs a MenuCreator built around itself, and populateMenu
 * fills a given menu from the list that subclasses return from getMenuActions.
 */
package com.garmedor.ui;

import com.garmedor.ui.actions.IMenuProvider;
import com.garmedor.ui.actions.MenuCreator;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.texteditor.IUpdate;

public class DropDownMenuAction extends Action implements IMenuProvider
{
	protected List<IAction> actions;
	private MenuCreator menuCreator;

	public DropDownMenuAction()
	{
		menuCreator = new MenuCreator(this);

		setText("");
		setMenuCreator(menuCreator);
	}

	protected List<IAction> getMenuActions()
	{
		return Collections.emptyList();
	}

	public void populateMenu(Menu menu)
	{
		// The base list is empty, so the menu stays empty unless a subclass overrides
		// getMenuActions.
		List<IAction> actions = getMenuActions();

		for (IAction action : actions)
		{
			// Updated first so enabled state and text are current; a null entry fails this check.
			if (action instanceof IUpdate)
			{
				IUpdate upd = (IUpdate) action;
				upd.update();
			}

			if (action != null)
			{
				new ActionContributionItem(action).fill(menu, -1);
			}
			else
			{
				// A null entry becomes a separator placed after the items added so far.
				new MenuItem(menu, SWT.SEPARATOR, menu.getItemCount());
			}
		}
	}
}
