/*
 * Supplies an ImageDescriptor, through getImage24Descriptor, from which callers can create an
 * image.
 */
package com.garmedor.interfaces;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IIcon24Provider {

  ImageDescriptor getImage24Descriptor();

}
