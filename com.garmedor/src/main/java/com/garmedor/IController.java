/*
 * Pairs a Viewer with an input object that inputChanged updates.
 */
package com.garmedor;

import org.eclipse.jface.viewers.Viewer;

public interface IController
{
    void dispose();

    Object input();

    void inputChanged( Object newInput, Object oldInput );

    Viewer viewer();
}
