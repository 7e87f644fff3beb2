/*
 * Captures an immutable snapshot of object model counts and renders it either as multi-line log
 * text or as one CSV row. Callers fill a Builder: most setters overwrite their value, maxTreeDepth
 * keeps the largest value seen, and addPathString accumulates totals while splitting occurrences
 * into unique and duplicate through a set of seen strings. build copies every counter into final
 * fields. Reports group the counts by comparison type, print a type only when its counts are
 * positive, and close with the type whose size proxy is largest.
 */
package com.garmedor.diagnostics;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;

/**
 * Immutable snapshot of object model sizes (folder tree, text, binary and image counts).
 *
 * <p>Collected via {@link ObjectModelMetricsCollector} and {@link IObjectModelMetricsSource}
 * implementations. Log only when {@link ObjectModelLog#isEnabled()} (
 * {@code -Dcom.garmedor.om.metrics=true}).</p>
 * 
 * @apiNote Diagnostics tuning aid; not part of the stable plugin contract.
 */
public final class ObjectModelMetrics
{
  /** Tree node count */
  public final long nodeCount;
  public final long folderNodeCount;

  public final long resourceCount;
  public final long folderResourceCount;

  public final long maxTreeDepth;

  public final long filteredCount;
  public final long viewableCount;
  public final long selectedCount;

  /** Occurrences of URI strings (includes duplicates) */
  public final long pathStringCount;
  /** Sum of UTF-16 {@code String.length} for those URI strings */
  public final long pathStringChars;
  /** Distinct URI strings (one per unique path) */
  public final long uniquePaths;
  /**
   * Sum of lengths counting each distinct path once.
   */
  public final long uniquePathChars;
  /** Occurrences of URIs seen more than once */
  public final long duplicatePaths;
  /**
   * Sum of lengths over repeat occurrences only, so uniquePathChars plus duplicatePathChars always
   * equals pathStringChars.
   */
  public final long duplicatePathChars;

  /** Line-based text deltas */
  public final long textDeltaCount;
  /** Inline text deltas */
  public final long inlineDeltaCount;

  /** Binary diff stats; zero when unavailable */
  public final long binarySegmentCount;
  /**
   * Like the other binary breakdown counts, this appears only in the log text, and only when
   * binarySegmentCount is positive; the CSV row does not include it.
   */
  public final long binaryEqualCount;
  public final long binaryModifiedCount;
  public final long binaryInsertCount;
  public final long binaryDeleteCount;
  public final long binaryRealignedCount;
  /** Image pyramid layers */
  public final long imagePyramidLayerCount;
  /** Cached image diff entries */
  public final long imageDiffCacheCount;

