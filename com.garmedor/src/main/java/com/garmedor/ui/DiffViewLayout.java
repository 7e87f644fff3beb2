/*
 * Positions the panes of a diff view inside its composite: a dashboard band on top, then one
 * content area per role (ONE, REF, TWO) with its margin, URI chooser, separating sashes, common
 * scroll bar and birds-eye strip. layout() shrinks the client area by the dashboard, the REF top
 * margin and the control padding, then picks a routine by orientation and two- or three-way mode.
 * Each non-empty routine turns sash split ratios into one rectangle per role and hands that map to
 * layoutAll. layoutAll must run layoutScrollBars first, because in mixed orientation it narrows
 * the ONE rectangle in place. initializeSplitRatios resets all sashes to default ratios.
 */
package com.garmedor.ui;

import static com.norvabex.ui.Direction.HORIZONTAL;
import static com.norvabex.ui.Direction.VERTICAL;

import com.garmedor.Relation;
import com.garmedor.script.Role;
import com.norvabex.util.OS;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffViewLayout extends Layout {

	/**
	 * Each URI chooser starts OFFSET_X pixels left of its pane and is widened by the same amount,
	 * so its right edge still lines up with the pane.
	 */
	public final static int OFFSET_X = 4, H_SPACE = 0;
	/**
	 * Gap between stacked elements; at zero every addition of it is a no-op, but the positions are
	 * written so a non-zero gap would still add up.
	 */
	private final static int V_SPACE = 0;

	private static final Logger LOG = LoggerFactory.getLogger(DiffViewLayout.class);

	/**
	 * Supplies every widget, sash and ratio used here; this class only sets their bounds and
	 * visibility.
	 */
	protected final DiffView dView;

	public DiffViewLayout(DiffView widget) {
		super();
		dView = widget;
	}


	//========================================
	// Override methods: Layout
	//========================================
	
	@Override
	public Point computeSize(
			Composite composite, 
			int wHint, int hHint, 
			boolean flushCache) {
		// Always reports 100x100 whatever the hints, so the parent gets no preferred size derived
		// from the panes' contents.
		return new Point(100, 100);
	}

	/**
	 * Horizontal orientation returns LEFT|RIGHT, which equals neither LEFT nor RIGHT alone, so
	 * layoutContentArea hides every margin. Any other orientation, mixed included, uses the
	 * vertical rules: in three-way ONE is LEFT, REF NONE and TWO RIGHT; in two-way ONE is RIGHT,
	 * REF LEFT and TWO NONE.
	 */
	private int getMarginAlignment(final Role role) {
		final boolean is3Way = dView.isThreeWay();

		if (dView.getOrientation() == SWT.HORIZONTAL) 
			return SWT.RIGHT | SWT.LEFT;

		if (role == Role.ONE)
			return is3Way ? SWT.LEFT : SWT.RIGHT;
		else if (role == Role.REF)
			return is3Way ? SWT.NONE : SWT.LEFT;
		else 
			return is3Way ? SWT.RIGHT : SWT.NONE;
	}

	/**
	 * Whichever sash is being dragged drives the layout: the content sash is checked first, then
	 * its top bar, which may be null. If neither is moving, the content sash's ratio is used.
	 */
	private double getSplitRatio(Relation rel) {
		Sash sash = dView.verticalSash(rel),
		     sashTop = dView.verticalSashTop(rel);

		if (sash.isMoving())
			return sash.getSplitRatio(HORIZONTAL);
		
		if (sashTop != null && sashTop.isMoving())
			return sashTop.getSplitRatio(HORIZONTAL);

		return sash.getSplitRatio(HORIZONTAL);
	}
	/**
	 * Ratios act as cumulative boundaries, not pane shares. layoutHorizontal3Way gives ONE
	 * height*ONE_REF and REF height*REF_TWO minus that, so 0.333 and 0.6665 give roughly equal
	 * thirds.
	 */
	private void initializeHorizontalSplitRatios(boolean noCommonAncestor, double splitRatio10) {
		dView.horizontalSash(Relation.REF_ONE).setSplitRatio(
				VERTICAL, splitRatio10);
		double splitRatio02 = (noCommonAncestor ? 0.5 : 0.333);
		dView.horizontalSash(Relation.ONE_REF).setSplitRatio(
				VERTICAL, splitRatio02);

		final double x02BestRatio = (noCommonAncestor ? 0.5 : 0.6665);

		dView.horizontalSash(Relation.REF_TWO).setSplitRatio(
				VERTICAL, x02BestRatio);
	}

	public void initializeSplitRatios() {
		// True only when the orientation is mixed (HORIZONTAL|VERTICAL); then every default split
		// is a half.
		boolean noAncestor = dView.isOrientation(SWT.HORIZONTAL | SWT.VERTICAL);
		
		double splitRatio10 = noAncestor ? 0.5 : 0.333; // 1:2 and 2:1 
		initializeVerticalSplitRatios(noAncestor, splitRatio10);
		initializeHorizontalSplitRatios(noAncestor, splitRatio10);
	}
	/**
	 * Each vertical sash and its top bar get the same ratio, so getSplitRatio returns the same
	 * value whichever one it reads.
	 */
	private void initializeVerticalSplitRatios(boolean noCommonAncestor,
			double splitRatio10) {

		dView.verticalSashTop(Relation.ONE_REF).setSplitRatio(
				HORIZONTAL, splitRatio10);
		dView.verticalSash(Relation.ONE_REF).setSplitRatio(
				HORIZONTAL, splitRatio10);

		// In vertical three-way this is where REF ends; in mixed orientation layoutMixed uses it
		// as ONE's share of the width.
		double leftBestRatio = noCommonAncestor ? 0.5 : 0.6665; // 1:2 and 2:1 

		dView.verticalSashTop(Relation.REF_TWO).setSplitRatio(
				HORIZONTAL, leftBestRatio);
		dView.verticalSash(Relation.REF_TWO).setSplitRatio(
				HORIZONTAL, leftBestRatio);

		// layoutVertical2Way reads the REF_ONE ratio for REF's width, so 0.5 splits the two panes
		// evenly.
		double ancestorOneRatio = 0.5;
		dView.verticalSashTop(Relation.REF_ONE).setSplitRatio(
				HORIZONTAL, ancestorOneRatio);
		dView.verticalSash(Relation.REF_ONE).setSplitRatio(
				HORIZONTAL, ancestorOneRatio);
	}
	
	
	/**
	 * This is the main method of the layout class. 
	 * It is called to layout the widgets that make up the DiffView. 
	 * This may be called because the widget has been resized, or something 
	 * has changed in the display and needs to be laid out again.
	 * 
	 * @param composite	 a composite widget to be laid out
	 * @param flushCache cached information about the layout of passed composite should be flushed
	 */

	@Override
	public void layout(final Composite composite, boolean flushCache) {
		final Rectangle rcClient = composite.getClientArea();
		// A copy, because the steps below shrink it; rcClient keeps the full width for the
		// dashboard.
		final Rectangle client = new Rectangle(rcClient.x, rcClient.y, rcClient.width, rcClient.height);
		
		// An empty client area has no width or height, so nothing is moved and all widgets keep
		// their last bounds.
		if (rcClient.isEmpty()) return;
		final Dashboard dashboard = dView.dashboard();
		Rectangle rcCenter = new Rectangle(0, 0, 0, 0);

		if (dashboard != null && !dashboard.isDisposed()) {
			final Control header = dashboard.getPanel(Dashboard.Panel.HEADER);
			// Height hint -1 (SWT.DEFAULT) asks for the header's natural height when wrapped to
			// the full width.
			int headerHeight = header.computeSize(rcClient.width, -1).y;
			if (dashboard.hasPanel(Dashboard.Panel.CENTER)) {
				Control panel = dashboard.getPanel(Dashboard.Panel.CENTER);
				headerHeight += panel.computeSize(rcClient.width, -1).y;
			}

			final int uriChooserHeight = dView.computeUriChooserHeight();
			// The dashboard band also reserves one URI chooser row.
			headerHeight += uriChooserHeight;
			
			dashboard.setBounds(new Rectangle(rcClient.x, rcClient.y, rcClient.width, headerHeight));
			dashboard.setVisible(true);
			
			final int vSpace = V_SPACE;
			
			// Content starts below the band and loses its height.
			client.y += headerHeight + vSpace;
			client.height -= headerHeight + vSpace;
		}

		// The REF area's top margin pushes all content down by the same amount.
		int top = dView.contentArea(Role.REF).marginTop();
		if (top != 0) {
			client.y += top;
			client.height -= top;
		}
		// Leave some space for the margins and decorations.
		Rectangle padding = dView.getControlPadding();
		// Padding is used as insets: x left, y top, width right, height bottom. Padding (2,3,4,5)
		// on an 800x600 client gives x+2, y+3, 794x592.
		client.x += padding.x;
		client.y += padding.y;
		client.width -= padding.x + padding.width;
		client.height -= padding.y + padding.height;

		final boolean threeWay = dView.isThreeWay();
		// Mixed orientation ignores the three-way flag; any other orientation value throws.
		switch (dView.getOrientation()) {
			case SWT.HORIZONTAL:
				if (threeWay) layoutHorizontal3Way(client);
				else layoutHorizontal2Way(client);
				break;

			case SWT.VERTICAL:
				if (threeWay) layoutVertical3Way(client);
				else layoutVertical2Way(client);
				break;

			case SWT.HORIZONTAL | SWT.VERTICAL:
				layoutMixed(client);
				break;

			default:
				throw new IllegalArgumentException("owner.orientation");
		}
	}
	

	//========================================
	// layout all
	//========================================

	/**
	 * Lays out the scroll bars, content areas and birds-eye view, then
	 * refreshes the dashboard and the common scroll bar.
	 */
	protected void layoutAll(Rectangle client, Map<Role, Rectangle> content) {	
		final Rectangle scrollBars = layoutScrollBars(client, content);//first! Its side-effect is needed by the rest of the layout

		// Content areas now see ONE's width after any narrowing for the common scroll bar.
		// scrollBars is null when that bar is hidden, and layoutBirdsEye only reads it when the
		// bar is visible.
		layoutContentAreas(content);
		layoutBirdsEye(client, content, scrollBars);
		// Dashboard and common scroll bar are refreshed last, once all pane bounds are final.
		dView.layoutDashboard();
		dView.updateCommonScrollBar();
	}

	/**
	 * The strip lies at the right edge of the client, shifted into the right padding by cp.width
	 * and back by BirdsEye.WIDTH. Vertically it follows the common scroll bar when that bar is
	 * shown, otherwise ONE's pane.
	 */
	private void layoutBirdsEye(Rectangle client, Map<Role, Rectangle> content, Rectangle scrollBars) {
		if (client.isEmpty()) return;

		// Zero when ONE shows no horizontal scroll bar.
		int commonHeight= (dView.contentArea(Role.ONE).isHScrollBarVisible()) 
				? dView.scrollable(Role.ONE).getHorizontalBar().getSize().y
				: 0;
		boolean isCS= dView.isCommonScrollBarVisible();

		Rectangle rcOne= content.get(Role.ONE);
		Scrollable commonScrollBar= dView.commonScrollable();
		Control birdsEye= dView.birdsEye();
		if (birdsEye != null) {
			final Rectangle cp = dView.getControlPadding();
			if (cp != null) {				
				Rectangle rcBirdsView = new Rectangle(
						client.x + client.width + cp.width - BirdsEye.WIDTH,
						client.y, 
						BirdsEye.WIDTH,
						client.height);

				Rectangle rcH= (isCS) ? scrollBars : rcOne;
				rcBirdsView.y= rcH.y + dView.commonScrollBarVerticalOffset();
				
				// The common scroll bar's bounds were set in layoutScrollBars, so its children can
				// be laid out now.
				if (commonScrollBar instanceof Composite) {
					((Composite)commonScrollBar).layout();
				}

				final int buttonSizePlusSpacer = dView.getGotoButtonsSize().y;

				// With the common bar, the strip stops buttonSizePlusSpacer+4 pixels short to
				// leave room for the goto buttons. Otherwise it stops above ONE's horizontal
				// scroll bar.
				rcBirdsView.height= rcH.height - (isCS ? (buttonSizePlusSpacer + 4) : commonHeight);
				
				// On Linux the strip is pushed right so it never starts left of rcH's right edge.
				if (OS.LINUX) rcBirdsView.x= Math.max(rcBirdsView.x, rcH.x + rcH.width);
	
				birdsEye.setBounds(rcBirdsView);
				birdsEye.setVisible(true);
			}
			else
				birdsEye.setVisible(false);
		}
	}
	
	// Places the control at the given bounds and shows it.
	protected void layoutCenter(Control control, Rectangle bounds) {
		control.setBounds(bounds);
		control.setVisible(true);
	}
	
	/**
	 * contentAreaBounds is changed in place when a margin is cut off, so the caller's map entry
	 * changes too. A zero or negative size hides the area and its margin; two-way passes (0,0,0,0)
	 * for TWO.
	 */
	protected void layoutContentArea(Role role, Rectangle contentAreaBounds) {
		Margin margin = dView.getMargin(role);
		ContentArea contentArea = dView.contentArea(role);
		
		if (contentAreaBounds.width <= 0 || contentAreaBounds.height <= 0) {
			if (margin != null) margin.setVisible(false);
			contentArea.setVisible(false);
			return;
		}

		Scrollable contentScrollable = dView.scrollable(role);

		/*
		 * Position and set the margin's bounds.
		 * Also adjust the client rectangle to no longer 
		 * include the margin. 
		 */
		boolean leftOrRightMargin = false;
		int marginWidth = 0, trimHeight = 0;

		final int alignment = getMarginAlignment(role);

		if (margin != null) {	
			// Fixed 3-pixel margin.
			marginWidth = 3;

			// Only a plain LEFT or RIGHT alignment shows the margin; NONE or LEFT|RIGHT hide it.
			leftOrRightMargin = (alignment == SWT.LEFT || alignment == SWT.RIGHT)
				&& marginWidth > 0;

			margin.setVisible(leftOrRightMargin);
		}

		if (leftOrRightMargin) {
			if (contentScrollable != null) {
				// Compute the trim of the text area, to determine 
				// its with border.
				trimHeight = contentScrollable.computeTrim(0, 0, 0, 0).height;
			}

			// For bounds x=100, width=300: LEFT puts the margin at 100 and the content at 103 with
			// width 297; RIGHT keeps content at 100, width 297, and puts the margin at 397.
			contentAreaBounds.width -= marginWidth;
			int marginX;
			if (alignment == SWT.LEFT) {
				marginX= contentAreaBounds.x;
				contentAreaBounds.x += marginWidth;
			}
			else
				marginX= contentAreaBounds.x + contentAreaBounds.width;

			margin.setBounds(marginX, contentAreaBounds.y, marginWidth, contentAreaBounds.height - trimHeight);
		}

		/*
		 * Position and set the content bounds.
		 */
		if (contentArea != null) {
			contentArea.setBounds(contentAreaBounds);
			// On Windows the content area is re-laid out right after its bounds change; the cast
			// requires it to be a Composite.
			if (OS.WIN) {
				((Composite) contentArea).layout();
			} 
			contentArea.setVisible(true);
		}
	}

	protected void layoutContentAreas(Map<Role, Rectangle> content) {
		// The map must hold a rectangle for every role Relation.roles returns, or
		// layoutContentArea fails reading a null width.
		for (Role sideName : Relation.roles(dView.isThreeWay())) {
			Rectangle rcArea= content.get(sideName);
			
			layoutContentArea(sideName, rcArea);
		}
	}
	
	

	//========================================
	// layout in horizontal orientation
	//========================================


	private void layoutHorizontal2Way(Rectangle client) {}

	/**
	 * Stacks ONE, REF and TWO top to bottom, each below its URI chooser row. For height 900 and
	 * chooser 30: hNonHeader=810, hOne=270, hRef=540-270=270, and TWO gets the remaining 270.
	 */
	private void layoutHorizontal3Way(Rectangle client) {
		/*
		 * Layout widgets for horizontal orientation.
		 */
		setControlVisibility(true, true);

		if (LOG.isInfoEnabled()) LOG.info("layoutHorizontal3Way() rcClient=" + client);

		final int topHeight = dView.computeUriChooserHeight();
		int heightTotal = client.height - 2 * topHeight - V_SPACE;

		Map<Relation, Sash> horizontalSashes = dView.horizontalSashes();
		
		int hNonHeader = heightTotal - (topHeight + V_SPACE);
		double splitRatio10= horizontalSashes.get(Relation.ONE_REF).getSplitRatio(VERTICAL);
		double splitRatio02= horizontalSashes.get(Relation.REF_TWO).getSplitRatio(VERTICAL);
		int hOne= (int) Math.round( hNonHeader * splitRatio10 );
		int hRef= (int) Math.round( hNonHeader * splitRatio02 ) - hOne;

		if (LOG.isInfoEnabled()) {
			LOG.info("hNonHeader=" + hNonHeader + "   splitRatio10=" + splitRatio10 + "   splitRatio02=" + splitRatio02);
			LOG.info("hOne=" + hOne + "   hRef=" + hRef);
		}

		int top= client.y;
		// Horizontal sashes get zero height here; only their positions move.
		final int sashHeight = 0;

		UriChooserBoss uriChooserBoss= dView.uriChooserBoss();

		Map<Role, Rectangle> rcs =  new EnumMap<Role, Rectangle>(Role.class);
		
		uriChooserBoss.uriChooser(Role.ONE).setBounds(client.x - OFFSET_X, top, client.width + OFFSET_X, topHeight);
		top += topHeight + V_SPACE;
		rcs.put(Role.ONE, new Rectangle(client.x, top, client.width, hOne));

		top += hOne + V_SPACE; // Margin.
		
		// No horizontal bar for the REF-ONE sash.
		horizontalSashes.get(Relation.REF_ONE).setVisible(false);
		
		horizontalSashes.get(Relation.ONE_REF).
			setBounds(client.x, top - sashHeight, client.width, sashHeight);
		horizontalSashes.get(Relation.ONE_REF).setVisible(true);
		
		uriChooserBoss.uriChooser(Role.REF).setBounds(
				client.x - OFFSET_X, top, client.width + OFFSET_X, topHeight);
		uriChooserBoss.uriChooser(Role.REF).setVisible(true);

		top += topHeight + V_SPACE;
		rcs.put(Role.REF, new Rectangle(client.x, top, client.width, hRef));

		top += hRef;
		horizontalSashes.get(Relation.REF_TWO).
			setBounds(client.x, top, client.width, sashHeight);
		horizontalSashes.get(Relation.REF_TWO).setVisible(true);
		
		top += sashHeight;

		uriChooserBoss.uriChooser(Role.TWO).setBounds(
				client.x - OFFSET_X, top, client.width + OFFSET_X, topHeight);

		top += topHeight + V_SPACE;
		// TWO takes whatever height is left, so any rounding error lands in TWO.
		int hTwo = client.height - (top - client.y);
		rcs.put(Role.TWO, 
				new Rectangle(client.x, top, client.width, hTwo));

		layoutAll(client, rcs);
	}

	/**
	 * ONE and TWO sit side by side at the top, split by the REF_TWO vertical sash; REF spans the
	 * full width below. For 1000x800, sash 4, chooser 30 and both ratios 0.5, ONE and TWO are 498
	 * wide, REF is 370 high and the upper panes are 370 high.
	 */
	private void layoutMixed(Rectangle client) {
		/*
		 * Layout widgets for mixed orientation. 
		 */
		Map<Relation, Sash> sashes = dView.horizontalSashes();
		sashes.get(Relation.REF_TWO).setVisible(false);
		sashes.get(Relation.REF_ONE).setVisible(false);
		
		final int height = dView.computeUriChooserHeight();	
		final int sashWidth = dView.getSashWidth();
		final int horizontalSash= 0;

		Map<Relation, Sash> vSashes = dView.verticalSashes();
		double splitRatio102 = vSashes.get(Relation.REF_TWO).getSplitRatio(HORIZONTAL);
		int widthOne = (int) Math.round((client.width - sashWidth) * splitRatio102);
		int widthTwo = (client.width - widthOne - sashWidth);
		
		int height7wide= 0, bottomMargin= 0;
		// The ONE_REF ratio marks the end of the upper panes, so its complement is REF's share of
		// the height.
		double splitRatio02 = 1.0 - sashes.get(Relation.ONE_REF).getSplitRatio(VERTICAL);
		height7wide = (int) Math.round( (client.height - 2 * height) * splitRatio02);
		int heightTotal = (client.height - 2 * height) - height7wide - bottomMargin;

		//======== Layout widgets.

		int top = client.y;

		UriChooserBoss uriChooserBoss = dView.uriChooserBoss();

		Map<Role, Rectangle> rcs =  new EnumMap<Role, Rectangle>(Role.class);

		Map<Relation, Control> topBars = dView.verticalSashTops();
		Iterator<Map.Entry<Relation, Control>> it = topBars.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Relation, Control> me = it.next();
			Control widget = me.getValue();
			if (me.getKey() == Relation.REF_TWO) {

				// The REF_TWO top bar takes its preferred width, at least sashWidth, centred on
				// the sash. Width 20 over sash 4 leaves 16: 8 is taken from ONE's chooser and 8
				// from TWO's; 17 would split 8 and 9.
				int requestedTopWidth = widget.computeSize(-1, height).x;
				if (requestedTopWidth <= sashWidth) {
					requestedTopWidth = sashWidth;
				}
				final int widthRef = requestedTopWidth;

				int extra4AlignmentOnOne= (widthRef > sashWidth) 
						? (widthRef - sashWidth) / 2
						: 0;
				int extra4AlignmentOnTwo= widthRef - sashWidth - extra4AlignmentOnOne;

				uriChooserBoss.uriChooser(Role.ONE).setBounds(
						client.x - OFFSET_X, 
						top, 
						widthOne - extra4AlignmentOnOne + OFFSET_X, 
						height);

				widget.setVisible(true);
				widget.setBounds(client.x + widthOne - extra4AlignmentOnOne, top, widthRef, height);

				uriChooserBoss.uriChooser(Role.TWO).setBounds(
						client.x - OFFSET_X + widthOne + sashWidth + extra4AlignmentOnTwo,
						top, 
						widthTwo - extra4AlignmentOnTwo + OFFSET_X, 
						height);
			}
			else
				widget.setVisible(false);
		}
		top += height + V_SPACE;

		top += V_SPACE; // Margin.

		heightTotal += V_SPACE; // Adjust for content margin.

		int xpos= client.x;

		rcs.put(Role.ONE, 
				new Rectangle(xpos, top, widthOne, heightTotal));
		xpos += widthOne;

		// Only the REF_TWO sash is shown between ONE and TWO; null or disposed sashes are skipped.
		for (Iterator<Map.Entry<Relation, Sash>> it2 = vSashes.entrySet().iterator(); it2.hasNext();)  {
			Map.Entry<Relation, Sash> me= it2.next();
			Control sash= me.getValue();
			if (sash == null || sash.isDisposed())
				continue;

			if (me.getKey() == Relation.REF_TWO) {
				layoutCenter(sash, 
						new Rectangle(xpos, top, sashWidth, heightTotal));
				xpos+= sashWidth;
			}
			else
				sash.setVisible(false);
		}
			
		rcs.put(Role.TWO, 
				new Rectangle(xpos, top, widthTwo, heightTotal));

		top += heightTotal;

		// Zero-height sash marking the boundary between the upper panes and REF.
		sashes.get(Relation.ONE_REF).setBounds(
				client.x, top, client.width, horizontalSash);
		sashes.get(Relation.ONE_REF).setVisible(true);

		top += horizontalSash;

		uriChooserBoss.uriChooser(Role.REF).setBounds(
				client.x - OFFSET_X, top, client.width + OFFSET_X, height);
		uriChooserBoss.uriChooser(Role.REF).setVisible(true);

		top += height + V_SPACE;

		top += V_SPACE; // Margin.

		// Layout center.
		rcs.put(Role.REF, 
				new Rectangle(client.x, top, client.width, height7wide));
		
		top += height7wide;
		layoutAll(client, rcs);
	}

	/**
	 * With the common bar: in mixed orientation it goes inside the client's right edge and ONE is
	 * narrowed by its width; in vertical it sits just right of the client, as tall as ONE minus
	 * ONE's horizontal bar; otherwise it spans the client's full height at its right. Returns null
	 * when hidden. commonScrollable must not be null.
	 */
	private Rectangle layoutScrollBars(Rectangle client, Map<Role, Rectangle> content) {

		int vOrientation = dView.getOrientation();
		int commonHeight = (dView.contentArea(Role.ONE).isHScrollBarVisible()) 
				? dView.scrollable(Role.ONE).getHorizontalBar().getSize().y
				: 0;
		boolean isCS= dView.isCommonScrollBarVisible();

		Rectangle rcOne= content.get(Role.ONE);
		Scrollable commonScrollBar= dView.commonScrollable();
		
		Rectangle rcs= null;
		if (isCS) {
			
			final int LONG_VERTICAL_COMMONSBAR_WIDTH= dView.commonScrollBarWidth();
			rcs= new Rectangle(0, rcOne.y, LONG_VERTICAL_COMMONSBAR_WIDTH, 0);
			
			if (vOrientation == (SWT.HORIZONTAL | SWT.VERTICAL)) {
				rcs.x= client.x + client.width - rcs.width;
				rcs.height= rcOne.height;

				rcOne.width -= rcs.width;
			}
			else if (vOrientation == SWT.VERTICAL) {
				rcs.x= client.x + client.width;
				rcs.height= rcOne.height - commonHeight;
			}
			else {
				rcs.x= client.x + client.width;
				rcs.y= client.y;
				rcs.height= client.height;
			}
			// On GTK the bar is at least 12 pixels wide.
			rcs.width= (OS.GTK) ? Math.max(12, rcs.width) : rcs.width;
			commonScrollBar.setBounds(rcs);
		}
		commonScrollBar.setVisible(isCS);

		boolean threeWay = dView.isThreeWay();

		// Per-pane vertical bars are shown only when the common bar is hidden.
		boolean visible = !dView.isCommonScrollBarVisible();
		for (Role sideName : Relation.roles(threeWay)) {
			// Each role in play must have a scrollable.
			ScrollBar vscrollbar = dView.scrollable(sideName).getVerticalBar();
			if (vscrollbar != null) {
				vscrollbar.setVisible(visible);
			}
		}
		return rcs;
	}


	//========================================
	// laying out in vertical orientation
	//========================================

	private void layoutVertical2Way(Rectangle client) {

		setControlVisibility(false, false);

		/*
		 * Compute the split ratio
		 */
		Map<Relation, Sash> sashes = dView.verticalSashes();

		// Everything except the sashes is the same height.
		int sashWidth = dView.getSashWidth();

		int widthTotal= (client.width - sashWidth);
		// Split ratio is for the REF pane relative to the window.
		int widthRef = (int) Math.round(widthTotal * getSplitRatio(Relation.REF_ONE));

		//======== Layout widgets.

		int xpos = client.x;

		int ypos= client.y;
		int height = client.height;

		Map<Relation, Control> topBars = dView.verticalSashTops();

		UriChooserBoss uriChooserBoss = dView.uriChooserBoss();
		Map<Role, Rectangle> rcs =  new EnumMap<Role, Rectangle>(Role.class);
		
		final int height2 = dView.computeUriChooserHeight();
		// Choosers are placed at y 0, not client.y, so they do not move with the content. With a
		// narrow sash, REF's chooser ends 5 pixels early and ONE's reaches only 3 instead of 8
		// pixels left.
		final int offset3Way = (sashWidth < 10) ? 5 : 0;  // when SASHWIDTH == 4 align URIChooser with Text-Pane
		uriChooserBoss.uriChooser(Role.REF).setBounds(
				new Rectangle(xpos, 
						0,
						widthRef - offset3Way, 
						height2));
		rcs.put(Role.REF, 
				new Rectangle(xpos, ypos, widthRef, height));

		xpos += widthRef;

		layoutCenter(topBars.get(Relation.REF_ONE), 
				new Rectangle(xpos + 2, 0, sashWidth, height2));
		layoutCenter(sashes.get(Relation.REF_ONE), 
				new Rectangle(xpos, ypos, sashWidth, height));

		xpos += sashWidth;

		int widthOne = (client.width - widthRef - sashWidth);
		
		final int offset2Way = 8;
		uriChooserBoss.uriChooser(Role.ONE).setBounds(
				new Rectangle(xpos - (offset2Way - offset3Way), 
						0,
						widthOne + (offset2Way - offset3Way), 
						height2));
		rcs.put(Role.ONE, 
				new Rectangle(xpos, ypos, widthOne, height));

		// A zero rectangle makes layoutContentArea hide TWO.
		rcs.put(Role.TWO, 
				new Rectangle(0, 0, 0, 0));

		layoutAll(client, rcs);
	}
	/**
	 * ONE, REF and TWO left to right with two sashes, using cumulative ratios. Width 908 with sash
	 * 4: widthTotal 900, ONE 300, REF 600-300=300, and TWO gets the remaining 300.
	 */
	private void layoutVertical3Way(Rectangle client) {
		/*
		 * Layout widgets for vertical orientation.
		 */

		setControlVisibility(false, true);

		/*
		 * Compute the split ratio
		 */
		Map<Relation, Sash> sashes = dView.verticalSashes();

		// Everything except the sashes is the same height.
		final int sashWidth = dView.getSashWidth();

		int widthTotal= (client.width - sashWidth - sashWidth);
		final double splitRatio10 = getSplitRatio(Relation.ONE_REF);
		final double splitRatio02 = getSplitRatio(Relation.REF_TWO);
		
		int widthOne= (int) Math.round(widthTotal * splitRatio10);
		int widthRef= (int) Math.round(widthTotal * splitRatio02) - widthOne;

		//======== Layout widgets.

		int xpos= client.x;

		final int height2 = dView.computeUriChooserHeight();
		int ypos= client.y;
		int height= client.height;

		Map<Relation, Control> topBars = dView.verticalSashTops();

		UriChooserBoss uriChooserBoss = dView.uriChooserBoss();
		Map<Role, Rectangle> rcs =  new EnumMap<Role, Rectangle>(Role.class);
		
		uriChooserBoss.uriChooser(Role.ONE).setBounds(
				new Rectangle(xpos, 
						0,
						widthOne, 
						height2));
		rcs.put(Role.ONE, 
				new Rectangle(xpos, ypos, widthOne, height));

		xpos += widthOne;

		layoutCenter(topBars.get(Relation.ONE_REF), new Rectangle(xpos, 0, sashWidth, height2));
		layoutCenter(sashes.get(Relation.ONE_REF), new Rectangle(xpos, ypos, sashWidth, height));

		xpos += sashWidth;

		uriChooserBoss.uriChooser(Role.REF).setBounds(
				new Rectangle(xpos - 8, 0, widthRef + 8, height2));
		rcs.put(Role.REF, 
				new Rectangle(xpos, ypos, widthRef, height));

		xpos += widthRef;

		topBars.get(Relation.REF_TWO).setBounds(xpos, 0, sashWidth, height2);
		topBars.get(Relation.REF_TWO).setVisible(true);
		layoutCenter(sashes.get(Relation.REF_TWO), new Rectangle(xpos, ypos, sashWidth, height));

		xpos += sashWidth;

		int widthTwo = (client.width - (xpos - client.x));
		uriChooserBoss.uriChooser(Role.TWO).setBounds(
				new Rectangle(xpos - 8, 0, widthTwo + 8, height2));
		rcs.put(Role.TWO, 
				new Rectangle(xpos, ypos, widthTwo, height));

		layoutAll(client, rcs);
	}


	/**
	 * TWO's chooser follows visibility2Way, which callers pass as true for three-way. Horizontal
	 * hides every vertical sash and top bar and shows ONE_REF and REF_TWO. Otherwise all
	 * horizontal sashes are hidden and vertical REF_ONE is shown for two-way, or ONE_REF and
	 * REF_TWO for three-way. Mixed orientation does not call this method.
	 */
	private void setControlVisibility(boolean horizontal, boolean visibility2Way) {
		dView.uriChooserBoss().uriChooser(Role.TWO).setVisible(visibility2Way);
		
		if (horizontal) {
			// remove widgets not needed in horizontal orientation
			for (Control control : dView.verticalSashTops().values()) {
				control.setVisible(false);
			}
			for (Control control : dView.verticalSashes().values()) {
				control.setVisible(false);
			}
			
			// show sashes needed in horizontal orientation
			Map<Relation, Sash> horizontalSashes = dView.horizontalSashes();
			horizontalSashes.get(Relation.ONE_REF).setVisible(visibility2Way);
			horizontalSashes.get(Relation.REF_TWO).setVisible(visibility2Way);
		} 
		else {
			// remove widgets not needed in vertical orientation.
			for (Control control : dView.horizontalSashes().values())
				control.setVisible(false);

			Map<Relation, Sash> verticalSashes= dView.verticalSashes();
			verticalSashes.get(Relation.REF_ONE).setVisible(!visibility2Way);
			verticalSashes.get(Relation.ONE_REF).setVisible(visibility2Way);
			verticalSashes.get(Relation.REF_TWO).setVisible(visibility2Way);
		}
	}

}
