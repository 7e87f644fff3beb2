package com.garmedor.ui.dialogs;

import com.garmedor.Msg;
import com.garmedor.ui.Alert;
import com.garmedor.ui.AlertService;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertService;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.actions.OpenDefaultPrefsAction;

import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A preference page that can show an alert and a link,
 * which opens GarmeDor default preferences.
 */
public abstract class AlertPrefPage extends PreferencePage {

	/**
	 * Key of the single alert this page has added; null until the first alert is added.
	 */
	private String alertKey;
	private IAlertService alertService = new AlertService();
	private Composite cmpAlert;

	//---------------------------------------------------------------------

	/**
	 * Adds alert control to a preferences page.
	 * @param parent  the composite to get the control
	 * @param show  whether to show or hide alert
	 * @param text  the text of the alert
	 * @param style  the alert style
	 * @param rgbFg  the foreground color
	 * @param rgbBg  the background color
	 * @param showLink  whether to show link to the default preferences or not
	 * @param alignBottom  whether to align the control to bottom or not
	 * @return the control, that contains shown alert message
	 */
	public Control showAlert(Composite parent, boolean show, String text, int style, RGB rgbFg, RGB rgbBg, boolean showLink, boolean alignBottom) {
		// Hiding removes the alert by key and repacks the shell so the freed space is reclaimed;
		// the last composite is still returned.
		if (!show) {
			alertService.removeAlert(alertKey);
			getShell().pack();
			
			return cmpAlert;
		}
		
		// An existing alert is reused only when style and text both match; otherwise it is
		// replaced by a new one.
		IAlert alert = alertService.getAlert(alertKey);
		if (alert != null) {
			/* If style or text is changed, then remove previous alert. */
			if ((alert.getStyle() != style) || (!text.equals(alert.getText()))) {
				alertService.removeAlert(alertKey);
				alert = null;
			}
		}
		
		// Colors are refreshed on a reused alert so callers can change them without a new control.
		if (alert != null) {
			alert.setForegroundRgb(rgbFg);
			alert.setBackgroundRgb(rgbBg);
			alert.setText(text);
		}
		else {
			// A new control is built only for a newly added alert, so repeated calls with the same
			// text and style add no duplicate controls.
			alert = new Alert(null, text, style);
			alert.setForegroundRgb(rgbFg);
			alert.setBackgroundRgb(rgbBg);
			
			alertKey = alertService.addAlert(alert);
			
			/* The alert service does not tell which control is created from the added alert. */
			showAlertControl(parent, showLink, alignBottom);
		}
		
		return cmpAlert;
	}
	
	private Control showAlertControl(Composite parent, boolean showLink, boolean alignBottom) {
		if ((cmpAlert != null) && !cmpAlert.isDisposed()) {
			return cmpAlert;
		}
		/* Composite for alert and link. */
		Composite cmp = new Composite(parent, SWT.NONE);
		
		// Assumes the parent uses a GridLayout; the composite spans all its columns and is capped
		// at the parent's current width so the alert text wraps.
		GridLayout layout = (GridLayout)parent.getLayout();
		GridData gridData = new GridData(SWT.FILL, SWT.END, true, alignBottom);
		gridData.horizontalSpan = layout.numColumns;
		gridData.widthHint = parent.getClientArea().width;
		cmp.setLayoutData(gridData);

		layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		
		/* Little space between parent composite and alert. */
		layout.marginTop = 5;
		cmp.setLayout(layout);
		
		// The alert control is created once per page and rebuilt only after disposal.
		if ((cmpAlert == null) || cmpAlert.isDisposed()) {
			cmpAlert = alertService.createControl(cmp, SWT.NONE);
		}
		/* No horizontal margin for the alert control. */
		layout = (GridLayout)cmpAlert.getLayout();
		layout.marginWidth = 0;
		
		if (showLink) {
			Link link = new Link(cmp, SWT.NONE);
			
			link.setText(NLS.bind("<a>{0}</a>", UIMsg.DefaultPrefAction_text)); //$NON-NLS-1$
			link.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					/* Open the default preferences dialog with a delay. */
					UiUtil.display().timerExec(500, new Runnable() {
						@Override
						public void run() {
							OpenDefaultPrefsAction action = new OpenDefaultPrefsAction();
							action.run();
						}
					});
			    	
					/* Close the current preference dialog. */
					IPreferencePageContainer container = getContainer();
					((PreferenceDialog)container).close();
				}
			});
		}
		return cmpAlert;
	}
	
	/**
	 * Show alert and recommendation on preferences.
	 * @param parent  the composite where to add alert
	 * @param show  not used; the alert is always shown
	 * @param session  whether recommend session preferences or global preferences
	 * @param alignBottom  whether to align the control to bottom or not
	 */
	public void showPrefsAlert(Composite parent, boolean show, boolean session, boolean alignBottom) {
		// With session set and no active part, the message stays empty.
		String msg = ""; //$NON-NLS-1$
		if (session) {
			IWorkbenchPart part = UiUtil.getActivePart(null);
			if (part != null) {
				msg = NLS.bind(Msg.Common_prefsSession, part.getTitle());
			}
		}
		else {
			msg = Msg.Common_prefsGlobal;
		}
		
		// Session alerts are yellowish and global alerts bluish, and only session alerts carry the
		// link to default preferences.
		RGB rgbBg = (session ? new RGB(253, 243, 160) : new RGB(183, 203, 254));
		showAlert(parent, true, msg, 0, null, rgbBg, session, alignBottom);
	}
}
