/*
 * Positions the merge viewer's children on each layout pass. It first shrinks the client area by a
 * fixed margin, places an optional message control across the top and subtracts the owner's
 * padding. It then picks one of three arrangements from the owner's orientation: stacked rows,
 * side-by-side columns, or a row around a center column. Each arrangement sets header, sash and
 * center bounds directly and builds three content rectangles, listed as ancestor, first and second
 * and read back through Role.index(). The shared layout(Rectangle, Rectangle[]) then places the
 * common scroll bar, the content areas and the bird's-eye strip. Split positions come from float
 * ratios stored as data on sash or center controls, and every size is read from the owner afresh
 * on each pass.
 */
package com.garmedor.ui;

import com.garmedor.InputType;
import com.garmedor.Role;
import com.norvabex.util.OSHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Layout for the merge viewer. The layout contains the following
 * control areas:
 * 
 * <pre>
 * &lt;orientation-specific header&gt;
 * &lt;three or two content areas in a single row, a center row or a center column&gt;
 * &lt;orientation-specific header&gt;
 * </pre>
 * 
 */
public class MergeLayout extends Layout {

	/**
	 * Horizontal spacing in pixels
	 */
	public static final int HORIZONTAL_SPACING = 10;
	/**
	 * Horizontal offset of the header controls in pixels
	 */
	public static final int HEADER_OFFSET = 4;

	/**
	 * Source of every control, size and setting this layout uses; no other state is kept between
	 * passes.
	 */
	protected final MergeViewer owner;

	/**
	 * Creates an instance of MergeLayout for the specified owner.
	 */
	public MergeLayout(final MergeViewer owner) {
		this.owner = owner;
	}

	/**
	 * Returns a fixed preferred size.
	 */
	@Override
	public Point computeSize(final Composite composite, final int wHint,
			final int hHint, final boolean flushCache) {
		// The width and height hints are ignored, so the parent has to give the composite its real
		// size.
		return new Point(100, 100);
	}

	/**
	 * Gets the height of the header, which should be the same for all
	 * headers.
	 */
	private int getHeaderHeight() {
		// The preferred height of the FIRST browse entry, computed with changed set to true, is
		// used as the height of every header row in all three arrangements.
		return this.owner.getBrowseEntryManager().getBrowseEntry(Role.FIRST)
				.computeSize(-1, -1, true).y;
	}

	/**
	 * Chooses the side for a content area's margin. FIRST is always LEFT. ANCESTOR is LEFT except
	 * in VERTICAL orientation, where 0 means neither side, so layoutContentArea hides its margin.
	 * SECOND is LEFT in HORIZONTAL and RIGHT otherwise.
	 */
	private int alignmentFor(final Role role) {
		if ((role == Role.FIRST)) {
			return SWT.LEFT;
		}
		if (role == Role.ANCESTOR) {
			return this.owner.getOrientation() == SWT.VERTICAL ? 0
					: SWT.LEFT;
		}
		return this.owner.getOrientation() == SWT.HORIZONTAL ? SWT.LEFT
				: SWT.RIGHT;
	}

	/**
	 * Reads the first element of a float[] stored under the vertical or horizontal split-ratio
	 * key. A null control, missing data or data of another type gives 0, which sizes the pane in
	 * front of the split to zero.
	 */
	private float splitRatio(final Control control, final int orientation) {
		if (control != null) {
			final Object ratio = control
					.getData(orientation == SWT.VERTICAL ? MergeSashProvider.V_SPLIT_RATIO
							: MergeSashProvider.H_SPLIT_RATIO);
			if (ratio instanceof float[]) {
				return ((float[]) ratio)[0];
			}
		}
		return 0;
	}

