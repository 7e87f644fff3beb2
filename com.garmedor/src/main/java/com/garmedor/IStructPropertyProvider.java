/*
 * Declares a disposable source that lists its properties and returns the value for a given
 * property.
 */
package com.garmedor;

import com.norvabex.util.IDisposable;

import java.util.List;

public interface IStructPropertyProvider extends IDisposable {
	List<StructProperty> getProperties();
	Object getValue(StructProperty property);
}
