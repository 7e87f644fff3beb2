package com.garmedor.ui.actions;

import com.garmedor.Capability;

import java.util.ResourceBundle;

import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 *          ui.actions.PageEventAction.java
 *
 * Base class for page actions.
 *
 * Provides {@link IPageListener} functionality for the window that is
 * passed to the constructor.
 *
 * Provides default scheme for disposing.
 */
public class PageEventAction
    extends LicensedAction
    implements ActionFactory.IWorkbenchAction, IPageListener
{
    private IWorkbenchPage page;
    /**
     * Workbench window managed by this action.
     */
    private IWorkbenchWindow window;

    /**
     * Constructs a page action for the given window.
     */
    public PageEventAction(String pluginId,
        ResourceBundle bundle, String prefix,
        IWorkbenchWindow window, int style)
    {
        super(pluginId,bundle,prefix,style);
        initialize(window);
    }

    public PageEventAction(String pluginId,
        ResourceBundle bundle, String prefix,
        IWorkbenchWindow window, int style, Capability capability)
    {
        super(pluginId,bundle,prefix,style,capability);
        initialize(window);
    }

    protected void activePageChanged(IWorkbenchPage oldPage) {
    }

    /**
     * Hook for subclasses. Returning true vetoes the page change and leaves the current page in
     * place.
     */
    protected boolean activePageChanging(IWorkbenchPage newPage) {
        return false;
    }

    /**
     * Implementation of method defined on <code>IWorkbenchAction</code>.
     * Unhooks this action from the window.
     * After calling this method the action should not be used.
     */
    public void dispose() {
        // The null check makes dispose idempotent. It also marks the action as disposed for
        // getWorkbenchWindow().
        if (window != null) {
            window.removePageListener(this);
            window=null;
        }
    }

    public final IWorkbenchPage getActivePage() {
        return page;
    }

    /**
     * Returns the workbench window of this action.
     *
     * @return the workbench window, or <code>null</code> if this
     *   action has been disposed
     */
    public final IWorkbenchWindow getWorkbenchWindow() {
        return window;
    }

    /**
     * Rejects null because the page listener must be registered on a real window. Subclasses
     * override this to add further listeners.
     */
    protected void initialize(IWorkbenchWindow window) {
        if (window == null) {
            throw new IllegalArgumentException();
        }
        this.window=window;
        this.window.addPageListener(this);
    }

    public void pageActivated(IWorkbenchPage page) {
        setActivePage(page);
    }

    public void pageClosed(IWorkbenchPage page) {
        // Only clears the active page when the closed page is the tracked one.
        if (getActivePage()==page) {
            setActivePage(null);
        }
    }

    public void pageOpened(IWorkbenchPage page) {
    }

    public final void setActivePage(IWorkbenchPage page) {
        // Identical pages are ignored, so neither hook fires for a repeated activation.
        if (this.page!=page) {
            if (activePageChanging(page)) {
                return;
            }
            // The old page is captured before assignment so the hook can see both values.
            IWorkbenchPage oldPage=this.page;
            this.page=page;
            activePageChanged(oldPage);
        }
    }
}
