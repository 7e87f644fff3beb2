/*
 * Abstract controller base that keeps one model and one view, set together by connect and cleared
 * together by disconnect; model() and view() return null before connect or after disconnect.
 */
package com.garmedor;

import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;

public abstract class MvcController implements IMvcController {

  private IMvcModel model;
  private IMvcView view;


  
  public MvcController() {
  }

  
  
  public void connect(final IMvcModel model, final IMvcView view) {
    this.model = model;
    this.view = view;
  }
  
  public void disconnect() {
    model = null;
    view = null;
  }
  
  
  /**
   * Dispose leaves model and view set.
   */
  @Override
  public void dispose() {
  }
  
  
  public IMvcModel model() {
    return model;
  }
  
  public IMvcView view() {
    return view;
  }
  
}
