package com.norvabex.ui.swt;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;

public final class SwtUtil {
  private SwtUtil() {
  }

  /** Whether the GC can paint with alpha; the GC's alpha is left as it was. */
  public static boolean canAlpha(GC gc) {
    try {
      int alpha = gc.getAlpha();
      gc.setAlpha(alpha == 128 ? 127 : 128);
      boolean can = gc.getAlpha() != alpha;
      gc.setAlpha(alpha);
      return can;
    }
    catch (SWTException ex) {
      // No advanced graphics library on this platform.
      return false;
    }
  }
}
