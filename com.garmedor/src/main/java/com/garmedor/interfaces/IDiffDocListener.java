package com.garmedor.interfaces;

/**
 * Listener for an {@link IDiffDoc}.
 *
 *
 */
public interface IDiffDocListener {
    /**
     * Invoked when an instance's threeway status has been set.
     *
     * @param threeWay
     *            true if threeway, false if not
     */
    void threeWayChanged(boolean threeWay);

    /**
     * Invoked when an {@link IDiffDoc} has been requested to compare.
     *
     */
    void comparing();

    /**
     * Invoked when the diff document has completed its compare.
     *
     */
    void done();


    /**
     * Invoked when the remote text content loading status changes.
     */
    default void remoteTextContentLoadingChanged() {

    }
}
