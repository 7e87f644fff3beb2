package com.norvabex.ui.controls.segmented;

/** Metrics of a segmented control's look. */
public enum SegmentTheme {
  /** Compact, for toolbars. */
  TOOLBAR(8, 3, 6, 1);

  /** Horizontal padding inside a segment. */
  final int padX;
  /** Vertical padding inside a segment. */
  final int padY;
  /** Corner arc of the outline. */
  final int arc;
  /** Space between the control's bounds and its painted outline. */
  final int chromeInset;

  SegmentTheme(int padX, int padY, int arc, int chromeInset) {
    this.padX = padX;
    this.padY = padY;
    this.arc = arc;
    this.chromeInset = chromeInset;
  }
}