	/**
	 * Layout routine.
	 */
	@Override
	public void layout(final Composite composite, final boolean flushCache) {
		final Rectangle clientArea = composite.getClientArea();
		// A 10-pixel margin is kept on every side, so an 800x600 client area at 0,0 becomes
		// 780x580 at 10,10.
		clientArea.x += MergeLayout.HORIZONTAL_SPACING;
		clientArea.y += MergeLayout.HORIZONTAL_SPACING;
		clientArea.width -= MergeLayout.HORIZONTAL_SPACING * 2;
		clientArea.height -= MergeLayout.HORIZONTAL_SPACING * 2;

		final Control msgControl = this.owner.getMessageServiceControl();
		if ((msgControl != null) && !msgControl.isDisposed()) {
			// only show the message control when it has a visible size
			final Point size = msgControl.computeSize(clientArea.width, -1,
					flushCache);
			// The message control is shown only when its preferred size at the available width is
			// at least 1x1; otherwise it is hidden and takes no space.
			if ((size != null) && (size.x >= 1) && (size.y >= 1)) {
				// The message control is inset a further 3 pixels on the left and right.
				msgControl.setBounds(clientArea.x + 3, clientArea.y,
						clientArea.width - 6, size.y);
				msgControl.setVisible(true);
				// The content moves down past the message plus one spacing, so a 20-pixel message
				// shifts it by 30 and shortens it by 30.
				clientArea.y += size.y + MergeLayout.HORIZONTAL_SPACING;
				clientArea.height -= size.y + MergeLayout.HORIZONTAL_SPACING;
			} else {
				msgControl.setVisible(false);
			}
		}

		// The padding fields act as left, top, right and bottom insets, not as a position and
		// size.
		final Rectangle padding = this.owner.getControlPadding();
		clientArea.x += padding.x;
		clientArea.y += padding.y;
		clientArea.width -= padding.x + padding.width;
		clientArea.height -= padding.y + padding.height;
		// HORIZONTAL stacks the panes in rows, VERTICAL puts them side by side, and both flags
		// together give the center-column layout; any other value throws.
		switch (this.owner.getOrientation()) {
		case SWT.HORIZONTAL:
			this.layoutStacked(clientArea);
			break;
		case SWT.VERTICAL:
			this.layoutSideBySide(clientArea);
			break;
		case SWT.HORIZONTAL | SWT.VERTICAL:
			this.layoutCenterColumn(clientArea);
			break;
		default:
			throw new IllegalArgumentException("owner.orientation"); //$NON-NLS-1$
		}
	}

	/**
	 * The order matters. layoutCommonScrollBar may narrow the second rectangle before the content
	 * areas are placed, and the rectangle it returns positions the bird's-eye strip.
	 */
	protected void layout(final Rectangle parentRect,
			final Rectangle[] dims) {
		final Rectangle sbRect = this.layoutCommonScrollBar(parentRect, dims);
		this.layoutContentAreas(dims);
		this.layoutBirdsEye(parentRect, dims, sbRect);
		this.owner.updateCommonScrollBar();
	}

