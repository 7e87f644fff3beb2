/*
 * Supplies image compare views: createDiffView builds an ImageDeltaView for the parent and view
 * index.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.ui.ViewFactory;

import org.eclipse.swt.widgets.Composite;

public class ImageViewFactory extends ViewFactory {

	@Override
	public ImageDeltaView createDiffView(final Composite parent,final int viewIx) {
		return new ImageDeltaView(parent,viewIx);
	}

}
