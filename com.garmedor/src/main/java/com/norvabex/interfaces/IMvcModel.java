package com.norvabex.interfaces;

import com.norvabex.util.IDisposable;

/**
 * The model of a model-view-controller triple. {@link com.garmedor.mvc.IMvcModel} extends it.
 */
public interface IMvcModel extends IDisposable {

	/** The name shown for the model. */
	String getName();
}
