/*
 * Consumer that is notified through onEvent with a ResourcesInfo value.
 */
package com.garmedor.resources;

import com.norvabex.interfaces.IConsumer;

public interface IResourcesCounterListener extends IConsumer<ResourcesInfo> {

    @Override
    public abstract void onEvent(ResourcesInfo dirSize);
}
