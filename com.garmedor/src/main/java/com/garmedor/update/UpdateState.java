/*
 * Download lifecycle of an update offer: idle, downloading, then installer ready to launch.
 */
package com.garmedor.update;

public enum UpdateState
{
	IDLE,
	DOWNLOADING,
	/**
	 * Set only when a download finishes and its offer has not since been reset.
	 */
	READY_TO_INSTALL
}
