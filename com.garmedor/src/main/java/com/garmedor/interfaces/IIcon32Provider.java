/*
 * Supplies an image descriptor through a single getter.
 */
package com.garmedor.interfaces;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IIcon32Provider {
	
	ImageDescriptor getImage32Descriptor();

}
