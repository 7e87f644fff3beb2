/*
 * Registers the actions of a structure view in makeActions and fills the context menus and the
 * tool bar by looking those actions up by id. The actions read the view's model only when they run
 * or are queried for enablement. The search field drives a TreeFilter, which writes the search
 * text into the model and refreshes the view. A single menu manager serves the trees of every
 * role.
 */
package com.garmedor.structure.ui;

import com.garmedor.IStructElement;
import com.garmedor.Msg;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.Sync2WayOp;
import com.garmedor.structure.TreeFilter;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.actions.ActionDefId;
import com.garmedor.ui.actions.ActionId;
import com.garmedor.ui.actions.GotoConflictAction;
import com.garmedor.ui.actions.GotoDeltaAction;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.io.NullSyncProgressMonitor;

import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Action controller of a structure view: expand, select, open and sync actions, the search field
 * and the context menu of the trees.
 */
public class StructDeltaController extends DeltaActionController {

    /**
     * Created at most once, by filterBoss, and kept for the controller's life.
     */
    private TreeFilter filter;

    @Override
    public StructDeltaView view() {
        return (StructDeltaView) super.view();
    }

    /**
     * @return The filter behind the search field: it shows the nodes whose names hold its text.
     */
    protected TreeFilter filterBoss() {
        if (filter == null) {
            filter = new TreeFilter(getSearchToolTipText()) {
                {
                    // The instance initializer binds the filter to the REF tree only, and only if
                    // that area already exists when the filter is first built.
                    StructContentArea area = view().contentArea(Role.REF);
                    if (area != null) {
                        initialize(area.tree());
                    }
                }

                @Override
                protected IStatus runRefreshJob(IProgressMonitor monitor) {
                    IStructDeltaModel sdModel = view().structModel();
                    // Only a StructDeltaModel takes a search text; with another model or with none
                    // the job changes nothing and still returns OK.
                    if (sdModel instanceof StructDeltaModel) {
                        // The prompt text that the field shows while empty is no search text.
                        ((StructDeltaModel) sdModel).setSearchText(textChanged ? getFilterText() : "");
                        view().refresh();
                    }
                    return Status.OK_STATUS;
                }
            };
        }
        return filter;
    }

    protected String getSearchToolTipText() {
        return StructMsg.StructDeltaController_searchToolTip;
    }

    @Override
    protected void makeActions() {
        super.makeActions();
        StructDeltaView sdView = view();
        // The goto actions take their texts from the shared Msg bundle rather than from StructMsg.
        ResourceBundle bundle = Msg.constructedKeyBundle();
        // Four delta gotos are added, next and previous with the last argument false and then
        // true, while the two conflict gotos below use false only.
        addAction(new GotoDeltaAction(bundle, Goto.NEXT, sdView, false));
        addAction(new GotoDeltaAction(bundle, Goto.PREVIOUS, sdView, false));
        addAction(new GotoDeltaAction(bundle, Goto.NEXT, sdView, true));
        addAction(new GotoDeltaAction(bundle, Goto.PREVIOUS, sdView, true));
        addAction(new GotoConflictAction(bundle, Goto.NEXT, sdView, false));
        addAction(new GotoConflictAction(bundle, Goto.PREVIOUS, sdView, false));
        addAction(new ExpandDiffsAction(sdView));
        // Delete and rename carry command definition ids so that key bindings reach them, and they
        // are enabled only while the model has a selection.
        addAction(selectionAction(ActionId.DELETE_SELECTED, ActionDefId.DELETE, "Delete", this::deleteSelected));
        addAction(selectionAction("rename", ActionDefId.RENAME, "Rename...", this::renameSelected));
        // One Sync2WayAction is added per operation except NONE, and fillContextMenu later finds
        // each of them through getAction(op.actionId()).
        for (Sync2WayOp op : Sync2WayOp.values()) {
            if (op != Sync2WayOp.NONE) {
                addAction(new Sync2WayAction(sdView, op));
            }
        }
        addAction(action("compareSelected", "Compare Selected Files", sdView::openSelected));
        // These ids are the same strings that addSelectActions looks up, so renaming one means
        // changing both places.
        addAction(action("selectChanged", "Select Changed", () -> select(Delta.Kind.CHANGED)));
        addAction(action("selectAdded", "Select Added", () -> select(Delta.Kind.ADDED)));
        addAction(action("selectDeleted", "Select Deleted", () -> select(Delta.Kind.DELETED)));
    }

    /**
     * A plain action that runs the given code; it keeps JFace's default of being enabled.
     */
    private static Action action(String id, String text, Runnable run) {
        Action action = new Action(text) {
            @Override
            public void run() {
                run.run();
            }
        };
        action.setId(id);
        return action;
    }

    /** An action on the selected nodes, for the command that the menu or the key runs. */
    private Action selectionAction(String id, String definitionId, String text, Runnable run) {
        Action action = new Action(text) {
            @Override
            public boolean isEnabled() {
                // Computed on every query, so enablement follows the model's current selection
                // without any listener.
                IStructDeltaModel sdModel = view().structModel();
                return sdModel != null && !sdModel.getSelected().isEmpty();
            }

            @Override
            public void run() {
                run.run();
            }
        };
        action.setId(id);
        action.setActionDefinitionId(definitionId);
        return action;
    }

