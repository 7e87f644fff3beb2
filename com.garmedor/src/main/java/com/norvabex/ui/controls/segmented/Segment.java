package com.norvabex.ui.controls.segmented;

import org.eclipse.swt.graphics.Image;

/**
 * One segment of a {@link SegmentedControl}: an id and a text or an icon.
 */
public final class Segment {
  public final String id;
  String label;
  Image image;
  String tooltip;
  boolean enabled = true;
  boolean selected;

  public Segment(String id, String label) {
    this.id = id;
    this.label = label;
  }

  public Segment(String id, Image image) {
    this.id = id;
    this.image = image;
  }

  @Override
  public String toString() {
    return "Segment[" + id + "]";
  }
}
