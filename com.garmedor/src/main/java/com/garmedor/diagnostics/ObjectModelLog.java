package com.garmedor.diagnostics;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/**
 * Optional object model metrics diagnostics (off by default).
 */
public final class ObjectModelLog
{
  public static final String PROP = "com.garmedor.om.metrics";
  /**
   * Read once at class load, so setting the property later has no effect.
   */
  private static final boolean ENABLED = Boolean.getBoolean(PROP);
  private static final Logger LOG = LoggerFactory.getLogger(ObjectModelLog.class);

  private ObjectModelLog()
  {
  }

  /** @return true when {@code -Dcom.garmedor.om.metrics=true} was set */
  public static boolean isEnabled()
  {
    return ENABLED;
  }

  /**
   * @param tag short label for the snapshot
   */
  public static void log(String tag, ObjectModelMetrics m)
  {
    // A null snapshot is dropped silently; otherwise the snapshot goes to both the log and the CSV
    // file.
    if (!ENABLED || m == null)
      return;

    LOG.info(m.toLogString(tag));
    ObjectModelMetricsCsv.append(tag, m);
  }

  /**
   * Diagnostic warning for optional metrics collection; respects {@link #isEnabled()}.
   * 
   * @apiNote Internal diagnostics API; not part of the stable plugin contract.
   */
  public static void diagnosticWarn(String message, Throwable t)
  {
    // Warnings stay silent unless metrics are on, so failing sources never add noise to normal
    // runs.
    if (!ENABLED)
      return;

    if (t == null)
      LOG.warn("[om] " + message);
    else
      LOG.warn("[om] " + message, t);
  }

  /** @deprecated use {@link #diagnosticWarn(String, Throwable)} */
  @Deprecated
  public static void warn(String message, Throwable t)
  {
    diagnosticWarn(message, t);
  }
}
