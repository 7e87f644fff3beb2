/*
 * Extends a change-notifying property provider with a per-property write check and a value setter.
 */
package com.garmedor;

import com.norvabex.util.IPropertyChangeNotifier;

public interface IEditableStructPropertyProvider extends IStructPropertyProvider, IPropertyChangeNotifier
{
	public boolean canWrite(final StructProperty property);
	
	public void setValue(final StructProperty property, final Object value);
}