	/**
	 * Places a 12-pixel strip whose right edge lies at the right edge of parentRect plus the right
	 * padding. With the common scroll bar, its top follows the scroll bar's top, plus half the
	 * goto-button height except for text input on macOS, plus 3 pixels on macOS. In VERTICAL
	 * without the common bar, it follows the second area's top, one scroll bar width down.
	 * Otherwise it keeps the full parent height.
	 */
	private void layoutBirdsEye(final Rectangle parentRect,
			final Rectangle[] dims, final Rectangle sbRect) {
		final int sbWidth = this.owner.getCommonScrollBarWidth();
		final boolean commonScrollBar = this.owner.isCommonScrollBarVisible();
		final Rectangle centerRect = dims[Role.SECOND.index()];
		final Scrollable scrollable = this.owner.getCommonScrollable();
		final Control beControl = this.owner.getBirdsEye();
		int extension = 0;
		if (beControl != null) {
			final Rectangle padding = this.owner.getControlPadding();
			if (padding != null) {
				final Rectangle beRect = new Rectangle(parentRect.x
						+ parentRect.width + padding.width - 12, parentRect.y,
						12, parentRect.height);
				if (OSHelper.IS_MACOSX) {
					extension = 3;
				}
				final boolean isDiffText = this.owner.getInputType() == InputType.TEXT;
				if (commonScrollBar) {
					final int gotoHeight = this.owner.getGotoButtonsSize().y;
					if (isDiffText && OSHelper.IS_MACOSX) {
						beRect.y = sbRect.y + 0 + extension;
					} else {
						beRect.y = sbRect.y + gotoHeight / 2 + extension;
					}
					// The common scrollable's own children are laid out before its height is read
					// below.
					if (scrollable instanceof Composite) {
						((Composite) scrollable).layout();
					}
					// The strip is shortened by the goto buttons, two scroll bar widths and twice
					// the macOS extension, so a 400-pixel scrollable with 20-pixel buttons and
					// 15-pixel bars gives 350 off macOS.
					beRect.height = this.owner.getCommonScrollable().getBounds().height
							- gotoHeight
							- (2 * sbWidth)
							- (2 * extension);
				} else if (this.owner.getOrientation() == SWT.VERTICAL) {
					// The strip's top sits one scroll bar width below the second area's top.
					beRect.y = centerRect.y + sbWidth;
					beRect.height = centerRect.height - (3 * sbWidth) - extension;
				}
				beControl.setBounds(beRect);
				beControl.setVisible(true);
				beControl.redraw();
			} else {
				beControl.setVisible(false);
			}
		}
	}

	/**
	 * A hook for subclasses; by default it only applies the bounds and shows the control, and the
	 * index is not used.
	 */
	protected void layoutCenter(final int i, final Control c,
			final Rectangle c_r) {
		c.setBounds(c_r);
		c.setVisible(true);
	}

	/**
	 * A rectangle with zero or negative width or height hides the area and its margin. Otherwise a
	 * LEFT or RIGHT alignment takes a 3-pixel margin out of the rectangle's width. For example, a
	 * 100-wide rectangle at x=50 with LEFT gets its margin at 50, and the content moves to 53 with
	 * width 97. The rectangle is changed in place.
	 */
	protected void layoutContentArea(final Role role, final Rectangle rect) {
		final Margin m = this.owner.getMargin(role);
		final Control c = this.owner.getContentArea(role);
		if ((rect.width > 0) && (rect.height > 0)) {
			final Scrollable sc = this.owner.getContentAreaScrollable(role);
			boolean hasMargin = false;
			int mw = 0;
			final int alignment = this.alignmentFor(role);
			if (m != null) {
				mw = 3;
				hasMargin = ((alignment == SWT.LEFT) || (alignment == SWT.RIGHT))
						&& (mw > 0);
				m.setVisible(hasMargin);
			}
			if (hasMargin) {
				int sh = 0;
				if (sc != null) {
					// The trim height of an empty client area is the space taken by trimmings such
					// as a horizontal scroll bar, so the margin stops above it.
					sh = sc.computeTrim(0, 0, 0, 0).height;
				}
				rect.width -= mw;
				int x;
				if (alignment == SWT.LEFT) {
					x = rect.x;
					rect.x += mw;
				} else {
					// For RIGHT alignment the margin sits just past the narrowed content, at its
					// right edge.
					x = rect.x + rect.width;
				}
				m.setBounds(x, rect.y, mw, rect.height - sh);
			}
			if (c != null) {
				c.setBounds(rect.x, rect.y, rect.width, rect.height);
				// On Windows the content area is cast to Composite and laid out at once, so it
				// must be a Composite there.
				if (OSHelper.IS_WIN32) {
					((Composite) c).layout();
				}
				c.setVisible(true);
			}
		} else {
			if (m != null) {
				m.setVisible(false);
			}
			c.setVisible(false);
		}
	}

	protected void layoutContentAreas(final Rectangle[] dims) {
		// Every role is visited. In two-way mode the ancestor rectangle is empty, so the ancestor
		// area is hidden.
		for (final Role role : Role.values()) {
			this.layoutContentArea(role, dims[role.index()]);
		}
	}

