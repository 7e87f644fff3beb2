/*
 * Registers the binary comparison view: each request creates a new BinDeltaView for the given view
 * index, and the factory reports a fixed id.
 */
package com.garmedor.bin.internal.ui;

import com.garmedor.bin.internal.BinViewerDebug;
import com.garmedor.ui.ViewFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * View registration entry point for binary diffs.
 */
public final class BinViewFactory extends ViewFactory {

	@Override
	public BinDeltaView createDiffView(Composite parent, int viewIx) {
		BinViewerDebug.log("BinViewFactory: createDiffView ix=" + viewIx);
		return new BinDeltaView(parent, viewIx);
	}

	public String id() {
		return "com.garmedor.bin.binViewFactory";
	}
}
