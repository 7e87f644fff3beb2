package com.norvabex.ui.controls.segmented;

/**
 * Common heights for a row of toolbar controls whose outlines are painted inside their bounds.
 */
public final class ToolbarHeights {
  private ToolbarHeights() {
  }

  /**
   * The row height that gives every control its natural height and an outline of at least
   * minOutline pixels.
   */
  public static int rowHeightForOutline(int minOutline, int chromeInset, int[] naturalHeights) {
    int rowH = minOutline + 2 * chromeInset;
    for (int h : naturalHeights)
      rowH = Math.max(rowH, h);
    return rowH;
  }

  /** The height of the painted outline in a row of height rowH. */
  public static int chromeHeight(int rowH, int chromeInset) {
    return Math.max(1, rowH - 2 * chromeInset);
  }
}
