/*
 * Replaces Tab and Shift+Tab handling in a DeltaView so focus walks the per-role URI choosers and
 * content areas in role order, from the first to the last role for two-way or three-way mode. The
 * backward and forward cases mirror each other. From a chooser or button, focus goes to the
 * adjacent role's chooser, or wraps to a content area at the end. From a content area it moves
 * only when a modifier key is held, and from a tree it jumps to a chooser. Only a traversal the
 * listener performs itself is marked as consumed.
 */
package com.garmedor.internal.ui;

import com.garmedor.Relation;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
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

public class DeltaViewTraverseListener implements TraverseListener {

   private DeltaView view;

   public DeltaViewTraverseListener(DeltaView viewer) {

      view = viewer;
   }

   public void keyTraversed(TraverseEvent trav) {
      // This stays false for other widgets and for unmodified Tab in text, so SWT's default
      // handling applies to them.
      boolean traversedAndConsumed = false;
      boolean threeWay = view.isThreeWay();
      Role focus = view.getFocusRole();
      // The first and last roles depend on whether the view is three-way.
      Role first = Relation.firstRole(threeWay);
      Role last = Relation.lastRole(threeWay);
      Widget widget = trav.widget;
      UriChooserBoss uriBoss = view.uriChooserBoss();

      switch (trav.detail) {
         case SWT.TRAVERSE_TAB_PREVIOUS:
            Role previous = TabOrderUtil.nextRoleInTabOrder(view, focus, false);

            // A MenuCombo is recognised here only through the event data, whereas the forward case
            // also checks the widget class.
            if (  (MenuCombo.class.equals(trav.data))
               || (widget instanceof Button)) {
               // --- Tabbed from the MenuCombo or a Button, traverse

               if ((focus == first) && (!view.isStructView())) {
                  // Going back from the first role's chooser wraps around to the last role's
                  // content area, except in a structure view.
                  view.contentArea(last).setFocus();
               }
               else {
                  uriBoss.uriChooser(previous).setFocus();
               }

               traversedAndConsumed = true;
            }
            else if (widget instanceof StyledText) {
               // Without a modifier, Tab in a StyledText is left alone, so the text widget keeps
               // the keystroke.
               if ((trav.stateMask & SWT.MODIFIER_MASK) != 0) {
                  // --- User tabbed with a modifier key held, traverse

                  if ((focus == first) && (!view.isStructView())) {
                     // Going back from the first role's content area lands on the last role's
                     // chooser, which is the reverse of the wrap at 151.
                     uriBoss.uriChooser(last).setFocus();
                  }
                  else {
                     view.contentArea(previous).setFocus();
                  }

                  traversedAndConsumed = true;
               }
            }
            else if (widget instanceof Tree) {
               // A tree always sends backward focus to the last role's chooser.
               uriBoss.uriChooser(last).setFocus();
               traversedAndConsumed = true;
            }
            break;
         case SWT.TRAVERSE_TAB_NEXT:
            Role next = TabOrderUtil.nextRoleInTabOrder(view, focus, true);

            if (  (widget.getClass() == MenuCombo.class)
               || (MenuCombo.class.equals(trav.data))
               || (widget instanceof Button)) {
               // --- Tabbed from the MenuCombo or a Button, traverse

               if ((focus == last) && (!view.isStructView())) {
                  // Going forward from the last role's chooser wraps around to the first role's
                  // content area, except in a structure view.
                  view.contentArea(first).setFocus();
               }
               else {
                  uriBoss.uriChooser(next).setFocus();
               }

               traversedAndConsumed = true;
            }
            else if (widget instanceof StyledText) {
               if ((trav.stateMask & SWT.MODIFIER_MASK) != 0) {
                  // --- User tabbed with a modifier key held, traverse

                  if ((focus == last) && (!view.isStructView())) {
                     // Going forward from the last role's content area wraps to the first role's
                     // chooser.
                     uriBoss.uriChooser(first).setFocus();
                  }
                  else {
                     view.contentArea(next).setFocus();
                  }

                  traversedAndConsumed = true;
               }
            }
            else if (widget instanceof Tree) {
               // A tree always sends forward focus to the first role's chooser.
               uriBoss.uriChooser(first).setFocus();
               traversedAndConsumed = true;
            }
            break;
      }

      if (traversedAndConsumed) {
         // Setting detail to TRAVERSE_NONE stops SWT from moving focus a second time after this
         // listener has already set it.
         trav.detail = SWT.TRAVERSE_NONE;
         trav.doit = true;
      }
   }
}
