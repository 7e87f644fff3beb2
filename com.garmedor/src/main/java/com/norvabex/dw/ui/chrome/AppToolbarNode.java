package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.IDropdownPresenter;

import org.eclipse.jface.action.IAction;

/**
 * One entry of an {@link AppToolbarModel}: an action button, a dropdown button, a gap or a divider.
 */
public final class AppToolbarNode {
  public enum Kind {
    /** Button that runs its action. */
    ACTION,
    /** Button that runs its action, with a separate arrow part that opens the dropdown. */
    SEGMENTED_DROPDOWN,
    /** Button that as a whole opens the dropdown. */
    UNIFIED_DROPDOWN,
    /** Fixed empty space. */
    GAP,
    /** Vertical line. */
    DIVIDER
  }

  private final Kind kind;
  private final IAction action;
  private final IDropdownPresenter presenter;
  private final int width;

  AppToolbarNode(Kind kind, IAction action, IDropdownPresenter presenter, int width) {
    this.kind = kind;
    this.action = action;
    this.presenter = presenter;
    this.width = width;
  }

  public Kind kind() {
    return kind;
  }

  /** The action of a button, else null. */
  public IAction action() {
    return action;
  }

  /** The dropdown of a dropdown button, else null. */
  public IDropdownPresenter presenter() {
    return presenter;
  }

  /** The width of a gap in pixels. */
  public int width() {
    return width;
  }
}
