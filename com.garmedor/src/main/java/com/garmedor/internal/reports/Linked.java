package com.garmedor.internal.reports;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.script.ReportLink;

import java.util.HashMap;
import java.util.Map;

/**
 * Specifies how resources of many different folders compares are linked.
 */
public enum Linked {

  /** All compared files are linked. */
  ALL(1, Msg.Reporter_Linked_allFiles),
  /** Only differing files are linked. */
  DIFFERENT(2, Msg.Reporter_Linked_changedFiles),
  /** Compared files are not linked. */
  NONE(0, Msg.Reporter_Linked_noFiles),
  /** The selected files are linked. */
  SELECTED(3, Msg.Reporter_Linked_selectedFiles);

  /**
   * Keys are the stored integer values, not ordinals, so the declaration order of the constants
   * can change without breaking stored preferences.
   */
  private static final Map<Integer, Linked> int2Enum;

  static {
    int2Enum = new HashMap<Integer, Linked>(4);
    for (Linked linked : Linked.values())
      int2Enum.put(linked.intValue, linked);
  }


  /** Get a Linked from its integer value. */
  public static Linked fromInt(final int intValue) {
    // Returns null for any integer that matches no constant, including a corrupt or out-of-range
    // stored preference.
    return Linked.int2Enum.get(intValue);
  }

  /** Get the stored Linked preference. */
  public static Linked fromPrefs() {
    final int linkedIx = PrefUtil.getGlobalPrefs().getInt(PrefKey.D_LINKED_REPORTS.toString());
    // May return null when the stored value matches no constant; callers must handle that.
    return Linked.fromInt(linkedIx);
  }

  public static Linked fromScript(final ReportLink link) {
    if (link == null)
      throw new NullPointerException("'link' cannot be null.");

    // SELECTED has no script counterpart, so any other ReportLink value ends in the
    // IllegalArgumentException below.
    switch (link) {
      case ALL:
        return ALL;
      case CHANGED:
        return DIFFERENT;
      case NONE:
        return NONE;
      default:
        throw new IllegalArgumentException("link");
    }
  }

  // ******************************* Attributes ***********************************************//

  private int intValue; // the integer value of this Linked
  private final String text; // the text display for this Linked


  // ********************************* Methods ************************************************//

  private Linked(final int intValue, final String text) {
    this.intValue = intValue;
    this.text = text;
  }

  /** Get the integer value of this Linked. */
  public int toInt() {
    return this.intValue;
  }

  public void toPrefs() {
    // Stores the integer value rather than the name, so fromPrefs can read it back through
    // fromInt.
    PrefUtil.getGlobalPrefs().setValue(PrefKey.D_LINKED_REPORTS.toString(), this.intValue);
  }

  @Override
  public String toString() {
    return this.text;
  }

}
