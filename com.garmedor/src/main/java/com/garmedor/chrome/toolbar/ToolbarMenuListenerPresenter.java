package com.garmedor.chrome.toolbar;

import com.garmedor.ui.actions.ToolbarDropdownDiagnostics;

import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Default presenter: attaches an {@link IMenuListener2} to a fresh
 * {@link MenuManager} and opens it under the anchor via
 * {@link MenuManager#createContextMenu(org.eclipse.swt.widgets.Control)}.
 */
public final class ToolbarMenuListenerPresenter implements IDropdownPresenter {
    private static final boolean DEBUG_WORKFLOW_ACTIONS =
            Boolean.getBoolean("dw.debugWorkflowActions");

    private final IMenuListener2 listener;

    /** @param listener populates the menu each time it is shown */
    public ToolbarMenuListenerPresenter(IMenuListener2 listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        this.listener = listener;
        // Logs once per presenter, not per menu show.
        ToolbarDropdownDiagnostics.logLifecycle(
                listener.getClass().getSimpleName(),
                "PRESENTER created");
    }

    @Override
    public void show(Control anchor, Rectangle displayAnchorBounds) {
        show(anchor, displayAnchorBounds, null);
    }

    /**
     * Same contract as {@link #show(Control, Rectangle)}, plus {@code whenHidden} runs on the SWT UI
     * thread immediately after the menu reports hidden (before {@link MenuManager#dispose()}).
     */
    public void show(Control anchor, Rectangle displayAnchorBounds, Runnable whenHidden) {
        String source = listener.getClass().getSimpleName();
        // Aborts without a menu when there is nothing valid to position against.
        if (anchor == null || anchor.isDisposed() || displayAnchorBounds == null) {
            ToolbarDropdownDiagnostics.logLifecycle(source, "MENU show aborted — invalid anchor/bounds", anchor);
            return;
        }
        ToolbarDropdownDiagnostics.logToolbarDropdown(source, "show");
        ToolbarDropdownDiagnostics.logLifecycle(source, "MENU show requested", anchor);

        MenuManager manager = new MenuManager();
        // Remove-all-when-shown makes the listener rebuild items on every show instead of
        // appending to old ones.
        manager.setRemoveAllWhenShown(true);
        manager.addMenuListener(listener);
        ToolbarDropdownDiagnostics.logLifecycle(source, "MENU listener attached", anchor);

        // The menu is parented to the anchor control and opened just below the anchor bounds.
        Menu menu = manager.createContextMenu(anchor);
        // Bounds must be in display coordinates: the menu opens at the anchor's bottom-left.
        menu.setLocation(displayAnchorBounds.x, displayAnchorBounds.y + displayAnchorBounds.height);
        if (DEBUG_WORKFLOW_ACTIONS) {
            menu.addListener(SWT.Selection, e ->
                    ToolbarDropdownDiagnostics.logToolbarDropdown(
                            source,
                            "selection item=" + (e.text != null ? e.text : (e.widget != null ? e.widget.toString() : "?"))));
        }
        menu.addListener(SWT.Hide, e -> {
            ToolbarDropdownDiagnostics.logToolbarDropdown(source, "hide");
            ToolbarDropdownDiagnostics.logLifecycle(source, "MENU hidden", anchor, menu);
            // Runs before disposal is queued, so the callback still sees a live menu and manager.
            if (whenHidden != null) {
                whenHidden.run();
            }
            // Defer disposal of the whole MenuManager (and its Menu) until after
            // the hide event has been handled.
            anchor.getDisplay().asyncExec(() -> {
                ToolbarDropdownDiagnostics.logToolbarDropdown(source, "asyncExec-dispose-start");
                ToolbarDropdownDiagnostics.logLifecycle(source, "MENU disposing", anchor, menu);
                try {
                    manager.dispose();
                } catch (RuntimeException ex) {
                    // A failing dispose is logged and swallowed so the UI event loop keeps
                    // running.
                    ToolbarDropdownDiagnostics.logPresenterException(source, "manager.dispose", ex);
                }
                ToolbarDropdownDiagnostics.logToolbarDropdown(source, "disposed");
                ToolbarDropdownDiagnostics.logLifecycle(source, "MENU disposed", anchor, menu);
            });
        });
        // The menu is made visible last, after the Hide listener is installed, so no hide can be
        // missed.
        menu.setVisible(true);
        ToolbarDropdownDiagnostics.logLifecycle(source, "MENU shown itemCount=pending-populate", anchor, menu);
    }
}
