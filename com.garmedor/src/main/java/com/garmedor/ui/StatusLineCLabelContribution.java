/*
 * Shows text, an optional image and a tooltip in a CLabel on a JFace status line, and serves as an
 * IStatusField. Values set before fill are kept in fields and applied once fill creates or reuses
 * the label; later setters also update the live label. Non-empty text or an image makes the item
 * visible, empty text hides it, and the parent manager is updated only when visibility changes. A
 * set action runs on double-click through a mouse listener that is attached and detached along
 * with the action.
 */
package com.garmedor.ui;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.texteditor.IStatusField;

public class StatusLineCLabelContribution extends ContributionItem implements IStatusField {

	private static final Logger LOG = LoggerFactory.getLogger(StatusLineCLabelContribution.class);

	private IAction action;
	private Image image;
	private CLabel label;
	private MouseListener onMouse;
	/**
	 * Starts as empty so that fill can show a blank label before setText is called.
	 */
	private String text = "";
	private String tooltip;
	/**
	 * Width measured in average characters; it becomes the label's layout width hint.
	 */
	private int widthInChars;

	/**
	 * Constructs a StatusLineCLabelContribution for the specified parameters.
	 *
	 * @param id
	 *            the contribution id
	 * @param visible
	 *            {@code true} if visible, {@code false} if not
	 * @param widthInChars
	 *            width
	 */
	public StatusLineCLabelContribution(String id, boolean visible, int widthInChars) {
		super(id);
		setVisible(visible);
		this.widthInChars = widthInChars;
	}

	@Override
	public void fill(Composite parent) {
		// A disposed image is dropped so that it is never handed to the label.
		if (image != null && image.isDisposed())
			image = null;

		// A label left over from an earlier fill under a different parent is disposed, and a new
		// one is created under the new parent.
		if (label != null && !label.isDisposed() && label.getParent() != parent) {
			label.dispose();
			label = null;
		}

		if (label == null || label.isDisposed())
			label = new CLabel(parent, SWT.SHADOW_NONE);

		// This listener is added on each fill, reused label included; on disposal it clears the
		// image and detaches the double-click listener.
		label.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				label.setImage(null);
				installMouseListener(false);
			}
		});

		// Reattaches the double-click handler when an action was set before the label existed.
		if (action != null)
			installMouseListener(true);

		setWidthInChars(widthInChars);
		if (LOG.isDebugEnabled())
			LOG.debug("widthInChars=" + widthInChars + "   " + toString());
		label.setText(text);
		label.setImage(image);
		if (tooltip != null)
			label.setToolTipText(tooltip);
	}

	public Image getImage() {
		return image;
	}

	/**
	 * The adapter is created lazily and reused while attached; removing it also drops the
	 * reference. Both paths do nothing when no live label exists.
	 */
	private void installMouseListener(boolean install) {
		if (install) {
			if (label == null || label.isDisposed())
				return;

			if (onMouse == null) {
				onMouse = new MouseAdapter() {
					@Override
					public void mouseDoubleClick(MouseEvent e) {
						// A disabled action is ignored on double-click.
						if (action != null && action.isEnabled())
							action.run();
					}
				};
			}

			label.addMouseListener(onMouse);
		} else if (onMouse != null) {
			if (label == null || label.isDisposed())
				return;

			label.removeMouseListener(onMouse);
			onMouse = null;
		}
	}

	public void setActionHandler(IAction action) {
		// Setting the same action again does nothing; otherwise the old listener is detached
		// before the new action's listener is attached.
		if (this.action == action) {
		} else {
			if (this.action != null)
				installMouseListener(false);

			this.action = action;
			if (action != null)
				installMouseListener(true);
		}
	}

	@Override
	public void setImage(Image image) {
		if (image == null)
			throw new NullPointerException("image");

		// A disposed image clears the current image instead of being stored.
		if (image.isDisposed()) {
			clearImage();
		} else {
			this.image = image;
			if (label != null && !label.isDisposed())
				label.setImage(this.image);

			// Showing an image reveals a hidden item; update(true) forces the parent manager to
			// rebuild so that the item appears.
			if (!isVisible()) {
				setVisible(true);
				IContributionManager contributionManager = getParent();
				if (contributionManager != null)
					contributionManager.update(true);
			}
		}
	}

	/**
	 * Clears only the image; visibility stays as it is.
	 */
	public void clearImage() {
		image = null;
		if (label != null && !label.isDisposed())
			label.setImage(null);
	}

	@Override
	public void dispose() {
		// The image is taken off the label before the base class disposes the item.
		clearImage();
		super.dispose();
	}

	@Override
	public void setText(String text) {
		if (text == null)
			throw new NullPointerException("text");
		// "?" is treated as empty text, so it blanks the label and hides the item.
		if (text.equals("?"))
			text = ""; //$NON-NLS-1$
		this.text = text;
		if (label != null && !label.isDisposed())
			label.setText(this.text);

		// Stays null when visibility already matches the text, so the manager is updated only on a
		// change.
		Boolean visible = null;
		if (this.text.isEmpty()) {
			if (isVisible()) {
				visible = Boolean.FALSE;
			}
		} else {
			if (!isVisible()) {
				visible = Boolean.TRUE;
			}
		}
		if (visible != null) {
			setVisible(visible);
			IContributionManager contBoss = getParent();
			if (contBoss != null)
				getParent().update(true);
		}
	}

	public void setTooltip(String tooltip) {
		if (tooltip == null)
			throw new NullPointerException("tooltip");

		this.tooltip = tooltip;
		if (label != null && !label.isDisposed())
			label.setToolTipText(this.tooltip);
	}

	public void setWidthInChars(int widthInChars) {
		// Takes effect only while a live label exists; the hint is computed then.
		if (label != null && !label.isDisposed()) {
			this.widthInChars = widthInChars;
			StatusLineLayoutData layoutData = new StatusLineLayoutData();
			GC gc = new GC(label);
			gc.setFont(label.getParent().getFont());
			FontMetrics fm = gc.getFontMetrics();
			// Uses the parent's font and truncates the average width to an int before multiplying;
			// for example, 7.6 px and 20 chars give 7*20 = 140 px.
			int widthHint = ((int) fm.getAverageCharacterWidth()) * widthInChars;
			gc.dispose();
			layoutData.widthHint = widthHint;
			label.setLayoutData(layoutData);
			// The parent is re-laid out so that the new width hint applies at once.
			label.getParent().layout();
		}
	}

	@Override
	public String toString() {
		// Returns the contribution id, which is what the debug log in fill prints.
		return getId();
	}
}
