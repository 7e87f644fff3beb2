/*
 * Supplies the XML view's status line panels, context menus, toolbar and search tooltip on top of
 * the structure controller. Both menu builders add show and expand entries only when the view's
 * delta model exists and is not empty.
 */
package com.garmedor.xml.internal.ui;

import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.SearchControlContribution;
import com.garmedor.structure.ui.StructDeltaController;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.SummaryStatusLineGroup;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Action controller of the XML structure view.
 *
 */
public class XmlDeltaController extends StructDeltaController {

    @Override
    protected SummaryStatusLineGroup createSummaryPanels() {
        // Passes the contribution id suffix on to the XML panel group, which counts elements,
        // attributes and character data per delta kind.
        return new XmlSummaryStatusLineGroup(window().getShell(), getActionBars(), statusLineContributionSuffix());
    }

    /**
     * Fill up the contents of the context popup menu associated to elements of a
     * diff view.
     */
    @Override
    protected void fillContextMenu(IMenuManager menuMgr){

        IDeltaModel diffModel = view().deltaModel();
        // A null model and an empty model are treated alike: the popup menu then gets no entries
        // at all.
        boolean fillMenu = diffModel != null && !diffModel.isEmpty();

        if (fillMenu) {

            addShowActions(menuMgr);
            addSelectActions(menuMgr, false);
            addExpandActions(menuMgr, false);
        }
    }

    @Override
    protected void fillContextMenuSwt(Control ctrl, Menu menu) {

        StructDeltaView sdView = view();

        IDeltaModel dModel = sdView.deltaModel();
        boolean fillMenu = dModel != null && !dModel.isEmpty();
        if (fillMenu) {

            addShowActionsSwt(menu);
            addMenuItem(menu, null);
            addExpandActionsSwt(menu);
            addMenuItem(menu, null);
        }
        // The report and summary entries are added even when there is no model or it is empty.
        addMenuItem(menu, "createReportHtml");
        addMenuItem(menu, "compareSummary");
    }

    @Override
    protected void fillToolBar(IToolBarManager iToolBarManager) {

        // The separator keeps the search field apart from any toolbar items added before it.
        iToolBarManager.add(new Separator());
        iToolBarManager.add(new SearchControlContribution(filterBoss(), iToolBarManager));
    }

    @Override
    protected String getSearchToolTipText() {
        return StructMsg.XmlController_searchToolTip;
    }
}
