package com.garmedor.ui;

/**
 * Supplies the texts to show when a related widget gains or loses its focus.
 */
public interface IMenuComboCallback
{
	/**
	 * Returns the text to show when the focus is gained.
	 */
	public String getFocusInText();

	/**
	 * Returns the text to show when the focus is lost.
	 */
	public String getFocusOutText();
}
