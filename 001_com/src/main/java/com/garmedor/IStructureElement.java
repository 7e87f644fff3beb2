package com.garmedor;

public interface IStructureElement extends IElement, IStructurePropertyProvider {
  /**
   * These give upward navigation: the direct parent and the topmost structure.
   */
  IStructure getParent();

  IStructure root();
}
