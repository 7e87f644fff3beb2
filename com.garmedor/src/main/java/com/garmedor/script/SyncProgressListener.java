package com.garmedor.script;

/**
 * Follows the progress of a synchronization and may cancel it.
 */
public interface SyncProgressListener extends ProgressListener {

	/**
	 * @return {@code false} to cancel the transfer
	 */
	public boolean bytesTransferred(long transferred);

	public void itemTransferred();
}
