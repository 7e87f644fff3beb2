/*
 * Adapts the structure diff controller for XML views by supplying an XML summary status line,
 * context menus, a search tool bar and the search tooltip text. Both context-menu builders check
 * the view's delta model first, so diff-specific actions appear only when there are differences to
 * act on.
 */
package com.garmedor.xml.internal.ui;

import com.garmedor.interfaces.IDiffModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.SearchControlContribution;
import com.garmedor.structure.ui.StructDiffController;
import com.garmedor.structure.ui.StructDiffView;
import com.garmedor.ui.SummaryStatusLineGroup;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class XmlDiffController extends StructDiffController {

    @Override
    protected SummaryStatusLineGroup createSummaryPanels() {
        return new XmlSummaryStatusLineGroup(window().getShell(),
                getActionBars(), statusLineContributionSuffix());
    }

    @Override
    protected void fillContextMenu(IMenuManager menu) {
        IDiffModel dModel = view().deltaModel();
        // With no model or an empty one the JFace menu stays empty, because the show, select and
        // expand actions all work on differences.
        if (dModel == null || dModel.isEmpty()) {
            return;
        }
        addShowActions(menu);
        addSelectActions(menu, false);
        addExpandActions(menu, false);
    }

    @Override
    protected void fillContextMenuSwt(Control ctrl, Menu menu) {
        StructDiffView sdView = view();
        IDiffModel dModel = sdView.deltaModel();
        // Unlike the JFace menu, this one is never left empty: report and summary items are added
        // even when there are no differences.
        boolean fillMenu = dModel != null && !dModel.isEmpty();
        if (fillMenu) {
            addShowActionsSwt(menu);
            addMenuItem(menu, null);                       // separator

            addExpandActionsSwt(menu);
            addMenuItem(menu, null);                       // separator
        }
        addMenuItem(menu, "createReportHtml");
        addMenuItem(menu, "compareSummary");
    }

    @Override
    protected void fillToolBar(IToolBarManager mgr) {
        // The separator keeps the search field apart from tool bar items added earlier.
        mgr.add(new Separator());
        mgr.add(new SearchControlContribution(filterBoss(), mgr));
    }

    @Override
    protected String getSearchToolTipText() {
        return StructMsg.XmlController_searchToolTip;
    }
}
