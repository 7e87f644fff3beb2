/*
 * A RetargetAction that also carries default, disabled and hover image descriptors read by
 * MenuButton, plus a Role value. Each image setter stores the new descriptor and fires the IMAGE
 * property only when the reference changes. The part-lifecycle overrides only add info logging
 * before the inherited retargeting runs.
 */
package com.garmedor.ui;

import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.RetargetAction;

public class RetargetActionMB extends RetargetAction implements IActionMB {
	private static final Logger LOG = LoggerFactory.getLogger(RetargetActionMB.class);

	private ImageDescriptor disabledImage;
	private ImageDescriptor hoverImage;
	private ImageDescriptor image;
	/**
	 * Plain field: setting it fires no event, so readers must fetch it again after a change.
	 */
	private Role role;

	public RetargetActionMB(final String actionID, final String text) {
		super(actionID, text);
	}

	public RetargetActionMB(final String actionID, final String text, final int style) {
		super(actionID, text, style);
	}

	@Override
	public ImageDescriptor getDisabledImageDescriptorMB() {
		return disabledImage;
	}

	@Override
	public ImageDescriptor getHoverImageDescriptorMB() {
		return hoverImage;
	}

	@Override
	public ImageDescriptor getImageDescriptorMB() {
		return image;
	}

	public Role getRole() {
		return role;
	}

	@Override
	public void partActivated(final IWorkbenchPart part) {
		// Guarded so the message string is built only when info logging is on.
		if (LOG.isInfoEnabled()) {
			LOG.info("partActivated: " + part.toString() + " for: " + getId());
		}
		super.partActivated(part);
	}

	@Override
	public void partClosed(final IWorkbenchPart part) {
		if (LOG.isInfoEnabled()) {
			LOG.info("partClosed: " + part.toString() + " for: " + getId());
		}
		super.partClosed(part);
	}

	@Override
	public void partDeactivated(final IWorkbenchPart part) {
		if (LOG.isInfoEnabled()) {
			LOG.info("partDeactivated: " + part.toString() + " for: " + getId());
		}
		super.partDeactivated(part);
	}

	@Override
	public void setDisabledImageDescriptorMB(final ImageDescriptor newImage) {
		// Identity comparison: an equal but distinct descriptor still counts as a change and
		// fires.
		if (disabledImage != newImage) {
			final ImageDescriptor oldImage = disabledImage;
			disabledImage = newImage;
			firePropertyChange(IMAGE, oldImage, newImage);
		}
	}

	@Override
	public void setHoverImageDescriptorMB(final ImageDescriptor newImage) {
		if (hoverImage != newImage) {
			final ImageDescriptor oldImage = hoverImage;
			hoverImage = newImage;
			// All three setters fire under the same IMAGE name, so the name alone does not say
			// which descriptor changed.
			firePropertyChange(IMAGE, oldImage, newImage);
		}
	}

	@Override
	public void setImageDescriptorMB(final ImageDescriptor newImage) {
		if (image != newImage) {
			final ImageDescriptor oldImage = image;
			image = newImage;
			firePropertyChange(IMAGE, oldImage, newImage);
		}
	}

	public void setRole(final Role role) {
		this.role = role;
	}
}
