/*
 * Draws a second image provider's tiles over an already painted baseline in one of three styles.
 * Blend draws them at a fixed alpha, blink draws them opaque only while the toggle is on, and
 * swipe draws them only to the right of a divider whose position and highlight come from a shared
 * SwipeDividerState. The constructor subscribes a listener to the provider so that delivered tiles
 * run the repaint callback, and dispose must be called to unsubscribe it. Each render requests
 * tiles for the visible image rectangle, converts each raster to a temporary SWT image, draws it
 * and disposes it.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.Context;
import com.garmedor.image.internal.IImageProvider;
import com.garmedor.image.internal.ITileList;
import com.garmedor.image.internal.ITileListener;
import com.garmedor.image.internal.Tile;
import com.garmedor.image.internal.common.AwtToSwtImageConverter;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Overlay compositing: Blend / Swipe / Blink.
 */
final class OverlayCompositeRenderer implements IOverlayRenderer {

    /** Default alpha used when blending the other image. */
    static final int DEFAULT_BLEND_ALPHA = 128;

    private static final Logger LOG = LoggerFactory.getLogger(OverlayCompositeRenderer.class);

    /**
     * Source of the overlaid tiles; it holds a reference to tileListener from construction until
     * dispose.
     */
    private final IImageProvider otherProvider;
    /**
     * May be null; swipe mode then uses a centered divider with no highlight.
     */
    private final SwipeDividerState swipeState;
    private final ITileListener tileListener;
    /**
     * May be null, in which case tile notifications are ignored.
     */
    private final Runnable repaintCallback;

    /**
     * Volatile so a style set from another thread is seen by the next paint; setStyle maps null to
     * BLEND, so paint never switches on null.
     */
    private volatile OverlayStyle style = OverlayStyle.BLEND;
    /** Blink toggle: when true the other image is rendered opaque, else hidden. */
    private volatile boolean blinkShowOther = false;
    /** Alpha applied to the other image in blend mode. */
    private int blendAlpha = DEFAULT_BLEND_ALPHA;

    OverlayCompositeRenderer(IImageProvider otherProvider, SwipeDividerState swipeState, Runnable repaintCallback) {
        this.otherProvider = otherProvider;
        this.swipeState = swipeState;
        this.repaintCallback = repaintCallback;
        // The same instance is passed to requestTiles and removeTileListener, so it must be kept
        // in a field rather than recreated.
        this.tileListener = tileList -> requestRepaint();
        otherProvider.addTileListener(tileListener);
    }

    private void requestRepaint() {
        if (repaintCallback != null) {
            repaintCallback.run();
        }
    }

    void setStyle(OverlayStyle style) {
        this.style = (style != null) ? style : OverlayStyle.BLEND;
    }

    void setBlinkShowOther(boolean showOther) {
        this.blinkShowOther = showOther;
    }

    /**
     * Removal failures are logged as warnings instead of propagating, so callers can dispose
     * unconditionally.
     */
    void dispose() {
        try {
            otherProvider.removeTileListener(tileListener);
        } catch (RuntimeException ex) {
            LOG.warn("Failed to remove tile listener from otherProvider", ex);
        }
    }

    @Override
    public void paint(ImageOverlayContext context, GC gc) {
        // Without a scale, no tile context can be built, so nothing is drawn.
        if (context.scale == null) {
            return;
        }
        Rectangle client = context.clientRect;
        if (client.isEmpty()) {
            return;
        }

        switch (style) {
            case BLEND -> {
                if (context.canAlpha) {
                    // On devices without alpha support the tiles are drawn at whatever alpha the
                    // GC already has, which normally means opaque.
                    gc.setAlpha(blendAlpha);
                }
                renderOtherTiles(gc, context);
            }
            case BLINK -> {
                // When not showing the other image, leave the baseline visible (no-op).
                if (blinkShowOther) {
                    gc.setAlpha(255);
                    renderOtherTiles(gc, context);
                }
            }
            // Any style other than BLEND and BLINK, which today means SWIPE, falls through to
            // here.
            default -> paintSwipe(gc, context); // OverlayStyle.SWIPE
        }
    }

    /** Swipe divider: draw the other image on the right of the divider, the baseline stays on the left. */
    private void paintSwipe(GC gc, ImageOverlayContext context) {
        Rectangle image = context.visibleImageRect();
        if (image.isEmpty()) {
            return;
        }
        Rectangle client = context.clientRect;
        // Example: image.x=100, width=400 and position 0.5 give divX=300.
        float pos = (swipeState != null) ? swipeState.getPosition() : 0.5f;
        int divX = SwipeDividerState.dividerX(image, pos);

        int clipX = divX;
        // Continuing the example, clipW = 500 - 300 = 200, so the right half is clipped in; at
        // position 1.0 clipW is 0 and nothing is drawn.
        int clipW = (image.x + image.width) - divX;
        if (clipW > 0) {
            gc.setAlpha(255);
            gc.setClipping(clipX, image.y, clipW, image.height);
            renderOtherTiles(gc, context);
        }

        // Restores the clip to the whole client area so the knob and its halo can extend past the
        // image edges.
        gc.setClipping(client.x, client.y, client.width, client.height);

        boolean highlighted = (swipeState != null) && swipeState.isDividerHighlighted();
        // The bottom argument is image.y + image.height - 1, the last pixel row inside the image.
        OverlaySwipeDividerAffordance.paint(
                gc, context.canAlpha, divX, image.y, image.y + image.height - 1, highlighted);
    }

    private void renderOtherTiles(GC gc, ImageOverlayContext context) {
        Rectangle vis = context.visibleImageRect();
        if (vis.isEmpty()) {
            return;
        }
        // The visible rectangle and origin are copied into new objects, so the provider never
        // receives this context's own instances.
        Context tileCtx = new Context(
                context.scale,
                0,
                new Rectangle(vis.x, vis.y, vis.width, vis.height),
                new Point(context.origin.x, context.origin.y),
                false);
        ITileList tileList = otherProvider.requestTiles(tileListener, tileCtx);
        while (tileList.hasNextTile()) {
            Tile tile = tileList.nextTile();
            Raster raster = tile.getRaster();
            // Tiles without a raster are skipped and leave the baseline showing in their area.
            if (raster == null) {
                continue;
            }
            Rectangle rcImage = tile.getRectImage();
            Rectangle rcContext = tile.getRectContext();
            ColorModel colorModel = tile.getColorModel();
            ImageData imageData = AwtToSwtImageConverter.rasterToImageData(raster, colorModel);
            Image swtImage = new Image(gc.getDevice(), imageData);
            try {
                gc.drawImage(
                        swtImage,
                        rcImage.x, rcImage.y, rcImage.width, rcImage.height,
                        rcContext.x, rcContext.y, rcContext.width, rcContext.height);
            } finally {
                // A new SWT image is created per tile per paint and must be released here, even if
                // drawing throws.
                swtImage.dispose();
            }
        }
    }
}
