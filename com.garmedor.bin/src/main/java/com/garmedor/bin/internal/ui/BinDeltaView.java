/*
 * Displays a binary comparison in per-role canvas panes and keeps those panes, a shared navigation
 * model, the bird's-eye strip, the common scroll bar and the dashboard in step. bindCanvases is
 * the central path: it gives each canvas its data source, alignment segments, edit document and
 * dirty and save callbacks, loads the same segments into the navigation model, then refreshes
 * summary, actions and listeners. Content updates, refreshes, saves and the document's
 * segments-ready callback all lead back to it. Programmatic moves (next and previous diff, offset
 * jumps, segment selection) set the navigating flag so canvas callbacks don't write back into the
 * model, while user scrolling and caret moves on the reference pane sync the model to the visible
 * or caret row. Diffs and segments are paired by comparing their offsets, lengths and type.
 */
package com.garmedor.bin.internal.ui;

import com.garmedor.Delta;
import com.garmedor.Relation;
import com.garmedor.bin.alignment.AlignmentDiagnostics;
import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.data.BinaryDocument;
import com.garmedor.bin.data.IBinaryDataSource;
import com.garmedor.bin.internal.BinDeltaDoc;
import com.garmedor.bin.internal.BinDeltaModel;
import com.garmedor.bin.internal.BinViewerDebug;
import com.garmedor.bin.navigation.BinaryNavigationModel;
import com.garmedor.bin.projection.AlignmentCoordinateSpace;
import com.garmedor.bin.projection.AlignmentPaneSide;
import com.garmedor.bin.projection.SegmentVirtualProjectionLayer;
import com.garmedor.bin.projection.VirtualAlignedRow;
import com.garmedor.bin.viewer.BinCanvas;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.BirdsEye;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaView;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Binary diff view with virtual canvas panes.
 */
public final class BinDeltaView extends DeltaView {

    private static final Logger LOG_VIEW = LoggerFactory.getLogger(BinDeltaView.class);

    /**
     * Single navigation model shared by every pane; bindCanvases reloads its diffs from the
     * alignment segments, and every navigation path moves or syncs it.
     */
    private final BinaryNavigationModel nav = new BinaryNavigationModel();
    /**
     * Null until createDashboardCenter runs; every use checks for null, and indicator refreshes
     * also check disposal.
     */
    private BinDashboardCenter dashboardCenter;
    /** When true, canvas scroll/callbacks from programmatic nav must not update nav model. */
    private boolean navigating;

    public BinDeltaView(Composite parent, int viewIx) {
        super(parent, SWT.NONE, viewIx);
        BinViewerDebug.log("BinDeltaView: constructed ix=" + viewIx);
    }

    public BinaryNavigationModel navigationModel() {
        return nav;
    }

    @Override
    protected BinDeltaController createController() {
        return new BinDeltaController();
    }

    protected void createBirdsEye(Composite parent) {
        birdsEye = new BinBirdsEye(parent, this);
    }

    @Override
    protected BinContentArea createContentArea(Composite parent, Role role) {
        return new BinContentArea(parent, this, role);
    }

    @Override
    public boolean getUseCommonScrollBar() {
        return super.getUseCommonScrollBar();
    }

