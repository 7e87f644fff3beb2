package com.norvabex.interfaces;

import com.norvabex.util.IDisposable;

/**
 * The controller of a model-view-controller triple: links a model and a view.
 */
public interface IMvcController extends IDisposable {

	void connect(IMvcModel model, IMvcView view);

	void disconnect();

	IMvcModel model();

	IMvcView view();
}
