/*
 * Lays out a comparison view's widgets inside its composite: an optional dashboard strip at the
 * top, then one content area per role (ONE, REF, TWO) with URI choosers, sashes, margins,
 * scroll-bars and a bird's-eye strip. The work runs through layout(), which shrinks the client
 * rectangle for the bottom inset, dashboard, REF top margin and control padding. It then
 * dispatches on the view's orientation and two/three-way mode to one of the layoutXxx methods.
 * Each of those sizes its areas from the sashes' split ratios into a Role-to-Rectangle map and
 * hands it to layoutAll. layoutAll places the scroll-bars first, then the content areas and
 * bird's-eye strip, so the split ratios must be set, for example by initializeSplitRatios, before
 * layout runs.
 */
package com.garmedor.ui;

import com.garmedor.Relation;
import com.garmedor.script.Role;
import com.norvabex.ui.Direction;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

public class DeltaViewLayout extends Layout {
    /**
     * URI choosers are moved this many pixels left and widened by the same amount, so they start
     * left of the content's x but keep its right edge.
     */
    public static final int OFFSET_X          = 4;

    // Spacing between header and content
    public static final int H_SPACE        = 0;
    /**
     * Vertical gap between dashboard, content and bottom inset; at 0, every subtraction that uses
     * it takes nothing away.
     */
    private static final int V_SPACE       = 0;

    /**
     * Used only for info-level tracing of the stacked three-way layout.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DeltaViewLayout.class);

    //-------------------------------------------------------------------------

    protected final DeltaView dView;

    //-------------------------------------------------------------------------

    public DeltaViewLayout(DeltaView dView) {
        this.dView = dView;
    }

    //-------------------------------------------------------------------------

    // Note: computeSize() is an internal detail.
    @Override
    public Point computeSize(Composite composite, int wHint, int hHint,
            boolean flushCache) {
        // Returns a fixed 100x100 whatever the hints or cache flag; the real placement is done
        // entirely in layout().
        return new Point(100, 100);
    }

    // Note: computeDashboardHeight() is an internal detail.
    protected int computeDashboardHeight(Dashboard dashboard, int clientWidth) {
        // The header panel is always measured, with the width fixed to the client width so only
        // the height is free.
        int height = dashboard.getPanel(Dashboard.Panel.HEADER)
                .computeSize(clientWidth, SWT.DEFAULT).y;
        // The centre panel is added only if the dashboard has one.
        if (dashboard.hasPanel(Dashboard.Panel.CENTER))
            height += dashboard.getPanel(Dashboard.Panel.CENTER)
                    .computeSize(clientWidth, SWT.DEFAULT).y;
        // Room for one URI chooser row is always reserved inside the dashboard height.
        height += dView.computeUriChooserHeight();
        // The workflow panel counts only if it takes part in layout; see
        // layoutParticipatingHeight.
        if (dashboard.hasPanel(Dashboard.Panel.WORKFLOW))
            height += layoutParticipatingHeight(dashboard.getPanel(Dashboard.Panel.WORKFLOW), clientWidth);
        return height;
    }

    protected static int layoutParticipatingHeight(Composite panel, int clientWidth) {
        // A null or disposed panel contributes no height.
        if (panel == null || panel.isDisposed())
            return 0;
        Object data = panel.getLayoutData();
        // A panel whose GridData excludes it from layout adds nothing, matching how a GridLayout
        // would skip it.
        if (data instanceof GridData && ((GridData) data).exclude)
            return 0;
        // Hidden panels also add no height.
        if (!panel.getVisible())
            return 0;
        // Measured at the given width with a free height, so wrapping content reports its wrapped
        // height.
        return panel.computeSize(clientWidth, SWT.DEFAULT).y;
    }

    //-------------------------------------------------------------------------

    /**
     * Helper for getting the margin alignment for the given role.
     * <p>
     * Return value is SWT.LEFT or SWT.RIGHT for a visible margin bar, zero if no
     * margin bar is to display, or SWT.LEFT | SWT.RIGHT for horizontal orientation
     * (which also displays no bar).
     */
    private int getMarginAlignment(Role role) {
        // The result works as a small table: horizontal (stacked) gives LEFT|RIGHT (no bar);
        // two-way gives ONE→RIGHT, REF→LEFT, TWO→0; three-way gives ONE→LEFT, REF→0, TWO→RIGHT.
        boolean threeWay = dView.isThreeWay();
        int orientation = dView.getOrientation();

        // Checked first, so in horizontal orientation no role gets a margin bar.
        if(orientation == SWT.HORIZONTAL) {
            return SWT.LEFT | SWT.RIGHT;
        }

        // ONE has its bar on the left in three-way and on the right in two-way.
        if(role == Role.ONE) { // left
            return threeWay ? SWT.LEFT : SWT.RIGHT;
        }

        else if(role == Role.REF) { // center
            // REF has no bar in three-way and a left bar in two-way.
            return threeWay ? 0 : SWT.LEFT;
        }

        else { // right
            // Any other role (TWO) gets a right bar in three-way and none in two-way, where its
            // area is empty anyway.
            return threeWay ? SWT.RIGHT : 0;
        }
    }

    //-------------------------------------------------------------------------

