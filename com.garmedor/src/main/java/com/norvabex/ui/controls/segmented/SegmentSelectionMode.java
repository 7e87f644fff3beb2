package com.norvabex.ui.controls.segmented;

/** How the segments of a {@link SegmentedControl} keep their selection. */
public enum SegmentSelectionMode {
  /**
   * At most one segment is selected. A click on an unselected segment selects it (event detail
   * SWT.CHECK, 32); a click on the selected one deselects it (detail 0).
   */
  SINGLE,
  /** Segments act as push buttons: a click fires an event (detail 0) and keeps no selection. */
  MOMENTARY
}
