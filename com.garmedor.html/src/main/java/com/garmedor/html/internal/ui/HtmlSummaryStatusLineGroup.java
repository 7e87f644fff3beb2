/*
 * Status line group for the HTML view that shows no summary: both adding the summary panels and
 * any summary update hide every item in the status line manager and force a refresh.
 */
package com.garmedor.html.internal.ui;

import com.garmedor.ui.IDeltaSummaryProvider;
import com.garmedor.ui.SummaryStatusLineGroup;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

public class HtmlSummaryStatusLineGroup extends SummaryStatusLineGroup {

    /**
     * Constructor for HtmlSummaryStatusLineGroup.
     */
    public HtmlSummaryStatusLineGroup(Shell shell, IActionBars actionBars) {
        super(shell, actionBars);
    }

    public HtmlSummaryStatusLineGroup(Shell shell,
                                      IActionBars actionBars,
                                      String contributionIdSuffix) {
        super(shell, actionBars, contributionIdSuffix);
    }

    protected void addSummaryPanels() {
        // The null provider and action are never read, since updateSummary ignores all its
        // arguments.
        updateSummary(null, null, false);
    }

    @Override
    public String toString() {
        final String name = actionBars().getClass().getSimpleName();
        // Combines this group's hash code with the action bars' simple class name and hash code.
        return "HTML (" + hashCode() + ") " + name + " ("
               + actionBars().hashCode() + ")";
    }

    // Hides every status line item; the HTML view shows no summary
    public void updateSummary(IDeltaSummaryProvider dsProvider,
                              IAction actSummary,
                              boolean threeWay) {
        final IStatusLineManager slBoss = actionBars().getStatusLineManager();
        for (IContributionItem item : slBoss.getItems()) {
            item.setVisible(false);
        }
        // Passing true forces the status line to rebuild even when the manager is not marked
        // dirty.
        slBoss.update(true);
    }
}
