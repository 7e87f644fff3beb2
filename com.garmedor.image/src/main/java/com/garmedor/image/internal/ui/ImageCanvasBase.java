/*
 * Paints an image supplied by a render provider as tiles inside an SWT canvas, shifted by an
 * origin offset, over background fills and a checkered pattern that shows through transparent
 * pixels, and then draws any overlay renderers on top. Paint events reach paint(), which asks the
 * provider for the tiles that cover the clip rectangle, converts each tile's AWT raster to a
 * temporary SWT image and draws it. When the provider reports finished tiles, the adapter posts
 * redrawDeferredTiles to the UI thread, which invalidates only those tiles' rectangles, or the
 * whole canvas when overlays exist. setOrigin clamps the origin with originLimits and moves the
 * existing pixels with scroll. The checkered colors and image are static and shared by every
 * instance, and they are rebuilt whenever either registry key changes.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.ITileList;
import com.garmedor.image.internal.ITileListener;
import com.garmedor.image.internal.Scale;
import com.garmedor.image.internal.Tile;
import com.garmedor.image.internal.common.AwtToSwtImageConverter;
import com.garmedor.image.internal.common.GeomUtil;
import com.garmedor.image.internal.common.SwtGeometryUtil;
import com.garmedor.script.Role;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.UiUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.swt.Border;
import com.garmedor.interfaces.IVerticalScrollBarOwner;
import com.norvabex.ui.swt.SwtUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.Area;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Base code for painting images inside a canvas.
 */
public abstract class ImageCanvasBase extends Canvas
{

    /**
     * One instance per canvas serves as both the paint listener and the tile listener. The same
     * object is passed to addTileListener, removeTileListener and requestTiles, so registration
     * and removal match.
     */
    private class Adapter implements ITileListener, PaintListener
    {

        @Override
        public void paintControl(PaintEvent e)
        {
            ImageCanvasBase.this.paint(e.gc);
        }

        /**
         * The redraw is posted with asyncExec because SWT widgets may only be touched on the
         * display thread. The display check skips the work if the display has been disposed before
         * the runnable runs.
         */
        @Override
        public void processTilesComplete(final ITileList tileList)
        {
            final Display display = UiUtil.display();
            UiExecutor.instance().asyncExec(display, new Runnable()
            {
                public void run()
                {
                    // redrawDeferredTiles makes its own check on whether the widget itself is
                    // disposed.
                    if (!display.isDisposed())
                        redrawDeferredTiles(tileList);
                }
            });
        }

        @Override
        public String toString()
        {
            return "Adapter: " + ImageCanvasBase.this.toString();
        }
    }

