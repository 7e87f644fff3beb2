package com.garmedor.structure.ui;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.DeltaView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Content area of a structure view: the tree of one role. Rows line up across the roles, with a
 * blank row where a role lacks the element.
 */
public class StructContentArea extends ContentArea {

    private final Tree tree;

    public StructContentArea(Composite parent, int style, DeltaView diffView, Role role) {
        super(parent, style, diffView, role);
        setLayout(new FillLayout());
        tree = new Tree(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        tree.addListener(SWT.Expand, e -> onExpand(e, true));
        tree.addListener(SWT.Collapse, e -> onExpand(e, false));
        tree.addListener(SWT.Selection, e -> onSelect());
        tree.addListener(SWT.DefaultSelection, e -> view().openSelected());
        postPopulate();
    }

    private StructDeltaView view() {
        return (StructDeltaView) deltaView();
    }

    /**
     * Fills the tree from the model, keeping the expansion and selection that the nodes hold.
     */
    public void populate(IStructDeltaModel sdModel) {
        tree.setRedraw(false);
        try {
            tree.removeAll();
            if (tree.getColumnCount() == 0) {
                view().columnBoss(role()).createColumns(tree, role());
            }
            if (sdModel != null && sdModel.getRoot() != null) {
                for (IDiffNode node : sdModel.getRoot().getChildren(true)) {
                    addItem(null, node);
                }
                // again from the top: some trees (GTK) expand no item whose parent is collapsed
                syncFromNodes();
            }
        } finally {
            tree.setRedraw(true);
        }
    }

    private void addItem(TreeItem parentItem, IDiffNode node) {
        TreeItem item = parentItem == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parentItem, SWT.NONE);
        item.setData(node);
        item.setText(view().columnBoss(role()).columnTexts(node, role()));
        item.setImage(node.image(role()));
        if (!node.isSame()) {
            RGB rgb = DeltaColor.getColor(role(), node, DeltaPart.BG);
            if (rgb != null) {
                item.setBackground(new Color(tree.getDisplay(), rgb));
            }
        }
        for (IDiffNode child : node.getChildren(true)) {
            addItem(item, child);
        }
        if (node.isSelected()) {
            tree.select(item);
        }
        item.setExpanded(node.isExpanded());
    }

    private void onExpand(Event e, boolean expanded) {
        ((IDiffNode) e.item.getData()).setExpanded(expanded);
        // the trees of the other roles follow
        tree.getDisplay().asyncExec(() -> view().syncExpansion(this));
    }

    private void onSelect() {
        IStructDeltaModel sdModel = view().structModel();
        if (sdModel == null) {
            return;
        }
        sdModel.select(sdModel.getRoot(), false, true, false);
        for (TreeItem item : tree.getSelection()) {
            sdModel.select((IDiffNode) item.getData(), true, false, false);
        }
        view().syncSelection(this);
    }

    /** Sets the expansion and selection of the items from their nodes. */
    void syncFromNodes() {
        java.util.List<TreeItem> selected = new java.util.ArrayList<TreeItem>();
        syncItems(tree.getItems(), selected);
        tree.setSelection(selected.toArray(new TreeItem[0]));
    }

    private void syncItems(TreeItem[] items, java.util.List<TreeItem> selected) {
        for (TreeItem item : items) {
            IDiffNode node = (IDiffNode) item.getData();
            item.setExpanded(node.isExpanded());
            if (node.isSelected()) {
                selected.add(item);
            }
            syncItems(item.getItems(), selected);
        }
    }

    @Override
    protected String getHelpContextId() {
        return "com.garmedor.folder_comparison_window";
    }

    /** The focus of this area is in its tree: the view asks it for the focused pane. */
    @Override
    public boolean isFocusControl() {
        return tree.isFocusControl();
    }

    @Override
    public Scrollable scrollable() {
        return tree;
    }

    public Tree tree() {
        return tree;
    }
}
