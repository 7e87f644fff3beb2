/*
 * Steps back and forth through edits, with a check before each move.
 */
package com.garmedor.ui;

public interface IEditIterator
{
	public boolean hasPreviousEdit();

	public void previousEdit();

	public boolean hasNextEdit();

	public void nextEdit();
}
