/*
 * Describes the application toolbar as three fixed groups of nodes. The static factories create
 * each kind of node, rejecting a null action or presenter and clamping gap widths. The Builder
 * collects the groups and then hands them to the private constructor. A group that is never set
 * stays an empty list.
 */
package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.IDropdownPresenter;

import java.util.List;

import org.eclipse.jface.action.IAction;

/**
 * The application toolbar as three groups of nodes: left, center and right. The chrome puts
 * elastic space between the groups.
 */
public final class AppToolbarModel {
  /**
   * Each group is an unmodifiable List.of list built by the Builder, so a model's groups cannot
   * change after build.
   */
  private final List<AppToolbarNode> left;
  private final List<AppToolbarNode> center;
  private final List<AppToolbarNode> right;

  private AppToolbarModel(List<AppToolbarNode> left, List<AppToolbarNode> center, List<AppToolbarNode> right) {
    this.left = left;
    this.center = center;
    this.right = right;
  }

  public List<AppToolbarNode> left() {
    return left;
  }

  public List<AppToolbarNode> center() {
    return center;
  }

  public List<AppToolbarNode> right() {
    return right;
  }

  public static AppToolbarNode action(IAction action) {
    // A plain action node has no presenter and a width of 0; only gap nodes use the width.
    return new AppToolbarNode(AppToolbarNode.Kind.ACTION, require(action), null, 0);
  }

  public static AppToolbarNode segmentedDropdown(IAction action, IDropdownPresenter presenter) {
    return new AppToolbarNode(AppToolbarNode.Kind.SEGMENTED_DROPDOWN, require(action), require(presenter), 0);
  }

  public static AppToolbarNode unifiedDropdown(IAction action, IDropdownPresenter presenter) {
    return new AppToolbarNode(AppToolbarNode.Kind.UNIFIED_DROPDOWN, require(action), require(presenter), 0);
  }

  /**
   * Negative widths become zero, for example gap(-4) gives a gap of width 0.
   */
  public static AppToolbarNode gap(int widthPx) {
    return new AppToolbarNode(AppToolbarNode.Kind.GAP, null, null, Math.max(0, widthPx));
  }

  public static AppToolbarNode divider() {
    return new AppToolbarNode(AppToolbarNode.Kind.DIVIDER, null, null, 0);
  }

  /**
   * Throws IllegalArgumentException for a null action or presenter, so nodes fail when they are
   * created rather than later at render time.
   */
  private static <T> T require(T value) {
    if (value == null)
      throw new IllegalArgumentException("null toolbar entry");
    return value;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private List<AppToolbarNode> left = List.of();
    private List<AppToolbarNode> center = List.of();
    private List<AppToolbarNode> right = List.of();

    private Builder() {
    }

    /**
     * Each call replaces the group rather than appending to it, and List.of throws
     * NullPointerException for a null node.
     */
    public Builder left(AppToolbarNode... nodes) {
      left = List.of(nodes);
      return this;
    }

    public Builder center(AppToolbarNode... nodes) {
      center = List.of(nodes);
      return this;
    }

    public Builder right(AppToolbarNode... nodes) {
      right = List.of(nodes);
      return this;
    }

    /**
     * Calling build more than once gives models that share the same unmodifiable lists.
     */
    public AppToolbarModel build() {
      return new AppToolbarModel(left, center, right);
    }
  }
}
