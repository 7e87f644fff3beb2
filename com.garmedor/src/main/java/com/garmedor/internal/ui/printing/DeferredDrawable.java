/*
 * Records drawing steps in insertion order and replays them all, in that order, when drawn, so a
 * batch of deferred drawables can be treated as one.
 */
package com.garmedor.internal.ui.printing;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;

public class DeferredDrawable implements IDeferredDrawable
{
   // Fields

    private int deferredDrawableCount;
    private IDeferredDrawable[] deferredDrawables;

    // Constructors

    public DeferredDrawable()
    {
        deferredDrawables = new IDeferredDrawable[16];
    }

    // 'Methods'

    public void add(IDeferredDrawable deferredDrawable)
    {
        // When the array is full its capacity doubles, so the 17th add copies 16 entries into a
        // 32-slot array.
        if (deferredDrawables.length == deferredDrawableCount)
        {
            IDeferredDrawable[] newDeferredDrawables = new IDeferredDrawable[deferredDrawables.length * 2];
            System.arraycopy(deferredDrawables, 0, newDeferredDrawables, 0, deferredDrawables.length);
            deferredDrawables = newDeferredDrawables;
        }
        deferredDrawables[deferredDrawableCount++] = deferredDrawable;
    }

    @Override
    public void draw(GC gc, Device device)
    {
        // Iterates only up to the count, because slots past it are unfilled.
        for (int i = 0; i < deferredDrawableCount; i++)
            deferredDrawables[i].draw(gc, device);
    }
}
