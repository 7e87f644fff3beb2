/*
 * Marks an MVC view of a delta model; it adds no members beyond IMvcView.
 */
package com.garmedor.interfaces;

import com.norvabex.interfaces.IMvcView;

public interface IDeltaView extends IMvcView
{
}