    private static final Logger LOG =
            LoggerFactory.getLogger(ImageCanvasBase.class);
    private static final boolean PAINT_TILE_META = false;
    private static final boolean MEASURE_PAINT = false;
    /**
     * When true, paintImage logs a warning for tiles whose image rectangle is empty or does not
     * fit inside the raster's width and height.
     */
    private static final boolean PAINT_CHECK = true;
    private static final boolean PAINT_DETAILED_CHECK = false;
    private static final boolean TRACE_PAINT_DETAIL = false;
    private static final boolean TRACE_PAN = false;
    /**
     * updateColors reads the RGB values stored under these two keys in the JFace color registry,
     * both when the class is initialized and after each registry change to either key.
     */
    public static final String KEY_CHECKERED_BG1 = "checkeredBg1";
    public static final String KEY_CHECKERED_BG2 = "checkeredBg2";
    private static final boolean DRAW_CHECKERED_BG = true;
    /**
     * These resources are shared by all canvases and owned by the class. updateColors replaces
     * them, and disposeStaticResources releases them.
     */
    private static Color rgbCB1;
    private static Color rgbCB2;
    private static Image imageCB;
    /**
     * Only changes to the two checkered keys trigger a rebuild; every other registry property is
     * ignored.
     */
    private static IPropertyChangeListener COLOR_REGISTRY_LISTENER =
    new IPropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            String property = event.getProperty();
            if (KEY_CHECKERED_BG1.equals(property) ||
                KEY_CHECKERED_BG2.equals(property))
                updateColors();
        }
    };
    
    /**
     * Every step is guarded by null and disposed checks and nulls its field afterwards, so a
     * second call does nothing.
     */
    public static void disposeStaticResources()
    {
        if (COLOR_REGISTRY_LISTENER != null)
        {
            JFaceResources.getColorRegistry().removeListener(COLOR_REGISTRY_LISTENER);
            COLOR_REGISTRY_LISTENER = null;
        }
        if (rgbCB1 != null && !rgbCB1.isDisposed())
        {
            rgbCB1.dispose();
            rgbCB1 = null;
        }
        if (rgbCB2 != null && !rgbCB2.isDisposed())
        {
            rgbCB2.dispose();
            rgbCB2 = null;
        }
        if (imageCB != null && !imageCB.isDisposed())
        {
            imageCB.dispose();
            imageCB = null;
        }
    }

    /**
     * Runs once on class load: it registers for registry changes and builds the initial colors and
     * pattern image.
     */
    static
    {
        JFaceResources.getColorRegistry().addListener(COLOR_REGISTRY_LISTENER);
        updateColors();
    }

    /**
     * The old colors are disposed before new ones are made, so repeated registry changes do not
     * leak handles. The pattern image is rebuilt because it was drawn with the old colors.
     */
    private static void updateColors()
    {
        Display display = UiUtil.display();
        ColorRegistry registry = JFaceResources.getColorRegistry();
        
        if (rgbCB1 != null && !rgbCB1.isDisposed())
            rgbCB1.dispose();
        if (rgbCB2 != null && !rgbCB2.isDisposed())
            rgbCB2.dispose();
        rgbCB1 = new Color(display, registry.getRGB(KEY_CHECKERED_BG1));
        rgbCB2 = new Color(display, registry.getRGB(KEY_CHECKERED_BG2));
        if (imageCB != null)
            imageCB.dispose();
        imageCB = ControlUtil.createCheckeredBgImage(display, rgbCB1, rgbCB2);
    }

    private final Adapter adapter;
    /**
     * Selects which of the two clamping modes originLimits uses.
     */
    private final boolean allowOriginOutside;
    private Border border;
    /**
     * Position of the image's top-left corner in client coordinates. It is negative when the view
     * is scrolled right or down. It is only changed by setOrigin, and getOrigin hands out copies.
     */
    private final Point origin = new Point(0, 0);
    /**
     * sizeScrollBars consults this owner and leaves the vertical bar's visibility alone while the
     * owner's common scroll bar is shown.
     */
    protected IVerticalScrollBarOwner ownerSB;
    /**
     * A null provider means there is no image: hasImage tests this field, and paint then fills
     * only the background.
     */
    private IImageRenderProvider provider;
    protected final Role role;
    
    /**
     * Probed once in the constructor and handed to overlays through their context.
     */
    boolean canAlpha;
    private IImageFacade imgFacade;
    /**
     * Overlays are kept in insertion order without duplicates, and that order is the paint order.
     */
    private final List<IOverlayRenderer> overlayRenderers =
            new ArrayList<IOverlayRenderer>(2);

    /**
     * SWT.NO_BACKGROUND stops SWT from clearing damaged areas before painting, so paint must fill
     * every clipped pixel itself, which is why the paintBackground calls exist. NO_REDRAW_RESIZE
     * keeps a resize from invalidating the whole client area. A short-lived GC is used only to
     * probe alpha support and is disposed at once.
     */
    protected ImageCanvasBase(Composite parent, Role role, int style,
            boolean allowOriginOutside, IVerticalScrollBarOwner ownerSB)
    {
        super(parent, style | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
        assert role != null;
        adapter = new Adapter();
        this.role = role;
        this.allowOriginOutside = allowOriginOutside;
        this.ownerSB = ownerSB;
        addPaintListener(adapter);
        
        GC gc = new GC(this);
        try
        {
        	this.canAlpha = SwtUtil.canAlpha(gc);
        }
        finally
        {
        	gc.dispose();
        }
    }

    /**
     * The provider listener is removed first so that no further tile notifications target this
     * canvas. Then the owned border is disposed, and finally the widget itself.
     */
    @Override
    public void dispose()
    {
        disposeProvider();
        if (border != null)
        {
            border.dispose();
            border = null;
        }
        super.dispose();
    }

    /**
     * Removes the listener with the same role and adapter that setProvider registered.
     */
    private final void disposeProvider()
    {
        if (provider != null)
        {
            provider.removeTileListener(role, adapter);
            provider = null;
        }
    }

    public final Border getBorder()
    {
        return border;
    }

    /**
     * Shrinks the area by the border insets and clamps width and height at zero. For example, a
     * 100x80 area with left and right insets of 5 and top and bottom insets of 2 gives x=5, y=2,
     * width 90, height 76. Because this method is overridden, all geometry in this class excludes
     * the border; getOutermostClientArea returns the full area.
     */
    @Override
    public Rectangle getClientArea()
    {
    	Rectangle rcClient = super.getClientArea();
    	if (border != null)
    	{
    		Insets insets = border.getInsets();
    		rcClient.x += insets.left;
    		rcClient.y += insets.top;
    		rcClient.width -= insets.left + insets.right;
    		rcClient.height -= insets.top + insets.bottom;
    		if (rcClient.width < 0)
    			rcClient.width = 0;
    		if (rcClient.height < 0)
    			rcClient.height = 0;
    	}
    	return rcClient;
    }

    /**
     * The width and height of the border-adjusted client area, ignoring its position.
     */
    final Dimension getClientDimension()
    {
        Rectangle rcClient = getClientArea();
        return new Dimension(rcClient.width, rcClient.height);
    }

    /**
     * The border-adjusted client area converted to an AWT rectangle for the AWT-based geometry.
     */
    java.awt.Rectangle getClientRect()
    {
        return SwtGeometryUtil.rectSwt2Awt(getClientArea());
    }

    final IImageFacade getImageFacade()
    {
        return imgFacade;
    }

    /**
     * Returns a copy, so callers cannot move the image without going through setOrigin.
     */
    public final Point getOrigin()
    {
        return new Point(origin.x, origin.y);
    }

    /**
     * Provides the complete widget drawing area.
     * @return The complete widget drawing area.
     */
    protected Rectangle getOutermostClientArea()
    {
    	return super.getClientArea();
    }

    final Role getRole()
    {
        return role;
    }

    /**
     * True exactly when a render provider is set.
     */
    public final boolean hasImage()
    {
        if (imageProvider() != null)
            return true;
        return false;
    }

    /**
     * The visible part of the displayed image in client coordinates. For example, an origin of
     * (-50,-20) with a 300x200 display size on a 200x100 client gives (-50,-20,300,200)
     * intersected to (0,0,200,100). The result is empty when there is no image or the client area
     * is empty.
     */
    protected final java.awt.Rectangle imageBounds()
    {
        java.awt.Rectangle rcCanvas = getClientRect();
        if (!hasImage() || rcCanvas.isEmpty())
            return new java.awt.Rectangle(0, 0, 0, 0);
        
        java.awt.Rectangle rcImage = new java.awt.Rectangle(origin,
                provider.displaySize(role));
        rcImage = rcImage.intersection(getClientRect());
        return rcImage;
    }

    IImageRenderProvider imageProvider()
    {
        return provider;
    }

    /**
     * Returns 0x0 without an image or with an empty client area. With that size, originLimits
     * allows only (0,0) in the inside mode.
     */
    private final Dimension largestSize()
    {
        Rectangle rcCanvas = getClientArea();
        if (!hasImage() || rcCanvas.isEmpty())
            return new Dimension(0, 0);
        
        return provider.largestSize(role);
    }

    /**
     * The Insets serve as bounds: top and left are the minimum y and x, while bottom and right are
     * the maximum. In the inside mode, a 200x100 client with a 500x300 image gives x in [-300,0]
     * and y in [-200,0], so the far image edge can reach the client edge but never pass it. An
     * image smaller than the client pins the origin at 0. In the outside mode, x ranges over
     * [-500,200], so the image may leave the view entirely.
     */
    private final Insets originLimits()
    {
        Dimension szClient = getClientDimension();
        Dimension szMaxCur = largestSize();
        Insets rcLimit;
        if (!allowOriginOutside)
        {
            rcLimit = new Insets(
                    Math.min(szClient.height - szMaxCur.height, 0),
                    Math.min(szClient.width - szMaxCur.width, 0), 0, 0);
        }
        else
        {
            rcLimit = new Insets(
                    -szMaxCur.height,
                    -szMaxCur.width,
                    szClient.height,
                    szClient.width);
        }
        return rcLimit;
    }

    protected void paint(GC gc)
    {
        try
        {
	        long timeStart = 0;
            
            // The border is drawn on the full widget area before the clip test, outside the inset
            // client area.
            if (border != null)
                border.paintBorder(this, gc, super.getClientArea());
            
            // The clipping rectangle is the damaged region; if it is empty there is nothing more
            // to draw.
            Rectangle rcPaint = gc.getClipping();
            if (rcPaint.isEmpty())
                return;
            
            java.awt.Rectangle rcClientAwt =
                    SwtGeometryUtil.rectSwt2Awt(rcPaint);
            if (LOG.isInfoEnabled())
                LOG.info(new ToString().append("-> Paint", this).append(
                        ", client", rcClientAwt).append(", origin",
                        origin).toString());
            
            if (!hasImage())
            {
                paintBackground(gc, rcPaint, null);
                return;
            }
            
            // rcImage is the currently displayed image cut to the clip. rcImageMax uses the
            // largest size instead, and if even that misses the clip, only the background is
            // needed.
            java.awt.Rectangle rcImage = new java.awt.Rectangle(origin,
            		provider.displaySize(role));
            rcImage = rcImage.intersection(rcClientAwt);
            
            java.awt.Rectangle rcImageMax = new java.awt.Rectangle(origin,
            		provider.largestSize(role));
            rcImageMax = rcImageMax.intersection(rcClientAwt);
            if (rcImageMax.isEmpty())
            {
                paintBackground(gc, rcPaint, null);
                return;
            }
            
            java.awt.Rectangle rcClientContext =
                    SwtGeometryUtil.rectSwt2Awt(rcPaint);
            // Tiles are requested for the clip rectangle with a copy of the origin, since
            // getLocation returns a new Point. A null list is treated as impossible and leaves
            // everything but the border unpainted.
            ITileList tileList =
                    provider.requestTiles(adapter, role, rcClientContext,
                                          origin.getLocation());
            if (tileList == null)
            {
                assert false;
                return;
            }
            
            long timeConvert = 0;
            
            // When the tile list asks for a background, a checkered pattern is drawn under the
            // image area so transparent pixels show it. Otherwise the tiles cover the image area
            // and only its surroundings are filled.
            if (tileList.shouldPaintBackground())
            {
                paintBackground(gc, rcPaint, rcImageMax);
                paintCheckedBackground(gc, rcImageMax);
            }
            else
            {
                // the buffered data will fill the image afterwards
                paintBackground(gc, rcPaint, rcImage);
            }
            timeConvert = paintImage(gc, tileList);
            
	        // Overlays are painted last so they appear above the tiles and backgrounds.
	        if (!overlayRenderers.isEmpty())
	            paintOverlays(gc);
        }
        catch (Throwable ex)
        {
            // Any Throwable, errors included, is logged and swallowed, so it does not escape the
            // paint listener; the rest of this paint is skipped.
            LOG.error("Error painting image " + this, ex);
        }
    }

    /**
     * Fills rcClient with the widget background except where rcImage lies, and skips everything
     * for SWT.TRANSPARENT styles. A null or fully outside image fills everything. Otherwise up to
     * four strips are filled. For example, a client of (0,0,200,100) with an image of (0,0,120,60)
     * fills a bottom strip at y=60 of height 40 across the full width, and a right strip at x=120
     * of width 80 and height min(100,60)=60.
     */
    private void paintBackground(GC gc, Rectangle rcClient,
            java.awt.Rectangle rcImage)
    {
        if ((getStyle() & SWT.TRANSPARENT) != 0)
            return;

        Color oldBg = gc.getBackground();
        gc.setBackground(getBackground());
        if (rcImage == null)
        {
            gc.fillRectangle(rcClient);
        }
        else
        {
            // The far edges are taken before the clamping below, so the bottom and right strips
            // start at the image's true edge.
            int y2Client = rcClient.y+rcClient.height;
            int x2Client = rcClient.x+rcClient.width;
            int y2Image = rcImage.y+rcImage.height;
            int x2Image = rcImage.x+rcImage.width;
            if ( x2Image < 0 ||
                 y2Image < 0 ||
                 rcImage.x > x2Client ||
                 rcImage.y > y2Client )
            {
                gc.fillRectangle(rcClient);
                return;
            }
            else
            {
                int heightLR = Math.min(rcClient.height, rcImage.height);
                // Negative image coordinates are clamped to 0 so that the top and left strips
                // start at the canvas edge.
                rcImage.x = Math.max(0, rcImage.x);
                rcImage.y = Math.max(0, rcImage.y);
                if (rcClient.y < rcImage.y)
                    gc.fillRectangle(rcClient.x, rcClient.y, rcClient.width, rcImage.y);
                if (rcClient.x < rcImage.x)
                    gc.fillRectangle(rcClient.x, rcImage.y, rcImage.x, heightLR);
                if (y2Client > y2Image)
                    gc.fillRectangle(rcClient.x, y2Image, rcClient.width, y2Client - y2Image);
                if (x2Client > x2Image)
                    gc.fillRectangle(x2Image, rcImage.y, x2Client - x2Image, heightLR);
            }
        }
        gc.setBackground(oldBg);
    }

    /**
     * Covers rcPaint with copies of the shared checkered image on a grid aligned to multiples of
     * its size from 0, so the pattern stays fixed however the repaint is split. Partial cells copy
     * the matching sub-rectangle. For example, with a 16x16 image, x=20 and width 30 give
     * xStart=16 and xEnd=50. Cell 16 draws source x 4..16 at 20 with width 12, cell 32 draws a
     * full width of 16, and cell 48 draws width 50-48=2.
     */
    private void paintCheckedBackground(GC gc, java.awt.Rectangle rcPaint)
    {
        if ((getStyle() & SWT.TRANSPARENT) != 0)
            return;

        Rectangle rcImageCB = imageCB.getBounds();
        int xStart = (rcPaint.x/rcImageCB.width)*rcImageCB.width;
        int yStart = (rcPaint.y/rcImageCB.height)*rcImageCB.height;
        int xEnd = rcPaint.x+rcPaint.width;
        int yEnd = rcPaint.y+rcPaint.height;
        for ( int y = yStart; y < yEnd; y+=rcImageCB.height )
        {
            int yCur = y<rcPaint.y ? rcPaint.y : y;
            int height;
            if ( (y+rcImageCB.height) > yEnd )
                height = yEnd - yCur;
            else
                height = rcImageCB.height-(yCur-y);
            for ( int x = xStart; x < xEnd; x+=rcImageCB.width )
            {
                int xCur = x<rcPaint.x ? rcPaint.x : x;
                int width;
                if ((x+rcImageCB.width) > xEnd)
                    width = xEnd - xCur;
                else
                    width = rcImageCB.width-(xCur-x);
                gc.drawImage(imageCB, xCur-x, yCur-y, width, height,
	                		xCur, yCur, width, height);
            }
        }
    }

    /**
     * Draws each tile's image rectangle from its raster into the tile's context rectangle; SWT
     * scales the image if the two sizes differ. Each SWT image is disposed right after drawing. A
     * tile without a raster is filled with the GC's current background. The result is the total
     * nanoseconds spent converting rasters.
     */
    protected long paintImage(GC gc, ITileList tileList)
    {
        long timeConvert = 0;
        // Collects every destination rectangle drawn so far. A tile lying entirely inside earlier
        // tiles only triggers a warning and is still drawn.
        Area areaPainted = new Area();
        while (tileList.hasNextTile())
        {
            Tile tile = tileList.nextTile();
            java.awt.Rectangle rcImage = tile.getRectImage();
            java.awt.Rectangle rcContext = tile.getRectContext();
            
            Raster raster = tile.getRaster();
            {
                if (areaPainted.contains(rcContext))
                    LOG.warn(new ToString().append("Already painted rect ",
                            rcContext).append(" in ",
                            areaPainted).append("on context",
                            tileList.context()).toString());
                areaPainted.add(new Area(rcContext));
            }
            
            if (raster != null)
            {
                if (PAINT_CHECK)
                {
                    java.awt.Rectangle rcImageReal = new java.awt.Rectangle(
                            raster.getWidth(), raster.getHeight());
                    if (rcImage.isEmpty())
                        LOG.warn(new ToString().append("Empty tile rect",
                                                       rcImage)
                                                       .append(
                                                       " on context",
                                                               tileList.context())
                                                       .toString());
                    else if (!rcImageReal.contains(rcImage))
                        LOG.warn(new ToString().append(
                                                               "Currect tile image rect",
                                                               rcImage)
                                                               .append(
                                                               " out of image",
                                                               rcImageReal)
                                                               .append(
                                                               " on context",
                                                               tileList.context())
                                                               .toString());
                }
            }
            
            if (raster != null)
            {
                ColorModel colorModel = tile.getColorModel();
                long timeConvertStart = System.nanoTime();
                ImageData imageData = AwtToSwtImageConverter.rasterToImageData(
                        raster, colorModel);
                timeConvert += System.nanoTime() - timeConvertStart;
                Image swtImage = new Image(getDisplay(), imageData);
                try
                {
                    gc.drawImage(swtImage, rcImage.x, rcImage.y,
                            rcImage.width, rcImage.height, rcContext.x,
                            rcContext.y, rcContext.width, rcContext.height);
                }
                finally
                {
                    swtImage.dispose();
                }
            }
            else
            {
                gc.fillRectangle(rcContext.x, rcContext.y, rcContext.width,
                                 rcContext.height);
            }
        }
        return timeConvert;
    }

    /**
     * Runs on the UI thread after the provider finishes tiles. Each tile is mapped to client
     * coordinates with the current origin, and only that rectangle is invalidated, children
     * included. The actual drawing happens in a later paint event, which requests the tiles again.
     * A RuntimeException is logged rather than propagated.
     */
    private void redrawDeferredTiles(ITileList tileList)
    {
        try
        {
	        if (isDisposed())
	            return;
            
	        if (!overlayRenderers.isEmpty())
	        {
	            // With overlays present the whole canvas is redrawn.
	            redraw();
	            return;
	        }
            
            while (tileList.hasNextTile())
            {
                Tile tile = tileList.nextTile();
                java.awt.Rectangle rcContext = tile.getRectContext(origin);
                // An empty mapped rectangle means the tile is off-screen, so nothing is
                // invalidated.
                if (rcContext.isEmpty())
                {
                    // Tile lies outside the visible context
                    if (LOG.isInfoEnabled())
                        LOG.info("--- Not used " + role + ", tile=" + tile);
                }
                else
                {
                    if (LOG.isInfoEnabled())
                        LOG.info(
                                new ToString().append(
                                        "*** Repaint " + this +
                                        ", tile=" + tile).append(
                                        ", rectConverted", rcContext).toString());
                    redraw(rcContext.x, rcContext.y, rcContext.width,
                            rcContext.height, true);
                }
            }
        }
        catch (RuntimeException e)
        {
            LOG.error("Deferred redraw failed " + this, e);
        }
    }

    /**
     * The canvas takes ownership of the border: the previous border is disposed here, and the
     * current one in dispose. Nothing is redrawn or re-laid out.
     */
    public final void setBorder(Border border)
    {
        if (this.border != null)
            this.border.dispose();
        this.border = border;
    }

    final void setImageFacade(IImageFacade facade)
    {
        assert (facade != null);
        imgFacade = facade;
    }

    /**
     * Clamps the requested point to originLimits and returns false when the clamped point equals
     * the current origin. For example, with a 200x100 client, a 500x300 image and the inside mode,
     * (-400,10) becomes (-300,0). The existing pixels are shifted by the difference with scroll so
     * that only exposed areas repaint; then the stored origin is updated.
     */
    public final boolean setOrigin(int x, int y)
    {
        Insets limits = originLimits();
        int xNew = x;
        int yNew = y;
        if (xNew > limits.right)
            xNew = limits.right;
        else if (xNew < limits.left)
            xNew = limits.left;
        if (yNew > limits.bottom)
            yNew = limits.bottom;
        else if (y < limits.top)
            yNew = limits.top;
        if (xNew == origin.x && yNew == origin.y)
            return false;
        
        int xDst = xNew - origin.x;
        int yDst = yNew - origin.y;
        
        Dimension szMaxCur = largestSize();
        scroll(xDst, yDst, 0, 0, szMaxCur.width, szMaxCur.height, false);
        origin.x = xNew;
        origin.y = yNew;
        return true;
    }

    /**
     * Convenience form that discards the changed flag.
     */
    public final void setOrigin(Point pt)
    {
        setOrigin(pt.x, pt.y);
    }

    /**
     * Passing the current provider again only logs a warning and returns, so the adapter is never
     * registered twice. Otherwise the old provider is detached and the new one, which may be null
     * to clear the image, is attached. No redraw is triggered here.
     */
    final void setProvider(IImageRenderProvider provider)
    {
        if (this.provider == provider)
        {
            if (provider != null)
                LOG.warn("RenderProvider is not changed " + provider);
            return;
        }
        else
        {
            disposeProvider();
            this.provider = provider;
            if (provider != null)
                provider.addTileListener(role, adapter);
        }
    }

    /**
     * Does nothing if the canvas lacks either scroll bar, hides both bars without an image, and
     * leaves them unchanged for an empty largest size. For a 200x100 client and a 500x300 image,
     * the horizontal bar gets increment 2, page 200, maximum 500 and thumb 200. The vertical bar
     * gets increment 1, page 100, maximum 300 and thumb 100. The image facade must be set, because
     * the selection is applied through moveImage.
     */
    public void sizeScrollBars()
    {
        ScrollBar hBar = getHorizontalBar();
        ScrollBar vBar = getVerticalBar();
        if (hBar == null || vBar == null)
            return;
        
        if (!hasImage())
        {
            hBar.setVisible(false);
            vBar.setVisible(false);
            return;
        }
        Dimension imgSize = largestSize();
        if (GeomUtil.isEmpty(imgSize))
            return;
        
        Rectangle rcClient = getClientArea();
        hBar.setVisible(rcClient.width < imgSize.width);
        if (!ownerSB.isCommonScrollBarVisible())
            vBar.setVisible(rcClient.height < imgSize.height);
        
        hBar.setIncrement((int) (rcClient.width / 100f));
        hBar.setPageIncrement(rcClient.width);
        vBar.setIncrement((int) (rcClient.height / 100f));
        vBar.setPageIncrement(rcClient.height);
        
        hBar.setMaximum(imgSize.width);
        vBar.setMaximum(imgSize.height);
        
        hBar.setThumb(Math.min(imgSize.width, rcClient.width));
        vBar.setThumb(Math.min(imgSize.height, rcClient.height));
        
        int hPage = imgSize.width - rcClient.width;
        int vPage = imgSize.height - rcClient.height;
        int hSelection = hBar.getSelection();
        int vSelection = vBar.getSelection();
        // A selection is never negative, so this resets it to 0 exactly when the image fits the
        // client in that direction (page of zero or less).
        if (hSelection >= hPage && hPage <= 0)
            hSelection = 0;
        if (vSelection >= vPage && vPage <= 0)
            vSelection = 0;
        // The image moves opposite to the bar position, so a selection of 40 places the image at
        // -40.
        getImageFacade().moveImage(-hSelection, -vSelection);
    }

    // Overlay system
    
    /**
     * Adds an overlay renderer that will be called on paint.
     * @param renderer The overlay renderer. Must not be null.
     */
    public final void addOverlayRenderer(IOverlayRenderer renderer)
    {
        // Null is rejected at once, and a renderer that is already registered, compared by equals,
        // is not added twice.
        if (renderer == null)
            throw new NullPointerException("renderer");
        if (!overlayRenderers.contains(renderer))
            overlayRenderers.add(renderer);
    }
    
    /**
     * Removes a previously added overlay renderer.
     * @param renderer The overlay renderer to remove.
     */
    public final void removeOverlayRenderer(IOverlayRenderer renderer)
    {
        overlayRenderers.remove(renderer);
    }
    
    /**
     * Removes all added overlay renderers.
     */
    public final void clearOverlayRenderers()
    {
        overlayRenderers.clear();
    }
    
    /**
     * Snapshots the canvas and image metrics for one paint. It needs a provider, which holds here
     * because overlays are painted only after paint has confirmed an image. The client rectangle
     * is border-adjusted, while the clipping rectangle is taken straight from the GC.
     */
    private ImageOverlayContext buildOverlayContext(GC gc)
    {
        // canvas coordinates
        java.awt.Rectangle rcClientAwt = getClientRect();
        java.awt.Rectangle rcClippingAwt =
                SwtGeometryUtil.rectSwt2Awt(gc.getClipping());
        
        // image metrics
        Dimension displaySize = provider.displaySize(role);
        Dimension largestSize = provider.largestSize(role);
        
        // scale
        Scale scale = provider.getScale(role);
        
        // image origin is passed as a copy
        return new ImageOverlayContext(role,
                new Point(origin.x, origin.y), rcClientAwt,
                rcClippingAwt, displaySize, largestSize, scale, canAlpha);
    }
    
    /**
     * One context is built and shared by all overlays in list order. Alpha, foreground, background
     * and clipping are saved and restored around each renderer, so these settings do not leak to
     * the next one; other GC settings are not restored. A failing renderer is logged and the
     * remaining ones still run.
     */
    private void paintOverlays(GC gc)
    {
        ImageOverlayContext context = buildOverlayContext(gc);
        
        for (IOverlayRenderer overlay : overlayRenderers)
        {
            int savedAlpha = gc.getAlpha();
            Color savedFg = gc.getForeground();
            Color savedBg = gc.getBackground();
            Rectangle savedClipping = gc.getClipping();
            try
            {
                overlay.paint(context, gc);
            }
            catch (Throwable ex)
            {
                LOG.error("Overlay renderer failed: " + overlay, ex);
            }
            finally
            {
                gc.setAlpha(savedAlpha);
                gc.setForeground(savedFg);
                gc.setBackground(savedBg);
                gc.setClipping(savedClipping);
            }
        }
    }
    
    /**
     * Shows the concrete class name and the role, the form used in this class's log messages.
     */
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + role;
    }
}
