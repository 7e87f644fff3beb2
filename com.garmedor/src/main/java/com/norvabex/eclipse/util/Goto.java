/*
 * Pairs the two directions with signed steps, +1 forward and -1 back.
 */
package com.norvabex.eclipse.util;

public enum Goto {
	
	NEXT(1),
	PREVIOUS(-1);
	
	private int intVal;
	
	private Goto(int intVal) {
		this.intVal = intVal;
	}
	
	/**
	 * Returns the signed step set for this constant.
	 */
	public int toInt() {return this.intVal;}
	
}
