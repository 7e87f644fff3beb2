/*
 * Builds a BinDeltaModel from the controller's model, gives every role's content area one shared
 * context menu, and adds next/previous delta actions to the view. The menu is refilled through
 * fillContextMenu each time it opens.
 */
package com.garmedor.bin.internal.ui;

import com.garmedor.Msg;
import com.garmedor.bin.internal.BinDeltaModel;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.ui.CompareAsMenu;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.actions.GotoDeltaAction;
import com.norvabex.eclipse.util.Goto;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;

public final class BinDeltaController extends DeltaActionController
{
    public BinDeltaController()
    {
    }

    @Override
    public BinDeltaView view()
    {
        // Assumes the view attached to this controller is a BinDeltaView; any other view type
        // throws ClassCastException here.
        return (BinDeltaView)super.view();
    }

    public IDeltaModel createDiffModel()
    {
        return new BinDeltaModel(model());
    }

    protected void fillContextMenu(IMenuManager manager) {
        CompareAsMenu.fill(manager, view());
    }

    public void installContextMenu()
    {
        MenuManager binMenu = new MenuManager("#BinMenu");
        // Old items are removed before each showing, so the listener below must repopulate the
        // menu via CompareAsMenu every time.
        binMenu.setRemoveAllWhenShown(true);
        binMenu.addMenuListener(manager -> fillContextMenu(manager));

        BinDeltaView pv = view();
        for(Role role : Role.values())
        {
            BinContentArea ca = pv.contentArea(role);
            // Roles with no content area, or no scrollable control, get no context menu.
            Control control = ca != null ? ca.scrollable() : null;

            if(control != null)
                control.setMenu(binMenu.createContextMenu(control));
        }
    }

    @Override
    protected void makeActions()
    {
        super.makeActions();

        ResourceBundle bundle = Msg.constructedKeyBundle();
        BinDeltaView v = view();
        // Two next/previous pairs, differing only in the final flag passed to GotoDeltaAction.
        addAction(new GotoDeltaAction(bundle, Goto.NEXT, v, false));
        addAction(new GotoDeltaAction(bundle, Goto.PREVIOUS, v, false));
        addAction(new GotoDeltaAction(bundle, Goto.NEXT, v, true));
        addAction(new GotoDeltaAction(bundle, Goto.PREVIOUS, v, true));

        initializeGotoDiffButtons();
    }
}
