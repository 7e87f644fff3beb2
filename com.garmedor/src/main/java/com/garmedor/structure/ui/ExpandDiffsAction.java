/*
 * Expands the folders of a structure view's model that hold differences, collapses every other
 * node it visits, and then refreshes the view. Its texts are read from the constructed-key bundle
 * under the prefix ExpandDiffsAction.
 */
package com.garmedor.structure.ui;

import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.structure.StructMsg;
import com.garmedor.ui.actions.ResourceAction;

/**
 * Expands every folder of a structure view that holds differences.
 */
public class ExpandDiffsAction extends ResourceAction {

    public static final String ID = "com.garmedor.structure.expandDiffs";

    private final StructDeltaView sdView;

    public ExpandDiffsAction(StructDeltaView sdView) {
        super(GarmeDorPlugin.getPluginId(), StructMsg.constructedKeyBundle(), "ExpandDiffsAction.");
        this.sdView = sdView;
        setId(ID);
    }

    @Override
    public void run() {
        IStructDeltaModel sdModel = sdView.structModel();
        // Without a model or a root there is nothing to walk, so the action does nothing.
        if (sdModel == null || sdModel.getRoot() == null) {
            return;
        }
        sdModel.getRoot().accept(node -> {
            // A node is left open only when it is a structure with differences, so a changed file
            // or an identical folder is collapsed.
            node.setExpanded(node.isStructure() && !node.isSame());
            return true;
        });
        sdView.refresh();
    }

    @Override
    public void dispose() {
    }
}
