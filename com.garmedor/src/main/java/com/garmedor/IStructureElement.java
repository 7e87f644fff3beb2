/*
 * Adds parent and root lookup to an element that also exposes structure properties.
 */
package com.garmedor;

import com.garmedor.interfaces.IElement;

public interface IStructureElement extends IElement, IStructurePropertyProvider {
  IStructure getParent();

  IStructure root();
}