	/**
	 * Builds these rows from top to bottom: the first header and area, a sash, the ancestor header
	 * and area with a second sash in three-way mode, then the second header and area. Center
	 * headers and centers are not used here and are hidden.
	 */
	private void layoutStacked(final Rectangle clientRect) {
		for (final Control control : this.owner.getCenterHeaders()) {
			control.setVisible(false);
		}
		for (final Control control : this.owner.getCenters()) {
			control.setVisible(false);
		}

		final int headerHeight = this.getHeaderHeight();
		// yessHeight is the height shared by the panes after the header rows; three-way mode
		// removes one more header and spacing.
		int yessHeight = clientRect.height - (2 * headerHeight)
				- MergeLayout.HORIZONTAL_SPACING;
		final boolean threeWay = this.owner.isThreeWay();
		final Control[] sashes = this.owner.getHorizontalSashes();
		// calculate sizes
		float ratio0 = 0, ratio1 = 0;
		int blue;
		int yellow;
		int red;
		if (threeWay) {
			yessHeight -= headerHeight + MergeLayout.HORIZONTAL_SPACING;
			ratio0 = this.splitRatio(sashes[1], SWT.VERTICAL);
			ratio1 = this.splitRatio(sashes[2], SWT.VERTICAL);
		} else {
			ratio0 = this.splitRatio(sashes[0], SWT.VERTICAL);
			ratio1 = 0;
		}
		// The ratios are cumulative positions. With yessHeight 500, ratio0 0.3 and ratio1 0.6, the
		// first area gets 150 and the ancestor area 300 - 150 = 150. In two-way mode yellow is not
		// used.
		blue = Math.round(yessHeight * ratio0);
		yellow = Math.round(yessHeight * ratio1) - blue;
		// blue = first
		// yellow = ancestor
		// red = second
		int top = clientRect.y;

		final BrowseEntryManager manager = this.owner.getBrowseEntryManager();
		manager.getBrowseEntry(Role.FIRST).setBounds(
				clientRect.x - MergeLayout.HEADER_OFFSET, top,
				clientRect.width + MergeLayout.HEADER_OFFSET, headerHeight);
		top += headerHeight;
		top += MergeLayout.HORIZONTAL_SPACING;

		final Rectangle blue_r = new Rectangle(clientRect.x, top,
				clientRect.width, blue);
		top += blue;
		top += MergeLayout.HORIZONTAL_SPACING;

		Rectangle ancestor_r;
		if (threeWay) {
			sashes[0].setVisible(false);
			// The sash fills the spacing gap just below the first area.
			sashes[1].setBounds(clientRect.x, top - MergeLayout.HORIZONTAL_SPACING,
					clientRect.width, MergeLayout.HORIZONTAL_SPACING);
			sashes[1].setVisible(true);
			manager.getBrowseEntry(Role.ANCESTOR).setBounds(
					clientRect.x - MergeLayout.HEADER_OFFSET, top,
					clientRect.width + MergeLayout.HEADER_OFFSET, headerHeight);
			manager.getBrowseEntry(Role.ANCESTOR).setVisible(true);
			top += headerHeight;
			top += MergeLayout.HORIZONTAL_SPACING;
			ancestor_r = new Rectangle(clientRect.x, top, clientRect.width,
					yellow);
			top += yellow;
			sashes[2].setBounds(clientRect.x, top, clientRect.width,
					MergeLayout.HORIZONTAL_SPACING);
			sashes[2].setVisible(true);
			top += MergeLayout.HORIZONTAL_SPACING;
		} else {
			sashes[2].setVisible(false);
			sashes[1].setVisible(false);
			sashes[0].setBounds(clientRect.x, top - MergeLayout.HORIZONTAL_SPACING,
					clientRect.width, MergeLayout.HORIZONTAL_SPACING);
			sashes[0].setVisible(true);
			manager.getBrowseEntry(Role.ANCESTOR).setVisible(false);
			// The empty rectangle makes layoutContentArea hide the ancestor area.
			ancestor_r = new Rectangle(0, 0, 0, 0);
		}

		manager.getBrowseEntry(Role.SECOND).setBounds(
				clientRect.x - MergeLayout.HEADER_OFFSET, top,
				clientRect.width + MergeLayout.HEADER_OFFSET, headerHeight);
		top += headerHeight;
		top += MergeLayout.HORIZONTAL_SPACING;
		// The second area takes whatever height is left, so rounding from the ratios ends up
		// there.
		red = clientRect.height - (top - clientRect.y);
		final Rectangle red_r = new Rectangle(clientRect.x, top,
				clientRect.width, red);
		top += red;

		this.layout(clientRect, new Rectangle[] { ancestor_r, blue_r, red_r });
	}

