package com.garmedor.mvc;

/**
 * The model in the Model View Controller pattern,
 * the model is responsible for storing and managing the data of the MVC.
 */
public interface IMvcModel extends com.norvabex.interfaces.IMvcModel {
    /**
     * The name is the only model state this contract exposes.
     */
    String getName();
    void setName(String name);
}