    /**
     * Answers from the navigation model's diff count, so it is true only once bindCanvases has
     * loaded segments that produce at least one diff.
     */
    public boolean hasDeltas(Set<Delta> deltas) {
        if (nav.totalDiffCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * With queryOnly the model is only asked whether a diff lies in that direction. Otherwise the
     * target diff is mapped back to its alignment segment and selected with reveal, returning
     * false when there is no target or no segment matches it.
     */
    protected boolean nextDelta(Goto go, boolean queryOnly, Set<Delta> deltas) {
        if (queryOnly) {
            return go == Goto.NEXT ? nav.hasNext() : nav.hasPrevious();
        }
        BinaryNavigationModel.Diff target = go == Goto.NEXT ? nav.nextDiff() : nav.previousDiff();
        BinViewerDebug.log("BinDeltaView: nextDelta view=@" + Integer.toHexString(System.identityHashCode(this))
                + " go=" + go + " target=" + (target != null ? "row=" + target.startRow() : "null"));
        if (target == null) {
            return false;
        }
        AlignmentSegment seg = segmentForDiff(target);
        if (seg == null) {
            return false;
        }
        selectSegment(seg, true);
        onCurrentDiffChanged();
        return true;
    }

    /**
     * Mirrors the primary canvas's scroll metrics onto the shared scroll bar. The thumb is capped
     * at the maximum and the selection clamped to [0, max - thumb]; for example max 100, thumb 10,
     * selection 95 ends at 90. Without a primary canvas or with no virtual rows, the bar is reset
     * to a single-unit range.
     */
    public void updateCommonScrollBar() {
        ScrollBar sb = commonScrollBar();
        if (sb == null || sb.isDisposed()) {
            return;
        }
        BinCanvas ref = primaryCanvas();
        if (ref == null || ref.totalVirtualRows() <= 0) {
            sb.setMaximum(1);
            sb.setThumb(1);
            sb.setPageIncrement(1);
            sb.setSelection(0);
            return;
        }
        int max = ref.scrollBarMaximum();
        int thumb = ref.scrollBarThumb();
        int page = ref.scrollBarPageIncrement();
        int sel = ref.currentBarSelection();
        sb.setMaximum(max);
        sb.setThumb(Math.min(thumb, max));
        sb.setPageIncrement(page);
        // Reads the thumb back from the bar so the clamp uses the value actually applied.
        sb.setSelection(Math.max(0, Math.min(sel, max - sb.getThumb())));
    }

    @Override
    protected void doVerticalScroll(int aPos, int fPos, int sPos, Control ctlExclude) {
        for (Role role : Relation.roles(isThreeWay())) {
            BinContentArea area = contentArea(role);
            if (area == null) {
                continue;
            }
            BinCanvas canvas = area.canvas();
            if (ctlExclude != null && canvas.getControl() == ctlExclude) {
                continue;
            }
            canvas.scrollToBarSelection(fPos);
        }
        super.doVerticalScroll(aPos, fPos, sPos, ctlExclude);
    }

    @Override
    public BinContentArea contentArea(Role role) {
        return (BinContentArea) super.contentArea(role);
    }

    @Override
    public void addFocusListener(FocusListener listener) {
        super.addFocusListener(listener);
        // Uses the three-way role set regardless of mode so the listener reaches every content
        // area that exists; roles without a content area are skipped.
        for (Role role : Relation.roles(true)) {
            BinContentArea area = contentArea(role);
            if (area != null) {
                area.addFocusListener(listener);
            }
        }
    }

    @Override
    public void removeFocusListener(FocusListener listener) {
        super.removeFocusListener(listener);
        for (Role role : Relation.roles(true)) {
            BinContentArea area = contentArea(role);
            if (area != null) {
                area.removeFocusListener(listener);
            }
        }
    }

    /**
     * Keeps the created center so initializeDashboard, inputChanged and the indicator refreshes
     * can reach it.
     */
    protected Composite createDashboardCenter() {
        dashboardCenter = new BinDashboardCenter(dashboard(), SWT.NONE, this);
        return dashboardCenter;
    }

    /**
     * Does nothing unless createDashboardCenter has already run.
     */
    protected void initializeDashboard() {
        if (dashboardCenter != null) {
            dashboardCenter.connect(getInput(), null);
            dashboardCenter.layout(true, true);
            dashboardCenter.refreshIndicator();
        }
    }

    @Override
    protected void inputChanged(Object newObj, Object oldObj) {
        super.inputChanged(newObj, oldObj);
        // Reconnects only when the new input is an IMvcModel; other inputs leave the dashboard
        // connected as before.
        if (dashboardCenter != null && newObj instanceof IMvcModel m) {
            dashboardCenter.connect(m, null);
            dashboardCenter.refreshIndicator();
        }
    }

    @Override
    protected void updateContent() {
        // Binds canvases after the base content update, then installs the segments-ready listener,
        // which may bind again at once when differences are already available.
        super.updateContent();
        bindCanvases();
        registerAlignmentListener();
    }

    @Override
    public void refresh() {
        super.refresh();
        // Rebinds so the canvases and the navigation model pick up the refreshed input.
        bindCanvases();
    }

    @Override
    protected void hookControl(Control control) {
        super.hookControl(control);
        // Only the first role's scrollable gets the wheel listener.
        BinContentArea ref = contentArea(Relation.firstRole(isThreeWay()));
        if (ref != null) {
            ref.scrollable().addListener(SWT.MouseVerticalWheel, e -> onMouseWheel(e));
        }
    }

    @Override
    protected void updateColors() {
        // Rebuilds each canvas theme before the base class applies its colours.
        for (Role role : Relation.roles(true)) {
            BinContentArea area = contentArea(role);
            if (area != null) {
                area.canvas().rebuildTheme();
            }
        }
        super.updateColors();
    }

    protected void handleDispose(DisposeEvent event) {
        // Clears the segments-ready listener so the document stops calling back into this view
        // after disposal.
        IDeltaDoc input = getInput();
        if (input instanceof BinDeltaDoc binDoc) {
            binDoc.setSegmentsReadyListener(null);
        }
    }

    // -------------------------------------------------------------------------
    // Navigation sync
    // -------------------------------------------------------------------------

    /**
     * Moves all panes and the navigation model to {@code offset}.
     */
    public void gotoOffset(long offset) {
        // Set for the whole move so scroll and selection callbacks from the canvases leave the
        // navigation model alone; the finally block clears it even if a canvas throws, and the
        // change notification is sent only after it is cleared.
        navigating = true;
        try {
            for (Role role : Relation.roles(isThreeWay())) {
                BinContentArea area = contentArea(role);
                if (area != null) {
                    area.canvas().selectOffset(offset);
                }
            }
            // The model then holds the current diff for this offset, whose segment is highlighted
            // in the bird's eye.
            nav.gotoOffset(offset, false);
            BinaryNavigationModel.Diff current = nav.current();
            if (current != null) {
                AlignmentSegment seg = segmentForDiff(current);
                if (seg != null) {
                    highlightBirdsEye(seg);
                }
            }
            updateCommonScrollBar();
        } finally {
            navigating = false;
        }
        onCurrentDiffChanged();
    }

    public long primaryFileSize() {
        BinCanvas c = primaryCanvas();
        // Returns 0 when there is no primary canvas.
        return c != null ? c.fileSize() : 0L;
    }

    // -------------------------------------------------------------------------
    // Canvas binding
    // -------------------------------------------------------------------------

    private void bindCanvases() {
        // Any input other than BinDeltaDoc leaves the canvases as they are.
        IDeltaDoc input = getInput();
        if (!(input instanceof BinDeltaDoc binDoc)) {
            BinViewerDebug.log("BinDeltaView: bind skipped — input is not BinDeltaDoc");
            if (LOG_VIEW.isDebugEnabled()) {
                LOG_VIEW.debug("[view] bindCanvases skipped — input=" + (input != null ? input.getClass().getSimpleName() : "null"));
            }
            return;
        }

        List<AlignmentSegment> segments = binDoc.alignmentSegments();
        BinViewerDebug.log("BinDeltaView: bind segments=" + segments.size());
        if (AlignmentDiagnostics.hasNonEqual(segments)) {
            LOG_VIEW.info("[view] bindCanvases with diff segments: " + AlignmentDiagnostics.summarize(segments));
        } else if (LOG_VIEW.isDebugEnabled()) {
            LOG_VIEW.debug("[view] bindCanvases (placeholder) " + AlignmentDiagnostics.summarize(segments));
        }

        for (Role role : Relation.roles(isThreeWay())) {
            BinContentArea area = contentArea(role);
            if (area == null) {
                continue;
            }
            BinCanvas canvas = area.canvas();
            canvas.setPaneSide(paneSide(role));
            IBinaryDataSource source = binDoc.dataSource(role);
            // With no segments a canvas gets its raw source alone; otherwise the segments drive
            // its aligned rows. A role without a data source is cleared.
            if (source != null) {
                if (segments.isEmpty()) {
                    canvas.setInput(source);
                } else {
                    canvas.setInput(source, segments);
                }
            } else {
                canvas.setInput(null);
            }
            canvas.setEditDocument(binDoc.editDocument(role));
            // Each edit reports a dirty change that rechecks every role, and each save runnable
            // saves only its own role's edits.
            canvas.setDirtyChangedListener(() -> updateDirtyIndicator(binDoc));

            Role capturedRole = role;
            canvas.setSaveRunnable(() -> performSave(binDoc, capturedRole, canvas));
        }

        // The navigation model is rebuilt from the same segments and row width as the canvases so
        // diff rows line up with the canvases' virtual rows.
        nav.setSegments(segments, BinCanvas.BYTES_PER_ROW);
        wireBirdsEyeListeners();
        if (deltaModel() instanceof BinDeltaModel bm) {
            bm.refreshSummary();
        }
        fireDeltasChanged();
        DeltaActionController ctrl = controller();
        if (ctrl != null) {
            ctrl.updateComparisonSummary();
            ctrl.updateActions();
        }
        // Listeners are notified last, after summary, deltas and actions reflect the new binding.
        onCurrentDiffChanged();
    }

    private void wireBirdsEyeListeners() {
        BirdsEye eye = birdsEye();
        if (!(eye instanceof BinBirdsEye binEye)) {
            return;
        }

        // Installed on every canvas. It copies the primary canvas's bar position to the common
        // scroll bar and, unless navigation is programmatic, syncs the model to the primary pane's
        // top virtual row, notifying only when that sync reports a change.
        Runnable onScroll = () -> {
            if (getControl().isDisposed() || !isCommonScrollBarVisible()) {
                return;
            }
            ScrollBar sb = commonScrollBar();
            BinCanvas primary = primaryCanvas();
            if (sb == null || sb.isDisposed() || primary == null) {
                return;
            }
            sb.setSelection(primary.currentBarSelection());
            if (!navigating && nav.syncToVirtualRow(primary.scrollTopVirtualRow())) {
                onCurrentDiffChanged();
            }
        };

        // Installed only on the reference pane. It maps the caret offset to a virtual row on that
        // pane's side of the coordinate space, then to the aligned row's segment index, and
        // highlights and syncs to that segment; a negative caret, missing space or row, or
        // non-BinDeltaDoc input ends it quietly.
        Runnable onSelection = () -> {
            if (getControl().isDisposed() || navigating) {
                return;
            }
            BinCanvas canvas = primaryCanvas();
            if (canvas == null) {
                return;
            }
            AlignmentCoordinateSpace space = canvas.coordinateSpace();
            if (space == null) {
                return;
            }
            long offset = canvas.getCaretOffset();
            if (offset < 0) {
                return;
            }
            Long vr = space.getVirtualRowForOffset(canvas.getPaneSide(), offset);
            if (vr == null) {
                return;
            }
            VirtualAlignedRow row = space.getOffsetsForVirtualRow(vr);
            if (row == null) {
                return;
            }
            IDeltaDoc input = getInput();
            if (!(input instanceof BinDeltaDoc binDoc)) {
                return;
            }
            List<AlignmentSegment> segs = binDoc.alignmentSegments();
            int ix = row.segmentIndex();
            // Skips a row whose segment index lies outside the document's current segment list.
            if (ix >= 0 && ix < segs.size()) {
                AlignmentSegment seg = segs.get(ix);
                highlightBirdsEye(seg);
                nav.syncToVirtualRow(vr);
                onCurrentDiffChanged();
            }
        };

        Role refRole = Relation.firstRole(isThreeWay());
        for (Role role : Relation.roles(isThreeWay())) {
            BinContentArea area = contentArea(role);
            if (area == null) {
                continue;
            }
            BinCanvas canvas = area.canvas();
            canvas.setScrollChangedListener(onScroll);
            if (role == refRole) {
                canvas.setSelectionChangedListener(onSelection);
            }
        }
    }

    /**
     * The first role of the current mode is the reference pane for scroll metrics, caret tracking
     * and file size.
     */
    private BinCanvas primaryCanvas() {
        BinContentArea area = contentArea(Relation.firstRole(isThreeWay()));
        return area != null ? area.canvas() : null;
    }

    // -------------------------------------------------------------------------
    // Selection (grid, bird's eye, view sync)
    // -------------------------------------------------------------------------

    void selectSegment(AlignmentSegment segment, boolean reveal) {
        navigating = true;
        try {
            // Each pane's caret goes to its own side's start: the first role uses the left range,
            // the last role the right range.
            navigatePane(Relation.firstRole(isThreeWay()), segment.leftStart(), segment.leftLength());
            navigatePane(Relation.lastRole(isThreeWay()), segment.rightStart(), segment.rightLength());
            if (reveal) {
                scrollToSegmentTop(segment);
            }
            // Model sync, highlight and bar update happen while navigating is set; selection and
            // dashboard notifications follow after it is cleared.
            syncNavToSegment(segment);
            highlightBirdsEye(segment);
            updateCommonScrollBar();
        } finally {
            navigating = false;
        }
        fireDeltaSelectionChanged(reveal);
        refreshDashboardIndicator();
    }

    private void highlightBirdsEye(AlignmentSegment segment) {
        BirdsEye eye = birdsEye();
        if (eye instanceof BinBirdsEye binEye) {
            binEye.highlightSegment(segment);
        }
    }

    private void syncNavToSegment(AlignmentSegment segment) {
        // Linear scan for the first diff whose ranges and type equal the segment; with no match
        // the model keeps its current diff.
        for (BinaryNavigationModel.Diff d : nav.diffs()) {
            if (segmentsMatch(segment, d)) {
                nav.gotoDiff(d.ordinal());
                return;
            }
        }
    }

    /**
     * Matches by value, comparing both start offsets, both lengths and the type, so a diff from
     * the model can be paired with the document's segment even when they are distinct objects.
     */
    private static boolean segmentsMatch(AlignmentSegment seg, BinaryNavigationModel.Diff d) {
        return seg.leftStart() == d.leftStart() && seg.rightStart() == d.rightStart()
                && seg.leftLength() == d.leftLength() && seg.rightLength() == d.rightLength()
                && seg.type() == d.type();
    }

    /**
     * Returns the first equal segment in document order, or null when the input isn't a
     * BinDeltaDoc or nothing matches.
     */
    private AlignmentSegment segmentForDiff(BinaryNavigationModel.Diff diff) {
        IDeltaDoc input = getInput();
        if (!(input instanceof BinDeltaDoc doc)) {
            return null;
        }
        for (AlignmentSegment seg : doc.alignmentSegments()) {
            if (segmentsMatch(seg, diff)) {
                return seg;
            }
        }
        return null;
    }

    private void navigatePane(Role role, long start, long length) {
        // A side with zero or negative length keeps its caret where it is.
        if (length <= 0) {
            return;
        }
        BinContentArea area = contentArea(role);
        if (area != null) {
            area.canvas().selectOffset(start);
        }
    }

    /**
     * Computes the segment's first virtual row by summing the virtual row counts of all earlier
     * segments; for example, preceding segments of 4 and 2 rows put it at row 6. If no segment
     * matches, the sum covers every segment. All panes then scroll to that row.
     */
    private void scrollToSegmentTop(AlignmentSegment segment) {
        IDeltaDoc input = getInput();
        if (!(input instanceof BinDeltaDoc doc)) {
            return;
        }
        long row = 0;
        for (AlignmentSegment seg : doc.alignmentSegments()) {
            if (segmentsMatch(seg, segment)) {
                break;
            }
            row += SegmentVirtualProjectionLayer.segmentVirtualRowCount(seg, BinCanvas.BYTES_PER_ROW);
        }
        for (Role role : Relation.roles(isThreeWay())) {
            BinContentArea area = contentArea(role);
            if (area != null) {
                area.canvas().scrollToRow(row);
            }
        }
    }

    private static boolean segmentsMatch(AlignmentSegment a, AlignmentSegment b) {
        return a.leftStart() == b.leftStart() && a.rightStart() == b.rightStart()
                && a.leftLength() == b.leftLength() && a.rightLength() == b.rightLength()
                && a.type() == b.type();
    }

    /**
     * Replaces any earlier segments-ready listener on the document with one that rebinds and
     * refreshes the bird's eye.
     */
    private void registerAlignmentListener() {
        IDeltaDoc input = getInput();
        if (!(input instanceof BinDeltaDoc binDoc)) {
            return;
        }
        // Reloads and later alignment results rebind through this listener; a view that is already
        // disposed ignores them.
        binDoc.setSegmentsReadyListener(() -> {
            if (!getControl().isDisposed()) {
                bindCanvases();
                if (birdsEye() != null) {
                    birdsEye().refresh();
                }
            }
        });
        // When segments with differences are already present, binding and refresh happen now
        // instead of waiting for the listener.
        if (AlignmentDiagnostics.hasNonEqual(binDoc.alignmentSegments())) {
            bindCanvases();
            if (birdsEye() != null) {
                birdsEye().refresh();
            }
        }
    }

    @Override
    protected void scrollOther(Role srcRole, Role dstRole, ScrollBar dstSB, int selection) {
        // After the base scroll, the destination canvas is also moved to the same bar selection.
        super.scrollOther(srcRole, dstRole, dstSB, selection);
        BinContentArea area = contentArea(dstRole);
        if (area != null) {
            area.canvas().scrollToBarSelection(selection);
        }
    }

    private AlignmentPaneSide paneSide(Role role) {
        // The first role maps to the left alignment side and the last to the right; any other role
        // also gets LEFT.
        if (role == Relation.firstRole(isThreeWay())) {
            return AlignmentPaneSide.LEFT;
        }
        if (role == Relation.lastRole(isThreeWay())) {
            return AlignmentPaneSide.RIGHT;
        }
        return AlignmentPaneSide.LEFT;
    }

    private void onCurrentDiffChanged() {
        // Always fires with reveal, then refreshes the dashboard indicator.
        fireDeltaSelectionChanged(true);
        refreshDashboardIndicator();
    }

    private void refreshDashboardIndicator() {
        if (dashboardCenter != null && !dashboardCenter.isDisposed()) {
            dashboardCenter.refreshIndicator();
        }
    }

    private void updateDirtyIndicator(BinDeltaDoc binDoc) {
        // Stops at the first dirty edit document; the dashboard shows dirty when any role has
        // unsaved edits.
        boolean anyDirty = false;
        for (Role r : Relation.roles(isThreeWay())) {
            BinaryDocument doc = binDoc.editDocument(r);
            if (doc != null && doc.isDirty()) {
                anyDirty = true;
                break;
            }
        }
        if (dashboardCenter != null && !dashboardCenter.isDisposed()) {
            dashboardCenter.setDirty(anyDirty);
        }
        // File > Save follows the focused side's edits, as it follows a text side's typing.
        DeltaActionController ctrl = controller();
        if (ctrl != null) {
            ctrl.updateActions();
        }
    }

    private void performSave(BinDeltaDoc binDoc, Role role, BinCanvas canvas) {
        try {
            // A successful save rebinds every canvas to the saved data. Only IOException is
            // caught, shown in an error box on the canvas's shell; other exceptions propagate.
            binDoc.saveEdits(role);
            bindCanvases();
        } catch (IOException ex) {
            MessageBox mb = new MessageBox(canvas.getControl().getShell(), SWT.ICON_ERROR | SWT.OK);
            mb.setText("Save Failed");
            mb.setMessage("Could not save binary edits: " + ex.getMessage());
            mb.open();
        }
    }
}
