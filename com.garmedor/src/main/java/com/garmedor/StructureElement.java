/*
 * Wraps an IElement as a structure element, passing name and image calls straight through to it.
 * Properties and their values come from an IStructurePropertyProvider adapter looked up once in
 * the constructor; without one, both return null.
 */
package com.garmedor;

import com.garmedor.interfaces.IElement;
import com.norvabex.AdaptableHelper;
import com.norvabex.IAdapter;

import org.eclipse.swt.graphics.Image;

public class StructureElement implements IStructureElement, IAdapter {

  private final IElement element;
  private final IStructurePropertyProvider propertyProvider;

  public StructureElement(IElement element) {
    this.element = element;
    // The adapter is resolved only here, so adapters added to the element later are not seen.
    propertyProvider =
        AdaptableHelper.getAdapter(element,
            IStructurePropertyProvider.class);
  }

  public Object getAdaptee() {
    return element;
  }

  public Image getImage() {
    return element.getImage();
  }

  public String getName() {
    return element.getName();
  }

  public IStructure getParent() {
    // Always null, so the element stands alone with no parent or root structure.
    return null;
  }

  public StructureProperty[] getProperties() {
    return propertyProvider != null ? propertyProvider.getProperties() : null;
  }

  public Object getValue(StructureProperty key) {
    return propertyProvider != null ? propertyProvider.getValue(key) : null;
  }

  public IStructure root() {
    return null;
  }

}
