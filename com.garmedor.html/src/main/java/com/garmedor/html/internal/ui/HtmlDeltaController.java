/*
 * Action controller for the HTML comparison view whose summary status line group is an
 * HtmlSummaryStatusLineGroup, built from the window's shell, the action bars and the status line
 * contribution suffix.
 */
package com.garmedor.html.internal.ui;

import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.SummaryStatusLineGroup;

public class HtmlDeltaController extends DeltaActionController {
    // Operations & Implementations ////////////////////////////////////////////

    protected SummaryStatusLineGroup createSummaryPanels() {
        return new HtmlSummaryStatusLineGroup(window().getShell(),
                                              getActionBars(),
                                              statusLineContributionSuffix());
    }
}