	/**
	 * Puts the ancestor header and area across the full width at the top in three-way mode. Below
	 * them, one header row and one content row hold the first area, the center control and the
	 * second area.
	 */
	private void layoutCenterColumn(final Rectangle clientRect) {
		final Control[] sashes = this.owner.getHorizontalSashes();
		sashes[2].setVisible(false);
		sashes[0].setVisible(false);

		final int headerHeight = this.getHeaderHeight();
		final int centerWidth = this.owner.getCenterWidth(0);
		final Control[] centers = this.owner.getCenters();
		// L-R sash pos
		final Control hsash = centers[0];
		// The width outside the center column is split by the stored ratio. A width of 800, a
		// center of 40 and a ratio of 0.5 give 380 on each side.
		final int hsplit = Math.round((clientRect.width - centerWidth)
				* this.splitRatio(hsash, SWT.HORIZONTAL));

		final int left = hsplit; // blue
		final int right = clientRect.width - hsplit - centerWidth; // red

		int hoffset = 0;
		int linkCenterY = 0;

		int vsplit;
		int centerHeight;
		final boolean threeWay = this.owner.isThreeWay();
		if (threeWay) {
			// The ancestor part is taken from the height left after two header rows. With 600
			// height, 20-pixel headers and a ratio of 0.4, vsplit is 224 and centerHeight is 560 -
			// 224 - 10 = 326. Subtracting the spacing below then leaves 214 for the ancestor area.
			vsplit = Math.round((clientRect.height - (2 * headerHeight))
					* this.splitRatio(sashes[1], SWT.VERTICAL));
			centerHeight = clientRect.height - (2 * headerHeight) - vsplit
					- MergeLayout.HORIZONTAL_SPACING;
		} else {
			vsplit = 0;
			centerHeight = clientRect.height - headerHeight;
		}

		int top = clientRect.y;

		final BrowseEntryManager manager = this.owner.getBrowseEntryManager();
		Rectangle ancestorBounds;
		if (threeWay) {
			manager.getBrowseEntry(Role.ANCESTOR).setBounds(
					clientRect.x - MergeLayout.HEADER_OFFSET, top,
					clientRect.width + MergeLayout.HEADER_OFFSET, headerHeight);
			manager.getBrowseEntry(Role.ANCESTOR).setVisible(true);
			top += headerHeight;
			top += MergeLayout.HORIZONTAL_SPACING;
			vsplit -= MergeLayout.HORIZONTAL_SPACING;

			ancestorBounds = new Rectangle(clientRect.x, top, clientRect.width,
					vsplit);
			top += vsplit;
			sashes[1].setBounds(clientRect.x, top, clientRect.width,
					MergeLayout.HORIZONTAL_SPACING);
			sashes[1].setVisible(true);
			top += MergeLayout.HORIZONTAL_SPACING;
		} else {
			manager.getBrowseEntry(Role.ANCESTOR).setVisible(false);
			sashes[1].setVisible(false);
			ancestorBounds = new Rectangle(0, 0, 0, 0);
		}

		manager.getBrowseEntry(Role.FIRST).getSize();

		final Control[] centerHeaders = this.owner.getCenterHeaders();
		// Only the header at index 0 is used; the others are hidden.
		for (int i = centerHeaders.length - 1; i >= 0; i--) {
			final Control center = centerHeaders[i];
			if (i == 0) {
				final Point size = center.computeSize(-1, headerHeight);
				int voffset = 0;
				// A center header wider than the column is centered over it. A 60-pixel header
				// over a 40-pixel column gives voffset 10, so the first header loses 10 pixels.
				// The second header starts 10 pixels later and is 10 pixels narrower.
				if (size.x <= centerWidth) {
					size.x = centerWidth;
				} else {
					voffset = (size.x - centerWidth) / 2;
				}
				manager.getBrowseEntry(Role.FIRST).setBounds(
						clientRect.x - MergeLayout.HEADER_OFFSET,
						top,
						left - voffset + MergeLayout.HEADER_OFFSET,
						headerHeight);
				center.setVisible(true);
				center.setBounds(clientRect.x + left - voffset, top, size.x,
						headerHeight);

				int centerX = clientRect.x - MergeLayout.HEADER_OFFSET + left
						+ centerWidth + (size.x - centerWidth - voffset);
				manager.getBrowseEntry(Role.SECOND).setBounds(
						centerX,
						top,
						right - (size.x - centerWidth - voffset)
								+ MergeLayout.HEADER_OFFSET, headerHeight);
			} else {
				center.setVisible(false);
			}
		}

		top += headerHeight;
		top += MergeLayout.HORIZONTAL_SPACING;
		// This spacing below the header row comes off the content height.
		centerHeight -= MergeLayout.HORIZONTAL_SPACING;

		hoffset = clientRect.x;

		// lcenter: First
		// rcenter: Second

		final Rectangle lcenter_r = new Rectangle(hoffset, top, left,
				centerHeight);
		hoffset += left;

		for (int i = centers.length - 1; i >= 0; i--) {
			final Control center = centers[i];
			// Missing or disposed center controls are skipped.
			if ((center == null) || center.isDisposed()) {
				continue;
			}
			if (i == 0) {
				this.layoutCenter(i, center, new Rectangle(hoffset, top,
						centerWidth, centerHeight));
				hoffset += centerWidth;
			} else {
				center.setVisible(false);
			}
		}

		final Rectangle rcenter_r = new Rectangle(hoffset, top, right,
				centerHeight);

		this.layout(clientRect,
				new Rectangle[] { ancestorBounds, lcenter_r, rcenter_r });
	}

