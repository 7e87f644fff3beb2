/*
 * Adds two no-argument methods, done and waitTillDone, to the script-level Comparison type.
 */
package com.garmedor.interfaces;

public interface Comparison extends com.garmedor.script.Comparison {
	
	void done();
	void waitTillDone();
	
}
