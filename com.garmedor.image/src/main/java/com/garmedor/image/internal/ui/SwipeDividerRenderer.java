/*
 * Draws a swipe-compare overlay that can show the other provider on either side of the divider. It
 * clips the GC to that side of the visible image, draws the other provider's tiles there, then
 * restores the clip to the client area and paints the divider affordance on top. The divider
 * position and highlight are read from a SwipeDividerState on every paint. The provider listener
 * registered here does nothing, so tile arrivals alone do not repaint this overlay; dispose
 * removes the listener.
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
 * Overlay renderer implementing the swipe-compare pattern:
 * <p>
 * During paint, this renderer overpaints the right/left part (depending on
 * {@code renderOtherOnRight}) of the visible image area of the client region with the
 * other provider's tiles, then paints the divider affordance. The boundary line is at
 * {@code state.getPosition()} of the visible image width.
 */
public final class SwipeDividerRenderer implements IOverlayRenderer {

    /**
     * Property key string; it is not read anywhere in this class.
     */
    public static final String PROP_ENABLED = "dw.image.swipe";

    private static final Logger LOG = LoggerFactory.getLogger(SwipeDividerRenderer.class);

    private final IImageProvider otherProvider;
    private final SwipeDividerState state;
    private final boolean renderOtherOnRight;
    /**
     * One instance is kept so that the same object is passed to addTileListener, requestTiles and
     * removeTileListener.
     */
    private final ITileListener noOp;

    public SwipeDividerRenderer(IImageProvider otherProvider,
                                SwipeDividerState state,
                                boolean renderOtherOnRight) {
        this.otherProvider = otherProvider;
        this.state = state;
        this.renderOtherOnRight = renderOtherOnRight;
        this.noOp = tileList -> { };
        // Register a no-op listener; it is removed again in dispose().
        otherProvider.addTileListener(noOp);
    }

    /**
     * Failures from the provider are logged and swallowed, so dispose does not throw.
     */
    public void dispose() {
        try {
            otherProvider.removeTileListener(noOp);
        } catch (RuntimeException ex) {
            LOG.warn("Failed to remove tile listener from otherProvider", ex);
        }
    }

    @Override
    public void paint(ImageOverlayContext context, GC gc) {
        // Without a scale no tile context can be built, and without a visible image area there is
        // nothing to compare.
        if (context.scale == null) {
            return;
        }
        Rectangle image = context.visibleImageRect();
        if (image.isEmpty()) {
            return;
        }
        Rectangle client = context.clientRect;
        // Unlike the composite renderer, the state must not be null here; it is read directly.
        int divX = SwipeDividerState.dividerX(image, state.getPosition());

        int otherRegionX;
        int otherRegionW;
        if (renderOtherOnRight) {
            // Example: image.x=100, width=400 and position 0.25 give divX=200. On the right the
            // region is x=200, width 300; on the left it is x=100, width 100.
            otherRegionX = divX;
            otherRegionW = (image.x + image.width) - divX;
        } else {
            otherRegionX = image.x;
            otherRegionW = (divX) - image.x;
        }
        // At position 0 on the left side or 1 on the right side the width is 0, and the other
        // image is not drawn at all.
        if (otherRegionW > 0) {
            // Tiles are still requested for the whole visible rectangle; the clip limits drawing
            // to one side of the divider.
            gc.setClipping(otherRegionX, image.y, otherRegionW, image.height);
            renderOtherTiles(gc, context);
        }

        // The clip is widened back to the client area before the affordance is painted, so the
        // knob is not cut off at the divider.
        gc.setClipping(client.x, client.y, client.width, client.height);
        OverlaySwipeDividerAffordance.paint(
                gc, context.canAlpha, divX, image.y, image.y + image.height - 1, state.isDividerHighlighted());
    }

    private void renderOtherTiles(GC gc, ImageOverlayContext context) {
        Rectangle vis = context.visibleImageRect();
        if (vis.isEmpty()) {
            return;
        }

        // Tile request context for the visible image area at the current scale and origin.
        Context tileCtx = new Context(
                context.scale,
                0,
                new Rectangle(vis.x, vis.y , vis.width, vis.height),
                new Point(context.origin.x, context.origin.y),
                false);
        // Each tile's source rectangle is drawn into its context rectangle, so scaling is handled
        // by drawImage.
        ITileList tileList = otherProvider.requestTiles(noOp, tileCtx);
        while (tileList.hasNextTile()) {
            Tile tile = tileList.nextTile();
            Raster raster = tile.getRaster();
            // Tiles with no raster are skipped, and the baseline stays visible there.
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
                // Each per-tile SWT image holds native resources, so it is disposed right after
                // drawing, even if drawing fails.
                swtImage.dispose();
            }
        }
    }

}
