/*
 * Decides whether a diff node should be compared byte by byte, using the size and detected content
 * type of its resources.
 */
package com.garmedor.internal.reports;

import com.garmedor.App;
import com.garmedor.Relation;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;

import java.io.IOException;
import java.util.Set;

final class ReportUtil {

  /**
   * Checks roles in Relation.roles order and skips non-resource elements. Any resource at or over
   * maxSize gives true, even a directory. Smaller directories are skipped. The first smaller file
   * decides by its binary type, and an IOException gives true. No deciding resource gives false.
   */
  public static boolean shouldCompareByteByByte(final IDiffNode node, final long maxSize) {
    final Set<Role> roles = Relation.roles(node.model().isThreeWay());
    for (final Role role : roles) {
      final Object element = node.getElement(role);
      if (element instanceof IResource) {
        final IResource resource = (IResource) element;

        if (resource.getSize() >= maxSize)
          return true;
        try {
          if (resource.isDirectory())
            continue;
          // the first non-directory resource decides
          return App.instance().contentTypeBoss().detectType(resource).isBinary();
        } catch (final IOException e) {
          return true;
        }
      }
    }
    return false;
  }


  private ReportUtil() {
  }
}
