package com.garmedor.mvc;

/**
 * The controller in the Model View Controller pattern.
 */
public interface IMvcController {
    /**
     * Links a model and a view. model() and view() expose the two linked roles.
     */
    void connect(IMvcModel model, IMvcView view);
    void disconnect();
    IMvcModel model();
    IMvcView view();
}
