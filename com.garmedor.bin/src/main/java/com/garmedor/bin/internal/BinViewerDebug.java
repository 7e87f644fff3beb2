package com.garmedor.bin.internal;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/**
 * Diagnostics for the binary viewer.
 *
 * <p>Messages are written through the Norvabex {@link Logger} at info level
 * and only when info logging is enabled for this class.</p>
 */
public final class BinViewerDebug
{
   private static final Logger LOG = LoggerFactory.getLogger(BinViewerDebug.class);

   private BinViewerDebug() { }

   /**
    * Callers can check this before building a costly message string.
    */
   public static boolean isEnabled()
   {
      return LOG.isInfoEnabled();
   }

   public static void log(String message)
   {
      // The check is repeated here, so callers may log without checking first.
      if (isEnabled())
      {
         LOG.info(message);
      }
   }
}
