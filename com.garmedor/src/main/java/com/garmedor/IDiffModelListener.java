package com.garmedor;

/**
 * Receives events about changes happen in associated diff model.
 */
public interface IDiffModelListener
{
    /**
     * Called once for each event that the model fires.
     */
    public void handleEvent(DiffModelEvent event);
}
