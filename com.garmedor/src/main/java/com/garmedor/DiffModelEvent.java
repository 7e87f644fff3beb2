/*
 * Event that DiffModel builds from itself as source, a Type and an optional detail, and hands to
 * DiffModelNotifier for delivery to IDiffModelListener handlers.
 */
package com.garmedor;

import java.util.EventObject;

public class DiffModelEvent extends EventObject {

  public static enum Type {
    BEGIN_COMPARE,
    CHILDREN_CHANGED,
    DIFF_INFO_CHANGED,
    END_COMPARE,
    EXPANDED_CHANGED,
    INLINE_DIFFS_CHANGED,
    SELECTED_CHANGED,
    VIEW_FILTERS_CHANGED,
    NO_INCLUSION_FILTERS
  }

  /** The serialization UID. */
  private static final long serialVersionUID = -909275342716141678L;

  /**
   * Not transient, unlike type, so default serialization writes it, while type reads back as null
   * after deserialization.
   */
  private Object detail;
  /** The event type. */
  protected transient Type type;

  /**
   * Leaves detail null until setDetail is called.
   */
  public DiffModelEvent(Object source, Type type) {
    this(source, type, null);
  }

  public DiffModelEvent(Object source, Type type, Object detail) {
    super(source);
    this.type = type;
    this.detail = detail;
  }

  public Object getDetail() {
    return detail;
  }

  public Type getType() {
    return type;
  }

  public void setDetail(Object detail) {
    this.detail = detail;
  }
}