	/**
	 * Places the common scrollable according to orientation and shows or hides it. Each content
	 * area's own vertical bar gets the opposite visibility. Returns null when the common bar is
	 * not visible.
	 */
	private Rectangle layoutCommonScrollBar(
			final Rectangle clientRect, final Rectangle[] dims) {
		Rectangle sbRect = null;

		final int orientation = this.owner.getOrientation();
		final Scrollable firstSc = this.owner
				.getContentAreaScrollable(Role.FIRST);
		// The height of the first area's horizontal bar, or 0 when the owner reports it hidden.
		final int hbarH = this.owner.isHScrollBarVisible(firstSc) ? firstSc
				.getHorizontalBar().getSize().y : 0;

		final boolean commonScrollBar = this.owner.isCommonScrollBarVisible();
		final Rectangle centerRect = dims[Role.SECOND.index()];
		final Scrollable commonSc = this.owner.getCommonScrollable();
		if (commonScrollBar) {
			sbRect = new Rectangle(0, 0, this.owner.getCommonScrollBarWidth(),
					0);

			if (orientation == (SWT.HORIZONTAL | SWT.VERTICAL)) {
				// In the center-column layout the bar sits inside the client area, over the second
				// area's right edge, and that rectangle in dims is narrowed in place.
				sbRect.x = clientRect.x + clientRect.width - sbRect.width;
				sbRect.y = centerRect.y;
				sbRect.height = centerRect.height;

				// adjust center area
				centerRect.width -= sbRect.width;

			} else if (orientation == SWT.VERTICAL) {
				sbRect.x = clientRect.x + clientRect.width;
				sbRect.y = centerRect.y;
				// Shortening by the horizontal bar height lines the common bar's bottom up with
				// the bottom of the first area's visible rows.
				sbRect.height = centerRect.height - hbarH;
			} else {
				sbRect.x = clientRect.x + clientRect.width;
				sbRect.y = clientRect.y;
				sbRect.height = clientRect.height;
			}
			commonSc.setBounds(sbRect);
		}
		commonSc.setVisible(commonScrollBar);

		final boolean threeWay = this.owner.isThreeWay();
		final boolean vbarVisible = !this.owner.isCommonScrollBarVisible();
		for (final Role role : Role.values()) {
			// The ancestor's vertical bar is only touched in three-way mode.
			if (threeWay || (role != Role.ANCESTOR)) {
				final Scrollable scrollable = this.owner
						.getContentAreaScrollable(role);
				final ScrollBar vbar = scrollable.getVerticalBar();
				if (vbar != null) {
					vbar.setVisible(vbarVisible);
				}
			}
		}
		return sbRect;
	}

