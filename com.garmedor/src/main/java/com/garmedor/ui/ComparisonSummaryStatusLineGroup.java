package com.garmedor.ui;

import com.garmedor.DiffType;

import java.util.HashMap;
import java.util.Iterator;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

/**
 * Status line items for the comparison summary: one count label each for deleted, added, different
 * and conflicting items, each with a small colored icon.
 */
public class ComparisonSummaryStatusLineGroup extends ActionGroup {
	/**
	 * Shared by all instances and holds ImageCacheValue entries keyed by ImageCacheKey. Images are
	 * reference-counted, so every createSummaryImage call must be balanced by one releaseImage
	 * call.
	 */
	private static final Map imageCache = new HashMap();

	private IActionBars actionBars;

	final DiffColor diffColors;

	protected final StatusLineCLabelContribution labelAdded;
	protected final StatusLineCLabelContribution labelConflicting;
	protected final StatusLineCLabelContribution labelDeleted;
	protected final StatusLineCLabelContribution labelDifferent;

	private final IPropertyChangeListener listener = 
		new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				Object source = event.getSource();
				assert source != null : "Argument not valid.";
				// Events are told apart by source identity. A color change rebuilds the icons, and
				// a provider event only matters for the summary property.
				if (source == ComparisonSummaryStatusLineGroup.this.diffColors) {
					refreshImages();
				}
				else if (source == ComparisonSummaryStatusLineGroup.this.provider) {
					if (event.getProperty().equals(IComparisonSummaryProvider.COMPARISON_SUMMARY)) {
						updateSummary();
					}
				}
			}
		};
	
	protected IComparisonSummaryActionProvider provider;

	/**
	 * Create Status Line Items which display information about a Comparison Summary.
	 * 
	 * @param shell the Shell of this ActionGroup.
	 * @param actionBars the Action Bars of this ActionGroup.
	 */
	public ComparisonSummaryStatusLineGroup(Shell shell, IActionBars actionBars) {
		this.actionBars = actionBars;
		
		diffColors = DiffColor.getDiffColors(shell.getDisplay());
		diffColors.addListener(listener);

		labelDifferent = createLabel(DiffType.DIFFERENT.value());
		labelAdded = createLabel(DiffType.ADDED.value());
		labelDeleted = createLabel(DiffType.DELETED.value());
		// The value 12 must match the one used for the conflicting label in refreshImages, or a
		// color refresh would draw a different icon.
		labelConflicting = createLabel(12);
	}
	
	/**
	 * The panels are removed first, so calling this again never adds duplicates. The conflict
	 * panel is appended last, so it always sits at the right-hand end.
	 */
	public void addSummaryPanels(boolean showConflictPanel) {
		// First, remove the summary panels if they are present.
		removeSummaryPanels();
		IActionBars actionBars = getActionBars();
		IStatusLineManager statusLineManager = actionBars.getStatusLineManager();
		statusLineManager.add(labelDeleted);
		statusLineManager.add(labelAdded);
		statusLineManager.add(labelDifferent);
		if (showConflictPanel)
			statusLineManager.add(labelConflicting);
		actionBars.updateActionBars();

	}
	
	/**
	 * Create a SWT Image which will represent the type of differences available.
	 * 
	 * @param diffValue The int value representing the DiffType.
	 * @return The SWT Image, not to be disposed of by clients.
	 */
	private Image createSummaryImage(int diffValue) {
		// Get the colors of this value for the various parts of the diff
		final Color backgroundColor = diffColors.getColor(DiffColor
				.getColor(diffValue, DiffPart.BACKGROUND, false));
		final Color borderColor = diffColors.getColor(DiffColor
				.getColor(diffValue, DiffPart.BORDER, false));

		//See if there already exists such an image in the image cache
		ImageCacheKey imageCacheKey = new ImageCacheKey(diffValue, diffColors,
				backgroundColor, borderColor);
		// If there's already an image for this combination, return that
		ImageCacheValue imageCacheValue = (ImageCacheValue) imageCache
				.get(imageCacheKey);
		// On a cache hit the reference count goes up. The caller then owns one reference, just as
		// on a miss.
		if (imageCacheValue != null) {
			return imageCacheValue.retain();
		}

		// Create the image to be used
		final Device device = diffColors.getDevice();

		final Image image = new Image(device, 16, 12);
		final Rectangle ib = image.getBounds();
		final Color plusColor = device.getSystemColor(SWT.COLOR_WHITE);
		final Color plusLightColor = diffColors
				.getBorderColorFromBackgroundColor(backgroundColor);

		final GC gc = new GC(image);

		try {
			gc.setBackground(backgroundColor);
			gc.fillRectangle(ib);

			// For the 16x12 image, di = 12 - 6 = 6. For ADDED, the horizontal stroke runs from x 4
			// to 10 at y 5, and the vertical stroke runs from y 2 to 8 at x 7.
			final int di = Math.min(ib.width, ib.height) - 6;

			final DiffType diffType = DiffType.fromValue(diffValue);
			switch (diffType) {
			case ADDED: {
				final int x = (ib.width - di) / 2 - 1;
				final int y = ib.height / 2 - 1;
				gc.setForeground(plusColor);
				gc.drawLine(x, y, x + di, y);
				final int x1 = ib.width / 2 - 1;
				final int y1 = (ib.height - di) / 2 - 1;
				gc.drawLine(x1, y1, x1, y1 + di);

				// A second stroke one pixel down and right gives the white sign a shadow in the
				// border color derived from the background.
				gc.setForeground(plusLightColor);
				gc.drawLine(x + 1, y + 1, x + 1 + di, y + 1);
				gc.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 1 + di);
				break;
			}
			case DELETED: {
				final int x = (ib.width - di) / 2 - 1;
				final int y = ib.height / 2 - 1;
				gc.setForeground(plusColor);
				gc.drawLine(x, y, x + di, y);

				gc.setForeground(plusLightColor);
				gc.drawLine(x + 1, y + 1, x + 1 + di, y + 1);
				break;
			}
			// DIFFERENT and the conflicting value get no sign, only the fill and the border.
			default:
				break;
			}
			// The border is drawn last so it lies on top of the fill. The width and height are
			// reduced by 1 because drawRectangle covers width + 1 by height + 1 pixels.
			gc.setForeground(borderColor);
			gc.drawRectangle(ib.x, ib.y, ib.width - 1, ib.height - 1);
		} finally {
			gc.dispose();
		}
		// The first user is counted by the ImageCacheValue constructor, which starts at 1.
		imageCache.put(imageCacheKey, new ImageCacheValue(image));

		return image;
	}

	/**
	 * Create a status line label showing the count for the given diff type,
	 * releasing its cached image when disposed.
	 * 
	 * @param diffType The int value representing the DiffType.
	 * @return The new status line label.
	 */
	private StatusLineCLabelContribution createLabel(int diffType) {
		final Image image = createSummaryImage(diffType);

		// The id ends in the diff value, so each label id is distinct within one group.
		final StatusLineCLabelContribution label = new StatusLineCLabelContribution(
				getClass().getName() + "." + diffType,                             //$NON-NLS-1$
				getPanelTextWidth(), image) {

			public void dispose() {
				final Image current = getImage();
				try {
					super.dispose();
				}
				finally {
					// This runs in finally so the cache reference is dropped even if super.dispose
					// throws.
					releaseImage(current);
				}
			}

		};
		label.setText("0");                                                        //$NON-NLS-1$
		label.setImage(image);
		return label;
	}

	/** 
	 * @see org.eclipse.ui.actions.ActionGroup#dispose()
	 */
	public void dispose() {
		try {
			// The panels must come off the status line before the labels are disposed, and this
			// needs actionBars. Because actionBars is cleared below, removeSummaryPanels and
			// addSummaryPanels can't be used after dispose.
			removeSummaryPanels();
			labelAdded.dispose();
			labelConflicting.dispose();
			labelDeleted.dispose();
			labelDifferent.dispose();
			// The listener is detached before the colors are disposed, so no color event reaches
			// the refresh code afterwards.
			diffColors.removeListener(listener);
			diffColors.dispose();
			setProvider(null);
			actionBars = null;
		} finally {
			super.dispose();
		}
		
	}
	
	/**
	 * Release the image used somewhere so that it's ref count in the cache can be decreased or, 
	 * if no longer needed, be disposed of.
	 * 
	 * @param image The Image no longer in use by a client.
	 */
	private void releaseImage(Image image) {
		Iterator it = imageCache.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			ImageCacheValue value = (ImageCacheValue) entry.getValue();
			// Only the entry holding this exact image is affected. It leaves the cache only when
			// its last reference is released and the image is disposed.
			if (value.image.equals(image) && value.release() == null) {
				it.remove();
				break;
			}
		}
	}
	
	private IActionBars getActionBars() {
		return actionBars;
	}

	protected int getPanelTextWidth() {
		return 12;
	}

	public IComparisonSummaryProvider getProvider() {
		return provider;
	}

	/**
	 * This removes all four labels, including the conflict panel even when it was never added.
	 */
	public void removeSummaryPanels() {
		IActionBars actionBars = getActionBars();
		IStatusLineManager statusLineManager = actionBars.getStatusLineManager();
		statusLineManager.remove(labelDeleted);
		statusLineManager.remove(labelAdded);
		statusLineManager.remove(labelDifferent);
		statusLineManager.remove(labelConflicting);
		actionBars.updateActionBars();
	}

	private void setActionHandlers(IAction action) {
		labelAdded.setActionHandler(action);
		labelDeleted.setActionHandler(action);
		labelConflicting.setActionHandler(action);
		labelDifferent.setActionHandler(action);
	}

	/**
	 * Setting the same provider again does nothing. The old provider is detached before the new
	 * one gets the listener, the summary and the action handlers.
	 */
	public void setProvider(IComparisonSummaryActionProvider summaryProvider) {
		if (provider != summaryProvider) {
			if (provider != null) {
				provider.removePropertyChangeListener(listener);
				setActionHandlers(null);
			}
			provider = summaryProvider;
			if (provider != null) {
				provider.addPropertyChangeListener(listener);
				updateSummary();
				setActionHandlers(provider.getAction());
			}
		}
	}

	/**
	 * Refresh the images used to display summary information in the summary
	 * panels. This will normally follow a change in the DiffColor associated
	 * with this panel.
	 */
	final void refreshImages() {
		// This array and diffTypes are aligned by index.
		StatusLineCLabelContribution[] labels = { labelDifferent, labelAdded,
				labelDeleted, labelConflicting };
		int[] diffTypes = { DiffType.DIFFERENT.value(), DiffType.ADDED.value(),
				DiffType.DELETED.value(), 12 };
		for (int i = 0; i < labels.length; i++) {
			final StatusLineCLabelContribution label = labels[i];
			final Image oldImage = label.getImage();
			// The new image is acquired before the old one is released. When the colors map to the
			// same cache entry, its count therefore never reaches zero in between, and the label
			// never holds a disposed image.
			label.setImage(createSummaryImage(diffTypes[i]));
			releaseImage(oldImage);
		}
	}

	/**
	 * Update the tooltips associated with summary panels to reflect the number
	 * of differences in each category and the meaning of these differences.
	 * 
	 * @param del count of deleted items.
	 * @param add count of added items.
	 * @param dif count of different items.
	 * @param con count of conflicting items.
	 */
	protected void updatePanelTooltips(final String del, final String add,
			final String dif, final String con) 
	{
		// Only the exact text "1" picks the singular message, so "0" uses the plural form.
		final String one = String.valueOf(1);
		String key = del.equals(one) ? UIMessages.SummaryPanel_deletion : UIMessages.SummaryPanel_deletions;
		labelDeleted.setTooltip(NLS.bind(key, del));
		key = add.equals(one) ? UIMessages.SummaryPanel_addition : UIMessages.SummaryPanel_additions;
		labelAdded.setTooltip(NLS.bind(key, add));
		key = dif.equals(one) ? UIMessages.SummaryPanel_diff : UIMessages.SummaryPanel_diffs;
		labelDifferent.setTooltip(NLS.bind(key, dif));
		key = con.equals(one) ? UIMessages.SummaryPanel_conflict : UIMessages.SummaryPanel_conflicts;
		labelConflicting.setTooltip(NLS.bind(key, con));
	}


	/**
	 * Update the displayed information in the summary panels to reflect the
	 * current comparison summary provided by (this) provider.
	 */
	public void updateSummary() {
		// Get the contents of the current summary data.
		IComparisonSummary comparisonSummary = provider.getSummary();
		IComparisonSummaryItem[] summaryItems = (comparisonSummary == null) 
			? null : comparisonSummary.getItems();
		String del, add, dif, con;
		if (summaryItems == null || summaryItems.length <= 0) {
			// Default to no differences found.
			del = add = dif = con = "0"; //$NON-NLS-1$
		} else {
			// For the moment, we'll concentrate on one summary item, the first
			// one!
			IComparisonSummaryItem summaryItem = summaryItems[0];
			// These three values must be non-null. Only the conflicting value may be missing, and
			// then it shows as 0.
			del = summaryItem.getValue(ComparisonSummary.DELETED).toString();
			add = summaryItem.getValue(ComparisonSummary.ADDED).toString();
			dif = summaryItem.getValue(ComparisonSummary.DIFFERENT).toString();
			Object conv = summaryItem.getValue(ComparisonSummary.CONFLICTING);
			con = conv == null ? "0" : conv.toString();                                 //$NON-NLS-1$
		}
		
		updateSummaryPanels(del, add, dif, con);
	}

	/**
	 * Show the given counts in the summary panels on the display thread.
	 * 
	 * @param del count of deleted items.
	 * @param add count of added items.
	 * @param dif count of different items.
	 * @param con count of conflicting items.
	 */
	protected void updateSummaryPanels(final String del,
			final String add, final String dif, final String con) 
	{
		// The device is the shell's display, so the cast holds.
		Display display = (Display) diffColors.getDevice();
		// The labels are updated on the display thread, so summary events may come from any
		// thread.
		display.asyncExec(new Runnable() {
			public void run() {
				// This is checked when the runnable executes, because the provider may have been
				// cleared or the group disposed since it was queued.
				if (provider == null)
					return;
				labelDeleted.setText(del);
				labelAdded.setText(add);
				labelDifferent.setText(dif);
				labelConflicting.setText(con);
				updatePanelTooltips(del, add, dif, con);
			}
		});
	}

	/**
	 * Key for the shared summary image cache.
	 */
	static class ImageCacheKey {
		private final Color backgroundColor;

		private final DiffColor diffColors;

		private final Color borderColor;

		private final int diffValue;

		public ImageCacheKey(int diffValue, DiffColor colors, Color background,
				Color border) {
			this.diffValue = diffValue;
			this.diffColors = colors;
			this.backgroundColor = background;
			this.borderColor = border;
		}

		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj == null || !getClass().equals(obj.getClass()))
				return false;
			ImageCacheKey other = (ImageCacheKey) obj;
			if (diffValue == other.diffValue &&
					this.diffColors.equals(other.diffColors) &&
					backgroundColor.equals(other.backgroundColor) &&
					borderColor.equals(other.borderColor))
				return true;
			return false;
		}

		public int hashCode() {
			// The shifted sum only spreads the bits. Collisions are allowed because equals
			// compares every field.
			return diffValue + (diffColors.hashCode() << 8)
					+ (backgroundColor.hashCode() << 16)
					+ (borderColor.hashCode() << 24);
		}
	}

	/**
	 * The value part of an Image Cache, counts the use of the image so that it can
	 * be made global but disposed of only when not in more use.
	 * 
	 */
	static class ImageCacheValue {
		/**
		 * The Image being shared.
		 */
		Image image;
		/**
		 * The number of references to this image.
		 */
		private int refCount;

		/**
		 * Create a new Image Cache Value for the given Image.
		 * 
		 * @param image
		 *            The Image to be shared.
		 */
		public ImageCacheValue(Image image) {
			this.image = image;
			// The count starts at 1 for the caller that created the image.
			this.refCount = 1;
		}

		/**
		 * Release one use of this Image. If this is the last use of
		 * this image, it's disposed of.
		 * @return Null if this image has been disposed, an Image if still in use.
		 */
		public Image release() {
			// Release from this user
			refCount--;
			// Dispose of the image once no user is left
			if (refCount < 1) {
				try {
					// After disposal image is null and stays null, so retain then returns null
					// without counting.
					image.dispose();
				} finally {
					image = null;
				}
			}
			return image;
		}

		/**
		 * Register the use of the image.
		 * @return the image to be registered.
		 */
		public Image retain() {
			// A disposed entry is never revived.
			if (image != null)
				refCount++;
			return image;
		}
	}
}