  /**
   * Copies each counter but not the builder's seen-path set, so the snapshot holds no path
   * strings.
   */
  private ObjectModelMetrics(Builder b)
  {
    this.nodeCount = b.nodeCount;
    this.folderNodeCount = b.folderNodeCount;
    this.resourceCount = b.resourceCount;
    this.folderResourceCount = b.folderResourceCount;
    this.maxTreeDepth = b.maxTreeDepth;
    this.filteredCount = b.filteredCount;
    this.viewableCount = b.viewableCount;
    this.selectedCount = b.selectedCount;
    this.pathStringCount = b.pathStringCount;
    this.pathStringChars = b.pathStringChars;
    this.uniquePaths = b.uniquePathCount;
    this.uniquePathChars = b.uniquePathChars;
    this.duplicatePaths = b.duplicatePaths;
    this.duplicatePathChars = b.duplicatePathChars;
    this.textDeltaCount = b.textDeltaCount;
    this.inlineDeltaCount = b.inlineDeltaCount;
    this.binarySegmentCount = b.binarySegmentCount;
    this.binaryEqualCount = b.binaryEqualCount;
    this.binaryModifiedCount = b.binaryModifiedCount;
    this.binaryInsertCount = b.binaryInsertCount;
    this.binaryDeleteCount = b.binaryDeleteCount;
    this.binaryRealignedCount = b.binaryRealignedCount;
    this.imagePyramidLayerCount = b.imagePyramidLayerCount;
    this.imageDiffCacheCount = b.imageDiffCacheCount;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Estimated bytes for all path string occurrences (rough heuristic).
   */
  public long estimatedPathStringBytes()
  {
    // Charges 16 bytes per occurrence plus one per char; for example, 3 paths totalling 60 chars
    // estimate 16 * 3 + 60 = 108.
    return (16L * pathStringCount) + pathStringChars;
  }

  /**
   * Estimated bytes for duplicate occurrences only (rough heuristic).
   */
  public long estimatedDuplicatePathBytes()
  {
    return (16L * duplicatePaths) + duplicatePathChars;
  }

  /** Compact comparison-type label for summary lines and CSV (e.g. {@code text+binary+image}). */
  public String comparisonTypeLabel()
  {
    StringBuilder types = new StringBuilder();
    // A positive filteredCount alone marks the folder type even with zero nodes; a model with text
    // deltas and image layers but no folder counts yields "text+image".
    if (nodeCount > 0 || filteredCount > 0)
      types.append("folder");
    if (textDeltaCount > 0 || inlineDeltaCount > 0)
      appendType(types, "text");
    if (binarySegmentCount > 0)
      appendType(types, "binary");
    if (imagePyramidLayerCount > 0 || imageDiffCacheCount > 0)
      appendType(types, "image");
    // Returns "none" when every tested count is zero.
    return types.length() == 0 ? "none" : types.toString();
  }

  private static void appendType(StringBuilder types, String type)
  {
    if (types.length() > 0)
      types.append('+');
    types.append(type);
  }

  /** Multi-line breakdown of all collected counts (only for comparison types present in this model). */
  public String toLogString(String tag)
  {
    // Locale.US keeps the digit grouping (for example 1,234) the same whatever the default locale
    // is.
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
    StringBuilder sb = new StringBuilder();
    sb.append("[om] tag=").append(tag).append('\n');

    // These tests mirror comparisonTypeLabel, so the sections printed here match the CSV type
    // label.
    boolean hasFolder = nodeCount > 0 || filteredCount > 0;
    boolean hasText = textDeltaCount > 0 || inlineDeltaCount > 0;
    boolean hasBinary = binarySegmentCount > 0;
    boolean hasImage = imagePyramidLayerCount > 0 || imageDiffCacheCount > 0;

    if (hasFolder)
    {
      sb.append("  type=folder\n");
      sb.append("  nodes=").append(nf.format(nodeCount))
          .append("  folderNodes=").append(nf.format(folderNodeCount))
          .append("  maxDepth=").append(maxTreeDepth)
          .append('\n');
      sb.append("  resources=").append(nf.format(resourceCount))
          .append("  folderResources=").append(nf.format(folderResourceCount))
          .append('\n');
      sb.append("  filtered=").append(nf.format(filteredCount))
          .append("  viewable=").append(nf.format(viewableCount))
          .append("  selected=").append(nf.format(selectedCount))
          .append('\n');
      sb.append("  paths=").append(nf.format(pathStringCount))
          .append("  pathChars=").append(nf.format(pathStringChars))
          .append("  ");
      appendPathBytes(sb, nf, estimatedPathStringBytes());
      // The unique/duplicate breakdown is printed only once at least one path string has been
      // added.
      if (pathStringCount > 0)
      {
        sb.append("  uniquePaths=").append(nf.format(uniquePaths))
            .append("  uniquePathChars=").append(nf.format(uniquePathChars))
            .append('\n');
        sb.append("  duplicatePaths=").append(nf.format(duplicatePaths))
            .append("  duplicatePathChars=").append(nf.format(duplicatePathChars))
            .append("  ");
        appendDuplicatePathBytes(sb, nf, estimatedDuplicatePathBytes());
      }
    }

    if (hasText)
    {
      sb.append("  type=text\n");
      sb.append("  lineDeltas=").append(nf.format(textDeltaCount))
          .append("  inlineDeltas=").append(nf.format(inlineDeltaCount))
          .append('\n');
    }

    if (hasBinary)
    {
      sb.append("  type=binary\n");
      sb.append("  segments=").append(nf.format(binarySegmentCount))
          .append("  equal=").append(nf.format(binaryEqualCount))
          .append("  modified=").append(nf.format(binaryModifiedCount))
          .append("  insert=").append(nf.format(binaryInsertCount))
          .append("  delete=").append(nf.format(binaryDeleteCount))
          .append("  realigned=").append(nf.format(binaryRealignedCount))
          .append('\n');
    }

    if (hasImage)
    {
      sb.append("  type=image\n");
      sb.append("  pyramidLayers=").append(nf.format(imagePyramidLayerCount))
          .append("  diffCacheEntries=").append(nf.format(imageDiffCacheCount))
          .append('\n');
    }

    // When the folder type is present only through filteredCount and every score is zero,
    // appendTotal finds no dominant type and writes no total line.
    if (hasFolder || hasText || hasBinary || hasImage)
      appendTotal(sb, nf);

    return sb.toString();
  }

  /** Single CSV data row (no header) for {@link ObjectModelMetricsCsv}. */
  public String toCsvRow(String timestamp, String tag)
  {
    // Column order must match ObjectModelMetricsCsv.HEADER. Only the type label, folder counts and
    // path counts are written; the text, binary and image counts are not.
    return String.join(",", //@eby:keep-line
        ObjectModelMetricsCsv.escapeCsvField(timestamp),
        ObjectModelMetricsCsv.escapeCsvField(tag), //@eby:keep-line
        ObjectModelMetricsCsv.escapeCsvField(comparisonTypeLabel()),
        Long.toString(nodeCount), //@eby:keep-line
        Long.toString(folderNodeCount),
        Long.toString(resourceCount), //@eby:keep-line
        Long.toString(folderResourceCount),
        Long.toString(maxTreeDepth), //@eby:keep-line
        Long.toString(filteredCount),
        Long.toString(viewableCount), //@eby:keep-line
        Long.toString(selectedCount),
        Long.toString(pathStringCount), //@eby:keep-line
        Long.toString(pathStringChars),
        Long.toString(estimatedPathStringBytes()), //@eby:keep-line
        Long.toString(uniquePaths),
        Long.toString(uniquePathChars), //@eby:keep-line
        Long.toString(duplicatePaths),
        Long.toString(duplicatePathChars), //@eby:keep-line
        Long.toString(estimatedDuplicatePathBytes()));
  }

  private static void appendPathBytes(StringBuilder sb, NumberFormat nf, long bytes)
  {
    sb.append("estimatedPathBytes=").append(nf.format(bytes));
    // The MB suffix starts at 1 MiB (1,048,576 bytes).
    if (bytes >= 1024L * 1024L)
      sb.append(" (~").append(formatMegabytes(bytes)).append(" MB)");
    sb.append('\n');
  }

  private static void appendDuplicatePathBytes(StringBuilder sb, NumberFormat nf, long bytes)
  {
    sb.append("estimatedDuplicatePathBytes=").append(nf.format(bytes));
    if (bytes >= 1024L * 1024L)
      sb.append(" (~").append(formatMegabytes(bytes)).append(" MB)");
    sb.append('\n');
  }

  private static String formatMegabytes(long bytes)
  {
    // Precision shrinks as size grows: 1,572,864 bytes gives "1.50", about 15.5 MB gives "15.5",
    // and about 150.4 MB gives "150".
    double mb = bytes / (1024.0 * 1024.0);
    if (mb >= 100.0)
      return String.format(Locale.US, "%.0f", mb);
    if (mb >= 10.0)
      return String.format(Locale.US, "%.1f", mb);
    return String.format(Locale.US, "%.2f", mb);
  }

  private void appendTotal(StringBuilder sb, NumberFormat nf)
  {
    String dominant = dominantConsumer();
    if (dominant == null)
      return;

    sb.append("  total dominant=").append(dominant);
    // Each case repeats the counts behind that type's score, so the total line shows why the type
    // won.
    switch (dominant)
    {
      case "folder":
        long bytes = estimatedPathStringBytes();
        sb.append(" nodes=").append(nf.format(nodeCount));
        sb.append(" pathBytes=").append(nf.format(bytes));
        if (bytes >= 1024L * 1024L)
          sb.append(" (~").append(formatMegabytes(bytes)).append(" MB)");
        break;
      case "text":
        sb.append(" lineDeltas=").append(nf.format(textDeltaCount))
            .append(" inlineDeltas=").append(nf.format(inlineDeltaCount));
        break;
      case "binary":
        sb.append(" segments=").append(nf.format(binarySegmentCount));
        break;
      case "image":
        sb.append(" pyramidLayers=").append(nf.format(imagePyramidLayerCount))
            .append(" diffCacheEntries=").append(nf.format(imageDiffCacheCount));
        break;
      default:
        break;
    }
    sb.append('\n');
  }

  private String dominantConsumer()
  {
    // Rough size proxies: path bytes for folder; counts for text/binary/image.
    long folderScore = estimatedPathStringBytes();
    // Without any path strings the byte estimate is zero, so the node count stands in and a folder
    // tree without paths can still rank.
    if (folderScore == 0 && nodeCount > 0)
      folderScore = nodeCount;
    long textScore = textDeltaCount + inlineDeltaCount;
    long binaryScore = binarySegmentCount;
    long imageScore = imagePyramidLayerCount + imageDiffCacheCount;

    // Ties resolve in the order folder, text, binary, image; for example, text and binary both
    // scoring 5 with the others lower gives "text".
    long max = Math.max(Math.max(folderScore, textScore), Math.max(binaryScore, imageScore));
    if (max == 0)
      return null;
    if (folderScore == max)
      return "folder";
    if (textScore == max)
      return "text";
    if (binaryScore == max)
      return "binary";
    // Reached only when image holds the maximum, since the other three were checked first.
    return "image";
  }

  @Override
  public String toString()
  {
    // Uses the fixed tag "snapshot", so toString output has the same layout as logged output.
    return toLogString("snapshot");
  }

  /**
   * Mutable accumulator with package-private fields that the snapshot constructor reads directly;
   * it has no synchronization.
   */
  public static final class Builder
  {
    long nodeCount;
    long folderNodeCount;
    long resourceCount;
    long folderResourceCount;
    long maxTreeDepth;
    long filteredCount;
    long viewableCount;
    long selectedCount;
    long pathStringCount;
    long pathStringChars;
    long uniquePathCount;
    long uniquePathChars;
    long duplicatePaths;
    long duplicatePathChars;
    /**
     * Holds every distinct URI passed in, so its memory grows with the number of distinct paths;
     * it lives only as long as the builder.
     */
    final HashSet<String> seenPaths = new HashSet<String>();
    long textDeltaCount;
    long inlineDeltaCount;
    long binarySegmentCount;
    long binaryEqualCount;
    long binaryModifiedCount;
    long binaryInsertCount;
    long binaryDeleteCount;
    long binaryRealignedCount;
    long imagePyramidLayerCount;
    long imageDiffCacheCount;

    private Builder()
    {
    }

    public Builder nodeCount(long n)
    {
      this.nodeCount = n;
      return this;
    }

    public Builder folderNodeCount(long n)
    {
      this.folderNodeCount = n;
      return this;
    }

    public Builder resourceCount(long n)
    {
      this.resourceCount = n;
      return this;
    }

    public Builder folderResourceCount(long n)
    {
      this.folderResourceCount = n;
      return this;
    }

    /**
     * Keeps a running maximum; calls with 3, 7 and 5 leave 7, and negative values never lower it
     * below the initial 0.
     */
    public Builder maxTreeDepth(long n)
    {
      if (n > this.maxTreeDepth)
        this.maxTreeDepth = n;
      return this;
    }

    public Builder filteredCount(long n)
    {
      this.filteredCount = n;
      return this;
    }

    public Builder viewableCount(long n)
    {
      this.viewableCount = n;
      return this;
    }

    public Builder selectedCount(long n)
    {
      this.selectedCount = n;
      return this;
    }

    /** Call as you visit each node URI string */
    public Builder addPathString(String uri)
    {
      // Null is ignored, so no counter changes.
      if (uri == null)
        return this;
      pathStringCount++;
      pathStringChars += uri.length();
      // The first occurrence counts as unique and later repeats count as duplicates; for example,
      // "a", "b", "a" give 3 occurrences, 2 unique and 1 duplicate.
      if (seenPaths.add(uri))
      {
        uniquePathCount++;
        uniquePathChars += uri.length();
      }
      else
      {
        duplicatePaths++;
        duplicatePathChars += uri.length();
      }
      return this;
    }

    public Builder textDeltaCount(long n)
    {
      this.textDeltaCount = n;
      return this;
    }

    public Builder inlineDeltaCount(long n)
    {
      this.inlineDeltaCount = n;
      return this;
    }

    public Builder binarySegmentCount(long n)
    {
      this.binarySegmentCount = n;
      return this;
    }

    public Builder binaryEqualCount(long n)
    {
      this.binaryEqualCount = n;
      return this;
    }

    public Builder binaryModifiedCount(long n)
    {
      this.binaryModifiedCount = n;
      return this;
    }

    public Builder binaryInsertCount(long n)
    {
      this.binaryInsertCount = n;
      return this;
    }

    public Builder binaryDeleteCount(long n)
    {
      this.binaryDeleteCount = n;
      return this;
    }

    public Builder binaryRealignedCount(long n)
    {
      this.binaryRealignedCount = n;
      return this;
    }

    public Builder imagePyramidLayerCount(long n)
    {
      this.imagePyramidLayerCount = n;
      return this;
    }

    public Builder imageDiffCacheCount(long n)
    {
      this.imageDiffCacheCount = n;
      return this;
    }

    /**
     * @return immutable snapshot of the counted values
     */
    public ObjectModelMetrics build()
    {
      // May be called again later; each snapshot copies the counters as they stand at that moment.
      return new ObjectModelMetrics(this);
    }
  }
}
