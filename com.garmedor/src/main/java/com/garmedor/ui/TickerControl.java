/*
 * Shows a one-line message that scrolls horizontally across a fixed-width strip, with a close
 * label beside it. The message is parsed into plain, strong and link segments, measured into pixel
 * spans, and drawn at a moving offset that an SWT timer lowers by two pixels per frame. Hovering
 * pauses scrolling; clicks and cursor shape use the same spans to hit-test links. When the text
 * wraps, or after a fixed interval, an optional callback can ask for the next promo, but only once
 * the current one has been shown for a minimum time. Fonts, colors and the timer are released when
 * the root composite is disposed.
 */
package com.garmedor.ui;

import com.garmedor.interfaces.IColorProvider;
import com.garmedor.theme.ThemeBoss;
import com.norvabex.garmedor.promo.PromoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public final class TickerControl {
    /** Pixels advanced per animation frame. */
    private static final int SPEED_PX = 2;

    /** Milliseconds between animation frames. */
    private static final int TIMER_MS = 32;

    /** How often promo advances when no wrap occurs this interval. */
    private static final int ROTATE_INTERVAL_MS = 10_000;

    /** Minimum display time before promo can rotate. */
    private static final long MIN_DISPLAY_MS = 8_000;

    /** Maximum side-fade width (px). */
    private static final int FADE_WIDTH = 20;

    /**
     * Holds the viewport and the close label in a two-column grid; disposing it triggers the
     * cleanup listener registered in the constructor.
     */
    private final Composite root;
    /**
     * Has no layout manager, so the canvas inside it is sized by hand in layoutCanvasToViewport
     * and is clipped to the viewport's 420-pixel width hint.
     */
    private final Composite viewport;
    private final Canvas canvas;
    private final Label close;

    private final Runnable onLinkClick;
    private final Runnable onClose;
    private final Runnable onAdvancePromo;

    private Color linkColor;
    private Font boldFont;
    private Font layoutFont;
    /**
     * Null means the layout must be rebuilt before it is used for painting or hit-testing; it is
     * cleared whenever the message changes.
     */
    private List<SegmentLayout> segmentLayouts;
    private int totalWidth;
    /**
     * Starts as the measured height used for the size hint (at least 22), then is replaced by the
     * tallest segment height after each layout rebuild; painting and hit-testing both centre on
     * it.
     */
    private int textPixelHeight;
    /**
     * Canvas x at which the first segment is drawn; it starts off to the right and falls by
     * SPEED_PX each frame until the whole text has passed the left edge.
     */
    private int offsetX;

    /**
     * Kept so cancelTimer can remove the pending self-rescheduling timer; null when no ticker is
     * running.
     */
    private Runnable animator;
    private boolean hoverPause;
    /**
     * Time of the last promo change, used by both the minimum-display and the rotation-interval
     * checks.
     */
    private long lastPromoAdvanceMs;
    /**
     * Formed as "id:revision" only when both parts are known; comparing it lets updateMessage tell
     * a repeat of the same promo from a new one.
     */
    private String currentPromoIdentity = null;
    /**
     * Set only by handleClose; once true, the animator stops rescheduling itself and further close
     * clicks do nothing.
     */
    private boolean disposed;

    private PromoTickerMarkup.ParsedMessage parsedMessage;
    private boolean hasAnyLinkSegment;
    
    private final Display display;

    public TickerControl(Composite parent, String message, String linkPhrase, Runnable onLinkClick, Runnable onClose) {
        this(parent, message, linkPhrase, onLinkClick, onClose, null, null, null);
    }

    public TickerControl(Composite parent, String message, String linkPhrase, Runnable onLinkClick, Runnable onClose,
            Runnable onAdvancePromo) {
        this(parent, message, linkPhrase, onLinkClick, onClose, onAdvancePromo, null, null);
    }

    public TickerControl(Composite parent, String message, String linkPhrase, Runnable onLinkClick, Runnable onClose,
            Runnable onAdvancePromo, String initialPromoId, String initialPromoRevision) {
        this.onLinkClick = onLinkClick;
        this.onClose = onClose;
        this.onAdvancePromo = onAdvancePromo;
        this.display = parent.getDisplay();

        // A null message becomes the empty string before parsing, so parsedMessage is never built
        // from null.
        parsedMessage = resolveParsed(safeMessage(message), linkPhrase);
        lastPromoAdvanceMs = System.currentTimeMillis();
        currentPromoIdentity = initialPromoId != null && initialPromoRevision != null
                ? initialPromoId + ":" + initialPromoRevision
                : null;

        root = new Composite(parent, SWT.NONE);
        root.setBackgroundMode(SWT.INHERIT_FORCE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 6;
        root.setLayout(layout);
        root.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

        viewport = new Composite(root, SWT.NONE);
        viewport.setBackgroundMode(SWT.INHERIT_FORCE);
        viewport.setLayout(null);

        canvas = new Canvas(viewport, SWT.DOUBLE_BUFFERED);
        canvas.setBackgroundMode(SWT.INHERIT_FORCE);
        canvas.setFont(parent.getFont());
        canvas.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));

        GridData viewportData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
        viewportData.widthHint = 420;
        // Measures the whole display text with a short-lived GC to fix the viewport height hint
        // before any layout exists; the GC is disposed even if measuring fails.
        GC measureGc = new GC(canvas);
        try {
            measureGc.setFont(canvas.getFont());
            textPixelHeight = Math.max(22, measureGc.textExtent(parsedMessage.getDisplayText()).y + 2);
        } finally {
            measureGc.dispose();
        }
        viewportData.heightHint = textPixelHeight;
        viewport.setLayoutData(viewportData);

        canvas.addPaintListener(e -> paintCanvas(e.gc));
        // While the pointer is over the canvas, the animator keeps ticking but neither moves the
        // text nor redraws.
        canvas.addListener(SWT.MouseEnter, e -> hoverPause = true);
        canvas.addListener(SWT.MouseExit, e -> {
            hoverPause = false;
            canvas.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
        });
        canvas.addListener(SWT.MouseMove, this::onCanvasMouseMove);
        canvas.addListener(SWT.MouseDown, e -> {
            if (e.button != 1 || onLinkClick == null) {
                return;
            }
            // With no link segment at all, a left click anywhere on the text runs the link action;
            // otherwise only a click inside a link span does.
            if (!hasAnyLinkSegment || isLinkAt(e.x, e.y)) {
                onLinkClick.run();
            }
        });

        close = new Label(root, SWT.NONE);
        close.setText("\u00D7");
        close.setForeground(resolveBodyTextForeground());
        close.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        // Only the left button closes; the handler runs on mouse-up rather than mouse-down.
        close.addListener(SWT.MouseUp, e -> {
            if (e.button == 1) {
                handleClose();
            }
        });

        // Releases the timer, the cached bold font and the link color however the root is
        // disposed, whether by handleClose, dispose() or a parent.
        root.addListener(SWT.Dispose, e -> {
            cancelTimer();
            disposeBoldFont();
            if (linkColor != null && !linkColor.isDisposed()) {
                linkColor.dispose();
                linkColor = null;
            }
        });

        // Keeps the canvas the same size as the viewport whenever the grid layout resizes it.
        viewport.addListener(SWT.Resize, e -> {
            layoutCanvasToViewport();
            canvas.redraw();
        });

        // Deferred until the widgets have been laid out, so the viewport has a real width; the
        // text then starts just past its right edge, or at 420 if the width is still zero.
        display.asyncExec(() -> {
            if (root.isDisposed()) {
                return;
            }
            layoutCanvasToViewport();
            var ca = viewport.getClientArea();
            offsetX = ca.width > 0 ? ca.width : 420;
            GC bootstrap = new GC(canvas);
            try {
                bootstrap.setFont(canvas.getFont());
                if (layoutStale()) {
                    rebuildSegmentLayout(bootstrap);
                }
            } finally {
                bootstrap.dispose();
            }
            canvas.redraw();
            startTicker(display);
            // Cursor setup is only needed when there are segments that could contain a link.
            if (segmentLayouts != null && !segmentLayouts.isEmpty()) {
                bootstrapCursorFromDisplay();
            }
        });
    }

    public TickerControl(Composite parent, String message, Runnable onLinkClick, Runnable onClose) {
        this(parent, message, null, onLinkClick, onClose, null, null, null);
    }

    public TickerControl(Composite parent, String message, Runnable onLinkClick) {
        this(parent, message, null, onLinkClick, null, null, null, null);
    }

    /**
     * Maps null to the empty string; every other value is returned unchanged.
     */
    private static String safeMessage(String message) {
        return message == null ? "" : message;
    }

    /**
     * Tries markup parsing first and falls back to marking linkPhrase inside the plain message
     * only when parse returns null.
     */
    private static PromoTickerMarkup.ParsedMessage resolveParsed(String message, String linkPhrase) {
        PromoTickerMarkup.ParsedMessage markup = PromoTickerMarkup.parse(message);
        if (markup != null) {
            return markup;
        }
        return PromoTickerMarkup.legacyLinkPhrase(message, linkPhrase);
    }

    public void updateMessage(String message, String linkPhrase) {
        updateMessage(message, linkPhrase, null, null);
    }

    /**
     * Replaces the message and restarts scrolling from the right edge; the segment layout is
     * rebuilt later on the UI queue, or by the next paint if that comes first.
     */
    public void updateMessage(String message, String linkPhrase, String promoId, String promoRevision) {
        String safe = safeMessage(message);
        parsedMessage = resolveParsed(safe, linkPhrase);
        segmentLayouts = null;
        layoutFont = null;
        hasAnyLinkSegment = false;
        if (!canvas.isDisposed()) {
            var ca = canvas.getClientArea();
            offsetX = ca.width > 0 ? ca.width : 420;
            // Re-sending the same id and revision keeps the display clock, so a repeated update
            // does not postpone rotation; a new identity restarts it.
            if (promoId != null && promoRevision != null) {
                String nextIdentity = promoId + ":" + promoRevision;
                if (!Objects.equals(currentPromoIdentity, nextIdentity)) {
                    lastPromoAdvanceMs = System.currentTimeMillis();
                    currentPromoIdentity = nextIdentity;
                }
            } else {
                // Without a full identity the clock always restarts and the stored identity is
                // cleared.
                lastPromoAdvanceMs = System.currentTimeMillis();
                currentPromoIdentity = null;
            }
        }
        display.asyncExec(() -> {
            if (canvas.isDisposed()) {
                return;
            }

            GC g = new GC(canvas);
            try {
                g.setFont(canvas.getFont());
                if (layoutStale()) {
                    rebuildSegmentLayout(g);
                }
            } finally {
                g.dispose();
            }
            // Without segments no link can be hovered, so the cursor is simply reset to the arrow.
            if (segmentLayouts != null && !segmentLayouts.isEmpty()) {
                bootstrapCursorFromDisplay();
            } else if (!canvas.isDisposed()) {
                canvas.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
            }
            canvas.redraw();
        });
    }

    /**
     * Sets the cursor from the current pointer position, which is converted from display to canvas
     * coordinates, so the hand cursor matches the new layout without waiting for a mouse move.
     */
    private void bootstrapCursorFromDisplay() {
        display.asyncExec(() -> {
            if (canvas.isDisposed()) {
                return;
            }
            var p = canvas.toControl(display.getCursorLocation());
            updateCursorForPosition(p.x, p.y);
        });
    }

    /**
     * One measured segment, with its half-open span [startX, endX) relative to the start of the
     * text; width equals endX minus startX.
     */
    private static final class SegmentLayout {
        final PromoTickerMarkup.Segment segment;
        final int startX;
        final int endX;
        final int width;

        SegmentLayout(PromoTickerMarkup.Segment segment, int startX, int endX, int width) {
            this.segment = segment;
            this.startX = startX;
            this.endX = endX;
            this.width = width;
        }
    }

    private void disposeBoldFont() {
        if (boldFont != null && !boldFont.isDisposed()) {
            boldFont.dispose();
            boldFont = null;
        }
    }

    /**
     * Builds a bold variant by OR-ing SWT.BOLD into each FontData of the base font; the result is
     * cached until disposeBoldFont releases it.
     */
    private Font getOrCreateBoldFont(Font base) {
        if (boldFont != null && !boldFont.isDisposed()) {
            return boldFont;
        }
        FontData[] fds = base.getFontData();
        for (FontData fd : fds) {
            fd.setStyle(fd.getStyle() | SWT.BOLD);
        }
        boldFont = new Font(display, fds);
        return boldFont;
    }

    /**
     * Created on first use from the configured RGB and disposed by the root's dispose listener.
     */
    private Color getOrCreateLinkColor() {
        if (linkColor == null || linkColor.isDisposed()) {
            linkColor = new Color(display, PromoConfig.BRAND_LINK_RGB);
        }
        return linkColor;
    }

    private Color resolveBodyTextForeground() {
    	return ThemeBoss.INSTANCE.getColorProvider(display).getColor(IColorProvider.ColorId.DefaultForeground);
    }

    /**
     * For example, 7,500 ms after the last change this is false, and at 8,000 ms it becomes true.
     */
    private boolean canAdvancePromoNow() {
        return System.currentTimeMillis() - lastPromoAdvanceMs >= MIN_DISPLAY_MS;
    }

    /**
     * Lays the segments end to end in order, measuring strong ones with the bold font. For
     * example, "Get " at 30 px followed by a bold link "offer" at 40 px gives spans [0,30) and
     * [30,70), with totalWidth 70.
     */
    private void rebuildSegmentLayout(GC gc) {
        Font base = canvas.getFont();
        // The bold font is recreated from the current base font so that a font change on the
        // canvas also changes the strong text.
        disposeBoldFont();
        getOrCreateBoldFont(base);
        layoutFont = base;
        Font bold = boldFont;

        List<SegmentLayout> list = new ArrayList<>();
        int x = 0;
        int maxLineHeight = 0;
        boolean anyLink = false;

        for (PromoTickerMarkup.Segment seg : parsedMessage.getSegments()) {
            // Empty segments take no space and cannot be hit, so they are left out of the layout.
            if (seg.text.isEmpty()) {
                continue;
            }
            if (seg.isLink) {
                anyLink = true;
            }
            gc.setFont(seg.isStrong ? bold : base);
            Point ext = gc.textExtent(seg.text);
            maxLineHeight = Math.max(maxLineHeight, ext.y);
            int w = ext.x;
            int start = x;
            int end = x + w;
            list.add(new SegmentLayout(seg, start, end, w));
            x += w;
        }
        // When no segment has text, the height falls back to the base font's line height and
        // totalWidth stays 0, which stops the animator from scrolling.
        if (maxLineHeight <= 0) {
            gc.setFont(base);
            maxLineHeight = gc.getFontMetrics().getHeight();
        }

        segmentLayouts = list;
        totalWidth = x;
        textPixelHeight = maxLineHeight;
        hasAnyLinkSegment = anyLink;
    }

    /**
     * The layout is stale when it has never been built or was measured with a font other than the
     * canvas's current one.
     */
    private boolean layoutStale() {
        if (segmentLayouts == null) {
            return true;
        }
        return !Objects.equals(layoutFont, canvas.getFont());
    }

    /**
     * Fills with the nearest ancestor background, rebuilds the layout if needed, draws each
     * segment at offsetX plus its start, and finally overlays the edge fades.
     */
    private void paintCanvas(GC gc) {
        if (canvas.isDisposed()) {
            return;
        }
        var ca = canvas.getClientArea();
        if (ca.width < 2 || ca.height < 2) {
            return;
        }

        Color bg = resolveFadeBaseColor();
        gc.setBackground(bg);
        gc.fillRectangle(ca);

        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);
        gc.setTextAntialias(SWT.ON);

        if (layoutStale()) {
            rebuildSegmentLayout(gc);
        }

        Color normalFg = resolveBodyTextForeground();
        Color linkFg = getOrCreateLinkColor();
        Font base = canvas.getFont();
        Font bold = (boldFont != null && !boldFont.isDisposed()) ? boldFont : getOrCreateBoldFont(base);

        // Centres the text line vertically; a canvas shorter than the text clamps the top to 0.
        int y = Math.max(0, (ca.height - textPixelHeight) / 2);

        // Fallback when the layout has no segments: draws the whole display text in the base font
        // and body color.
        if (segmentLayouts == null || segmentLayouts.isEmpty()) {
            gc.setFont(base);
            gc.setForeground(normalFg);
            gc.drawText(parsedMessage.getDisplayText(), offsetX, y, true);
            drawHorizontalEdgeFades(gc, ca);
            return;
        }

        for (SegmentLayout l : segmentLayouts) {
            if (l.width <= 0) {
                continue;
            }
            gc.setFont(l.segment.isStrong ? bold : base);
            gc.setForeground(l.segment.isLink ? linkFg : normalFg);
            int drawX = offsetX + l.startX;
            gc.drawText(l.segment.text, drawX, y, true);
            if (l.segment.isLink) {
                // Metrics are read after the segment's own font is set, so a bold link gets an
                // underline placed by the bold font's ascent.
                FontMetrics fm = gc.getFontMetrics();
                drawUnderline(gc, linkFg, drawX, y, l.width, fm);
            }
        }

        drawHorizontalEdgeFades(gc, ca);
    }

    /**
     * Draws alpha-blended side fades in the background color at both edges.
     * Skipped on Windows.
     */
    private void drawHorizontalEdgeFades(GC gc, org.eclipse.swt.graphics.Rectangle ca) {
    	if("win32".equals(SWT.getPlatform())) {
            return;
    	}
        // At most 20 pixels wide, and never more than half of the width less four. For example, a
        // 30-pixel canvas gives (30 - 4) / 2 = 13.
        int fade = Math.min(FADE_WIDTH, Math.max(0, (ca.width - 4) / 2));
        if (fade <= 0) {
            return;
        }
        Color base = resolveFadeBaseColor();
        int prevAlpha = gc.getAlpha();
        try {
            for (int i = 0; i < fade; i++) {
                // Opacity falls linearly from fully opaque at the outer column to about 255/fade
                // at the innermost one; each step paints one column on each side.
                int alpha = 255 * (fade - i) / fade;
                gc.setAlpha(Math.min(255, Math.max(0, alpha)));
                gc.setForeground(base);
                gc.drawLine(i, 0, i, ca.height - 1);
                gc.drawLine(ca.width - 1 - i, 0, ca.width - 1 - i, ca.height - 1);
            }
        } finally {
            // Restores the alpha the GC had before, so later drawing with the same GC is not left
            // translucent.
            gc.setAlpha(prevAlpha);
        }
    }

    /**
     * Walks up from the viewport and returns the first usable background, falling back to the
     * system widget background when no ancestor has one.
     */
    private Color resolveFadeBaseColor() {
        Composite p = canvas.getParent();
        while (p != null) {
            Color bg = p.getBackground();
            if (bg != null && !bg.isDisposed()) {
                return bg;
            }
            p = p.getParent();
        }
        return display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    }

    private static void drawUnderline(GC gc, Color fg, int x, int y, int width, FontMetrics fm) {
        if (width <= 0) {
            return;
        }
        // Places the line one pixel below the baseline, using y plus the font ascent.
        int underlineY = y + fm.getAscent() + 1;
        gc.setForeground(fg);
        gc.drawLine(x, underlineY, x + width - 1, underlineY);
    }

    /**
     * A point counts as a link only inside the centred text band and inside a link span after
     * removing the scroll offset. For example, with offsetX 100, a mouse x of 140 gives 40, which
     * lies inside [30,70).
     */
    private boolean isLinkAt(int mouseX, int mouseY) {
        if (segmentLayouts == null || segmentLayouts.isEmpty()) {
            return false;
        }
        var ca = canvas.getClientArea();
        int y = Math.max(0, (ca.height - textPixelHeight) / 2);
        if (mouseY < y || mouseY >= y + textPixelHeight) {
            return false;
        }
        int logicalX = mouseX - offsetX;
        for (SegmentLayout l : segmentLayouts) {
            if (!l.segment.isLink || l.width <= 0) {
                continue;
            }
            if (logicalX >= l.startX && logicalX < l.endX) {
                return true;
            }
        }
        return false;
    }

    private void onCanvasMouseMove(Event e) {
        updateCursorForPosition(e.x, e.y);
    }

    private void updateCursorForPosition(int x, int y) {
        if (canvas.isDisposed()) {
            return;
        }
        if (isLinkAt(x, y)) {
            canvas.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));
        } else {
            canvas.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
        }
    }

    /**
     * Skips zero-sized client areas, which occur before the first layout, so the canvas is never
     * given empty bounds.
     */
    private void layoutCanvasToViewport() {
        if (viewport.isDisposed() || canvas.isDisposed()) {
            return;
        }
        var ca = viewport.getClientArea();
        if (ca.width < 1 || ca.height < 1) {
            return;
        }
        canvas.setBounds(0, 0, ca.width, ca.height);
    }

    /**
     * When onClose is supplied, this method does not dispose root itself and leaves that to the
     * callback.
     */
    private void handleClose() {
        if (disposed || root.isDisposed()) {
            return;
        }
        disposed = true;
        cancelTimer();
        if (onClose != null) {
            onClose.run();
        } else if (!root.isDisposed()) {
            root.dispose();
        }
    }

    /**
     * timerExec with -1 cancels the pending run of the same Runnable; the display check avoids
     * calling into a display that is already disposed.
     */
    private void cancelTimer() {
        if (animator == null) {
            return;
        }
        Display d = root.getDisplay();
        if (d != null && !d.isDisposed()) {
            d.timerExec(-1, animator);
        }
        animator = null;
    }

    private void startTicker(Display display) {
        animator = new Runnable() {
            @Override
            public void run() {
                if (disposed || root.isDisposed() || viewport.isDisposed() || canvas.isDisposed()) {
                    return;
                }
                if (!hoverPause) {
                    if (totalWidth > 0) {
                        offsetX -= SPEED_PX;
                        boolean wrapped = false;
                        // Wraps only after the whole text has left the left edge. For example,
                        // with width 420 and totalWidth 300, it wraps when offsetX reaches -302,
                        // after 361 frames, or about 11.5 seconds.
                        if (offsetX < -totalWidth) {
                            offsetX = viewport.getClientArea().width;
                            wrapped = true;
                        }
                        if (onAdvancePromo != null) {
                            long now = System.currentTimeMillis();
                            // A wrap asks for the next promo only when the minimum display time
                            // has passed; otherwise the same text scrolls again.
                            if (wrapped) {
                                if (canAdvancePromoNow()) {
                                    onAdvancePromo.run();
                                    lastPromoAdvanceMs = now;
                                }
                            } else if (now - lastPromoAdvanceMs >= ROTATE_INTERVAL_MS) {
                                // Without a wrap, long text still rotates once ten seconds have
                                // passed since the last change.
                                if (canAdvancePromoNow()) {
                                    onAdvancePromo.run();
                                    lastPromoAdvanceMs = now;
                                }
                            }
                        }
                    }
                    canvas.redraw();
                }
                // Reschedules even while hover-paused so that scrolling resumes when the pointer
                // leaves; it stops only on the early disposal return.
                display.timerExec(TIMER_MS, this);
            }
        };
        display.timerExec(TIMER_MS, animator);
    }

    public Composite getControl() {
        return root;
    }

    /**
     * Disposing root runs the dispose listener, which stops the timer and frees fonts and colors;
     * a second call does nothing.
     */
    public void dispose() {
        if (!root.isDisposed()) {
            root.dispose();
        }
    }
}
