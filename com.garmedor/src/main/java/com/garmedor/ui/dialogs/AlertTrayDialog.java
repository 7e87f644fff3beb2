/*
 * Shows one alert inside the dialog area, tracked through alertKey in its own AlertService.
 * showAlert keeps, replaces or removes that alert. A new alert makes showAlertControl add the
 * service's control to the dialog area, so the shell and dialog area must already exist.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.Alert;
import com.garmedor.ui.AlertService;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertService;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AlertTrayDialog extends TrayDialogEx {
	private String alertKey;
	private IAlertService alertService;
	private Control cmpAlert;

	protected AlertTrayDialog(IShellProvider parentShell) {
		super(parentShell);
		alertService = new AlertService();
	}

	protected AlertTrayDialog(Shell shell) {
		super(shell);
		alertService = new AlertService();
	}

	public IAlert alert() {
		return alertService.getAlert(alertKey);
	}

	public void showAlert(boolean show, String text, int style) {

		if (!show) {
			alertService.removeAlert(alertKey);
			getShell().pack();
			return;
		}

		IAlert alert = alertService.getAlert(alertKey);
		if (alert != null && (alert.getStyle() != style || !text.equals(alert.getText()))) {
			alertService.removeAlert(alertKey);
			alert = null;
		}

		if (alert != null) {
			alert.setText(text);
		} else {
			alert = new Alert(null, text, style);
			alertKey = alertService.addAlert(alert);
			showAlertControl();
		}
	}

	private void showAlertControl() {
		Shell shell = getShell();
		Point szShell = shell.getSize();

		Composite dlgArea = (Composite) getDialogArea();
		dlgArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (cmpAlert == null || cmpAlert.isDisposed()) {
			cmpAlert = alertService.createControl(dlgArea, SWT.NONE);
		}
		// The control is measured at the shell's current width; a zero width or height hides it,
		// so an empty alert is not shown.
		Point szAlert = cmpAlert.computeSize(szShell.x, -1, true);
		if (szAlert.x == 0 || szAlert.y == 0) {
			cmpAlert.setVisible(false);
		} else {
			cmpAlert.setVisible(true);
			cmpAlert.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		}

		// The width is kept, and the height becomes the preferred height including the alert.
		szShell.y = shell.computeSize(-1, -1).y;
		shell.setSize(szShell);
		shell.layout(true, true);
	}
}
