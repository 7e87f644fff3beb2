/*
 * Declares an element in a structure tree that also provides properties and can return its parent.
 */
package com.garmedor;

import com.garmedor.interfaces.IElement;

public interface IStructElement extends IElement, IStructPropertyProvider {
	IStructElement getParent();
}
