/*
 * Abstract base view that keeps the model and controller given to connect, hands them out through
 * its accessors and clears them in disconnect, while dispose does nothing.
 */
package com.garmedor.mvc;

import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;

public abstract class MvcView implements IMvcView {

    private IMvcController controller;
    private IMvcModel model;

    public void connect(IMvcModel mvcModel, IMvcController mvcCtlr) {

        model = mvcModel;
        controller = mvcCtlr;
    }

    public IMvcController controller() {

        return controller;
    }

    @Override
    public void disconnect() {

        // After disconnect, and before any connect, model() and controller() return null.
        model = null;
        controller = null;
    }

    @Override
    public void dispose() {
    }

    public IMvcModel model() {

        return model;
    }
}
