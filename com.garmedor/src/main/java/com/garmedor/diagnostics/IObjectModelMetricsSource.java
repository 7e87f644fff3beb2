package com.garmedor.diagnostics;

import com.garmedor.interfaces.IDeltaDoc;

/**
 * Contributes object model metrics for a document.
 * Register implementations with {@link ObjectModelMetricsCollector}.
 */
public interface IObjectModelMetricsSource
{
  /**
   * Adds counts for {@code doc} into {@code builder}. Must be safe to call when the model is not
   * loaded (should add zeros or no-op).
   */
  void collect(IDeltaDoc doc, ObjectModelMetrics.Builder builder);
}
