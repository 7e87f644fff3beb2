/*
 * Holds a model and view pair set by connect(); model() and view() return them until disconnect()
 * sets both back to null.
 */
package com.garmedor.mvc;

import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;

public class MvcController implements IMvcController {

	private IMvcModel mvcModel;
	private IMvcView mvcView;
	
	public MvcController() {
	}
	
	public void connect(IMvcModel mvcModel, IMvcView mvcView) {
		this.mvcModel = mvcModel;
		this.mvcView = mvcView;
	}

	public void disconnect() {
		this.mvcModel = null;
		this.mvcView = null;
	}

	public void dispose() {
		// Nothing to dispose at this level
	}

	public IMvcModel model() {
		return this.mvcModel;
	}
	
	/**
	 * Before connect() or after disconnect() the model is null, so the default object text is
	 * used.
	 */
	public String toString() {
		return this.mvcModel != null ? this.mvcModel.toString() : super.toString();
	}
	
	public IMvcView view() {
		return this.mvcView;
	}
	
}