    private double getSplitRatio(Relation relation) {
        // Reads the horizontal split ratio for a relation, preferring whichever of its two
        // vertical sashes (body or top header) is being dragged, so the areas follow the drag
        // live.
        Sash center = dView.verticalSash(relation);
        // The body sash wins when both are moving.
        if (center.isMoving())
            return center.getSplitRatio(Direction.HORIZONTAL);
        // The top sash may be null; it is then skipped.
        Sash top = dView.verticalSashTop(relation);
        if (top != null  &&  top.isMoving())
            return top.getSplitRatio(Direction.HORIZONTAL);
        // With neither sash moving, the body sash's ratio is used.
        return center.getSplitRatio(Direction.HORIZONTAL);
    }

    //-------------------------------------------------------------------------

    /**
     * Helper for establishing the initial split ratios on the sash patterns.
     */
    private void initializeHorizontalSplitRatios(
                            boolean mixedLayout,
                            double hSplitRatio)
    {
        Sash sash;

        // Reference vs. one
        sash = dView.horizontalSash(Relation.REF_ONE);
        // In the non-mixed case the two-way stacked sash sits at one third (0.333); in mixed
        // layouts at one half.
        sash.setSplitRatio(Direction.VERTICAL, hSplitRatio);

        // One vs. reference
        double vSplitRatio = (mixedLayout) ? .5 : .333;
        // The two three-way stacked sashes go at 0.333 and 0.6665, giving three roughly equal
        // bands; mixed uses 0.5 for both.
        sash = dView.horizontalSash(Relation.ONE_REF);
        sash.setSplitRatio(Direction.VERTICAL, vSplitRatio);

        // Reference vs. two
        vSplitRatio = (mixedLayout) ? .5 : .6665;
        sash = dView.horizontalSash(Relation.REF_TWO);
        sash.setSplitRatio(Direction.VERTICAL, vSplitRatio);
    }

    /**
     * Set the initial split ratios on the horizontal and vertical sash patterns.
     */
    public void initializeSplitRatios() {
        // Mixed means the orientation value is exactly HORIZONTAL|VERTICAL; only that case
        // switches every ratio to 0.5.
        boolean mixedLayout = dView.isOrientation(SWT.HORIZONTAL | SWT.VERTICAL);
        // The same ratio is passed on to both helpers as their starting value.
        double hSplitRatio = (mixedLayout) ? .5 : .333;

        // Both sets are written each time, whatever the current orientation, so switching
        // orientation later finds ratios already set.
        initializeHorizontalSplitRatios(mixedLayout, hSplitRatio);
        initializeVerticalSplitRatios(mixedLayout, hSplitRatio);
    }

    private void initializeVerticalSplitRatios(
                boolean mixedLayout,
                double hSplitRatio)
    {
        Sash sash;

        // One vs. reference
        sash = dView.verticalSashTop(Relation.ONE_REF);
        // Each relation's header sash and body sash are given the same ratio so the headers line
        // up with the columns below.
        sash.setSplitRatio(Direction.HORIZONTAL, hSplitRatio);
        sash = dView.verticalSash(Relation.ONE_REF);
        sash.setSplitRatio(Direction.HORIZONTAL, hSplitRatio);

        // Reference vs. two
        hSplitRatio = (mixedLayout) ? .5 : .6665;
        // REF_TWO goes at about two thirds (0.6665), so with ONE_REF at 0.333 three columns are
        // roughly equal.
        sash = dView.verticalSashTop(Relation.REF_TWO);
        sash.setSplitRatio(Direction.HORIZONTAL, hSplitRatio);
        sash = dView.verticalSash(Relation.REF_TWO);
        sash.setSplitRatio(Direction.HORIZONTAL, hSplitRatio);

        // Reference vs. one
        hSplitRatio = .5;
        // The two-way pair is always split in half here, even when the stacked REF_ONE sash starts
        // at one third.
        sash = dView.verticalSashTop(Relation.REF_ONE);
        sash.setSplitRatio(Direction.HORIZONTAL, hSplitRatio);

        sash = dView.verticalSash(Relation.REF_ONE);
        sash.setSplitRatio(Direction.HORIZONTAL, hSplitRatio);
    }

    //-------------------------------------------------------------------------

    /**
     * Answer how much space to reserve at the bottom of the view for some special
     * extra widget. Answer zero if not desired.
     */
    protected int computeBottomInset(int clientWidth) {
        // The base class reserves nothing; layout() calls layoutBottomInset only when this returns
        // a positive value.
        return 0;
    }

    /**
     * Receives the strip at the bottom of the full client area, of the height returned by
     * computeBottomInset.
     */
    protected void layoutBottomInset(Rectangle rcInset) {
        // no-op
    }

    //-------------------------------------------------------------------------

