/*
 * Receives three-way toggle notices and the start and end of a comparison.
 */
package com.garmedor;

public interface IDiffDocListener
{
    void threeWayChanged( boolean threeWayEnabled );

    void comparing();

    void done();
}
