package com.garmedor.diagnostics;

import com.garmedor.App;
import com.garmedor.interfaces.IDeltaDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static registry of {@link IObjectModelMetricsSource} contributors.
 *
 * <p>Sources call {@link #register(IObjectModelMetricsSource)}.
 * Callers use {@link #collect(IDeltaDoc)} or {@link ObjectModelLog} when metrics logging is on.</p>
 * 
 * @apiNote Internal diagnostics API; not part of the stable plugin contract.
 */
public final class ObjectModelMetricsCollector
{
  /**
   * Copy-on-write lets sources register while a collection is iterating, without locking or
   * ConcurrentModificationException.
   */
  private static final List<IObjectModelMetricsSource> SOURCES = new CopyOnWriteArrayList<IObjectModelMetricsSource>();

  private ObjectModelMetricsCollector()
  {
  }

  /**
   * Registers a metric source; {@code null} is ignored.
   */
  public static void register(IObjectModelMetricsSource source)
  {
    // Nothing prevents a source from registering twice, in which case it contributes twice.
    if (source != null)
      SOURCES.add(source);
  }

  /** @return merged counts for {@code doc} */
  public static ObjectModelMetrics collect(IDeltaDoc doc)
  {
    // A null doc yields an all-zero snapshot rather than an exception.
    if (doc == null)
      return ObjectModelMetrics.builder().build();

    // Collect from registered sources and aggregate into the builder.
    ObjectModelMetrics.Builder b = ObjectModelMetrics.builder();
    for (IObjectModelMetricsSource source : SOURCES)
    {
      // A failing source is reported and skipped, and anything it added before throwing stays in
      // the builder.
      try
      {
        source.collect(doc, b);
      }
      catch (Exception e)
      {
        ObjectModelLog.diagnosticWarn("collection failed in " + source.getClass().getSimpleName(), e);
      }
    }
    return b.build();
  }

  /**
   * Collects metrics for all documents.
   *
   * @return empty list when there are no documents
   */
  public static List<ObjectModelMetrics> collectAll()
  {
    List<IDeltaDoc> docs = App.instance().docBoss().getAll();
    List<ObjectModelMetrics> results = new ArrayList<ObjectModelMetrics>(docs.size());
    for (IDeltaDoc doc : docs)
      results.add(collect(doc));
    return results;
  }

  /**
   * Collects metrics only for documents with an open view.
   *
   * @return empty list when none are open
   */
  public static List<ObjectModelMetrics> collectAllOpen()
  {
    // Every document is listed; only those with an open view are measured.
    List<IDeltaDoc> docs = App.instance().docBoss().getAll();
    List<ObjectModelMetrics> results = new ArrayList<ObjectModelMetrics>();
    for (IDeltaDoc doc : docs)
    {
      if (doc.getHasOpenView())
        results.add(collect(doc));
    }
    return results;
  }
}
