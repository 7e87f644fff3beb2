/*
 * Hides each status line item rather than showing panels: addSummaryPanels passes nulls to
 * updateSummary, which reads none of its arguments, hides the manager's current items and forces
 * an update.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.ui.IDeltaSummaryProvider;
import com.garmedor.ui.SummaryStatusLineGroup;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

/**
 * Status-line group for the image compare view. No summary panels are
 * registered; all contributed items are hidden.
 */
public class ImageSummaryStatusLineGroup extends SummaryStatusLineGroup {

	public ImageSummaryStatusLineGroup(final Shell shell,
			final IActionBars actionBars) {
		super(shell, actionBars);
	}

	public ImageSummaryStatusLineGroup(final Shell shell,
			final IActionBars actionBars, final String contributionIdSuffix) {
		super(shell, actionBars, contributionIdSuffix);
	}

	protected void addSummaryPanels() {
		updateSummary(null, null, false);
	}

	@Override
	public String toString() {
		// Identifies the group and its action bars by class name and hash codes.
		final String name = actionBars().getClass().getSimpleName();
		return "Image (" + hashCode() + ") " + name + " ("
				+ actionBars().hashCode() + ")";
	}

	public void updateSummary(final IDeltaSummaryProvider dsProvider,
			final IAction actSummary, final boolean threeWay) {
		final IStatusLineManager slBoss = actionBars().getStatusLineManager();
		for (final IContributionItem item : slBoss.getItems()) {
			item.setVisible(false);
		}
		// Forced update so the hidden items disappear at once.
		slBoss.update(true);
	}
}
