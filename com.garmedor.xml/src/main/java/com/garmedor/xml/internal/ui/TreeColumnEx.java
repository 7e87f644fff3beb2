package com.garmedor.xml.internal.ui;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * A column of the tree of an XML view, whose width the column boss shares out.
 */
public class TreeColumnEx extends TreeColumn {

    public TreeColumnEx(Tree parent, int style) {
        super(parent, style);
    }

    @Override
    protected void checkSubclass() {
        // subclassed only to be told apart by the column boss
    }
}
