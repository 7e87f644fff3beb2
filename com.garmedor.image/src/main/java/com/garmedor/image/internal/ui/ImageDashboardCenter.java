package com.garmedor.image.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.ui.DashboardCenter;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Customizes the arrangement of center tabs to include an image metadata section.
 */
public class ImageDashboardCenter extends DashboardCenter {
	/**
	 * View-specific actions and other expandable areas.
	 */
	private ImageActionsExpandable actionsToolbar;
	private ImageInfoExpandable expInfo;
	
	/**
	 * Orientation passed as style to the expandables.
	 */
	private int orientation = Window.getDefaultOrientation();
	
	/**
	 * Creates a new dashboard center.
	 * @param parent Parent composite.
	 * @param style SWT style bits.
	 * @param deltaView The view.
	 */
	public ImageDashboardCenter(Composite parent, int style, ImageDeltaView deltaView) {
		super(parent, style, deltaView);
		
		GridData gridData = new GridData(
				SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gridData);
		
		GridLayout layout = new GridLayout();
		// Moves the default vertical margin to the top only and drops the bottom margin.
		layout.marginTop = layout.marginHeight;
		layout.marginHeight = 0;
		layout.verticalSpacing = 1;
		setLayout(layout);
	}

	public ImageActionsExpandable actionsExpandable() {
		return actionsToolbar;
	}
		
	/* (non-Javadoc)
	 * @see com.garmedor.ui.DashboardCenter#connect(com.norvabex.interfaces.IMvcModel, com.norvabex.interfaces.IMvcController)
	 */
	@Override
	public void connect(IMvcModel owner, IMvcController parent) {
		super.connect(owner, parent);

		// The expandables are created on first connect only; repeated connects reuse them.
		createActionsToolbar();
		createInfoExpandable();
		
		actionsToolbar.connect(owner, parent);
		expInfo.connect(owner, parent);
	}
	
	/**
	 * Updates content for the current tab.
	 */
	public void pageChanged() {
		if (actionsToolbar != null) {
			actionsToolbar.updatePageUI();
		}
		
		if (expInfo != null) {
			expInfo.refreshInfo();
		}
	}
	
	public void createActionsToolbar() {
		if (actionsToolbar != null) {
			return;
		}
		
		actionsToolbar = new ImageActionsExpandable(this, orientation, deltaView());
	}
	
	public void createInfoExpandable() {
		if (expInfo != null) {
			return;
		}
		
		expInfo = new ImageInfoExpandable(this, orientation, deltaView());
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.DashboardCenter#deltaView()
	 */
	@Override
	protected ImageDeltaView deltaView() {
		return (ImageDeltaView) super.deltaView();
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.DashboardCenter#disconnect()
	 */
	@Override
	public void disconnect() {
		// Before connect runs both expandables are null.
		if (actionsToolbar != null) {
			actionsToolbar.disconnect();
		}
		if (expInfo != null) {
			expInfo.disconnect();
		}
		super.disconnect();
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.DashboardCenter#dispose()
	 */
	@Override
	public void dispose() {
		try {
			// The finally ensures super.dispose runs even if disconnecting or disposing a child
			// throws.
			disconnect();
			
			if (actionsToolbar != null) {
				actionsToolbar.dispose();
				actionsToolbar = null;
			}
			
			if (expInfo != null) {
				expInfo.dispose();
				expInfo = null;
			}
		} finally {
			super.dispose();
		}
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.DashboardCenter#prefChanged(org.eclipse.jface.preference.IPreferenceStore, java.lang.String)
	 */
	@Override
	protected boolean prefChanged(IPreferenceStore prefs, String property) {
		boolean consumed = true;
		// Only the info expand key is handled here; every other key goes to the superclass, whose
		// answer decides consumption.
		if (property.equals(PrefKey.I_EXPAND_INFO.toString())) {
			expInfo.setExpanded(prefs.getBoolean(
					PrefKey.I_EXPAND_INFO.toString()));
		} else {
			consumed = super.prefChanged(prefs, property);
		}
		
		return consumed;
	}
}
