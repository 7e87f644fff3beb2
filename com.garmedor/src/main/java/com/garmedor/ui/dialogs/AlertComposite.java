/*
 * Shows one alert below this composite's content, tracked through alertKey in its own
 * AlertService. showAlert removes the alert and packs the shell, updates the existing alert, or
 * replaces it and calls showAlertControl. showAlertControl builds a full-width parent and the
 * alert control lazily and can resize the shell.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.Alert;
import com.garmedor.ui.AlertService;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class AlertComposite extends Composite {
	private String alertKey;
	private IAlertService alertService;
	private Composite cmpAlertParent;
	private Composite cmpAlert;

	/**
	 * Constructor for AlertComposite
	 * 
	 * @param parent
	 * @param style
	 */
	public AlertComposite(Composite parent, int style) {
		super(parent, style);
		alertService = new AlertService();
	}

	public IAlert alert() {
		return alertService.getAlert(alertKey);
	}

	protected void createControls() {

	};

	public void showAlert(boolean show, String text, int style) {
		showAlert(show, text, style, true);
	}

	/**
	 * With show false the text and style are ignored, and the shell is packed after removal.
	 */
	public void showAlert(boolean show, String text, int style, boolean layout) {
		if (!show) {
			alertService.removeAlert(alertKey);
			getShell().pack();
			return;
		}

		IAlert alert = alertService.getAlert(alertKey);
		// The alert is kept only when both style and text match; any difference discards it so a
		// new one is added under a new key.
		if (alert != null && (alert.getStyle() != style || !text.equals(alert.getText()))) {
			alertService.removeAlert(alertKey);
			alert = null;
		}

		if (alert != null) {
			alert.setText(text);
		} else {
			alert = new Alert(null, text, style);
			alertKey = alertService.addAlert(alert);
			showAlertControl(layout);
		}
	}

	private void showAlertControl(boolean layOut) {
		if (cmpAlertParent == null) {
			cmpAlertParent = new Composite(this, SWT.NONE);

			// The cast needs this composite to have a GridLayout before the first alert; spanning
			// all its columns gives the alert the full width.
			GridLayout gLayout = (GridLayout) getLayout();
			GridData gridData = new GridData(SWT.FILL, SWT.END, true, true);
			gridData.horizontalSpan = gLayout.numColumns;
			cmpAlertParent.setLayoutData(gridData);

			gLayout = new GridLayout();
			gLayout.verticalSpacing = 0;
			gLayout.horizontalSpacing = 0;
			gLayout.marginWidth = 0;
			gLayout.marginHeight = 0;
			cmpAlertParent.setLayout(gLayout);
		}

		if (cmpAlert == null || cmpAlert.isDisposed()) {
			cmpAlert = alertService.createControl(cmpAlertParent, SWT.NONE);
		}

		if (layOut) {
			Shell shell = getShell();
			Point szShell = shell.getSize();
			// The width stays as it is; only the height is reset to the shell's preferred height.
			szShell.y = shell.computeSize(-1, -1).y;
			shell.setSize(szShell);
			shell.layout(true, true);
		}
	}
}
