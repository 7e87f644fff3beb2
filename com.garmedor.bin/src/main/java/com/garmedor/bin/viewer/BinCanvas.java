package com.garmedor.bin.viewer;

import com.garmedor.bin.alignment.AlignmentDiagnostics;
import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.data.BinaryDocument;
import com.garmedor.bin.data.BinaryDocumentListener;
import com.garmedor.bin.data.IBinaryDataSource;
import com.garmedor.bin.internal.BinViewerDebug;
import com.garmedor.bin.projection.AlignmentCoordinateSpace;
import com.garmedor.bin.projection.AlignmentPaneSide;
import com.garmedor.bin.projection.ProjectedVirtualRow;
import com.garmedor.bin.projection.SegmentVirtualProjectionLayer;
import com.garmedor.bin.projection.VirtualProjectionRequest;
import com.garmedor.bin.projection.VirtualProjectionResult;
import com.garmedor.bin.viewer.render.BinFormat;
import com.garmedor.bin.viewer.render.BinLayoutMetrics;
import com.garmedor.bin.viewer.render.BinRowRenderer;
import com.garmedor.bin.viewer.selection.Caret;
import com.garmedor.bin.viewer.selection.Selection;
import com.garmedor.bin.viewer.theme.BinTheme;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * The SWT custom widget: owns the {@link Canvas}, viewport state, paint logic,
 * and an {@code org.eclipse.swt.widgets.ScrollBar} for navigation.
 *
 * <p>Layering:
 * <ul>
 *   <li>{@link BinViewport} — all scroll math in virtual-row space.</li>
 *   <li>{@link SegmentVirtualProjectionLayer} — per-frame visible-row projection.</li>
 *   <li>{@link BinLayoutMetrics} — pixel layout.</li>
 *   <li>{@link BinRowRenderer} — row painting.</li>
 *   <li>{@link BinTheme} — colors.</li>
 * </ul>
 *
 * <p>Owns view-local state for caret and selection. Keyboard navigation
 * (arrows, Home/End, PageUp/Down, Ctrl+Home/End, Shift selection)
 * is handled here. Mouse click places the caret; Shift+click extends selection.
 * In edit mode, hex nibble entry and ASCII byte entry write to the edit
 * overlay, undo/redo via Ctrl+Z/Y, save via Ctrl+S. Ctrl+A selects all and
 * Ctrl+C copies to the clipboard.
 */
public final class BinCanvas implements IBinViewer {

  private static final Logger LOG = LoggerFactory.getLogger(BinCanvas.class);

  // ── Edit pane ───────────────────────────────────────────────────────────

  /** Which pane (hex or ASCII) currently has keyboard editing focus. */
  private enum EditPane { HEX, ASCII }

  /** Fixed bytes per row. */
  public static final int BYTES_PER_ROW = 16;

  /** Maximum byte count for copy-to-clipboard (guard against OOM). */
  private static final int COPY_BYTE_LIMIT = 65536;

  // ── Stateless instances — reused across frames ──────────────────────────

  /** Layer instance is stateless; reused for every paint. */
  private static final SegmentVirtualProjectionLayer LAYER
      = new SegmentVirtualProjectionLayer();

  // ── SWT control ─────────────────────────────────────────────────────────

  private final Canvas canvas;
  private final BinViewport viewport;

  // ── State ───────────────────────────────────────────────────────────────

  private BinTheme theme;
  private BinRowRenderer renderer;
  private final Font font;
  private final boolean fontOwned;

  private IBinaryDataSource dataSource;
  private List<AlignmentSegment> segments = Collections.emptyList();

  /** Cached coordinate space; rebuilt by {@link #setInput}. */
  private AlignmentCoordinateSpace coordSpace;

  /** Which pane this canvas renders. Default LEFT. */
  private AlignmentPaneSide paneSide = AlignmentPaneSide.LEFT;

  /** Hex address digit count. Set on setInput. */
  private int addrDigits = 8;

  /** Cached layout metrics; cleared on setInput and measured on the next paint. */
  private BinLayoutMetrics metrics;

  // ── Selection + caret state ─────────────────────────────────────────────

  /** View-local selection, or {@code null} when no range is selected. */
  private Selection selection;

  /** View-local caret, or {@code null} when no caret is placed. */
  private Caret caret;

  /** Listener for scroll-position changes. */
  private Runnable scrollChangedListener;

  /** Listener for caret/selection changes. */
  private Runnable selectionChangedListener;

  // ── Edit support ─────────────────────────────────────────────────────────

  /** Write overlay; {@code null} when read-only. */
  private BinaryDocument editDocument;

  /** Overlay listener registered on {@link #editDocument}. */
  private BinaryDocumentListener editListener;

  /** Which pane is being edited via keyboard. */
  private EditPane editPane = EditPane.HEX;

  /**
   * Buffered high-nibble digit when a first hex digit has been typed
   * but the second has not yet arrived. {@code null} means waiting for
   * a new high nibble.
   */
  private Character pendingNibble;

  /** Listener for dirty-state changes. */
  private Runnable dirtyChangedListener;

  /** Callback to save. */
  private Runnable saveRunnable;

  // ── Construction ────────────────────────────────────────────────────────

  /**
   * Creates a {@code BinCanvas} with its own theme and font (standalone use).
   *
   * @param parent the parent composite
   */
  public BinCanvas(Composite parent) {
    this(parent, null, false);
  }

  /**
   * Creates a {@code BinCanvas} with a shared font and its own theme.
   * When a font is given, the caller retains ownership of it —
   * {@link #dispose} will NOT dispose it.
   *
   * @param parent the parent composite
   * @param font   the monospace font to use, owned by the caller, or
   *               {@code null} to create one
   */
  public BinCanvas(Composite parent, Font font) {
    this(parent, font, false);
  }

