package com.garmedor.interfaces;

import org.eclipse.swt.graphics.Image;

/**
 * An element with a name and an image.
 */
public interface IElement {
	
	Image getImage();
	
	/**
	 * The display name, paired with the image from getImage.
	 */
	String getName();

}