    // Note: layout() is an internal detail.
    @Override
    public void layout(Composite composite, boolean flushCache) {
        // The client area is copied twice: rcClient is cut only for the bottom inset and the
        // dashboard's width, and rcContent is cut further for everything else.
        Rectangle rcFullClient = composite.getClientArea();
        Rectangle rcClient = new Rectangle(
                rcFullClient.x, rcFullClient.y, rcFullClient.width, rcFullClient.height);
        Rectangle rcContent = new Rectangle(
                rcClient.x, rcClient.y, rcClient.width, rcClient.height);

        // An empty client area stops layout before any control is moved or computeBottomInset is
        // called.
        if (rcFullClient.isEmpty())
            return;  // nothing to lay out

        // E.g. a 600-pixel-high client with an inset of 30 leaves 570 for dashboard and content;
        // the inset strip is then placed at y + 570, 30 high.
        int bottomInset = computeBottomInset(rcFullClient.width);
        if (bottomInset > 0) {
          // Both rectangles lose the inset, so the dashboard is also measured against the reduced
          // area.
          rcClient.height -= bottomInset + V_SPACE;
          rcContent.height -= bottomInset + V_SPACE;
        }

        Dashboard dashboard = dView.dashboard();
        Rectangle rcDashboard = new Rectangle(0, 0, 0, 0);
        // With no dashboard, or a disposed one, rcDashboard stays empty and the content keeps the
        // full top.
        if (dashboard != null  &&  !dashboard.isDisposed()) {
            // The dashboard's height comes from its panels at the current client width; see
            // computeDashboardHeight.
            int height = computeDashboardHeight(dashboard, rcClient.width);
            rcDashboard = new Rectangle(rcClient.x, rcClient.y, rcClient.width, height);
            dashboard.setBounds(rcDashboard);
            dashboard.setVisible(true);

            // Reduce the content area to accommodate the dashboard
            rcContent.y += height + V_SPACE;
            // The content area starts below the dashboard and loses its height, e.g. a 570-pixel
            // client with a 90-pixel dashboard leaves 480.
            rcContent.height -= (height + V_SPACE);
        }

        // The reference content area may request a top margin.
        int marginTop = dView.contentArea(Role.REF).marginTop();
        // Only the REF area's margin is consulted, and it moves the content of every role down.
        if (marginTop != 0) {
            rcContent.y += marginTop;
            rcContent.height -= marginTop;
        }

        // The padding rectangle is used as four insets: x and y for left and top, width and height
        // for right and bottom.
        Rectangle rcPadding = dView.getControlPadding();
        rcContent.x += rcPadding.x;
        rcContent.y += rcPadding.y;
        rcContent.width -= (rcPadding.x + rcPadding.width);
        rcContent.height -= (rcPadding.y + rcPadding.height);

        boolean threeWay = dView.isThreeWay();

        // The mixed case handles two- and three-way itself; only the pure orientations branch on
        // threeWay.
        switch (dView.getOrientation()) {
            case SWT.HORIZONTAL:
                if (threeWay)
                    layoutHorizontal3Way(rcContent);
                else
                    layoutHorizontal2Way(rcContent);
                break;

            case SWT.VERTICAL:
                if (threeWay)
                    layoutVertical3Way(rcContent);
                else
                    layoutVertical2Way(rcContent);
                break;

            case SWT.HORIZONTAL | SWT.VERTICAL: // mixed
                layoutMixed(rcContent);
                break;

            default:
                // Any orientation other than the three handled values is rejected, after dashboard
                // and padding have already been placed.
                throw new IllegalArgumentException("owner.orientation");
        }

        // The inset strip is placed last, from the full client area, so padding and dashboard do
        // not affect it.
        if (bottomInset > 0)
            layoutBottomInset(new Rectangle(rcFullClient.x,
                    rcFullClient.y + rcFullClient.height - bottomInset,
                    rcFullClient.width, bottomInset));
    }

    //-------------------------------------------------------------------------

    protected void layoutAll(Rectangle rcClient, Map<Role, Rectangle> rcAreas)
    {
        // The scrollbars go first because layoutScrollBars shrinks the TWO area in mixed mode, and
        // the content areas and bird's-eye view must use the reduced rectangle.
        Rectangle rcCommonSB = layoutScrollBars(rcClient, rcAreas);
        // Each content area is placed from the map, possibly reduced above by the common
        // scroll-bar.
        layoutContentAreas(rcAreas);
        layoutBirdsEye(rcClient, rcAreas, rcCommonSB);
        // The dashboard and common scroll-bar are refreshed last, once the areas have their final
        // bounds.
        dView.layoutDashboard();
        dView.updateCommonScrollBar();
    }

    //-------------------------------------------------------------------------

    private void layoutBirdsEye(
                        Rectangle rcClient,
                        Map<Role, Rectangle> rcAreas,
                        Rectangle rcCommonSB)
    {
        // Nothing is placed for an empty client rectangle, and the bird's-eye control keeps its
        // previous state.
        if (rcClient.isEmpty())
            return;
        ContentArea area = dView.contentArea(Role.ONE);
        int hSBHeight = 0;
        // The ONE area's horizontal scroll-bar height is taken off the strip's height when the
        // common bar is hidden.
        if (area.isHScrollBarVisible())
            hSBHeight = dView.scrollable(Role.ONE).getHorizontalBar().getSize().y;

        // When the common bar is visible, rcCommonSB is its rectangle; otherwise it is null and is
        // not used here.
        boolean sbCommonVisible = dView.isCommonScrollBarVisible();
        Rectangle rcFirst = rcAreas.get(Role.ONE);
        Scrollable scrCommon = dView.commonScrollable();
        Control birdsEye = dView.birdsEye();
        if (birdsEye != null) {
            Rectangle rcPadding = dView.getControlPadding();
            if (rcPadding != null) {
                // The strip's x is the right edge of the content plus the right padding minus the
                // strip's width, e.g. 10 + 780 + 20 - 16 = 794, so it sits in the right padding.
                Rectangle rcBirdsEye = new Rectangle(
                                                rcClient.x + rcClient.width
                                                      + rcPadding.width
                                                      - BirdsEye.WIDTH,
                                                rcClient.y,
                                                BirdsEye.WIDTH,
                                                rcClient.height);
                // The strip is aligned with the common bar if shown, otherwise with the ONE area.
                Rectangle rcRef = sbCommonVisible ? rcCommonSB : rcFirst;
                // An extra vertical offset from the view is added to the reference top.
                rcBirdsEye.y = rcRef.y + dView.commonScrollBarVerticalOffset();

                // The common scrollable is relaid out, when it is a Composite, before the
                // goto-button size is read.
                if (scrCommon instanceof Composite)
                    ((Composite)scrCommon).layout();
                int gotoHeight = dView.getGotoButtonsSize().y;
                // With the common bar, the strip stops gotoHeight + 4 pixels short of the bar's
                // bottom; without it, it stops above ONE's horizontal scroll-bar.
                rcBirdsEye.height = rcRef.height - (sbCommonVisible ? (gotoHeight+4) : hSBHeight);

                // On Linux the strip is never allowed to start left of the reference rectangle's
                // right edge.
                if(OS.LINUX)
                    rcBirdsEye.x = Math.max(rcBirdsEye.x, rcRef.x + rcRef.width);

                // A null padding hides the strip instead.
                birdsEye.setBounds(rcBirdsEye);
                birdsEye.setVisible(true);
            } else
                birdsEye.setVisible(false);
        }
    }

