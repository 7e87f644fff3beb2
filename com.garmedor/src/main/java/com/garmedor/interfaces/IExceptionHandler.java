/*
 * Lets a callback take a throwable and report the outcome as a boolean.
 */
package com.garmedor.interfaces;

public interface IExceptionHandler {
	
	boolean handleException(Throwable exception);

}
