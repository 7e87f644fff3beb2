package com.garmedor.xml.internal.ui;

import com.garmedor.ui.ViewFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * Factory class that creates the XML structure view
 * 
 */
public class XmlViewFactory extends ViewFactory {

    /**
     * Creates a new view.
     *
     * @param parent Parent that owns the view
     * @param viewIx Index of the view
     */
    @Override
    public XmlDeltaView createDiffView(Composite parent, int viewIx) {
        // Each call builds a new view, which registers its own listener.
        return new XmlDeltaView(parent, viewIx);
    }
}