    //-------------------------------------------------------------------------

    protected void layoutCenter(Control center, Rectangle rcCenter) {
        // Places a separator or header control and shows it; subclasses may override how centre
        // controls are placed.
        center.setBounds(rcCenter);
        center.setVisible(true);
    }

    //-------------------------------------------------------------------------

    protected void layoutContentArea(Role role, Rectangle rcArea) {
        Margin margin = dView.getMargin(role);
        ContentArea contentArea = dView.contentArea(role);

        // A zero or negative width or height hides the role's margin and content area, which is
        // how unused roles such as TWO in two-way disappear.
        if(rcArea.width <= 0 || rcArea.height <= 0) {
            if(margin != null) {
                margin.setVisible(false);
            }
            contentArea.setVisible(false);
            return;
        }

        Scrollable scrollable = dView.scrollable(role);
        boolean marginVisible = false;
        int marginWidth = 0;
        // The alignment alone decides whether a margin bar shows, since the width is fixed.
        int marginAlignment = getMarginAlignment(role);

        // With no margin control the area keeps its full rectangle.
        if(margin != null) {
            // Fixed margin width; if set to 0, treat as not visible
            marginWidth = 3;

            // Only left- or right-aligned margins are shown
            marginVisible = (marginAlignment == SWT.LEFT || marginAlignment == SWT.RIGHT)
                                    && marginWidth > 0;
            // Horizontal orientation (LEFT|RIGHT) and alignment 0 both leave the margin hidden.
            margin.setVisible(marginVisible);
        }

        if (marginVisible) {
            // Leave room for the horizontal scrollbar if present.
            int scrollBarHeight = 0;
            if (scrollable != null)
                scrollBarHeight = scrollable.computeTrim(0, 0, 0, 0).height;
            rcArea.width -= marginWidth;
            int marginX;
            // Left bar: for a 397-pixel area at x 0 the bar takes x 0..3 and the content moves to
            // x 3 with width 394.
            if (marginAlignment == SWT.LEFT) {
                marginX = rcArea.x;
                rcArea.x += marginWidth;
            } else {
                // Right bar: the content keeps its x and the bar starts at its new right edge, x
                // 394 in the same example.
                marginX = rcArea.x + rcArea.width;
            }
            margin.setBounds(marginX, rcArea.y, marginWidth, rcArea.height - scrollBarHeight);
        }

        if (contentArea != null) {
            contentArea.setBounds(rcArea);
            // On Windows the content area's children are laid out again at once after the bounds
            // change.
            if (OS.WIN) {
                // Force a relayout of the content area's children on Windows
                ((Composite)contentArea).layout();
            }
            contentArea.setVisible(true);
        }
    }

    //-------------------------------------------------------------------------

    protected void layoutContentAreas(Map<Role, Rectangle> rcAreas)
    {
        boolean threeWay = dView.isThreeWay();

        Set<Role> roles = Relation.roles(threeWay);
        // An area outside the mode (TWO in two-way) gets an empty rectangle, which hides it.
        for (Role role : Relation.roles(true)) {
            // Relation.roles(true) is used as the full set of roles, and roles outside the current
            // mode get an empty rectangle.
            Rectangle rcArea = roles.contains(role) ? rcAreas.get(role) : new Rectangle(0, 0, 0, 0);
            layoutContentArea(role, rcArea);
        }
    }

    //-------------------------------------------------------------------------

    private void layoutHorizontal2Way(Rectangle rcClient)
    {
    }

    //-------------------------------------------------------------------------

