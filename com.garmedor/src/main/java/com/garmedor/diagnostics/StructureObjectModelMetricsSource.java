/*
 * Gathers structure-comparison metrics into an ObjectModelMetrics builder. collect walks the
 * document's delta models and hands each structure model to collectStructure. collectStructure
 * makes one pass over that model's deltas: it counts nodes, folder nodes, resources and folder
 * resources, tracks the deepest node, and adds each resource's URI as a path string. It then
 * writes the totals, with the filtered, viewable and selected counts, to the builder.
 */
package com.garmedor.diagnostics;

import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;

import java.util.List;
import java.util.Map;

/** Fills {@link ObjectModelMetrics} from STRUCTURE filtered deltas. */
public final class StructureObjectModelMetricsSource implements IObjectModelMetricsSource {

    /**
     * The class keeps no state, so this one shared instance serves every call; the private
     * constructor prevents other instances.
     */
    public static final StructureObjectModelMetricsSource INSTANCE = new StructureObjectModelMetricsSource();

    private StructureObjectModelMetricsSource() {
    }

    @Override
    public void collect(IDeltaDoc doc, ObjectModelMetrics.Builder b) {
        List<IDeltaModel> models = doc.diffModels();
        // A document with no models leaves the builder untouched.
        if (models == null || models.isEmpty()) {
            return;
        }
        for (IDeltaModel model : models) {
            // Only IStructDeltaModel instances contribute here; text and other models are passed
            // over.
            if (!(model instanceof IStructDeltaModel)) {
                continue;
            }
            collectStructure((IStructDeltaModel) model, b);
        }
    }

    private static void collectStructure(IStructDeltaModel model, ObjectModelMetrics.Builder b) {
        List<IDiffNode> filtered = model.getAllDeltas();

        long nodeCount = 0;
        long folderNodes = 0;
        long resourceCount = 0;
        long folderResources = 0;
        // Starts at 0, so a model with no nodes, or only nodes of depth 0 or less, reports a depth
        // of 0.
        long maxDepth = 0;

        for (IDiffNode node : filtered) {
            nodeCount++;
            if (node.isStructure()) {
                folderNodes++;
            }
            long depth = node.depth();
            if (depth > maxDepth) {
                maxDepth = depth;
            }
            Map<Role, IStructElement> elements = node.getElements();
            // A node without an element map still counts toward the node, folder and depth
            // figures; only its resource tally is skipped.
            if (elements == null) {
                continue;
            }
            for (IStructElement elem : elements.values()) {
                // Each role's element is checked on its own. A node with resources on two roles,
                // one of them a directory, adds 2 to resourceCount, 1 to folderResources and two
                // path strings.
                if (!(elem instanceof IResource)) {
                    continue;
                }
                IResource res = (IResource) elem;
                resourceCount++;
                if (res.isDirectory()) {
                    folderResources++;
                }
                b.addPathString(res.getUri());
            }
        }

        // The setters run once for each structure model passed in.
        b.nodeCount(nodeCount);
        b.folderNodeCount(folderNodes);
        b.resourceCount(resourceCount);
        b.folderResourceCount(folderResources);
        b.maxTreeDepth(maxDepth);
        // Every list entry was counted above, so this equals nodeCount.
        b.filteredCount(filtered.size());
        b.viewableCount(model.getViewableCount());
        b.selectedCount(model.getSelected().size());
    }
}
