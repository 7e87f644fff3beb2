package com.garmedor.diagnostics;

import com.norvabex.util.logging.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Appends {@link ObjectModelMetrics} snapshots to a CSV file under the application log directory.
 *
 * <p>Enabled by {@code -Dcom.garmedor.om.metrics=true}. File location:
 * {@link LogUtil#getLogDirectory()}.
 *
 * Thread-safe across concurrent doc collections.
 *
 * @apiNote Internal diagnostics API; not part of the stable plugin contract.
 */
public final class ObjectModelMetricsCsv
{
  public static final String FILE_NAME = "object-model-metrics.csv";

  public static final String HEADER =
      "timestamp,tag,type,nodes,folderNodes,resources,folderResources," //@eby:keep-line
          + "maxDepth,filtered,viewable,selected,paths,pathChars," //@eby:keep-line
          + "estimatedPathBytes,uniquePaths,uniquePathChars," //@eby:keep-line
          + "duplicatePaths,duplicatePathChars,estimatedDuplicatePathBytes";

  /**
   * ISO_INSTANT needs a zone only for formatting; UTC keeps timestamps independent of the host
   * zone.
   */
  private static final DateTimeFormatter ISO_INSTANT = DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC);
  private static final Object FILE_LOCK = new Object();
  /**
   * Volatile so a redirect set on one thread is seen by writers on others.
   */
  private static volatile File testCsvFile;

  private ObjectModelMetricsCsv()
  {
  }

  /** Test hook: redirect writes to {@code file} until {@link #clearTestCsvFile()}. */
  public static void setTestCsvFile(File file)
  {
    testCsvFile = file;
  }

  /** Test hook: restore default log directory path. */
  public static void clearTestCsvFile()
  {
    testCsvFile = null;
  }

  /** Resolved CSV path (test override or default log directory). */
  public static File csvFile()
  {
    File override = testCsvFile;
    if (override != null)
      return override;
    return new File(LogUtil.getLogDirectory(), FILE_NAME);
  }

  /**
   * Appends one row when {@link ObjectModelLog#isEnabled()}.
   * Creates {@link #csvFile()} and writes {@link #HEADER} on first use when missing/empty.
   */
  public static void append(String tag, ObjectModelMetrics metrics)
  {
    if (!ObjectModelLog.isEnabled() || metrics == null)
      return;

    // One lock serialises header detection and appends, so concurrent writers cannot both write
    // the header or interleave rows.
    synchronized (FILE_LOCK)
    {
      try
      {
        appendLocked(tag, metrics);
      }
      catch (Exception e)
      {
        // Write failures are swallowed so diagnostics never break the caller.
        ObjectModelLog.diagnosticWarn("CSV append failed for tag=" + tag, e);
      }
    }
  }

  /** Test hook: write to a specific file (creates parent dirs and header when needed). */
  public static void writeCsvRow(File file, String tag, ObjectModelMetrics metrics) throws IOException
  {
    // Holding the lock across the swap stops concurrent appends from writing to the temporary
    // file; the previous target is restored even on failure.
    synchronized (FILE_LOCK)
    {
      File previous = testCsvFile;
      testCsvFile = file;
      try
      {
        appendLocked(tag, metrics);
      }
      finally
      {
        testCsvFile = previous;
      }
    }
  }

  private static void appendLocked(String tag, ObjectModelMetrics metrics) throws IOException
  {
    File file = csvFile();
    File parent = file.getParentFile();
    // Fails only when the directory is still missing and cannot be created.
    if (parent != null && !parent.exists() && !parent.mkdirs())
      throw new IOException("Cannot create log directory: " + parent);

    // Decided before opening because CREATE makes an empty file, which would hide that the header
    // is needed.
    boolean writeHeader = !file.exists() || file.length() == 0L;
    try (BufferedWriter w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND))
    {
      if (writeHeader)
      {
        w.write(HEADER);
        w.newLine();
      }
      w.write(metrics.toCsvRow(ISO_INSTANT.format(Instant.now()), tag));
      w.newLine();
    }
  }

  /** RFC-4180 style escaping (commas, quotes, newlines). */
  public static String escapeCsvField(String value)
  {
    if (value == null)
      return "";
    // Fields holding a comma, quote, CR or LF are quoted with inner quotes doubled; a"b becomes
    // "a""b".
    if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
        || value.indexOf('\r') >= 0)
    {
      return "\"" + value.replace("\"", "\"\"") + "\"";
    }
    return value;
  }
}