    private void layoutHorizontal3Way(Rectangle rcClient)
    {
        // Stacked three-way: horizontal sashes for ONE_REF and REF_TWO are shown, all vertical
        // sashes and headers are hidden.
        setControlVisibility(true, true);

        if (LOG.isInfoEnabled())
            LOG.info("layoutHorizontal3Way() rcClient=" + rcClient);

        // Three chooser rows (ONE, REF, TWO) are stacked, one above each area.
        int hHeader = dView.computeUriChooserHeight();
        // The two header rows are subtracted here and the third just below, e.g. 600 - 40 - 0 - 20
        // = 540 pixels for the three areas.
        int hNonHeader = rcClient.height - (2*hHeader) - H_SPACE;

        Map<Relation, Sash> hSashes = dView.horizontalSashes();

        // H-sash heights are irrelevant
        hNonHeader -= (hHeader+H_SPACE);

        // Both ratios are fractions of the whole area height measured from the top, so REF's band
        // is the difference between them.
        double splitRatio10 = hSashes.get(Relation.ONE_REF).getSplitRatio(Direction.VERTICAL);
        double splitRatio02 = hSashes.get(Relation.REF_TWO).getSplitRatio(Direction.VERTICAL);

        // With 540 pixels and ratios 0.333 and 0.6665, hOne = round(179.82) = 180 and hRef =
        // round(359.91) - 180 = 180.
        int hOne = (int)Math.round(hNonHeader*splitRatio10);           // one/ref
        int hRef= (int)Math.round(hNonHeader*splitRatio02) - hOne;     // ref/two

        if (LOG.isInfoEnabled()) {
            LOG.info("hNonHeader="+hNonHeader
                    +"   splitRatio10="+splitRatio10
                    +"   splitRatio02="+splitRatio02);
            LOG.info("hOne="+hOne
                    +"   hRef="+hRef);
        }
        int y = rcClient.y;

        UriChooserBoss uriBoss = dView.uriChooserBoss();

        // Define map for role rectangles
        Map<Role, Rectangle> rcAreas = new EnumMap<Role, Rectangle>(Role.class);

        // Each chooser row is OFFSET_X pixels left of the areas and as much wider.
        uriBoss.uriChooser(Role.ONE).setBounds(rcClient.x-OFFSET_X, y, rcClient.width+OFFSET_X, hHeader);
        y += hHeader+H_SPACE;
        rcAreas.put(Role.ONE, new Rectangle(rcClient.x, y, rcClient.width, hOne));
        y += hOne+H_SPACE;

        // [VERTICAL hard-coded 0]
        hSashes.get(Relation.REF_ONE).setVisible(false);  // hide amalgamated ref/one sash
        // The ONE_REF sash is given zero height, so no pixels are reserved between ONE and the REF
        // chooser.
        hSashes.get(Relation.ONE_REF).setBounds(rcClient.x, y - 0, rcClient.width, 0);
        hSashes.get(Relation.ONE_REF).setVisible(true);

        uriBoss.uriChooser(Role.REF).setBounds(rcClient.x-OFFSET_X, y, rcClient.width+OFFSET_X, hHeader);
        uriBoss.uriChooser(Role.REF).setVisible(true);
        y += hHeader+H_SPACE;
        rcAreas.put(Role.REF, new Rectangle(rcClient.x, y, rcClient.width, hRef));
        y += hRef;

        // [VERTICAL hard-coded 0]
        hSashes.get(Relation.REF_TWO).setBounds(rcClient.x, y,  rcClient.width, 0);
        hSashes.get(Relation.REF_TWO).setVisible(true);
        y += 0;

        uriBoss.uriChooser(Role.TWO).setBounds(rcClient.x-OFFSET_X, y, rcClient.width+OFFSET_X, hHeader);
        y += hHeader+H_SPACE;
        // TWO takes whatever height remains, which absorbs rounding: in the example 600 - (20 +
        // 180 + 20 + 180 + 20) = 180.
        final int rightHeight = rcClient.height - (y - rcClient.y);
        rcAreas.put(Role.TWO, new Rectangle(rcClient.x, y, rcClient.width, rightHeight));

        // Map holds ONE, REF and TWO, the input layoutAll expects for three-way.
        layoutAll(rcClient, rcAreas);
    }

    //-------------------------------------------------------------------------

