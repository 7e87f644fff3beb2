package com.garmedor.ui;

/**
 * After the 'Apply' button is clicked.
 */
public interface IApplyListener
{
	/**
	 * After the 'Apply' button is clicked.
	 * 
	 * @param chooser the chooser whose 'Apply' button was clicked
	 */
	void applyPressed(EncodingChooser chooser);
}
