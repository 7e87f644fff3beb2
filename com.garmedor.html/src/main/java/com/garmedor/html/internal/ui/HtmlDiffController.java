/*
 * Supplies the HTML diff view's controller, whose summary status-line group is an HTML-specific
 * variant.
 */
package com.garmedor.html.internal.ui;

import com.garmedor.ui.DiffController;
import com.garmedor.ui.SummaryStatusLineGroup;

public class HtmlDiffController extends DiffController {

	@Override
	protected SummaryStatusLineGroup createSummaryPanels() {
		// Built from the window's shell, the action bars and the status-line suffix of this
		// controller.
		return new HtmlSummaryStatusLineGroup(window().getShell(), getActionBars(), statusLineContributionSuffix());
	}
}