    private void layoutMixed(Rectangle rcClient) {
        Map<Relation, Sash> hSashes = dView.horizontalSashes();
        // Mixed layout puts ONE and TWO side by side on top and REF across the full width below;
        // the stacked sashes other than ONE_REF are hidden.
        hSashes.get(Relation.REF_TWO).setVisible(false);
        hSashes.get(Relation.REF_ONE).setVisible(false);

        int hHeader = dView.computeUriChooserHeight();
        // The single visible vertical sash, REF_TWO, is this wide; the two top columns share the
        // rest.
        int wCenter = dView.getSashWidth();

        Map<Relation, Sash> centers = dView.verticalSashes();
        double splitRatio = centers.get(Relation.REF_TWO).getSplitRatio(Direction.HORIZONTAL);
        // E.g. width 800, sash 6 and ratio 0.5: wOne = round(794 * 0.5) = 397 and wTwo = 800 - 397
        // - 6 = 397.
        int wOne = (int)Math.round((rcClient.width - wCenter)*splitRatio);
        int wTwo = rcClient.width - wOne - wCenter;

        int hRef = 0;
        int hNonRef = 0;

        // The ONE_REF ratio measures the top row's share, so one minus it is REF's share of the
        // height.
        double splitRatio2 = 1 - hSashes.get(Relation.ONE_REF).getSplitRatio(Direction.VERTICAL);
        // E.g. height 600 with 20-pixel choosers and ratio 0.5: hRef = round(560 * 0.5) = 280.
        hRef = (int)Math.round((rcClient.height - (2*hHeader))*splitRatio2);
        // The top row takes the rest, 600 - 40 - 280 - 0 = 280, so rounding lands in the top row.
        hNonRef = rcClient.height - (2*hHeader) - hRef - H_SPACE;

        int y = rcClient.y;

        UriChooserBoss ucBoss = dView.uriChooserBoss();

        // Define map for role rectangles
        Map<Role, Rectangle> rcAreas = new EnumMap<Role, Rectangle>(Role.class);

        // Only the REF_TWO header is shown, between the ONE and TWO choosers.
        Map<Relation, Sash> headers = dView.verticalSashTops();
        for (Map.Entry<Relation, Sash> entry : headers.entrySet()) {
            Control header = entry.getValue();
            if (entry.getKey() == Relation.REF_TWO) {
                // The header's preferred width at the chooser height decides whether the choosers
                // beside it must give way.
                int wHeader = header.computeSize(SWT.DEFAULT, hHeader).x;
                int headerShrink = 0;
                // A header no wider than the sash is stretched to the sash width and nothing
                // shrinks.
                if (wHeader <= wCenter) {
                    // Header fits within the sash width
                    wHeader = wCenter;
                } else {
                    // Header is wider; shrink the neighbouring choosers by half the excess each
                    headerShrink = (wHeader - wCenter) / 2;
                }
                // ONE's chooser loses headerShrink from its right end.
                ucBoss.uriChooser(Role.ONE).setBounds(rcClient.x-OFFSET_X, y, wOne-headerShrink+OFFSET_X, hHeader);
                header.setVisible(true);
                header.setBounds(rcClient.x + wOne - headerShrink, y, wHeader, hHeader);
                // TWO's chooser starts at the header's right edge less OFFSET_X; wHeader - wCenter
                // - headerShrink is the rest of the excess, so with a 20-pixel header and a
                // 6-pixel sash the excess 14 splits 7 and 7, and an odd excess puts the extra
                // pixel on TWO.
                ucBoss.uriChooser(Role.TWO).setBounds(rcClient.x + -OFFSET_X + wOne + wCenter + (wHeader-wCenter-headerShrink), y,
                        wTwo-(wHeader-wCenter-headerShrink)+OFFSET_X, hHeader);
            } else {
                header.setVisible(false);
            }
        }
        // The top row of areas starts below the single chooser row.
        y += hHeader;
        y += H_SPACE;
        // hNonRef has H_SPACE added back before it sizes the top row.
        hNonRef += H_SPACE;

        int x = rcClient.x;
        // ONE starts at the client's left edge, and x then advances past it to the sash column.
        rcAreas.put(Role.ONE, new Rectangle(x, y, wOne, hNonRef ));
        x += wOne;

        // Only the REF_TWO vertical sash is placed, between ONE and TWO; the others are hidden,
        // and null or disposed ones are skipped.
        for (Map.Entry<Relation, Sash> entry : centers.entrySet()) {
            Control center = entry.getValue();
            if (center!=null && !center.isDisposed()) {
                // x advances only for the placed sash, so TWO starts right after it.
                if (entry.getKey() == Relation.REF_TWO) {
                    layoutCenter(center, new Rectangle(x, y, wCenter, hNonRef ));
                    x += wCenter;
                } else {
                    center.setVisible(false);
                }
            }
        }

        // TWO's width is later reduced by layoutScrollBars when the common scroll-bar is shown.
        rcAreas.put(Role.TWO, new Rectangle(x, y, wTwo, hNonRef ));
        y += hNonRef;

        // The zero-height ONE_REF sash marks the boundary between the top row and the REF chooser.
        hSashes.get(Relation.ONE_REF).setBounds(rcClient.x, y, rcClient.width, 0);
        hSashes.get(Relation.ONE_REF).setVisible(true);
        y += 0;

        ucBoss.uriChooser(Role.REF).setBounds(rcClient.x-OFFSET_X, y, rcClient.width+OFFSET_X, hHeader);
        ucBoss.uriChooser(Role.REF).setVisible(true);
        y += hHeader;
        y += H_SPACE;
        hRef += H_SPACE;
        // REF gets the full client width below its chooser.
        rcAreas.put(Role.REF, new Rectangle(rcClient.x, y, rcClient.width, hRef ));
        y += hRef;

        // The map holds ONE, REF and TWO even for two-way; layoutContentAreas hides TWO then.
        layoutAll(rcClient, rcAreas);
    }

