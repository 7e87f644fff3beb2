package com.garmedor.ui.actions;

import org.eclipse.swt.widgets.Menu;

/**
 * Source of entries for a drop-down menu.
 */
public interface IMenuProvider
    {
    /**
     * Populates a menu using the data of this object.
     * @param menu the menu, never {@code null}
     */
    void populateMenu(Menu menu);
    }
