/*
 * Declares a single callback that receives DeltaModelEvent instances from a delta model it was
 * added to.
 */
package com.garmedor.interfaces;

import com.garmedor.DeltaModelEvent;

public interface IDeltaModelListener
{
	public void handleEvent(DeltaModelEvent deltaModelEvent);
}