    private Rectangle layoutScrollBars(Rectangle rcClient, Map<Role, Rectangle> rcAreas) {
        // Places the common scroll-bar, hides or shows the per-role vertical bars, and returns the
        // bar's rectangle, or null when it is hidden.
        final int orientation = dView.getOrientation();

        // Height of the ONE area's horizontal scroll-bar, used to shorten the
        // common scroll-bar in vertical orientation.

        ContentArea area = dView.contentArea(Role.ONE);
        int hSBHeight = 0;  // need this if horizontalBar is not showing
        // Used only in vertical orientation, to end the common bar above ONE's horizontal
        // scroll-bar.
        if (area.isHScrollBarVisible())
            hSBHeight = dView.scrollable(Role.ONE).getHorizontalBar().getSize().y;

        // The bar's y and height start from the ONE area; only the horizontal case replaces them
        // with the client's.
        boolean showCommonSB = dView.isCommonScrollBarVisible();
        Rectangle rcSecond = rcAreas.get(Role.ONE);
        Scrollable scrCommon = dView.commonScrollable();
        Rectangle rcCommonSB = null;
        if (showCommonSB) {
            final int sbWidth = dView.commonScrollBarWidth();
            // The height is still 0 here and is set per orientation below.
            rcCommonSB = new Rectangle(0, rcSecond.y, sbWidth, 0);
            // In mixed mode the bar must sit inside the client area, so it is cut out of TWO's
            // width; in the other orientations it is placed just past the client's right edge.
            if (orientation == (SWT.HORIZONTAL | SWT.VERTICAL)) {
                // The bar sits inside the right edge of the client area
                rcCommonSB.x = rcClient.x + rcClient.width - rcCommonSB.width;
                // In mixed mode the bar matches the top row's height, and TWO's rectangle in the
                // caller's map is narrowed, e.g. 397 - 12 = 385 for a 12-pixel bar.
                rcCommonSB.height = rcSecond.height;
                // Shrink the TWO content to make room for the bar
                rcAreas.get(Role.TWO).width -= rcCommonSB.width;
            } else if (orientation == SWT.VERTICAL) {
                // The bar appears to the right of the client area
                rcCommonSB.x = rcClient.x + rcClient.width;
                // In vertical orientation the bar sits just right of the client area and ends
                // above ONE's horizontal scroll-bar.
                rcCommonSB.height = rcSecond.height - hSBHeight;
            } else {
                // The bar appears to the right of the pattern (HORIZONTAL)
                rcCommonSB.x = rcClient.x + rcClient.width;
                // In the stacked orientation the bar spans the whole client height, not just the
                // ONE area.
                rcCommonSB.y = rcClient.y;
                rcCommonSB.height = rcClient.height;
            }
            // On GTK the bar is at least 12 pixels wide; the width is widened after x was
            // computed, so in mixed mode it may extend past the client's right edge.
            rcCommonSB.width = OS.GTK ? Math.max(12, rcCommonSB.width) : rcCommonSB.width;
            scrCommon.setBounds(rcCommonSB);
        }
        // Called in both cases, so turning the common bar off also hides it.
        scrCommon.setVisible(showCommonSB);

        // Hide the per-area vertical scroll-bars when the common scroll-bar is shown.
        boolean threeWay = dView.isThreeWay();
        // Each role in the current mode shows its own vertical bar only when the common bar is
        // hidden.
        boolean visible = !dView.isCommonScrollBarVisible();
        // Only roles in the current mode are touched, so TWO's bar is left alone in two-way.
        for (Role role : Relation.roles(threeWay)) {
            ScrollBar vsb = dView.scrollable(role).getVerticalBar();
            if (vsb != null)
                vsb.setVisible(visible);
        }
        // Returns null when the common bar is hidden; layoutBirdsEye reads it only when the bar is
        // visible.
        return rcCommonSB;
    }

//-------------------------------------------------------------------------

    private void layoutVertical2Way(Rectangle rcContent) {
        // Side-by-side two-way: only the REF_ONE vertical sash is shown; all stacked sashes and
        // the TWO chooser are hidden.
        setControlVisibility(false, false);

        Map<Relation, Sash> centers = dView.verticalSashes();

        // Subtract the thickness of the one sash (like 3way case), else the ref
        // area is too close to the common scroll-bar.
        int wSash = dView.getSashWidth();
        // The sash width is taken out before splitting, e.g. 800 - 6 = 794.
        int wLessSash = rcContent.width - wSash;
        double splitRatio = getSplitRatio(Relation.REF_ONE);
        // REF is on the left: ratio 0.5 gives w0 = 397, and ONE on the right gets the rest, 800 -
        // 403 = 397.
        int w0 = (int)Math.round(wLessSash*splitRatio);
        int x = rcContent.x;
        int yArea = rcContent.y;
        int hArea = rcContent.height;

        Map<Relation, Sash> headers = dView.verticalSashTops();

        UriChooserBoss uriBoss = dView.uriChooserBoss();

        // Define map for role rectangles
        Map<Role, Rectangle> rcAreas = new EnumMap<Role, Rectangle>(Role.class);

        int hHeader = dView.computeUriChooserHeight();
        // With a sash narrower than 10 pixels, REF's chooser is 5 pixels shorter and ONE's chooser
        // overlaps the gap by 3; otherwise the overlap is 8.
        int fudge1 = wSash < 10 ? 5 : 0;
        // The choosers are placed at y 0 of the composite, while the areas start at rcContent.y.
        uriBoss.uriChooser(Role.REF).setBounds(
            new Rectangle(x, 0, w0 - fudge1, hHeader));
        rcAreas.put(Role.REF, new Rectangle(x, yArea, w0, hArea));
        x += w0;

        // The REF_ONE header is placed 2 pixels right of the sash column, above the body sash.
        layoutCenter(headers.get(Relation.REF_ONE),
            new Rectangle(x + 2, 0, wSash, hHeader));
        layoutCenter(centers.get(Relation.REF_ONE),
            new Rectangle(x, yArea, wSash, hArea));
        x += wSash;

        // ONE takes the remaining width, so rounding in w0 ends up in ONE.
        int w1 = rcContent.width - (x - rcContent.x);
        int fudge2 = 8 - fudge1;

        // The right-hand chooser overlaps into the sash gap
        uriBoss.uriChooser(Role.ONE).setBounds(
            new Rectangle(x - fudge2, 0, w1+fudge2, hHeader));
        rcAreas.put(Role.ONE, new Rectangle(x, yArea, w1, hArea));

        // Two is empty in the two-way layout
        rcAreas.put(Role.TWO, new Rectangle(0, 0, 0, 0));
        // TWO's rectangle is empty, so layoutContentAreas hides it.
        layoutAll(rcContent, rcAreas);
    }

