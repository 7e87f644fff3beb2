package com.garmedor.structure.ui;

import com.garmedor.IStructElement;
import com.garmedor.StructProperty;
import com.garmedor.differencer.Differencer;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The creator and bookkeeper of the column headers and column contents of one role's tree in a
 * structure view.
 */
public class ColumnBoss {

    protected final StructDeltaView sdView;
    private final List<StructProperty> props;
    private final List<StructProperty> shown = new ArrayList<StructProperty>();
    private String expandColumnTitle = StructMsg.StructDeltaView_expandColumnTitle;
    private boolean showDiffsColumn = true;

    public ColumnBoss(StructDeltaView sdView, List<StructProperty> props) {
        this.sdView = sdView;
        this.props = props;
    }

    /**
     * Creates the columns of the tree: the expand (name) column, the visible properties, and the
     * diffs column.
     */
    public void createColumns(Tree tree, Role role) {
        for (TreeColumn column : tree.getColumns()) {
            column.dispose();
        }
        shown.clear();
        createColumn(tree, SWT.LEFT).setText(expandColumnTitle);
        for (StructProperty prop : props) {
            if (prop != StructProperty.NAME && prop.isVisible()) {
                shown.add(prop);
                createColumn(tree, prop == StructProperty.SIZE ? SWT.RIGHT : SWT.LEFT)
                    .setText(prop.displayName());
            }
        }
        if (showDiffsColumn) {
            createColumn(tree, SWT.RIGHT).setText(StructMsg.StructDeltaView_diffsColumnTitle);
        }
        tree.setHeaderVisible(true);
        initializeColumnWidths(role);
    }

    /** @return A new column at the end of the tree. */
    protected TreeColumn createColumn(Tree tree, int style) {
        return new TreeColumn(tree, style);
    }

    /** @return The texts of the node's columns for the role, blank where the role has no element. */
    public String[] columnTexts(IDiffNode node, Role role) {
        IStructElement element = node.getElement(role);
        String[] texts = new String[1 + shown.size() + (showDiffsColumn ? 1 : 0)];
        texts[0] = element != null && element.getName() != null ? element.getName() : "";
        for (int ix = 0; ix < shown.size(); ix++) {
            texts[ix + 1] = element == null || node.isStructure() && shown.get(ix) == StructProperty.SIZE
                ? "" : Differencer.getPropertyValueAsString(element, shown.get(ix));
        }
        if (showDiffsColumn) {
            texts[texts.length - 1] = element == null || node.isSame() ? ""
                : Differencer.getDeltaDetailAsString(node, com.garmedor.Relation.REF_ONE);
        }
        return texts;
    }

    /**
     * Gives the columns their starting widths: the name column the most.
     */
    protected void initializeColumnWidths(Role role) {
        Tree tree = sdView.contentArea(role).tree();
        for (TreeColumn column : tree.getColumns()) {
            column.setWidth(column == tree.getColumn(0) ? 220 : 110);
        }
    }

    public void setExpandColumnTitle(String title) {
        this.expandColumnTitle = title;
    }

    public void setShowDiffsColumn(boolean show) {
        this.showDiffsColumn = show;
    }
}
