/*
 * Counts line-level text deltas and their inline (word-level) child ranges across all text models
 * of a document, then writes both totals to the metrics builder. Unlike the structure source, the
 * totals build up over every text model and are written once at the end.
 */
package com.garmedor.diagnostics;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.DeltaRange;

import java.util.List;

/** Fills {@link ObjectModelMetrics} from TEXT line deltas. */
public final class TextObjectModelMetricsSource implements IObjectModelMetricsSource {

    public static final TextObjectModelMetricsSource INSTANCE = new TextObjectModelMetricsSource();

    private TextObjectModelMetricsSource() {
    }

    @Override
    public void collect(IDeltaDoc doc, ObjectModelMetrics.Builder b) {
        List<IDeltaModel> models = doc.diffModels();
        if (models == null || models.isEmpty()) {
            return;
        }
        // Kept outside the model loop so the counts sum over all text models.
        long lineDeltaCount = 0;
        long inlineDeltaCount = 0;
        for (IDeltaModel model : models) {
            if (!(model instanceof ITextDeltaModel)) {
                continue;
            }
            ITextDeltaModel textModel = (ITextDeltaModel) model;
            List<DiffRange> deltas = textModel.getDeltas(false);
            for (DiffRange range : deltas) {
                lineDeltaCount++;
                // A range whose inline pass never ran, or whose children were disposed, returns an
                // empty array and adds 0. Lines with 3 and 0 inline children give textDeltaCount 2
                // and inlineDeltaCount 3.
                DeltaRange[] children = range.getChildren();
                inlineDeltaCount += children.length;
            }
        }
        b.textDeltaCount(lineDeltaCount);
        b.inlineDeltaCount(inlineDeltaCount);
    }
}
