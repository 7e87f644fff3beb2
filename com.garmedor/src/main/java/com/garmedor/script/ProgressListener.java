package com.garmedor.script;

/**
 * Follows the progress of a long operation and may cancel it.
 */
public interface ProgressListener {

	public void done();

	public boolean isCanceled();

	public void subTask(String name);

	public void worked(int work);
}
