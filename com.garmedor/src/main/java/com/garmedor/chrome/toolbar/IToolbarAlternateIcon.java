package com.garmedor.chrome.toolbar;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Optional alternate icon for elements painted on a shared button surface.
 */
public interface IToolbarAlternateIcon {
	/** Lookup key for the alternate icon. */
	String ALTERNATE_ICON = "toolbarAlternateIcon";

	/**
	 * Tells whether the alternate icon is to be painted in place of the usual one.
	 */
	boolean showsAlternateIcon();

	ImageDescriptor alternateIconDescriptor();
}
