/*
 * Extends the action contract with a second set of normal, hover and disabled image descriptors,
 * each with its own getter and setter.
 */
package com.garmedor.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public interface IActionMB extends IAction
{
	void setImageDescriptorMB(ImageDescriptor image);

	void setHoverImageDescriptorMB(ImageDescriptor image);

	void setDisabledImageDescriptorMB(ImageDescriptor image);

	ImageDescriptor getImageDescriptorMB();

	ImageDescriptor getHoverImageDescriptorMB();

	ImageDescriptor getDisabledImageDescriptorMB();

}
