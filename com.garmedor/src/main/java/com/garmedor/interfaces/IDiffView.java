/*
 * Marker type for diff views that adds no members to IMvcView.
 */
package com.garmedor.interfaces;

import com.norvabex.interfaces.IMvcView;

public interface IDiffView extends IMvcView {
}
