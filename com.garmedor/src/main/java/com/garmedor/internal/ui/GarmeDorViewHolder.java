/*
 * Shows one tab per triad of a diff document, each tab holding a viewer built by that triad's view
 * factory. createViewers() brings the tab count in line with the document's triad count and
 * rebinds the site and input of the existing viewers. When the active tab changes, the summary
 * panels are disconnected from the old viewer's controller and connected to the new one. Tab 1 is
 * reachable only when its triad is licensed.
 */
package com.garmedor.internal.ui;

import com.garmedor.AddonInfoUtil;
import com.garmedor.AddonType;
import com.garmedor.DocType;
import com.garmedor.IDiffDoc;
import com.garmedor.IViewer;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.ui.ActionController;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.ViewFactory;
import com.norvabex.ObjectUtil;
import com.norvabex.ui.OverlayImage;
import com.norvabex.ui.ViewHolder;

import java.util.EnumSet;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorSite;

public class GarmeDorViewHolder extends ViewHolder {

	protected IDiffDoc dDoc;
	private IEditorSite site;

	// ===========================================================================

	public GarmeDorViewHolder(Composite parent) {
		super(parent);
	}

	// ===========================================================================

	@Override
	protected void activeViewerChanged(int oldIndex, int newIndex) {
		// Switching to tab 1 is silently ignored when it is not licensed: no focus change, no
		// event and no panel reconnection. isLicensed() blocks only XML triads whose license lacks
		// XML structure support.
		if (newIndex == 1
				&& !isLicensed(newIndex))
			return;

		if (oldIndex != newIndex) {

			Viewer viewer = getViewer(newIndex, true);
			viewer.getControl().setFocus();

			assert viewer.equals(getActiveViewer());

			fireActiveViewerChanged(oldIndex, newIndex);

			{
				// An oldIndex of -1 means there was no previous tab. The bound check skips an old
				// index that no longer matches an existing tab.
				if (oldIndex != -1
						&& oldIndex < tabFolder.getItemCount()) {

					IViewer oldViewer = (IViewer) getViewer(oldIndex, false);
					ActionController controller = (ActionController) oldViewer.controller();
					controller.connectSummaryPanels(false, false);
				}

				ActionController controller = (ActionController) ((IViewer) viewer).controller();
				controller.connectSummaryPanels(true, true);
			}
		}
	}

	@Override
	protected boolean canShowViewer(int index) {
		// Uses the same license rule as activeViewerChanged(), so every tab other than 1 can
		// always be shown.
		return index == 1 ? isLicensed(index) : true;
	}

	@Override
	protected Viewer createViewer(Composite parent, int index) {
		// The triad's DocType chooses the factory; only DiffView viewers receive the editor site.
		DocType dt = dDoc.triadType(index);
		Viewer viewer = ViewFactory.getFactory(dt.viewFactoryId()).createDiffView(parent);

		if (viewer instanceof DiffView) {
			((DiffView) viewer).setSite(site);
		}

		viewer.setInput(dDoc);

		return viewer;
	}

	@Override
	public void createViewers(Object dDoc, IEditorSite site) {
		// Does nothing when the same document is passed again. The argument must be an IDiffDoc,
		// because it is cast without a check.
		if (!ObjectUtil.areEqual(this.dDoc, dDoc)) {

			this.dDoc = (IDiffDoc) dDoc;
			this.site = site;

			int dCnt = this.dDoc.triadCount();
			int tabCnt = tabFolder.getItemCount();

			if (dCnt != tabCnt) {
				// Tabs from this index onwards are removed or added. For example, 3 tabs and 2
				// triads remove tab 2, while 1 tab and 3 triads add tabs 1 and 2.
				int firstTabIx = Math.min(dCnt, tabCnt);
				boolean fLayout = false;

				// A felesleges tabokat eltavolitjuk
				for(int ix = tabCnt - 1; ix >= firstTabIx; ix--) {
					// The panels are disconnected before the tab is disposed; the null check
					// covers tabs that have no viewer.
					IViewer viewer = (IViewer) getViewer(ix, false);
					if (viewer != null) {
						ActionController controller = (ActionController) viewer.controller();
						controller.connectSummaryPanels(false, false);
					}

					tabFolder.getItem(ix).dispose();
					fLayout = true;
				}

				// Az uj tabok letrehozasa
				for(int ix = firstTabIx; ix < dCnt; ix++) {
					CTabItem tabItem = addTab();
					DocType dt = this.dDoc.triadType(ix);
					tabItem.setText(dt.toString());

					Image image = dt.image();

					// A License ellenorzes
					if (dt == DocType.XML
							&& !isLicensed(ix)) {
						OverlayImage oiIcon = new OverlayImage(
								image,
								ImageCache.getImageDescriptor(ImageConst.PADLOCK),
								EnumSet.of(OverlayImage.Position.BOTTOM, OverlayImage.Position.LEFT));

						image = oiIcon.getImage();

						tabItem.setToolTipText(UIMsg.GarmeDorMultiViewer_structureView
								+ NLS.bind(UIMsg.LicensedAction_availableIn_one, AddonType.ORO.displayName()));
					}

					tabItem.setImage(image);

					fLayout = true;
				}

				if (fLayout)
					updateLayout();
				// Makes sure the first tab's viewer is created after the tab set has changed,
				// since alerts are shown on that viewer.
				getViewer(0, true);
			}

			// Existing viewers are switched to the new site and document, including the ones kept
			// when the tab count did not change.
			for(Viewer viewer : getViewers(false)) {
				if (viewer instanceof DiffView) {
					((DiffView) viewer).setSite(site);
				}

				viewer.setInput(dDoc);
			}

			((DiffView) getViewer(0, false)).showAlerts();
		}
	}

	public IEditorSite getSite() {
		return site;
	}

	// ===========================================================================

	private boolean isLicensed(int index) {
		// Reads the license afresh on each call, so a license change takes effect at the next
		// check.
		DocType dt = dDoc.triadType(index);

		boolean result;
		AddonType lt = AddonType.fromInt(AddonInfoUtil.getLicense()
				.getLicenseType());

		if (dt == DocType.XML)
			result = lt.isXmlStructEnabled();
		else
			result = true;

		return result;
	}

}
