package com.garmedor.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Turns an {@link IAlert} into content for the alert bar. Presenters are registered with an
 * {@link IAlertService}.
 */
public interface IAlertPresenter
{

	/**
	 * Whether this presenter is able to render the given alert.
	 */
	boolean canPresent(IAlert alert);

	/**
	 * Builds the content for the alert inside the given parent and returns its control.
	 *
	 * @param alert   the alert to show
	 * @param service the service the alert was added through
	 * @param parent  the composite the content must be built in
	 * @return the content's control
	 */
	Control present(IAlert alert, IAlertService service, Composite parent);

	/**
	 * Releases whatever this presenter created.
	 */
	void dispose();
}
