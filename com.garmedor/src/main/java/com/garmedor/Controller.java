/*
 * Base IController that keeps the Viewer given at construction and the latest input passed to
 * inputChanged; dispose does nothing.
 */
package com.garmedor;

import org.eclipse.jface.viewers.Viewer;

public abstract class Controller implements IController
{
    private final Viewer viewer;
    private Object input;

    public Controller( final Viewer viewer )
    {
        this.viewer = viewer;
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public Object input()
    {
        return input;
    }

    @Override
    public void inputChanged( final Object newInput, final Object oldInput )
    {
        // oldInput is ignored; only the newest input is kept.
        input = newInput;
    }

    @Override
    public Viewer viewer()
    {
        return viewer;
    }
}
