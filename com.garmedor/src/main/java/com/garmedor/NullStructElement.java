/*
 * Implements IStructElement with empty results: every getter yields null or an empty name or list,
 * and dispose does nothing because the class holds no state.
 */
package com.garmedor;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Null object; does nothing.
 */
public final class NullStructElement implements IStructElement {

  @Override
  public void dispose() {
  }

  @Override
  public Image getImage() {
    return null;
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public IStruct getParent() {
    return null;
  }
  
  @Override
  public List<StructProperty> getProperties() {
    // Collections.emptyList is immutable, so callers cannot add properties to it.
    return Collections.emptyList();
  }
  
  @Override
  public Object getValue(final StructProperty prop) {
    return null;
  }

  @Override
  public String toString() {
    return "Null StructElement";
  }
  
}
