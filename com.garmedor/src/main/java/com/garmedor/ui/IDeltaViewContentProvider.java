package com.garmedor.ui;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Determines how content is provided to a {@link DeltaView}
 */
public interface IDeltaViewContentProvider
    extends IContentProvider
{

  /**
   * role says which side of the comparison the image is for.
   */
  public Image getImage(IDeltaDoc document, Role role);

  /**
   * Reports whether the given side may be edited in the view.
   */
  boolean isContentEditable(IDeltaDoc document, Role side);
}
