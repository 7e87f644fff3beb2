/*
 * Adds to a struct property provider a per-property write check, a setter, and property change
 * notification.
 */
package com.garmedor.interfaces;

import com.garmedor.IStructPropertyProvider;
import com.garmedor.StructProperty;
import com.norvabex.eclipse.util.IPropertyChangeNotifier;

public interface IEditableStructPropertyProvider extends IStructPropertyProvider, IPropertyChangeNotifier {
	
	boolean canWrite(StructProperty property);
	
	void setValue(StructProperty property, Object value);

}
