package com.norvabex.interfaces;

import org.eclipse.swt.widgets.Control;

import com.norvabex.util.IDisposable;

/**
 * The view of a model-view-controller triple: shows a model and hands user actions to its
 * controller.
 */
public interface IMvcView extends IDisposable {

	void connect(IMvcModel model, IMvcController controller);

	void disconnect();

	IMvcModel model();

	IMvcController controller();

	/** The top control of the view. */
	Control control();
}
