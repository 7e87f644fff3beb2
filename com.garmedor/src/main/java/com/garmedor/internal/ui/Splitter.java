/*
 * Extends SashForm so that nested splitters act together when maximizing and hiding panes.
 * setVisible records each child's visibility as widget data, and isEmpty treats a child as shown
 * unless that flag is false; sashes never count. When a splitter turns empty or non-empty, or a
 * child is maximized or restored, the change is passed on to an enclosing Splitter so the outer
 * panes follow.
 */
package com.garmedor.internal.ui;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;

public class Splitter extends SashForm {

    private static final String VISIBILITY = "com.garmedor.internal.ui.visibility";

    public Splitter(Composite parent, int style) {
        super(parent, style);
    }

    private boolean isEmpty() {
        for (Control child : getChildren()) {
            if (isVisible(child) == true) {
                return false;
            }
        }
        return true;
    }

    private boolean isVisible(Control child) {
        if (child instanceof Sash) {
            return false;
        }
        Object visibility = child.getData(VISIBILITY);
        if (visibility instanceof Boolean) {
            return ((Boolean) visibility);
        }
        // A child with no recorded flag counts as visible, even if it was hidden by a direct
        // setVisible call.
        return true;
    }

    @Override
    public void setMaximizedControl(Control control) {
        // Passing null or the control that is already maximized restores all children, so repeated
        // calls toggle.
        if (control == null || control == getMaximizedControl()) {
            super.setMaximizedControl(null);
        } else {
            super.setMaximizedControl(control);
        }

        Composite parent = getParent();
        if (parent instanceof Splitter) {
            Splitter sp = (Splitter)parent;
            // Inner state is mirrored upward; when the parent already maximizes this splitter it
            // has nothing to change, so the outermost Splitter is laid out instead.
            if (getMaximizedControl() == null) {
                sp.setMaximizedControl(null);
            } else if (sp.getMaximizedControl() != this) {
                sp.setMaximizedControl(this);
            } else {
                Composite top = sp;
                while (top.getParent() instanceof Splitter) {
                    top = top.getParent();
                }
                top.layout(true);
            }
        } else {
            layout(true);
        }
    }

    public void setVisible(Control child, boolean visible) {
        boolean before = isEmpty();

        child.setVisible(visible);
        child.setData(VISIBILITY, visible);

        // Only a change between empty and non-empty goes up a level, where the parent hides or
        // shows this whole splitter.
        if (before != isEmpty()) {
            Composite parent = getParent();
            if (parent instanceof Splitter) {
                Splitter sp = (Splitter)parent;
                sp.setVisible(this, visible);
                sp.layout();
            }
        } else {
            layout();
        }
    }
}
