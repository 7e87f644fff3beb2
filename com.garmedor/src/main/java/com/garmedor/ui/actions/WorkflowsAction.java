/*
 * Supplies the workflows toolbar dropdown by building its menu on each request: recent workflows
 * that run directly, featured workflows that open configuration first, and three entries that
 * forward to other actions looked up by id. A plain click opens the workflow gallery, while an
 * event from a toolbar item opens the popup. Two separate flags gate the logging: the
 * workflow-action flag and the shared dropdown diagnostics flag.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.script.ScriptMetadata;
import com.garmedor.internal.script.WorkflowRecents;
import com.garmedor.internal.script.WorkflowRunner;
import com.garmedor.ui.UiUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Toolbar dropdown menu for workflows.
 *
 * <p>Delegates the popup to {@link ToolbarPopupDropdownAction};
 * keeps only workflow-specific menu building, primary action and diagnostics.</p>
 */
public class WorkflowsAction extends ToolbarPopupDropdownAction {

    private static final Logger LOG = LoggerFactory.getLogger(WorkflowsAction.class);
    private static final String LOG_PREFIX = "[workflow-toolbar] ";

    /**
     * Read once at class load through Boolean.getBoolean, so it is true only when the system
     * property is set to "true", ignoring case, before this class loads.
     */
    static final boolean DEBUG_WORKFLOW_ACTIONS = Boolean.getBoolean("dw.debugWorkflowActions");

    private static void logWorkflowAction(String msg) {
        if (DEBUG_WORKFLOW_ACTIONS) {
            LOG.info(LOG_PREFIX + "[action] " + msg);
        }
    }

    public WorkflowsAction(ResourceBundle bundle, IWorkbenchWindow window, boolean toolBar) {
        super(GarmeDorPlugin.getPluginId(), bundle, "WorkflowsAction.", window);
        setId("workflows");
        setActionDefinitionId("com.garmedor.ui.workflows");
        // With toolBar set, the id becomes "workflowsTB" in place of "workflows", and the text and
        // icon are set here.
        if (toolBar) {
            setId("workflowsTB");
            setText("Workflows");
            setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PLAY_OUTLINE_32()));
        }
        setEnabled(true);
        ToolbarDropdownDiagnostics.logLifecycle("WorkflowsAction", "ACTION created");
    }

    @Override
    protected void updateState() {
        // Enablement does not depend on any state, so the action stays clickable even when there
        // are no recents or featured files.
        setEnabled(true);
    }

    // ── ToolbarPopupDropdownAction contract ──────────────────────────────

    @Override
    protected List<IAction> getMenuActions() {
        logWorkflowAction("getMenuActions — building menu");
        List<IAction> actions = new java.util.ArrayList<>();

        List<ScriptMetadata> recent = WorkflowRecents.loadRecentMetadata();
        logWorkflowAction("recent workflows count=" + recent.size());
        // The group and its trailing null are added only when recents exist, so an empty history
        // leaves no leading break in the menu.
        if (!recent.isEmpty()) {
            for (ScriptMetadata meta : recent) {
                actions.add(workflowAction(meta, WorkflowRunner.LaunchMode.RUN));
            }
            actions.add(null);
        }

        for (String file : WorkflowRunner.FEATURED_FILES) {
            // A featured file that findByFile cannot resolve is skipped without a log entry.
            ScriptMetadata meta = WorkflowRunner.findByFile(file);
            if (meta != null) {
                actions.add(workflowAction(meta, WorkflowRunner.LaunchMode.CONFIGURE_AND_RUN));
            }
        }
        // This null is always added, even when no featured file resolved. For example, two recents
        // and one featured file give 2 + 1 + 1 + 1 + 3 = 8 entries.
        actions.add(null);
        actions.add(delegateAction("Open Workflow Gallery…", "scriptGallery"));
        actions.add(delegateAction("New Script…", "newScript"));
        actions.add(delegateAction("Open Script…", "openScript"));
        logWorkflowAction("getMenuActions — total entries=" + actions.size());
        return actions;
    }

    @Override
    public void run() {
        logWorkflow("primary default: Open Workflow Gallery");
        runRegistered("scriptGallery");
    }

    @Override
    public void runWithEvent(Event event) {
        if (!canRunWithEvent(event)) return;
        // Only toolbar-item events open the popup; every other event falls through to run(), which
        // opens the gallery.
        if (event.widget instanceof ToolItem) {
            logWorkflow("legacy chevron: opening popup menu");
            dropdownMenu(event);
        } else {
            run();
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────

    private IAction workflowAction(ScriptMetadata meta, WorkflowRunner.LaunchMode mode) {
        // A null title falls back to the bare file name, without the ellipsis.
        String label = meta.title != null ? meta.title + "…" : meta.file;
        logWorkflowAction("wrapping workflow file=" + meta.file + " mode=" + mode + " label=" + label);
        return new Action(label) {
            @Override
            public void run() {
                logWorkflowAction("invoking workflow file=" + meta.file + " mode=" + mode);
                logWorkflow("dispatch workflow file=" + meta.file + " mode=" + mode);
                // Each menu click launches on the workbench window's shell, using the mode
                // captured when the menu was built.
                WorkflowRunner.launch(getWorkbenchWindow().getShell(), meta, mode);
                logWorkflow("completed workflow file=" + meta.file);
                logWorkflowAction("completed workflow file=" + meta.file + " mode=" + mode);
            }
        };
    }

    private IAction delegateAction(String label, final String actionId) {
        return new Action(label) {
            @Override
            public void run() {
                logWorkflow("dispatch registered action=" + actionId);
                // Any exception from the forwarded action is caught and logged here, so a failing
                // target does not propagate out of the menu click. run() calls runRegistered
                // without this guard.
                try {
                    runRegistered(actionId);
                    logWorkflow("completed registered action=" + actionId);
                } catch (Exception e) {
                    LOG.error(LOG_PREFIX + "exception dispatching action=" + actionId + ": " + e.getMessage(), e);
                }
            }
        };
    }

    private void runRegistered(String actionId) {
        // An unknown id is logged as an error and nothing runs; there is no fallback action.
        IAction target = UiUtil.actionAccessor().getAction(actionId);
        if (target != null) {
            target.run();
        } else {
            LOG.error(LOG_PREFIX + "registered action not found: " + actionId
                    + " — check makeActions() registration and Define.MAS_BUILD");
            logWorkflow("registered action not found: " + actionId);
        }
    }

    private static void logWorkflow(String msg) {
        // This uses the shared diagnostics flag, not DEBUG_WORKFLOW_ACTIONS, so each log stream
        // can be enabled on its own.
        if (ToolbarDropdownDiagnostics.DEBUG) LOG.info(LOG_PREFIX + msg);
    }
}
