package com.garmedor.ui.actions;

import org.eclipse.jface.action.IAction;

/**
 * Provides access to an {@link IAction}.
 */
public interface IActionAccessor
    {
    /**
     * Gets an action by ID.
     * @param id the ID passed to {@link IAction#setId(String)}.
     * @return the action, or {@code null}.
     */
    IAction getAction(String id);
    }
