/*
 * Two navigation directions whose toInt gives a step of +1 or -1.
 */
package com.norvabex.util;

/**
 * Defines the Goto* actions.
 *
 */
public enum Goto {
	NEXT(1),
	PREVIOUS(-1);
	
	private int intVal;
	
	private Goto(int intVal) {
		this.intVal = intVal;
	}
	
	public int toInt() {
		return intVal;
	}
}
