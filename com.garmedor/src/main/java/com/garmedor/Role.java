/*
 * Enumerates the three sides of a comparison (ancestor, first and second), each with a fixed
 * integer index, a lowercase text key and a display name. Static tables built when the class loads
 * let callers find a role by index and list the roles of a two- or three-way comparison in first,
 * ancestor, second order. They also map a command-line argument position to a role index, which
 * depends on how many arguments were given.
 */
package com.garmedor;

import com.garmedor.ui.UIMsg;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public enum Role {

  /**
   * The file marked as ancestor.
   */
  ANCESTOR("ancestor", 0, UIMsg.Role_ancestor), //$NON-NLS-1$

  /**
   * The first file.
   */
  FIRST("first", 1, UIMsg.Role_first), //$NON-NLS-1$

  /**
   * The second file.
   */
  SECOND("second", 2, UIMsg.Role_second); //$NON-NLS-1$

  /**
   * Existing roles indexed by integers.
   */
  private static final Map<Integer,Role> int2Enum = new HashMap<Integer,Role>(3);

  static {
    // Fills the index lookup once during class initialisation; the indexes 0, 1 and 2 are
    // distinct, so no entry overwrites another.
    for (Role role: Role.values()) {
      int2Enum.put(role.index, role);
    }
  }

  /**
   * Maps a zero-based argument position to a role index, and the mapping depends on argCount. With
   * one argument, position 0 is FIRST (1). With two, position 0 is SECOND (2) and position 1 is
   * FIRST. With three or more, position 0 is ANCESTOR (0), 1 is SECOND and 2 is FIRST. A position
   * outside 0 to 2, or an argCount below 1, throws IllegalArgumentException.
   */
  public static int argToRoleIndex(int cmdAgIx, int argCount) {
    if (argCount == 1) {
      if (cmdAgIx == 0)
        return FIRST.index();
      else if (cmdAgIx == 1)
        return SECOND.index();
      else if (cmdAgIx == 2)
        return ANCESTOR.index();
    } else if (argCount == 2) {
      if (cmdAgIx == 0)
        return SECOND.index();
      else if (cmdAgIx == 1)
        return FIRST.index();
      else if (cmdAgIx == 2)
        return ANCESTOR.index();
    } else if (argCount >= 3) {
      if (cmdAgIx == 0)
        return ANCESTOR.index();
      else if (cmdAgIx == 1)
        return SECOND.index();
      else if (cmdAgIx == 2)
        return FIRST.index();
    }
    throw new IllegalArgumentException("argToRoleIndex"); //$NON-NLS-1$
  }

  /**
   * Returns 3, the size of the arrays indexed by role such as those built in UriInfoFactory.
   */
  public static int count() {
    return Role.values().length;
  }

  /**
   * Returns null for any index other than 0, 1 or 2.
   */
  public static Role fromIndex(int indexParam) {
    return int2Enum.get(indexParam);
  }

  /**
   * Returns every role except selfParam, in first, ancestor, second order, and drops ANCESTOR when
   * withAncestor is false. For example, other(FIRST, false) gives {SECOND} and other(ANCESTOR,
   * true) gives {FIRST, SECOND}.
   */
  public static Set<Role> other(Role selfParam, boolean withAncestor) {
    final Set<Role> set = new LinkedHashSet<Role>(withAncestor ? 2 : 1);
    for (final Role role : THREE_WAY_ROLES) {
      if ((!withAncestor && (role == ANCESTOR)) || (role == selfParam))
        continue;
      set.add(role);
    }
    return Collections.unmodifiableSet(set);
  }

  /**
   * Hands out the shared unmodifiable sets, so callers cannot alter them.
   */
  public static Set<Role> roles(boolean threeWay) {
    return threeWay ? THREE_WAY_ROLES : TWO_WAY_ROLES;
  }

  private static final Set<Role> THREE_WAY_ROLES;
  private static final Set<Role> TWO_WAY_ROLES;
  static {
    // The insertion order of this LinkedHashSet fixes the iteration order as first, ancestor,
    // second, which the guess methods in UriInfoFactory follow.
    Set<Role> set = new LinkedHashSet<Role>(2);
    set.add(FIRST);
    set.add(ANCESTOR);
    set.add(SECOND);
    THREE_WAY_ROLES = Collections.unmodifiableSet(set);
    // Copies the set before removing ANCESTOR so THREE_WAY_ROLES keeps all three roles; the
    // two-way set iterates first, second.
    set = new LinkedHashSet<Role>(set);
    set.remove(ANCESTOR);
    TWO_WAY_ROLES = Collections.unmodifiableSet(set);
  }

  private final String displayName;
  private final int    index;
  private final String text;

  Role(String textParam, int indexParam, String displayNameParam) {
    text = textParam;
    index = indexParam;
    displayName = displayNameParam;
  }

  public String displayName() {
    return displayName;
  }

  public int index() {
    return index;
  }

  /**
   * Returns the lowercase key such as "first", not the display name; UriInfoFactory uses it as a
   * JSON key.
   */
  @Override
  public String toString() {
   return text;
  }
}
