/*
 * Takes over Tab and modified-Tab traversal in a diff view so focus runs in a loop between each
 * role's URI chooser and its content area. For each key it reads the view's three-way state and
 * focused role, then picks the neighbouring role through TabOrderUtil. It moves focus itself when
 * the event comes from the chooser side (a menu combo marker or a button), from a StyledText with
 * a modifier held, or from a structure tree. Any other widget is left to SWT's default traversal.
 */
package com.garmedor.internal.ui;

import com.garmedor.Relation;
import com.garmedor.script.Role;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.MenuCombo;
import com.garmedor.ui.UriChooserBoss;
import com.norvabex.jface.util.TabOrderUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

public class DiffViewTraverseListener implements TraverseListener {
    private DiffView view;

    public DiffViewTraverseListener(DiffView viewer) {
        view = viewer;
    }

    public void keyTraversed(final TraverseEvent event) {
        boolean traversedAndConsumed = false;

        final boolean threeWay = view.isThreeWay();
        final Role focus = view.getFocusRole();
        // The first and last roles depend on the three-way state, and they mark where the loop
        // wraps.
        final Role first = Relation.firstRole(threeWay);
        final Role last = Relation.lastRole(threeWay);
        final Widget widget = event.widget;

        UriChooserBoss uriBoss = view.uriChooserBoss();

        switch (event.detail) {
            case SWT.TRAVERSE_TAB_PREVIOUS: {
                final Role previous = TabOrderUtil.nextRoleInTabOrder(view, focus, false);

                // Backward from the chooser side, the first role in a text view wraps to the last
                // content area. Otherwise focus goes to the previous role's chooser.
                if (MenuCombo.class.equals(event.data) ||
                    widget instanceof Button)
                {
                    //Need to force the loop from content to continue around.
                    if (focus == first && !view.isStructView()) {
                        //End of order, roll over
                        view.contentArea(last).setFocus();
                    } else {
                        uriBoss.uriChooser(previous).setFocus();
                    }
                    traversedAndConsumed = true;
                } else if (widget instanceof StyledText && (event.stateMask & SWT.MODIFIER_MASK) != 0) {
                    //Continue the loop from content to chooser. Swallow this event
                    if (focus == first && !view.isStructView()) {
                        // A modified Tab in the first role's text wraps to the last chooser.
                        // Otherwise focus steps to the previous role's content.
                        uriBoss.uriChooser(last).setFocus();
                    } else {
                        view.contentArea(previous).setFocus();
                    }
                    traversedAndConsumed = true;
                } else if (widget instanceof Tree) {
                    //from structure tree -> last URI chooser
                    uriBoss.uriChooser(last).setFocus();
                    traversedAndConsumed = true;
                }
                break;
            }
            case SWT.TRAVERSE_TAB_NEXT: {
                final Role next = TabOrderUtil.nextRoleInTabOrder(view, focus, true);
                final Class menuComboClass = MenuCombo.class;

                // This checks the class, the event.data marker and Button to tell a chooser-side
                // event apart. The else branch handles that side.
                if (menuComboClass != widget.getClass() &&
                    !menuComboClass.equals(event.data) &&
                    !(widget instanceof Button)) {
                    if (widget instanceof StyledText && (event.stateMask & SWT.MODIFIER_MASK) != 0) {
                        //from content -> chooser. Swallow this event.
                        if (focus == last && !view.isStructView()) {
                            // In a text view, a modified Tab from the last role's content wraps to
                            // the first chooser.
                            uriBoss.uriChooser(first).setFocus();
                        } else {
                            view.contentArea(next).setFocus();
                        }
                        traversedAndConsumed = true;
                    } else if (widget instanceof Tree) {
                        //from structure tree -> first URI chooser
                        uriBoss.uriChooser(first).setFocus();
                        traversedAndConsumed = true;
                    }
                } else {
                    //from chooser -> content. Swallow this event.
                    if (focus == last && !view.isStructView()) {
                        // From the last role's chooser in a text view, focus wraps to the first
                        // content area. Otherwise it moves to the next role's chooser.
                        view.contentArea(first).setFocus();
                    } else {
                        //Need to force the loop from content to continue around.
                        uriBoss.uriChooser(next).setFocus();
                    }
                    traversedAndConsumed = true;
                }
                break;
            }
        }

        if (traversedAndConsumed) {
            // TRAVERSE_NONE with doit true marks the key as handled, so SWT adds no traversal of
            // its own after the setFocus above.
            event.detail = SWT.TRAVERSE_NONE;
            event.doit = true;
        }
    }
}
