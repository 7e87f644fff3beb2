/*
 * Lists the structure properties an object supports and returns the value of one.
 */
package com.garmedor;

public interface IStructurePropertyProvider {
  StructureProperty[] getProperties();

  Object getValue(StructureProperty aProperty);
}