	/**
	 * Lays out columns from left to right: the first area, then center 1, the ancestor and center
	 * 2 in three-way mode or center 0 in two-way mode, then the second area. A single header row
	 * runs above them and all sashes are hidden.
	 */
	private void layoutSideBySide(final Rectangle clientRect) {
		final Control[] sashes = this.owner.getHorizontalSashes();
		for (final Control sash : sashes) {
			sash.setVisible(false);
		}

		final int headerHeight = this.getHeaderHeight();
		final int height = clientRect.height - headerHeight
				- MergeLayout.HORIZONTAL_SPACING;
		final int[] centerWidth = new int[3];
		final boolean threeWay = this.owner.isThreeWay();
		final Control[] centers = this.owner.getCenters();
		int width = 0;
		float ratio0 = 0, ratio1 = 0;
		if (threeWay) {
			centerWidth[1] = this.owner.getCenterWidth(1);
			centerWidth[2] = this.owner.getCenterWidth(2);
			// Content columns share the width left after the center columns. A width of 900 with
			// two 30-pixel centers leaves 840; ratio0 0.33 gives 277, and ratio1 0.66 gives 554 -
			// 277 = 277 for the ancestor.
			width = clientRect.width - (centerWidth[1] + centerWidth[2]);

			ratio0 = this.splitRatio(centers[1], SWT.HORIZONTAL);
			ratio1 = this.splitRatio(centers[2], SWT.HORIZONTAL);
		} else {
			centerWidth[0] = this.owner.getCenterWidth(0);
			width = clientRect.width - centerWidth[0];

			ratio0 = this.splitRatio(centers[0], SWT.HORIZONTAL);
		}

		final int blue = Math.round(width * ratio0);
		final int yellow = Math.round(width * ratio1) - blue;

		int vertical = clientRect.x;
		final int top = clientRect.y;

		int hoffset = vertical;
		final int toffset = top + headerHeight
				+ MergeLayout.HORIZONTAL_SPACING;

		final Control[] centerHeaders = this.owner.getCenterHeaders();
		int headerWidth = 0;
		int hdelta = 0;
		// i picks the center header next to the first area. hdelta is half of that header's
		// overflow beyond its column, and the first header is shortened by it.
		int i = threeWay ? 1 : 0;
		headerWidth = centerHeaders[i].computeSize(-1, -1).x;
		if (headerWidth <= centerWidth[i]) {
			headerWidth = centerWidth[i];
		} else {
			hdelta = (headerWidth - centerWidth[i]) / 2;
		}

		final BrowseEntryManager manager = this.owner.getBrowseEntryManager();
		final Rectangle lbrowse_r = new Rectangle(vertical
				- MergeLayout.HEADER_OFFSET, top, blue - hdelta
				+ MergeLayout.HEADER_OFFSET, headerHeight);

		manager.getBrowseEntry(Role.FIRST).setBounds(lbrowse_r);

		final Rectangle lcontent_r = new Rectangle(vertical, toffset, blue,
				height);
		vertical += blue;
		hoffset = vertical;

		Rectangle acontent_r;
		if (threeWay) {
			// center
			centerHeaders[0].setVisible(false);
			centers[0].setVisible(false);

			// widget
			centerHeaders[1].setBounds(hoffset - hdelta, top, headerWidth,
					headerHeight);
			centerHeaders[1].setVisible(true);

			// render subclass
			this.layoutCenter(1, centers[1], new Rectangle(hoffset, toffset,
					centerWidth[1], height));

			hoffset += centerWidth[1];

			int headerWidth2 = centerHeaders[2].computeSize(-1, -1).x;
			int hdelta2 = 0;
			if (headerWidth2 <= centerWidth[2]) {
				headerWidth2 = centerWidth[2];
			} else {
				hdelta2 = (headerWidth2 - centerWidth[2]) / 2;
			}
			// The ancestor header starts after the right-hand overflow of center header 1, which
			// is headerWidth minus its column width minus hdelta. It is also narrowed by center
			// header 2's left overflow.
			manager.getBrowseEntry(Role.ANCESTOR).setBounds(
					hoffset + (headerWidth - centerWidth[i] - hdelta)
							- 2 * MergeLayout.HEADER_OFFSET,
					top,
					yellow - (headerWidth - centerWidth[i] - hdelta)
							- hdelta2 + MergeLayout.HEADER_OFFSET,
					headerHeight);
			manager.getBrowseEntry(Role.ANCESTOR).setVisible(true);
			acontent_r = new Rectangle(hoffset, toffset, yellow, height);

			hoffset += yellow;

			// From here on, i, headerWidth and hdelta describe the center header next to the
			// second area, which the second header below depends on.
			i = 2;
			headerWidth = headerWidth2;
			hdelta = hdelta2;
			centerHeaders[2].setBounds(hoffset - hdelta, top, headerWidth,
					headerHeight);
			centerHeaders[2].setVisible(true);

			// render subclass
			this.layoutCenter(2, centers[2], new Rectangle(hoffset, toffset,
					centerWidth[2], height));

			hoffset += centerWidth[2];
		} else {
			// center
			centerHeaders[1].setVisible(false);
			centers[1].setVisible(false);
			centerHeaders[2].setVisible(false);
			centers[2].setVisible(false);
			manager.getBrowseEntry(Role.ANCESTOR).setVisible(false);
			acontent_r = new Rectangle(0, 0, 0, 0);

			// widget
			centerHeaders[0].setBounds(hoffset - hdelta, top, headerWidth,
					headerHeight);
			centerHeaders[0].setVisible(true);

			// render subclass
			this.layoutCenter(0, centers[0], new Rectangle(hoffset, toffset,
					centerWidth[0], height));

			hoffset += centerWidth[0];
		}

		// The second column takes the remaining width, so rounding from the ratios lands there.
		final Rectangle rbrowse_r = new Rectangle(hoffset, top,
				clientRect.width - (hoffset - clientRect.x), headerHeight);
		// widget
		manager.getBrowseEntry(Role.SECOND).setBounds(
				hoffset + (headerWidth - centerWidth[i] - hdelta)
						- 2 * MergeLayout.HEADER_OFFSET + 1,
				top,
				rbrowse_r.width - (headerWidth - centerWidth[i] - hdelta)
						+ MergeLayout.HEADER_OFFSET, headerHeight);

		final Rectangle rcontent_r = new Rectangle(hoffset, toffset,
				clientRect.width - (hoffset - clientRect.x), height);
		hoffset += rcontent_r.width;

		this.layout(clientRect, new Rectangle[] { acontent_r, lcontent_r,
				rcontent_r });
	}
}