    //-------------------------------------------------------------------------

    private void layoutVertical3Way(Rectangle rcContent) {
        // Side-by-side three-way: the ONE_REF and REF_TWO vertical sashes are shown, REF_ONE and
        // all stacked sashes hidden.
        setControlVisibility(false, true);

        Map<Relation, Sash> centers = dView.verticalSashes();

        int wSash = dView.getSashWidth();
        // Two sash widths are removed first, e.g. 800 - 12 = 788.
        int wActual = rcContent.width - 2*wSash;
        double splitRatio10 = getSplitRatio(Relation.ONE_REF);
        double splitRatio02 = getSplitRatio(Relation.REF_TWO);
        // With ratios 0.333 and 0.6665: w1 = round(262.4) = 262 and w0 = round(525.2) - 262 = 263.
        int w1 = (int)Math.round(wActual*splitRatio10);
        // REF's width is the difference of the two ratios applied to the same width, so the sashes
        // sit at their ratio positions.
        int w0 = (int)Math.round(wActual*splitRatio02) - w1;
        int x = rcContent.x;

        int hHeader = dView.computeUriChooserHeight();
        int yArea = rcContent.y;
        int hArea = rcContent.height;

        Map<Relation, Sash> headers = dView.verticalSashTops();

        UriChooserBoss uriBoss = dView.uriChooserBoss();

        // Define map for role rectangles
        Map<Role, Rectangle> rcAreas = new EnumMap<Role, Rectangle>(Role.class);

        uriBoss.uriChooser(Role.ONE).setBounds(
            new Rectangle(x, 0, w1, hHeader));
        rcAreas.put(Role.ONE, new Rectangle(x, yArea, w1, hArea));
        x += w1;

        layoutCenter(headers.get(Relation.ONE_REF),
            new Rectangle(x, 0, wSash, hHeader));
        layoutCenter(centers.get(Relation.ONE_REF),
            new Rectangle(x, yArea, wSash, hArea));
        x += wSash;

        // REF's and TWO's choosers start 8 pixels early, overlapping the sash column to their
        // left.
        int fudge = 8;
        // Overlap and separate right
        uriBoss.uriChooser(Role.REF).setBounds(
            new Rectangle(x - fudge, 0, w0+fudge, hHeader));
        rcAreas.put(Role.REF, new Rectangle(x, yArea, w0, hArea));
        x += w0;

        // The REF_TWO header is shown directly, not through layoutCenter, so overriding
        // layoutCenter does not affect it.
        headers.get(Relation.REF_TWO).setBounds(x, 0, wSash, hHeader);
        headers.get(Relation.REF_TWO).setVisible(true);
        layoutCenter(centers.get(Relation.REF_TWO), new Rectangle(x, yArea, wSash, hArea));
        x += wSash;

        // TWO takes the rest, 800 - (262 + 6 + 263 + 6) = 263, absorbing rounding.
        int wTwo = rcContent.width - (x - rcContent.x);
        uriBoss.uriChooser(Role.TWO).setBounds(
            new Rectangle(x - fudge, 0, wTwo+fudge, hHeader));
        rcAreas.put(Role.TWO, new Rectangle(x, yArea, wTwo, hArea));

        // All three roles are in the map, as layoutContentAreas expects for three-way.
        layoutAll(rcContent, rcAreas);
    }

    //-------------------------------------------------------------------------

    /**
     * Helper for showing/hiding appropriate UriChoosers and sashes.
     * @param vertical             if true, areas are stacked vertically (horizontal sashes);
     *                             otherwise side by side (vertical sashes)
     * @param threeWay             if true, show the right/two pattern controls
     */
    private void setControlVisibility(boolean vertical,
                                      boolean threeWay)
    {
        UriChooserBoss uriBoss = dView.uriChooserBoss();
        // TWO's chooser is shown exactly when threeWay is set; the ONE and REF choosers are not
        // touched here.
        uriBoss.uriChooser(Role.TWO).setVisible(threeWay);
        // layoutHorizontal3Way passes true, both side-by-side layouts pass false; layoutMixed does
        // not call this helper.
        if (vertical) {
            Map<Relation, Sash> headers = dView.verticalSashTops();
            for (Control header : headers.values()) {
              header.setVisible(false);
            }

            Map<Relation, Sash> centers = dView.verticalSashes();
            for (Control center : centers.values()) {
              center.setVisible(false);
            }

            // Show the horizontal sashes for three-way only.
            Map<Relation, Sash> hSashes = dView.horizontalSashes();
            // Stacked mode shows ONE_REF and REF_TWO only for three-way; REF_ONE's visibility is
            // not changed here.
            hSashes.get(Relation.ONE_REF).setVisible(threeWay);
            hSashes.get(Relation.REF_TWO).setVisible(threeWay);
        }
        else {
            // Side-by-side mode hides every horizontal sash.
            Map<Relation, Sash> hSashes = dView.horizontalSashes();
            for (Control hSash : hSashes.values()) {
              hSash.setVisible(false);
            }

            Map<Relation, Sash> centers = dView.verticalSashes();
            // Exactly one vertical sash set is visible: REF_ONE for two-way, ONE_REF and REF_TWO
            // for three-way.
            centers.get(Relation.REF_ONE).setVisible(!threeWay);
            centers.get(Relation.ONE_REF).setVisible(threeWay);
            centers.get(Relation.REF_TWO).setVisible(threeWay);
        }
    }
}
