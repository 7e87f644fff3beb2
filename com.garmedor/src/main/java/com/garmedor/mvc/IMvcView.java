/*
 * View side of model-view-controller, connected to a model and a controller.
 */
package com.garmedor.mvc;

public interface IMvcView {
    void connect(IMvcModel model, IMvcController controller);
    void disconnect();
    IMvcModel model();
    IMvcController controller();
}
