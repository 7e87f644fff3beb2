/*
 * Does-nothing implementation of both diff change callbacks, for subclasses to override.
 */
package com.garmedor.ui;

public class DiffChangeAdapter implements IDiffChangeListener {
	@Override
	public void diffsChanged() {
	}

	@Override
	public void selectedDiffChanged() {
	}
}
