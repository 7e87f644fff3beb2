/*
 * Shows diff counts as status line panels, one labeled icon each for deleted, added, different and
 * conflicting changes. Counts come from an IDiffSummaryActionProvider: setProvider registers a
 * property listener, and each DIFF_SUMMARY event runs updateSummary, which writes the label texts
 * and tooltips. Color events from the shared DiffColor rebuild the icons. Icons live in a static,
 * reference-counted cache, so groups using the same colors share one Image; createImage retains it
 * and disposeImage releases it. addSummaryPanels and removeSummaryPanels need the action bars,
 * which dispose clears, so they must not be called after dispose.
 */
package com.garmedor.ui;

import com.garmedor.DiffType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

public class DiffSummaryStatusLineGroup extends ActionGroup {
	private static final int ADORNMENT_INSET = 3;
	private static final int IMAGE_HEIGHT = 12;
	private static final int IMAGE_WIDTH = 16;
	/**
	 * Static, so the cache is shared by every instance of this class; an entry stays until its
	 * retain count reaches zero.
	 */
	private static final Map<ImageCacheKey, ImageCacheValue> imageCache = new HashMap<ImageCacheKey, ImageCacheValue>();

	/**
	 * Identifies an icon by diff type, the DiffColor instance and its fill and border colors; all
	 * four must match for a cache hit.
	 */
	private static class ImageCacheKey {
		private final Color bg;
		private final DiffColor dColor;
		private final Color fg;
		private final int typeAndDir;

		public ImageCacheKey(final int typeAndDir, final DiffColor dColor, final Color bg, final Color fg) {
			this.typeAndDir = typeAndDir;
			this.dColor = dColor;
			this.bg = bg;
			this.fg = fg;
		}

		@Override
		public boolean equals(final Object other) {
			if (other == this)
				return true;

			if (other == null || !getClass().equals(other.getClass()))
				return false;

			final ImageCacheKey otherKey = (ImageCacheKey) other;

			// Assumes dColor, bg and fg are non-null, as createImage always supplies them.
			if (typeAndDir != otherKey.typeAndDir || !dColor.equals(otherKey.dColor) || !bg.equals(otherKey.bg)
					|| !fg.equals(otherKey.fg))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Built only from fields that equals compares, so equal keys always hash alike.
			return typeAndDir + (dColor.hashCode() << 8) + (bg.hashCode() << 16) + (fg.hashCode() << 24);
		}
	}

	/**
	 * Holds one cached Image and the number of holders still using it; the count starts at 1 for
	 * the caller that created the image.
	 */
	private static class ImageCacheValue {
		private Image image;
		private int retainCount;

		public ImageCacheValue(final Image image) {
			this.image = image;
			retainCount = 1;
		}

		/** Returns an Image if there are any retains; otherwise, returns null */
		public Image release() {
			// Example: with a count of 2, the first release leaves 1 and returns the image; the
			// second drops it to 0, disposes the image and returns null, which tells disposeImage
			// to drop the entry.
			if (--retainCount < 1)
				try {
					image.dispose();
				} finally {
					image = null;
				}

			return image;
		}

		/**
		 * Returns null if the image is disposed; otherwise increments the
		 * retain count and returns the underlying image
		 */
		public Image retain() {
			if (image != null)
				++retainCount;

			return image;
		}
	}

	/**
	 * Text width handed to each label through getPanelTextWidth.
	 */
	private static final int PANEL_TEXT_WIDTH = 12;

	private IActionBars actionBars;
	private final DiffColor dColor;
	protected IDiffSummaryActionProvider dsap;
	protected final StatusLineCLabelContribution lblAdded;
	protected final StatusLineCLabelContribution lblConflict;

