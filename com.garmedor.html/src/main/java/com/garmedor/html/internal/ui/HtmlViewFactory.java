/*
 * Supplies HtmlDeltaView as the comparison view, passing through the parent composite and view
 * index.
 */
package com.garmedor.html.internal.ui;

import com.garmedor.ui.ViewFactory;

import org.eclipse.swt.widgets.Composite;

public class HtmlViewFactory extends ViewFactory {

    @Override
    public HtmlDeltaView createDiffView(Composite parent, int viewIx) {
        return new HtmlDeltaView(parent, viewIx);
    }
}