  /**
   * Internal constructor with font ownership.
   *
   * @param parent     the parent composite
   * @param font       a pre-created font, or {@code null} to create one
   * @param ignored    unused flag to disambiguate from the 2-arg widget constructor
   */
  private BinCanvas(Composite parent, Font font, boolean ignored) {
    // DOUBLE_BUFFERED with NO_BACKGROUND avoids flicker; in return paint must fill the whole
    // client area itself.
    this.canvas = new Canvas(parent,
        SWT.V_SCROLL | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
    this.theme = new BinTheme(parent.getDisplay());
    this.renderer = new BinRowRenderer(theme);
    this.viewport = new BinViewport();

    // A caller-supplied font is not disposed by this canvas; only a font it creates itself is.
    if (font != null) {
      this.font = font;
      this.fontOwned = false;
    } else {
      this.font = createMonoFont(parent.getDisplay());
      this.fontOwned = true;
    }

    wirePaintListener();
    wireResizeListener();
    wireScrollBarListener();
    wireKeyListener();
    wireFocusListener();
    wireMouseListeners();
    wireDisposeListener();
  }

  // ── IBinViewer implementation ───────────────────────────────────────────

  /**
   * Sets the display input with a single {@code EQUAL} segment covering the
   * entire source.
   *
   * @param source the new data source, or {@code null} to clear
   */
  @Override
  public void setInput(IBinaryDataSource source) {
    // A null source gets an empty segment list, which paint shows as the empty state.
    long size = source != null ? source.size() : 0L;
    List<AlignmentSegment> segs = source != null
        ? List.of(new AlignmentSegment(0, 0, size, size, AlignmentSegmentType.EQUAL))
        : Collections.emptyList();
    setInput(source, segs);
  }

  /**
   * Sets the display input with explicit segments.
   *
   * @param source   the new data source, or {@code null} to clear
   * @param segments the alignment segments; {@code null} is treated as empty
   */
  @Override
  public void setInput(IBinaryDataSource source,
                        List<AlignmentSegment> segments) {
    this.dataSource = source;
    this.segments = segments != null ? segments : Collections.emptyList();
    // The address column width follows the file size; with no source it falls back to 8 digits.
    this.addrDigits = source != null ? BinFormat.addrDigits(source.size()) : 8;
    // Without segments there is no coordinate space, and navigation, hit testing and repaint use
    // the linear 16-byte fallback.
    this.coordSpace = this.segments.isEmpty()
        ? null
        : new AlignmentCoordinateSpace(this.segments, BYTES_PER_ROW);

    long total = SegmentVirtualProjectionLayer.computeTotalVirtualRows(
        this.segments, BYTES_PER_ROW);
    viewport.setTotalVirtualRows(total);
    viewport.setScrollTopRow(0);
    // The cached metrics depend on addrDigits, so they are dropped and measured again on the next
    // paint.
    this.metrics = null;
    // Clear selection and caret on new input
    this.selection = null;
    this.caret = null;

    if (AlignmentDiagnostics.hasNonEqual(this.segments)) {
      LOG.info("[canvas] setInput with diff segments pane=" + paneSide
          + " size=" + (source != null ? source.size() : 0)
          + " totalVirtualRows=" + total
          + " " + AlignmentDiagnostics.summarize(this.segments));
    } else if (LOG.isDebugEnabled()) {
      LOG.debug("[canvas] setInput (placeholder) pane=" + paneSide
          + " size=" + (source != null ? source.size() : 0)
          + " totalVirtualRows=" + total);
    }

    reconfigureScrollBar();
    canvas.redraw();
  }

  /**
   * Scrolls so that the requested byte offset is within the visible row range.
   *
   * @param offset the byte offset to reveal
   */
  @Override
  public void revealOffset(long offset) {
    // Metrics are null until the first paint, so reveals requested before then are dropped instead
    // of scrolling with unknown row heights.
    if (coordSpace == null || metrics == null) {
      return;
    }
    Long vr = coordSpace.getVirtualRowForOffset(paneSide, offset);
    if (vr == null) {
      // Offset not mapped to a virtual row — leave view.
      return;
    }
    revealRow(vr);

    // Compute the byte column from the reverse anchor, not offset % 16.
    Long rowStart = coordSpace.getByteOffsetForVirtualRow(vr, paneSide);
    if (rowStart == null) {
      return;
    }
    // The column is measured from the row's own start offset because rows in diff segments need
    // not begin on multiples of 16; clamping to 0..15 keeps a stray offset inside the hex cells.
    int col = (int) Math.max(0, Math.min(offset - rowStart, BYTES_PER_ROW - 1));
    BinViewport.CellBounds hex = viewport.hexCellBoundsAtVirtualRow(vr, col, metrics);
    int clientH = canvas.getClientArea().height;
    // Only a one-row nudge is made here, because revealRow has already brought the row into range
    // and the remaining case is a partly clipped bottom row.
    if (hex.y() + hex.height() > clientH) {
      // Located at or below bottom — scroll down by 1 row
      long newTop = Math.min(viewport.maxScrollTopRow(), viewport.getScrollTopRow() + 1);
      if (viewport.setScrollTopRow(newTop)) {
        syncScrollBarThumb();
      }
    } else if (hex.y() < 0) {
      // Located above top — scroll up by reducing top to target row
      long newTop = Math.max(0, vr);
      if (viewport.setScrollTopRow(newTop)) {
        syncScrollBarThumb();
      }
    }
  }

  /**
   * Selects (places the caret at) the specified byte offset.
   *
   * @param offset the byte offset to select
   */
  @Override
  public void selectOffset(long offset) {
    offset = clampToFile(offset);
    this.selection = null;
    this.caret = new Caret(offset);
    revealOffset(offset);
    canvas.redraw();
    notifySelectionChanged();
  }

  /** @see IBinViewer#getCaretOffset() */
  @Override
  public long getCaretOffset() {
    return caret != null ? caret.offset() : -1;
  }

  /**
   * Returns the SWT control backing this viewer.
   *
   * @return the canvas
   */
  public Canvas getControl() {
    return canvas;
  }

  // ── Selection + caret accessors ─────────────────────────────────────────

  /**
   * Returns the current view-local selection, or {@code null} when no range
   * is selected. The selection is not document state.
   *
   * @return the selection, or {@code null}
   */
  public Selection getSelection() {
    return selection;
  }

  /**
   * Sets the current view-local selection and triggers a repaint.
   * Pass {@code null} to clear the selection.
   *
   * @param selection the selection, or {@code null}
   */
  public void setSelection(Selection selection) {
    this.selection = selection;
    canvas.redraw();
  }

  /**
   * Returns the current view-local caret, or {@code null} when no caret
   * is placed. The caret is not document state.
   *
   * @return the caret, or {@code null}
   */
  public Caret getCaret() {
    return caret;
  }

  /**
   * Sets the current view-local caret and triggers a repaint.
   * Pass {@code null} to clear the caret.
   *
   * @param caret the caret, or {@code null}
   */
  public void setCaret(Caret caret) {
    this.caret = caret;
    canvas.redraw();
  }

  /**
   * Sets which pane this canvas renders.
   *
   * @param side the pane side; defaults to {@link AlignmentPaneSide#LEFT} if null
   */
  public void setPaneSide(AlignmentPaneSide side) {
    this.paneSide = side != null ? side : AlignmentPaneSide.LEFT;
  }

  /**
   * Returns which pane this canvas renders.
   *
   * @return the pane side
   */
  public AlignmentPaneSide getPaneSide() {
    return paneSide;
  }

  /**
   * Data-side coordinate transformer. Built on setInput and used for
   * byte-offset ↔ virtual-row conversions.
   * Returns {@code null} if no segments are set.
   *
   * @return the cached coordinate space, or {@code null}
   */
  public AlignmentCoordinateSpace coordinateSpace() {
    return coordSpace;
  }

  /**
   * Sets a listener to be called when the scroll position changes.
   *
   * @param listener the callback, or {@code null} to clear
   */
  public void setScrollChangedListener(Runnable listener) {
    this.scrollChangedListener = listener;
  }

  /**
   * Sets a listener to be called when the caret or selection changes.
   *
   * @param listener the callback, or {@code null} to clear
   */
  public void setSelectionChangedListener(Runnable listener) {
    this.selectionChangedListener = listener;
  }

  // ── Edit-mode accessors ───────────────────────────────────────────────────

  /**
   * Sets an edit overlay document. When set, paint reads from the overlay,
   * byte modifications trigger per-row repaints, and keyboard input
   * writes to the overlay.
   *
   * @param doc the overlay, or {@code null} to revert to read-only mode
   */
  public void setEditDocument(BinaryDocument doc) {
    // The listener is removed from the old overlay before replacing it, so edits to a previous
    // document no longer repaint this canvas.
    if (editListener != null && editDocument != null) {
      editDocument.removeListener(editListener);
    }
    this.editDocument = doc;
    // A half-typed nibble belongs to the old document and is dropped on switch.
    this.pendingNibble = null;
    if (doc != null) {
      editListener = new BinaryDocumentListener() {
            @Override
            public void byteChanged(long offset) {
              repaintRow(offset);
            }

            @Override
            public void dirtyChanged(boolean dirty) {
              if (dirtyChangedListener != null) {
                dirtyChangedListener.run();
              }
            }
          };
      doc.addListener(editListener);
    } else {
      editListener = null;
    }
  }

  /**
   * Returns the active edit overlay, or {@code null} when read-only.
   *
   * @return the overlay, or {@code null}
   */
  public BinaryDocument getEditDocument() {
    return editDocument;
  }

  /**
   * Sets a listener notified when the overlay's dirty state changes.
   *
   * @param listener the callback, or {@code null} to clear
   */
  public void setDirtyChangedListener(Runnable listener) {
    this.dirtyChangedListener = listener;
  }

  /**
   * Sets the save callback used by Ctrl+S.
   *
   * @param runnable the save callback, or {@code null} to clear
   */
  public void setSaveRunnable(Runnable runnable) {
    this.saveRunnable = runnable;
  }

  // ── Scroll bridge methods ───────────────────────────────────────────────

  /**
   * Returns the total number of virtual rows in the current input.
   *
   * @return the total virtual row count
   */
  public long totalVirtualRows() {
    return viewport.getTotalVirtualRows();
  }

  /**
   * Returns the maximum value for the vertical scroll bar.
   *
   * @return the scroll bar maximum
   */
  public int scrollBarMaximum() {
    return viewport.scrollBarMaximum();
  }

  /**
   * Returns the desired thumb size for the vertical scroll bar.
   *
   * @return the scroll bar thumb size
   */
  public int scrollBarThumb() {
    return viewport.scrollBarThumb();
  }

  /**
   * Returns the page increment for the vertical scroll bar.
   *
   * @return the scroll bar page increment
   */
  public int scrollBarPageIncrement() {
    return viewport.scrollBarPageIncrement();
  }

  /**
   * Returns the current top visible virtual row index.
   *
   * @return the top visible row
   */
  public long scrollTopVirtualRow() {
    return viewport.getScrollTopRow();
  }

  /**
   * Returns the current SWT scroll bar selection value.
   *
   * @return the scroll bar selection
   */
  public int currentBarSelection() {
    return viewport.rowToBarSelection(viewport.getScrollTopRow());
  }

  /**
   * Scrolls so that the specified virtual row is the top visible row.
   *
   * @param row the desired top visible virtual row
   */
  public void scrollToRow(long row) {
    long before = viewport.getScrollTopRow();
    boolean changed = viewport.setScrollTopRow(row);
    BinViewerDebug.log("BinCanvas: scrollToRow canvas=@"
        + Integer.toHexString(System.identityHashCode(this))
        + " pane=" + paneSide
        + " requested=" + row
        + " top " + before + "->" + viewport.getScrollTopRow()
        + " changed=" + changed
        + " total=" + viewport.getTotalVirtualRows());
    if (changed) {
      syncScrollBarThumb();
      canvas.redraw();
      notifyScrollChanged();
    }
  }

  /**
   * Scrolls only when the row is outside the visible range.
   * Used by programmatic caret moves.
   *
   * @param row the virtual row to reveal
   */
  public void revealRow(long row) {
    long first = viewport.firstVisibleRow();
    long last = viewport.lastVisibleRowExclusive();
    // The scroll bar is synced here but no redraw is issued; callers such as applyCaretMove redraw
    // afterwards.
    if (row < first) {
      viewport.setScrollTopRow(row);
      syncScrollBarThumb();
      notifyScrollChanged();
    } else if (row >= last) {
      // Places the revealed row at the bottom of the page: with 20 fully visible rows and row 100,
      // the new top is 81, so rows 81..100 show.
      long newTop = row - Math.max(0, viewport.getFullyVisibleRowCount() - 1);
      viewport.setScrollTopRow(Math.max(0, newTop));
      syncScrollBarThumb();
      notifyScrollChanged();
    }
  }

  /**
   * Disposes resources owned by this viewer.
   * Also invoked when the canvas is disposed.
   */
  public void dispose() {
    if (editListener != null && editDocument != null) {
      editDocument.removeListener(editListener);
      editListener = null;
    }
    // Only a font created by this canvas is disposed, and never twice.
    if (fontOwned && font != null && !font.isDisposed()) {
      font.dispose();
    }
    theme.dispose();
  }

  /**
   * Rebuilds the theme and renderer, then repaints.
   */
  public void rebuildTheme() {
    if (canvas.isDisposed()) {
      return;
    }
    // The old theme is disposed before the new one is built, so its colors are not leaked; the
    // renderer is rebuilt because it holds the theme.
    theme.dispose();
    theme = new BinTheme(canvas.getDisplay());
    renderer = new BinRowRenderer(theme);
    canvas.redraw();
  }

  // ── Listener wiring ─────────────────────────────────────────────────────

  private void wirePaintListener() {
    canvas.addPaintListener(e -> paint(e.gc));
  }

  private void wireResizeListener() {
    canvas.addControlListener(ControlListener.controlResizedAdapter(e -> {
      Rectangle ca = canvas.getClientArea();
      viewport.setClientSize(ca.width, ca.height);
      reconfigureScrollBar();
      canvas.redraw();
    }));
  }

  /**
   * Registers a SWT {@link SelectionListener} on the canvas's vertical
   * {@link org.eclipse.swt.widgets.ScrollBar} to translate scroll-bar
   * selection into viewport row changes. The ScrollBar's built-in drag and
   * repeat behaviour are retained.
   */
  private void wireScrollBarListener() {
    ScrollBar sb = canvas.getVerticalBar();
    if (sb == null) {
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("[scroll] pane=" + paneSide + " SWT ScrollBar listener registered");
    }

    sb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
      long row = viewport.barSelectionToRow(sb.getSelection());
      if (LOG.isDebugEnabled()) {
        LOG.debug("[scroll] pane=" + paneSide
            + " user scroll barSel=" + sb.getSelection() + " → row=" + row);
      }
      // The scroll bar already shows this position, so only the view is redrawn and listeners
      // told.
      if (viewport.setScrollTopRow(row)) {
        canvas.redraw();
        notifyScrollChanged();
      }
    }));
  }

  /**
   * Sets the scroll position from an SWT scroll-bar selection value.
   *
   * @param barSelection the SWT scroll-bar selection (0 → top)
   */
  public void scrollToBarSelection(int barSelection) {
    long row = viewport.barSelectionToRow(barSelection);
    if (LOG.isDebugEnabled()) {
      LOG.debug("[scroll] pane=" + paneSide
          + " scrollToBarSelection barSel=" + barSelection + " → row=" + row);
    }
    if (viewport.setScrollTopRow(row)) {
      syncScrollBarThumb();
      canvas.redraw();
      notifyScrollChanged();
    }
  }

  /**
   * Fires the scroll-changed callback if one is registered.
   */
  private void notifyScrollChanged() {
    if (scrollChangedListener != null) {
      scrollChangedListener.run();
    }
  }

  /**
   * Fires the selection-changed callback if one is registered.
   */
  private void notifySelectionChanged() {
    if (selectionChangedListener != null) {
      selectionChangedListener.run();
    }
  }

  private void wireKeyListener() {
    canvas.addKeyListener(KeyListener.keyPressedAdapter(
        e -> handleKey(e.keyCode, e.stateMask, e.character)));
  }

  /** Drops a half-typed hex byte when the canvas loses focus. */
  private void wireFocusListener() {
    canvas.addFocusListener(FocusListener.focusLostAdapter(e -> cancelPendingNibble()));
  }

  private void wireMouseListeners() {
    canvas.addMouseListener(MouseListener.mouseDownAdapter(e -> {
      if (e.button != 1) {
        return;
      }
      canvas.setFocus();
      long off = offsetAtPoint(e.x, e.y);
      boolean shift = (e.stateMask & SWT.SHIFT) != 0;
      if (shift) {
        // Shift+click keeps the existing anchor, or anchors at the caret, or at the click itself
        // when neither exists.
        long anchor = selection != null
            ? selection.anchorOffset()
            : (caret != null ? caret.offset() : off);
        selection = new Selection(anchor, off);
      } else {
        selection = null;
      }
      caret = new Caret(off);
      // Determine active pane from click X position
      if (editDocument != null && metrics != null) {
          // A click at or right of the ASCII column selects the ASCII pane for typing; a pane
          // switch drops any half-typed nibble.
          editPane = e.x >= metrics.asciiX() ? EditPane.ASCII : EditPane.HEX;
          pendingNibble = null;
      }
      revealOffset(off);
      canvas.redraw();
      notifySelectionChanged();
    }));
    canvas.addMouseMoveListener(e -> {
      // Dragging extends the selection only while the left button is held.
      if ((e.stateMask & SWT.BUTTON1) == 0) {
        return;
      }
      long off = offsetAtPoint(e.x, e.y);
      long anchor = selection != null
          ? selection.anchorOffset()
          : (caret != null ? caret.offset() : off);
      selection = new Selection(anchor, off);
      caret = new Caret(off);
      revealOffset(off);
      canvas.redraw();
    });
  }

  private void wireDisposeListener() {
    canvas.addDisposeListener(e -> dispose());
  }

  private void handleKey(int keyCode, int stateMask, char ch) {
    boolean ctrl = (stateMask & SWT.CTRL) != 0;
    boolean shift = (stateMask & SWT.SHIFT) != 0;

    // ── Ctrl+key shortcuts ────────────────────────────────────────────────
    if (ctrl) {
      switch (keyCode) {
        case 'z':
          performUndo();
          return;
        case 'y':
          performRedo();
          return;
        case 's':
          performSave();
          return;
        case 'a':
          performSelectAll();
          return;
        case 'c':
          performCopy();
          return;
        default:
          break;
      }
    }

    // ── ESC clears pending edit ─────────────────────────────────────────
    if (keyCode == SWT.ESC) {
      cancelPendingNibble();
      return;
    }

    // ── Hex edit-mode input (plain printable hex digit) ─────────────────────
    if (!ctrl && editDocument != null) {
      // Ctrl is excluded so shortcuts like Ctrl+A or Ctrl+C are never taken as hex digits; those
      // were already handled above.
      if (editPane == EditPane.HEX && isHexDigit(ch)) {
        handleHexKey(ch);
        return;
      }
      // ASCII pane typing
      if (editPane == EditPane.ASCII && ch >= 0x20 && ch <= 0x7E) {
        handleAsciiKey(ch);
        return;
      }
    }

    // A modifier key pressed on its own keeps the pending nibble.
    if ((keyCode & SWT.MODIFIER_MASK) != 0) {
      return;
    }

    // ── Any other key clears pending nibble ──────────────────────────────
    pendingNibble = null;

    // ── Navigation keys ──────────────────────────────────────────────────
    if (fileSize() <= 0) {
      return;
    }
    // With no caret placed, keys move relative to offset 0.
    long current = caret != null ? caret.offset() : 0;
    long size = fileSize();
    int page = viewport.getFullyVisibleRowCount();

    long next;
    switch (keyCode) {
      case SWT.ARROW_LEFT:
        next = ViewerNavigation.moveLeft(current, size);
        break;
      case SWT.ARROW_RIGHT:
        next = ViewerNavigation.moveRight(current, size);
        break;
      case SWT.ARROW_UP:
        next = moveVertical(current, -1);
        break;
      case SWT.ARROW_DOWN:
        next = moveVertical(current, +1);
        break;
      case SWT.PAGE_UP:
        next = ViewerNavigation.movePageUp(current, BYTES_PER_ROW, page, size);
        break;
      case SWT.PAGE_DOWN:
        next = ViewerNavigation.movePageDown(current, BYTES_PER_ROW, page, size);
        break;
      case SWT.HOME:
        next = ctrl
            ? ViewerNavigation.moveFileStart(size)
            : moveHomeInRow(current);
        break;
      case SWT.END:
        next = ctrl
            ? ViewerNavigation.moveFileEnd(size)
            : moveEndInRow(current);
        break;
      default:
        return;
    }

    applyCaretMove(next, shift);
  }

  // ── Caret move helper ───────────────────────────────────────────────────

  /**
   * Moves the caret to {@code newOffset}, optionally extending the selection
   * from the existing anchor (Shift+movement). Scrolls to reveal the new
   * caret position and emits change notifications.
   *
   * @param newOffset    the target byte offset
   * @param extendSelection {@code true} to extend the selection from the anchor
   */
  private void applyCaretMove(long newOffset, boolean extendSelection) {
    newOffset = clampToFile(newOffset);
    if (extendSelection) {
      long anchor = selection != null
          ? selection.anchorOffset()
          : (caret != null ? caret.offset() : newOffset);
      selection = new Selection(anchor, newOffset);
    } else {
      selection = null;
    }
    caret = new Caret(newOffset);
    revealOffset(newOffset);
    canvas.redraw();
    notifySelectionChanged();
  }

  // ── Paint ───────────────────────────────────────────────────────────────

  private void paint(GC gc) {
    gc.setFont(font);

    // Metrics need a GC with the font set, so they are measured lazily on the first paint after
    // setInput, and the row height and scroll bar are then updated to match.
    if (metrics == null) {
      metrics = renderer.measure(gc, BYTES_PER_ROW, addrDigits);
      viewport.setRowHeightPx(metrics.rowHeightPx());
      Rectangle ca = canvas.getClientArea();
      viewport.setClientSize(ca.width, ca.height);
      reconfigureScrollBar();
      BinViewerDebug.log("BinCanvas: first paint canvas=@"
          + Integer.toHexString(System.identityHashCode(this))
          + " pane=" + paneSide
          + " rows=" + viewport.getTotalVirtualRows()
          + " size=" + (dataSource != null ? dataSource.size() : 0));
    }

    Rectangle ca = canvas.getClientArea();
    int clientWidth = ca.width;
    int clientHeight = ca.height;

    if (segments.isEmpty() || dataSource == null) {
      // Empty state
      gc.setBackground(theme.emptyBg());
      gc.fillRectangle(0, 0, clientWidth, clientHeight);
      return;
    }

    // Project visible rows via segment layer
    long first = viewport.firstVisibleRow();
    long endExcl = viewport.lastVisibleRowExclusive();

    VirtualProjectionRequest req = new VirtualProjectionRequest(
        segments, first, endExcl, BYTES_PER_ROW);

    VirtualProjectionResult res = LAYER.project(req);
    List<ProjectedVirtualRow> rows = res.rows();

    // Background fill
    gc.setBackground(theme.normalBg());
    gc.fillRectangle(0, 0, clientWidth, clientHeight);

    for (ProjectedVirtualRow row : rows) {
      int y = viewport.rowToY(row.virtualRowIndex());
      // Rows start at increasing y, so once one begins below the client area the rest are not
      // drawn either.
      if (y >= clientHeight) {
        break;
      }

      // Read through the edit overlay when present, else from the data source.
      byte[] bytes = null;
      int byteCount = 0;
      Long offset = rowByteOffset(row);
      if (offset != null) {
        IBinaryDataSource src = editDocument != null ? editDocument : dataSource;
        // A row ends where its segment ends on this side, so a short segment draws only its bytes.
        bytes = src.read(offset, maxBytesOnRow(offset, segmentEnd(row.virtualRowIndex())));
        byteCount = bytes.length;
      }

      renderer.render(gc, metrics, row, offset, bytes, byteCount, y, clientWidth, selection, caret);

      // Pending-nibble visual cue in hex pane
      if (editPane == EditPane.HEX && pendingNibble != null
          && caret != null && offset != null
          && offset <= caret.offset() && caret.offset() < offset + byteCount) {
        int col = (int) (caret.offset() - offset);
        int nibbleX = metrics.hexX() + col * metrics.hexCellWidthPx();
        gc.setForeground(theme.pendingEditFg());
        gc.setFont(font);
        gc.drawText(
            String.valueOf(Character.toUpperCase(pendingNibble)),
            nibbleX, y, true);
      }
    }

    // Empty streak below last row
    int bottomY = rows.isEmpty()
        ? 0
        : viewport.rowToY(rows.get(rows.size() - 1).virtualRowIndex()) + metrics.rowHeightPx();
    renderer.renderEmptyBelow(gc, metrics, bottomY, clientHeight, clientWidth);
  }

  // ── Scroll-bar management ───────────────────────────────────────────────

  private void reconfigureScrollBar() {
    ScrollBar sb = canvas.getVerticalBar();
    if (sb == null) {
      return;
    }

    int max = viewport.scrollBarMaximum();
    int thumb = viewport.scrollBarThumb();
    int page = viewport.scrollBarPageIncrement();
    int sel = viewport.rowToBarSelection(viewport.getScrollTopRow());

    sb.setMaximum(max);
    // The thumb is capped at the maximum, and the selection is clamped to [0, max - thumb], the
    // range SWT accepts.
    sb.setThumb(Math.min(thumb, max));
    sb.setPageIncrement(page);
    sb.setIncrement(viewport.scrollBarIncrement());
    sb.setSelection(Math.max(0, Math.min(sel, max - sb.getThumb())));
  }

  /**
   * Syncs the SWT scroll-bar thumb position to match the viewport state.
   */
  private void syncScrollBarThumb() {
    ScrollBar sb = canvas.getVerticalBar();
    if (sb != null) {
      sb.setSelection(viewport.rowToBarSelection(viewport.getScrollTopRow()));
    }
  }

  // ── Hit testing ─────────────────────────────────────────────────────────

  /**
   * Clamps a viewport row index to the valid row range {@code [0, totalRows)}.
   * Guards against {@code yToRow()} returning negative values for pointer
   * coordinates above the viewport.
   */
  private long clampRow(long row) {
    long total = viewport.getTotalVirtualRows();
    // With no rows, 0 is returned so callers still get a usable index.
    if (total <= 0) {
      return 0;
    }
    return Math.max(0, Math.min(row, total - 1));
  }

  /**
   * @return the data source file size, or 0 when no input is set
   */
  public long fileSize() {
    return dataSource != null ? dataSource.size() : 0;
  }

  /**
   * Clamps {@code offset} to the valid file byte range.
   */
  private long clampToFile(long offset) {
    return ViewerNavigation.clampOffset(offset, fileSize());
  }

  /**
   * Translates a canvas pixel position to a true file byte offset,
   * using the reverse-anchor mapper rather than a virtual-row index.
   *
   * <p>Clamps the row to the valid range so that pointer coordinates
   * above the viewport cannot return a negative virtual row and corrupt
   * the caret.
   */
  private long offsetAtPoint(int x, int y) {
    if (metrics == null) {
      return 0;
    }
    long vr = clampRow(viewport.yToRow(y));
    int byteInRow = BinViewport.hitTestByteInRow(x, metrics);
    if (byteInRow < 0) {
      byteInRow = 0;
    }
    return offsetForVirtualRowByte(vr, byteInRow);
  }

  /**
   * Translates a virtual-row index and byte-in-row to a byte offset,
   * using the active pane's reverse-anchor list. Falls back to a linear
   * mapping when no coordinate space is available.
   */
  private long offsetForVirtualRowByte(long virtualRow, int byteInRow) {
    long size = fileSize();
    if (size <= 0) {
      return 0;
    }
    if (coordSpace != null) {
      Long rowStart = coordSpace.getByteOffsetForVirtualRow(virtualRow, paneSide);
      if (rowStart == null) {
        // When the row has no bytes on this pane, the caret stays where it was rather than jumping
        // to an unrelated offset.
        return caret != null ? caret.offset() : 0;
      }
      int maxBytes = maxBytesOnRow(rowStart, segmentEnd(virtualRow));
      // The column is capped to the bytes present on the row, so clicking past the end of a short
      // row lands on its final byte.
      int col = Math.min(byteInRow, Math.max(0, maxBytes - 1));
      return ViewerNavigation.clampOffset(rowStart + col, size);
    }
    // Fallback: linear mapping (EQUAL-only content)
    return ViewerNavigation.clampOffset(virtualRow * BYTES_PER_ROW + byteInRow, size);
  }

  /**
   * Returns the maximum number of meaningful bytes on a virtual row
   * anchored at {@code rowStart}, bounded by {@link #BYTES_PER_ROW}
   * and the row's end. Returns 0 when {@code rowStart} is at or beyond
   * {@code rowEnd}.
   */
  private static int maxBytesOnRow(long rowStart, long rowEnd) {
    long remaining = rowEnd - rowStart;
    // Remaining bytes are floored at 0 and capped at 16: start 96 with the row ending at 100
    // gives 4, start 112 gives 0.
    return (int) Math.min(BYTES_PER_ROW, Math.max(0L, remaining));
  }

  /**
   * Returns where the segment of {@code virtualRow} ends on this pane's side (exclusive): its
   * rows end there, so the last row of a segment may be shorter than {@link #BYTES_PER_ROW}.
   */
  private long segmentEnd(long virtualRow) {
    AlignmentSegment seg = SegmentVirtualProjectionLayer.locateVirtualRow(
        virtualRow, segments, BYTES_PER_ROW).segment();
    return paneSide == AlignmentPaneSide.RIGHT
        ? seg.rightStart() + seg.rightLength() : seg.leftStart() + seg.leftLength();
  }

  // ── Per-row caret movement ──────────────────────────────────────────────

  /**
   * Moves the caret vertically by {@code deltaRows} virtual rows,
   * keeping the same byte-in-row position. Clamps to the valid
   * virtual-row range and to the target row's meaningful byte count.
   */
  private long moveVertical(long offset, long deltaRows) {
    long size = fileSize();
    if (coordSpace == null) {
      // Fallback: absolute movement (EQUAL-only)
      long delta = deltaRows * BYTES_PER_ROW;
      return ViewerNavigation.clampOffset(offset + delta, size);
    }
    Long vr = coordSpace.getVirtualRowForOffset(paneSide, offset);
    if (vr == null) {
      return offset;
    }
    Long rowStart = coordSpace.getByteOffsetForVirtualRow(vr, paneSide);
    // The column is kept so Up/Down stay in the same byte column; it is then clamped to the target
    // row's byte count.
    int col = rowStart != null ? (int) (offset - rowStart) : 0;
    long newVr = clampRow(vr + deltaRows);
    Long newStart = coordSpace.getByteOffsetForVirtualRow(newVr, paneSide);
    if (newStart == null) {
      return offset;
    }
    int maxBytes = maxBytesOnRow(newStart, segmentEnd(newVr));
    int newCol = Math.min(col, Math.max(0, maxBytes - 1));
    return ViewerNavigation.clampOffset(newStart + newCol, size);
  }

  /**
   * Moves the caret to the start of its current virtual row.
   */
  private long moveHomeInRow(long offset) {
    if (coordSpace != null) {
      Long vr = coordSpace.getVirtualRowForOffset(paneSide, offset);
      if (vr == null) {
        return offset;
      }
      Long rowStart = coordSpace.getByteOffsetForVirtualRow(vr, paneSide);
      return rowStart != null ? clampToFile(rowStart) : offset;
    }
    return ViewerNavigation.moveHome(offset, BYTES_PER_ROW, fileSize());
  }

  /**
   * Moves the caret to the last meaningful byte on its current virtual row.
   */
  private long moveEndInRow(long offset) {
    if (coordSpace != null) {
      Long vr = coordSpace.getVirtualRowForOffset(paneSide, offset);
      if (vr == null) {
        return offset;
      }
      Long rowStart = coordSpace.getByteOffsetForVirtualRow(vr, paneSide);
      if (rowStart == null) {
        return offset;
      }
      int maxBytes = maxBytesOnRow(rowStart, segmentEnd(vr));
      return clampToFile(rowStart + maxBytes - 1);
    }
    return ViewerNavigation.moveEnd(offset, BYTES_PER_ROW, fileSize());
  }

  /**
   * Extracts the active pane's byte offset from a projected row.
   * Returns {@code null} where the row has no bytes on this pane's side.
   */
  private Long rowByteOffset(ProjectedVirtualRow row) {
    // A projected row may carry only one side's offset; a row without this side's offset is drawn
    // as a gap with no bytes.
    return paneSide == AlignmentPaneSide.RIGHT
        ? row.rightByteOffset() : row.leftByteOffset();
  }

  // ── Edit-mode support ─────────────────────────────────────────────────

  /**
   * Repaints the single row that contains {@code offset}.
   * Falls back to a full redraw when metrics are unavailable or the
   * offset does not map to a virtual row.
   */
  private void repaintRow(long offset) {
    // Without metrics or a coordinate space the row position is unknown, so the whole canvas is
    // redrawn.
    if (metrics == null || coordSpace == null) {
      canvas.redraw();
      return;
    }
    Long vr = coordSpace.getVirtualRowForOffset(paneSide, offset);
    if (vr == null) {
      canvas.redraw();
      return;
    }
    int y = viewport.rowToY(vr);
    int h = metrics.rowHeightPx();
    int w = canvas.getClientArea().width;
    // The row height comes from the measured metrics, and the area is not cleared before
    // repainting because the canvas is NO_BACKGROUND and paint fills it.
    canvas.redraw(0, y, w, h, false);
  }

  /**
   * Handles a hex-digit keypress in edit mode. Manages the nibble
   * buffer: first digit stashes, second digit completes the byte
   * write and advances the caret.
   */
  private void handleHexKey(char ch) {
    if (caret == null || editDocument == null) {
      return;
    }
    long offset = caret.offset();

    // The first digit is only buffered and drawn as a cue; nothing is written until the second
    // digit arrives, so a focus loss, Esc, click or any other key drops the half byte.
    if (pendingNibble == null) {
      // First nibble — stash and wait for the second digit
      pendingNibble = Character.valueOf(ch);
      canvas.redraw();
    } else {
      // Second nibble — compose byte and write
      int high = Character.digit(pendingNibble, 16);
      int low = Character.digit(ch, 16);
      // For the digits 'a' then '7' this gives high 10, low 7 and the byte 0xA7.
      byte value = (byte) ((high << 4) | low);
      pendingNibble = null;

      editDocument.setByte(offset, value);
      // Writing fires byteChanged, which repaints the row, before the caret advances and the view
      // redraws.
      applyCaretMove(ViewerNavigation.moveRight(offset, fileSize()), false);
    }
  }

  /**
   * Handles a printable-ASCII keypress in edit mode's ASCII pane.
   * Writes the character byte directly and advances the caret.
   */
  private void handleAsciiKey(char ch) {
    if (caret == null || editDocument == null) {
      return;
    }
    long offset = caret.offset();
    // The cast keeps the low 8 bits; only 0x20..0x7E reach here, so the byte equals the character
    // code.
    editDocument.setByte(offset, (byte) ch);
    applyCaretMove(ViewerNavigation.moveRight(offset, fileSize()), false);
  }

  /**
   * Returns {@code true} if {@code ch} is a hexadecimal digit (0-9, a-f, A-F).
   */
  private static boolean isHexDigit(char ch) {
    return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
  }

  /**
   * Clears a pending nibble and repaints when appropriate.
   */
  private void cancelPendingNibble() {
    if (pendingNibble != null) {
      pendingNibble = null;
      canvas.redraw();
    }
  }

  // ── Undo / redo / save ─────────────────────────────────────────────

  private void performUndo() {
    if (editDocument != null && editDocument.canUndo()) {
      pendingNibble = null;
      editDocument.undo();
    }
  }

  private void performRedo() {
    if (editDocument != null && editDocument.canRedo()) {
      pendingNibble = null;
      editDocument.redo();
    }
  }

  private void performSave() {
    if (saveRunnable != null) {
        saveRunnable.run();
    }
  }

  // ── Clipboard + select-all ─────────────────────────────────────────────

  private void performSelectAll() {
    long size = fileSize();
    if (size <= 0) {
      return;
    }
    cancelPendingNibble();
    // Select-all covers offsets 0..size-1 inclusive and puts the caret on the last byte.
    selection = new Selection(0, size - 1);
    caret = new Caret(size - 1);
    canvas.redraw();
    notifySelectionChanged();
  }

  private void performCopy() {
    if (dataSource == null) {
      return;
    }

    // Determine effective range
    long from;
    long to;
    if (selection != null && !selection.isEmpty()) {
      from = selection.startOffset();
      to = selection.endOffset();
    } else if (caret != null) {
      from = to = caret.offset();
    } else {
      return;
    }

    // Copy length is inclusive of both ends, so a single-byte caret copy gives from == to and
    // length 1; a 100000-byte selection is cut to the first 65536 bytes, and the cap is applied
    // before the int cast so a long range cannot wrap negative.
    int len = (int) Math.min(to - from + 1, COPY_BYTE_LIMIT);
    // Copy reads through the edit overlay when one is set so unsaved edits are what lands on the
    // clipboard, matching what paint shows.
    IBinaryDataSource src = editDocument != null ? editDocument : dataSource;
    byte[] bytes = src.read(from, len);

    // The output format follows the pane last clicked in edit mode; in read-only mode editPane
    // stays at its last value, HEX by default.
    String text = (editPane == EditPane.ASCII)
        ? toAsciiText(bytes)
        : toHexText(bytes);

    // The clipboard is a native resource, so it is disposed in finally even if setContents throws.
    Clipboard cb = new Clipboard(canvas.getDisplay());
    try {
      cb.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
    } finally {
      cb.dispose();
    }
  }

  /**
   * Formats bytes as space-separated uppercase hex: "4D 5A 90 00 ..."
   */
  private static String toHexText(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 3);
    for (byte b : bytes) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      // The mask gives 0..255 so negative bytes print as two digits, for example -1 prints as FF.
      sb.append(String.format("%02X", b & 0xFF));
    }
    return sb.toString();
  }

  /**
   * Converts bytes to ASCII text, replacing non-printables with '.'.
   */
  private static String toAsciiText(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length);
    for (byte b : bytes) {
      int v = b & 0xFF;
      sb.append(v >= 0x20 && v <= 0x7E ? (char) v : '.');
    }
    return sb.toString();
  }

  // ── Font helper ─────────────────────────────────────────────────────────

  private static Font createMonoFont(Display display) {
    // The first installed name from this list is used at 10pt; if none is found, Courier New is
    // still requested and the platform substitutes.
    String[] candidates = { "Courier New", "Courier", "Menlo",
        "DejaVu Sans Mono", "Monospaced" };
    for (String name : candidates) {
      FontData[] fds = display.getFontList(name, true);
      if (fds != null && fds.length > 0) {
        return new Font(display, name, 10, SWT.NORMAL);
      }
    }
    return new Font(display, "Courier New", 10, SWT.NORMAL);
  }
}