	protected final StatusLineCLabelContribution lblDeleted;
	protected final StatusLineCLabelContribution lblDifferent;
	/**
	 * Serves two sources: DiffColor events rebuild every icon, while provider events update the
	 * counts only for the DIFF_SUMMARY property.
	 */
	private final IPropertyChangeListener onProperty = new IPropertyChangeListener() {

		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			final Object source = event.getSource();
			assert (source != null) : "Argument not valid.";

			if (source == dColor)
				updateColors();
			else if (source == dsap) {
				final String property = event.getProperty();
				if (property.equals(IDiffSummaryProvider.DIFF_SUMMARY)) {
					updateSummary();
				}
			}
		}

	};

	public DiffSummaryStatusLineGroup(final Shell shell, final IActionBars actionBars) {
		super();

		this.actionBars = actionBars;
		// Listening here means a color change in the shared DiffColor redraws the icons at once.
		dColor = DiffColor.forDevice(shell.getDisplay());
		dColor.addListener(onProperty);

		lblDifferent = createLabel(DiffType.DIFFERENT.value());
		lblAdded = createLabel(DiffType.ADDED.value());
		lblDeleted = createLabel(DiffType.DELETED.value());
		lblConflict = createLabel(12); // conflict type and direction
	}

	public void addSummaryPanels(final boolean threeWay) {
		// Clearing first keeps repeated calls from adding the panels twice; the conflict panel is
		// added only for three-way comparisons.
		removeSummaryPanels();

		final IActionBars actionBars = getActionBars();
		final IStatusLineManager slm = actionBars.getStatusLineManager();
		slm.add(lblDeleted);
		slm.add(lblAdded);
		slm.add(lblDifferent);
		if (threeWay)
			slm.add(lblConflict);

		actionBars.updateActionBars();
	}

	private Image createImage(final int typeAndDir) {
		// The colors are fetched before the cache lookup because they form part of the key; a
		// color change therefore yields a new key and a new image.
		final Color bg = dColor.colorFromRgb(DiffColor.getColor(typeAndDir, DiffPart.BG, false));
		final Color fg = dColor.colorFromRgb(DiffColor.getColor(typeAndDir, DiffPart.BORDER, false));

		// First, check the cache
		final ImageCacheKey key = new ImageCacheKey(typeAndDir, dColor, bg, fg);
		final ImageCacheValue value = imageCache.get(key);
		if (value != null)
			return value.retain();

		final Device device = dColor.device();
		final Image image = new Image(device, IMAGE_WIDTH, IMAGE_HEIGHT);
		final Rectangle rcImage = image.getBounds();
		final Color clrWhite = device.getSystemColor(SWT.COLOR_WHITE);
		final Color clrBorder = dColor.borderColorFromBgColor(bg);

		final GC gc = new GC(image);
		try {
			gc.setBackground(bg);
			gc.fillRectangle(rcImage);

			// Leaves a 3-pixel inset on each side: min(16, 12) − 6 = 6 pixels long.
			final int adornmentSize = Math.min(rcImage.width, rcImage.height) - 3 * 2; // width
																						// and
																						// height
																						// inset
																						// left
																						// and
																						// right
																						// and
																						// top
																						// and
																						// bottom

			final DiffType diffType = DiffType.fromValue(typeAndDir);
			switch (diffType) {
			case ADDED: {
				// White plus, drawn one pixel up and left of the border plus
				gc.setForeground(clrWhite);
				// Horizontal line. From center/left to center/right
				int x1 = (rcImage.width - adornmentSize) / 2 - 1;
				// Worked example: x1 = (16 − 6) / 2 − 1 = 4 and y1 = 5, so the white bar runs from
				// (4,5) to (10,5); the vertical bar runs from (7,2) to (7,8).
				int y1 = rcImage.height / 2 - 1;
				gc.drawLine(x1, y1, x1 + adornmentSize, y1);
				// Vertical line. From center/top to center/bottom
				int x2 = rcImage.width / 2 - 1;
				int y2 = (rcImage.height - adornmentSize) / 2 - 1;
				gc.drawLine(x2, y2, x2, y2 + adornmentSize);

				// 1 px offset border line.
				gc.setForeground(clrBorder);
				// Shifting every point by one pixel puts the border-colored copy of the plus at
				// (5,6)–(11,6) and (8,3)–(8,9), just below and right of the white one.
				++x1;
				++y1;
				++x2;
				++y2;
				gc.drawLine(x1, y1, x1 + adornmentSize, y1);
				gc.drawLine(x2, y2, x2, y2 + adornmentSize);
			}
				break;

			case DELETED: {
				// White minus
				gc.setForeground(clrWhite);
				// Horizontal line. From center/left to center/right
				int x1 = (rcImage.width - adornmentSize) / 2 - 1;
				int y1 = rcImage.height / 2 - 1;
				gc.drawLine(x1, y1, x1 + adornmentSize, y1);

				// 1 px offset border line.
				gc.setForeground(clrBorder);
				++x1;
				++y1;
				gc.drawLine(x1, y1, x1 + adornmentSize, y1);
			}
				break;

			default:
				break;
			}

			gc.setForeground(fg);
			// SWT's drawRectangle covers width + 1 pixels, so subtracting 1 keeps the frame inside
			// the 16×12 image.
			gc.drawRectangle(rcImage.x, rcImage.y, rcImage.width - 1, rcImage.height - 1);
		} finally {
			// The GC holds native resources, so it is disposed even if drawing throws.
			gc.dispose();
		}

		// The new entry starts at count 1, which belongs to the label that receives this image.
		imageCache.put(key, new ImageCacheValue(image));
		return image;
	}

	private StatusLineCLabelContribution createLabel(final int typeAndDir) {
		final Image image = createImage(typeAndDir);
		final StatusLineCLabelContribution item = new StatusLineCLabelContribution(
				getClass().getName() + "." + typeAndDir, getPanelTextWidth()) {
			@Override
			public void dispose() {
				// The image is read before super.dispose, and it is released through the cache
				// even when super.dispose throws, so the shared count stays correct.
				final Image currentImage = getImage();
				try {
					super.dispose();
				} finally {
					disposeImage(currentImage);
				}
			}
		};
		item.setText("0");
		item.setImage(image);
		return item;
	}

	@Override
	public void dispose() {
		try {
			// Panels leave the status line before their contributions are disposed, and the color
			// listener is removed before DiffColor is disposed.
			removeSummaryPanels();

			lblAdded.dispose();
			lblConflict.dispose();
			lblDeleted.dispose();
			lblDifferent.dispose();

			dColor.removeListener(onProperty);
			dColor.dispose();

			// Detaches the provider listener and clears the label action handlers.
			setProvider(null);

			actionBars = null;
		} finally {
			super.dispose();
		}
	}

	private void disposeImage(final Image image) {
		for (final Iterator<Map.Entry<ImageCacheKey, ImageCacheValue>> entryIt = imageCache.entrySet().iterator(); entryIt
				.hasNext();) {
			final ImageCacheValue value = entryIt.next().getValue();
			// Matches entries by image, so only the entry holding that Image is released; the
			// entry is removed once its count drops to zero.
			if (value.image.equals(image) && value.release() == null) {
				entryIt.remove();
				break;
			}
		}
	}

	private IActionBars getActionBars() {
		return actionBars;
	}

	/**
	 * Called from the constructor through createLabel, so a subclass override runs before that
	 * subclass's own fields are set.
	 */
	protected int getPanelTextWidth() {
		return PANEL_TEXT_WIDTH;
	}

	public IDiffSummaryProvider getProvider() {
		return dsap;
	}

	public void removeSummaryPanels() {
		final IActionBars actionBars = getActionBars();
		final IStatusLineManager slm = actionBars.getStatusLineManager();
		slm.remove(lblDeleted);
		slm.remove(lblAdded);
		slm.remove(lblDifferent);
		// Removes the conflict panel too, even when it was never added.
		slm.remove(lblConflict);

		actionBars.updateActionBars();
	}

	private void setActionHandlers(final IAction action) {
		lblAdded.setActionHandler(action);
		lblDeleted.setActionHandler(action);
		lblConflict.setActionHandler(action);
		lblDifferent.setActionHandler(action);
	}

	public void setProvider(final IDiffSummaryActionProvider provider) {
		// The identity check keeps a repeated call with the same provider from registering the
		// listener twice.
		if (dsap != provider) {
			if (dsap != null) {
				dsap.removePropertyChangeListener(onProperty);
				setActionHandlers(null);
			}
			dsap = provider;
			if (dsap != null) {
				dsap.addPropertyChangeListener(onProperty);
				// Pulls the current summary at once, so the panels do not keep old counts until
				// the next event arrives.
				updateSummary();
				setActionHandlers(dsap.getAction());
			}
		}
	}

	@SuppressWarnings("static-method")
	protected void showStatusLineText(final IStatusLineManager slManager) {
		slManager.setMessage("");
	}

	private void updateColors() {
		final StatusLineCLabelContribution[] contributions = { lblDifferent, lblAdded, lblDeleted, lblConflict };
		final int[] diffTypeAndDirections = { DiffType.DIFFERENT.value(), DiffType.ADDED.value(),
				DiffType.DELETED.value(), 12 };
		for (int contributionIx = 0; contributionIx < contributions.length; ++contributionIx) {
			final StatusLineCLabelContribution contribution = contributions[contributionIx];
			final Image oldImage = contribution.getImage();
			// The new image is fetched before the old one is released; if the colors did not
			// change, the cache hit raises the count to 2 and the release brings it back to 1, so
			// the shared image is not disposed.
			contribution.setImage(createImage(diffTypeAndDirections[contributionIx]));
			disposeImage(oldImage);
		}
	}

	protected void updatePanelTooltips(final String deletion, final String addition, final String diff,
			final String conflict) {
		final String one = String.valueOf(1);

		// The singular text is used only when the count string is exactly "1"; "0" and "2" both
		// take the plural form, and NLS.bind fills the count into the message.
		String message = deletion.equals(one) ? UIMsg.SummaryPanel_deletion : UIMsg.SummaryPanel_deletions;
		lblDeleted.setTooltip(NLS.bind(message, deletion));

		message = addition.equals(one) ? UIMsg.SummaryPanel_addition : UIMsg.SummaryPanel_additions;
		lblAdded.setTooltip(NLS.bind(message, addition));

		message = diff.equals(one) ? UIMsg.SummaryPanel_diff : UIMsg.SummaryPanel_diffs;
		lblDifferent.setTooltip(NLS.bind(message, diff));

		message = conflict.equals(one) ? UIMsg.SummaryPanel_conflict : UIMsg.SummaryPanel_conflicts;
		lblConflict.setTooltip(NLS.bind(message, conflict));
	}

	/**
	 * Called whenever the provider fires the SUMMARY property change.
	 */
	public void updateSummary() {
		// Requires a provider to be set. Only the first summary item is read, and a null or empty
		// list shows "0" in every panel.
		final IDiffSummary summary = dsap.getSummary();
		final List<IDiffSummaryItem> items = (summary == null) ? null : summary.getItems();

		String deleted;
		String added;
		String different;
		String conflicting;
		if (items != null && !items.isEmpty()) {
			final IDiffSummaryItem item = items.get(0);
			// Deleted, added and different values are expected to be present, since toString is
			// called on them directly; only a missing conflict value falls back to "0".
			deleted = item.getValue(DiffType.DELETED.toString()).toString();
			added = item.getValue(DiffType.ADDED.toString()).toString();
			different = item.getValue(DiffType.DIFFERENT.toString()).toString();
			final Object conflictingValue = item.getValue(DiffType.CONFLICTING.toString());
			conflicting = conflictingValue == null ? "0" : conflictingValue.toString();
		} else {
			deleted = added = different = conflicting = "0";
		}

		updateSummaryPanels(deleted, added, different, conflicting);
	}

	protected void updateSummaryPanels(final String deletion, final String addition, final String diff,
			final String conflict) {
		lblDeleted.setText(deletion);
		lblAdded.setText(addition);
		lblDifferent.setText(diff);
		lblConflict.setText(conflict);

		updatePanelTooltips(deletion, addition, diff, conflict);
	}
}
