/*
 * Adapts the delta action controller to the image view. It supplies an image-specific summary
 * status line group and adds a Show In action after the base actions. It also attaches one shared
 * context menu to the scrollable canvas of every role's content area. That menu is emptied and
 * refilled from fillContextMenu each time it opens.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.script.Role;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.SummaryStatusLineGroup;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.actions.ShowInAction;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;

/**
 * Handles image view specificities.
 */
public class ImageDeltaController extends DeltaActionController {
	/* (non-Javadoc)
	 * @see com.garmedor.ui.DeltaActionController#createSummaryPanels()
	 */
	@Override
	protected SummaryStatusLineGroup createSummaryPanels() {
		return new ImageSummaryStatusLineGroup(window().getShell(),
				getActionBars(), statusLineContributionSuffix());
	}
	
	/* (non-Javadoc)
	 * @see com.garmedor.ui.DeltaActionController#fillContextMenu(org.eclipse.jface.action.IMenuManager)
	 */
	@Override
	protected void fillContextMenu(IMenuManager mgr) {
		// A separator always comes before whatever addMenu contributes under the "showIn" key.
		mgr.add(new Separator());
		addMenu(mgr, "showIn");
	}
	
	/**
	 * Installs menu items for all images.
	 */
	public void installContextMenu() {
		MenuManager imgMenu = new MenuManager("#ImageMenu"); //$NON-NLS-1$
		// With remove-all-when-shown set, JFace clears the items before every showing, so the
		// listener below must refill them each time; without it, entries would pile up on each
		// opening.
		imgMenu.setRemoveAllWhenShown(true);
		imgMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager mgr) {
				fillContextMenu(mgr);
			}
		});
		
		ImageDeltaView idView = view();
		// Loops over every Role constant, so view().contentArea must return a non-null area for
		// each one, or scrollable() fails.
		for (Role role : Role.values()) {
			Control control = idView.contentArea(role).scrollable();
			// The same manager builds a separate SWT menu for each control, since
			// createContextMenu takes that control as the menu's parent.
			control.setMenu(imgMenu.createContextMenu(control));
		}
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.DeltaActionController#makeActions()
	 */
	@Override
	protected void makeActions() {
		super.makeActions();
		
		final DeltaView dView = view();

		addAction(new ShowInAction(dView, UIMsg.constructedKeyBundle()));
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.DeltaActionController#view()
	 */
	@Override
	public ImageDeltaView view() {
		// The cast expects the controller to be attached to an ImageDeltaView; any other view type
		// throws ClassCastException here.
		return (ImageDeltaView) super.view();
	}
}
