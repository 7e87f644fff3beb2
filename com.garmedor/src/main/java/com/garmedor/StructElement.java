/*
 * Wraps an element as a struct node: image and name come from the element, while properties and
 * values come from a property provider looked up once at construction. After dispose clears both
 * references, getImage and getName throw NullPointerException.
 */
package com.garmedor;

import com.garmedor.interfaces.IElement;
import com.norvabex.AdaptableUtil;
import com.norvabex.IAdapter;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class StructElement implements IAdapter, IStructElement {

  private IElement element;
  private IStructPropertyProvider propProvider;

  public StructElement(IElement element) {
    this.element = element;
    // The provider may be null, and getProperties and getValue then return null.
    propProvider = AdaptableUtil.
        getAdapter(element, IStructPropertyProvider.class);
  }

  @Override
  public void dispose() {
    element = null;
    propProvider = null;
  }

  public Object getAdaptee() {
    return element;
  }

  @Override
  public Image getImage() {
    return element.getImage();
  }

  @Override
  public String getName() {
    return element.getName();
  }

  @Override
  public IStruct getParent() {
    // Always null, so this node is treated as a root.
    return null;
  }

  @Override
  public List<StructProperty> getProperties() {
    return propProvider != null ? propProvider.getProperties() : null;
  }

  @Override
  public Object getValue(StructProperty p) {
    return propProvider != null ? propProvider.getValue(p) : null;
  }
}