    /** Deletes the files and folders of the selected nodes in the focused pane. */
    private void deleteSelected() {
        IStructDeltaModel sdModel = view().structModel();
        try {
            // The selection is copied into an insertion-ordered set, and only the focused role is
            // passed, so with the REF pane focused the files of the other roles are left alone.
            sdModel.delete(new LinkedHashSet<IDiffNode>(sdModel.getSelected()), EnumSet.of(view().getFocusRole()),
                new NullSyncProgressMonitor(), null);
        } catch (IOException ex) {
            // An I/O failure is shown to the user instead of being thrown out of the action.
            UiUtil.showError(ex.getLocalizedMessage());
        }
    }

    /** Renames the file or folder of the selected node in the focused pane; a name in use is refused. */
    private void renameSelected() {
        IStructDeltaModel sdModel = view().structModel();
        Role role = view().getFocusRole();
        List<IDiffNode> selected = sdModel.getSelected();
        // Exactly one node must be selected and it must have an element in the focused role; two
        // selected nodes, or one node missing from that side, give null and nothing happens.
        IStructElement element = selected.size() == 1 ? selected.get(0).getElement(role) : null;
        // Only a StructDeltaModel can rename, so any other model type also ends here.
        if (element == null || !(sdModel instanceof StructDeltaModel)) {
            return;
        }
        InputDialog dialog = new InputDialog(view().getControl().getShell(), "Rename", "New name:", element.getName(), null);
        // Cancel, an empty name or the unchanged name skip the rename; the dialog has no
        // validator, so refusing a name already in use is left to rename.
        if (dialog.open() == Window.OK && !dialog.getValue().isEmpty() && !dialog.getValue().equals(element.getName())) {
            try {
                ((StructDeltaModel) sdModel).rename(selected.get(0), role, dialog.getValue());
            } catch (IOException ex) {
                UiUtil.showError(ex.getLocalizedMessage());
            }
        }
    }

    private void select(Delta.Kind kind) {
        IStructDeltaModel sdModel = view().structModel();
        if (sdModel != null && sdModel.getRoot() != null) {
            // Asks the model to select by kind starting at the root, then refreshes so the trees
            // show the new selection.
            sdModel.select(sdModel.getRoot(), kind, false, false);
            view().refresh();
        }
    }

    protected void addExpandActions(IMenuManager menu, boolean sync) {
        // The entry is found by ExpandDiffsAction.ID, so the action must already be registered by
        // makeActions.
        menu.add(getAction(ExpandDiffsAction.ID));
    }

    protected void addExpandActionsSwt(Menu menu) {
        addMenuItem(menu, ExpandDiffsAction.ID);
    }

    protected void addSelectActions(IMenuManager menu, boolean sync) {
        // These lookups use the select ids registered in makeActions.
        menu.add(getAction("selectChanged"));
        menu.add(getAction("selectAdded"));
        menu.add(getAction("selectDeleted"));
    }

    protected void addShowActions(IMenuManager menu) {
        menu.add(getAction("compareSelected"));
    }

    protected void addShowActionsSwt(Menu menu) {
        addMenuItem(menu, "compareSelected");
    }

    @Override
    protected void fillContextMenu(IMenuManager menu) {
        // This runs on every showing, because installContextMenu removes all items first; the
        // entries come in the order show, select, expand.
        addShowActions(menu);
        addSelectActions(menu, false);
        addExpandActions(menu, false);
        // The Synchronize submenu appears only in two-way views and lists every operation except
        // NONE, the same set that makeActions registers.
        if (!view().isThreeWay()) {
            MenuManager sync = new MenuManager("Synchronize");
            for (Sync2WayOp op : Sync2WayOp.values()) {
                if (op != Sync2WayOp.NONE) {
                    sync.add(getAction(op.actionId()));
                }
            }
            menu.add(sync);
        }
    }

    @Override
    protected void fillContextMenuSwt(Control ctrl, Menu menu) {
        // The SWT menu holds only the compare entry, the item added with null, and the expand
        // entry, with no select or synchronize entries.
        addShowActionsSwt(menu);
        addMenuItem(menu, null);
        addExpandActionsSwt(menu);
    }

    @Override
    protected void fillToolBar(IToolBarManager mgr) {
        // The search field is the only item added here, and asking for it builds the filter on its
        // first use.
        mgr.add(new SearchControlContribution(filterBoss(), mgr));
    }

    @Override
    public void installContextMenu() {
        MenuManager menuMgr = new MenuManager("#StructMenu");
        // Emptying the menu before each showing lets fillContextMenu rebuild it against the view's
        // current state, such as whether it is three-way.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(this::fillContextMenu);
        // The one manager gives every role's tree a context menu, and a role without a content
        // area is skipped.
        for (Role role : Role.values()) {
            StructContentArea area = view().contentArea(role);
            if (area != null) {
                area.tree().setMenu(menuMgr.createContextMenu(area.tree()));
            }
        }
    }
}
