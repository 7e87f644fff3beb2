package com.garmedor.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * Shows alerts in an alert bar and keeps the presenters that build their content. The id that
 * addAlert returns is the key for removeAlert, hasAlert and getAlert.
 */
public interface IAlertService
{

	/**
	 * Shows the alert.
	 *
	 * @param alert the alert to show
	 * @return the id under which the alert is shown
	 * @see #clearAlerts()
	 */
	String addAlert(IAlert alert);

	/**
	 * Dismisses an alert added before.
	 *
	 * @param id Id of the alert to be removed.
	 * @see #addAlert(IAlert)
	 */
	void removeAlert(String id);

	/**
	 * Dismisses all alerts.
	 *
	 * @see #addAlert(IAlert)
	 */
	void clearAlerts();

	/**
	 * @return True, if an alert with the given id is shown.
	 */
	boolean hasAlert(String id);

	/**
	 * @return The alert with the given id.
	 */
	IAlert getAlert(String id);

	/**
	 * Registers a presenter.
	 */
	void addPresenter(IAlertPresenter presenter);

	/**
	 * Creates the alert control inside the given parent.
	 */
	Composite createControl(Composite parent, int style);

	/**
	 * @return The alert bar's control
	 */
	Composite getControl();
}
