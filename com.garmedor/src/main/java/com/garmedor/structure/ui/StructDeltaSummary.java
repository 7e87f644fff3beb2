package com.garmedor.structure.ui;

import com.garmedor.Msg;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.ui.DeltaSummary;
import com.garmedor.ui.DeltaSummaryItem;
import com.garmedor.ui.UIMsg;

/**
 * Summary of a structure comparison: per kind of node, the number of added, deleted, changed,
 * conflicting and same nodes.
 */
public class StructDeltaSummary extends DeltaSummary {

    /** Chooses the nodes that one summary item counts. */
    public interface IDeltaItemFilter {
        boolean matches(IDiffNode dNode);
    }

    public StructDeltaSummary(StructDeltaModel sdModel) {
        super(sdModel.isThreeWay());
        createItems(sdModel);
        setDescription(UIMsg.CompareSummary_description);
        setTitle(StructMsg.StructDeltaSummary_title);
    }

    /** Creates one item for files and one for folders. */
    protected void createItems(StructDeltaModel sdModel) {
        createDeltaSubItems(StructMsg.StructDeltaSummary_files, sdModel, node -> !node.isStructure());
        createDeltaSubItems(StructMsg.StructDeltaSummary_folders, sdModel, IDiffNode::isStructure);
    }

    /**
     * Adds an item that counts, by kind, the nodes below the root that the filter matches.
     */
    protected void createDeltaSubItems(String name, StructDeltaModel sdModel, IDeltaItemFilter filter) {
        int[] counts = new int[5];
        IDiffNode root = sdModel.getRoot();
        if (root != null) {
            root.accept(node -> {
                if (node != root && filter.matches(node)) {
                    com.garmedor.Delta delta = (com.garmedor.Delta) node;
                    int ix = delta.isSame() ? 0 : delta.isAdded() ? 1 : delta.isDeleted() ? 2
                        : delta.isConflict() && !delta.isPseudoConflict() ? 4 : 3;
                    counts[ix]++;
                }
                return true;
            });
        }
        DeltaSummaryItem item = new DeltaSummaryItem(name);
        item.setValue(Msg.DeltaKind_same, counts[0]);
        item.setValue(Msg.DeltaKind_added, counts[1]);
        item.setValue(Msg.DeltaKind_deleted, counts[2]);
        item.setValue(Msg.DeltaKind_changed, counts[3]);
        if (threeWay) {
            item.setValue(Msg.DeltaKind_conflicting, counts[4]);
        }
        addItem(item);
    }
}
