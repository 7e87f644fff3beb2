package com.norvabex;

/**
 * The result of work started in the background.
 */
public interface IAsyncResult {

	/** Waits until the work is done. */
	void join() throws InterruptedException;
}
