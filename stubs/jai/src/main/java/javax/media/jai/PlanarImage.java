/*
 * Stand-in for javax.media.jai.PlanarImage of Java Advanced Imaging (not served by any registry).
 * Written from its callers in this project: a tiled RenderedImage with properties, tile computation
 * listeners and asynchronous tile queueing (see TileRequest).
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PlanarImage implements RenderedImage {

    protected int minX, minY, width, height;
    protected int tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
    protected SampleModel sampleModel;
    protected ColorModel colorModel;

    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final List<TileComputationListener> tileListeners = new CopyOnWriteArrayList<>();

    protected PlanarImage() {
    }

    /** Returns the image itself when it is a PlanarImage, else a RenderedImageAdapter around it. */
    public static PlanarImage wrapRenderedImage(RenderedImage image) {
        if (image == null)
            throw new IllegalArgumentException("image");
        if (image instanceof PlanarImage)
            return (PlanarImage) image;
        // In Java Advanced Imaging, a WritableRenderedImage is wrapped in a
        // WritableRenderedImageAdapter, so its writable methods stay reachable. This stub wraps
        // every image that is not a PlanarImage in the read-only RenderedImageAdapter, writable or
        // not.
        return new RenderedImageAdapter(image);
    }

    /** Tile column of pixel column x (floor division, also left of the grid offset). */
    public static int XToTileX(int x, int tileGridXOffset, int tileWidth) {
        return Math.floorDiv(x - tileGridXOffset, tileWidth);
    }

    public static int YToTileY(int y, int tileGridYOffset, int tileHeight) {
        return Math.floorDiv(y - tileGridYOffset, tileHeight);
    }

    /** Copies the layout of another image. */
    protected final void setLayout(RenderedImage image) {
        minX = image.getMinX();
        minY = image.getMinY();
        width = image.getWidth();
        height = image.getHeight();
        tileGridXOffset = image.getTileGridXOffset();
        tileGridYOffset = image.getTileGridYOffset();
        tileWidth = image.getTileWidth();
        tileHeight = image.getTileHeight();
        sampleModel = image.getSampleModel();
        colorModel = image.getColorModel();
    }

    @Override public int getMinX() { return minX; }
    @Override public int getMinY() { return minY; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public int getTileWidth() { return tileWidth; }
    @Override public int getTileHeight() { return tileHeight; }
    @Override public int getTileGridXOffset() { return tileGridXOffset; }
    @Override public int getTileGridYOffset() { return tileGridYOffset; }
    @Override public SampleModel getSampleModel() { return sampleModel; }
    @Override public ColorModel getColorModel() { return colorModel; }
    @Override public int getMinTileX() { return XToTileX(minX, tileGridXOffset, tileWidth); }
    @Override public int getMinTileY() { return YToTileY(minY, tileGridYOffset, tileHeight); }
    public int getMaxTileX() { return XToTileX(minX + width - 1, tileGridXOffset, tileWidth); }
    public int getMaxTileY() { return YToTileY(minY + height - 1, tileGridYOffset, tileHeight); }
    @Override public int getNumXTiles() { return getMaxTileX() - getMinTileX() + 1; }
    @Override public int getNumYTiles() { return getMaxTileY() - getMinTileY() + 1; }

    public Rectangle getBounds() {
        return new Rectangle(minX, minY, width, height);
    }

    @Override
    public abstract Raster getTile(int tileX, int tileY);

    @Override
    public Vector<RenderedImage> getSources() {
        return null;
    }

    @Override
    public Raster getData() {
        return getData(getBounds());
    }

    /** Copies the given region, assembled from the tiles that it touches. */
    @Override
    public Raster getData(Rectangle region) {
        Rectangle rc = region.intersection(getBounds());
        WritableRaster out = Raster.createWritableRaster(
                sampleModel.createCompatibleSampleModel(Math.max(1, rc.width), Math.max(1, rc.height)),
                new Point(rc.x, rc.y));
        return copyData(out);
    }

    @Override
    public WritableRaster copyData(WritableRaster raster) {
        if (raster == null)
            return (WritableRaster) getData();
        Rectangle rc = raster.getBounds().intersection(getBounds());
        if (rc.isEmpty())
            return raster;
        int tx0 = XToTileX(rc.x, tileGridXOffset, tileWidth);
        int tx1 = XToTileX(rc.x + rc.width - 1, tileGridXOffset, tileWidth);
        int ty0 = YToTileY(rc.y, tileGridYOffset, tileHeight);
        int ty1 = YToTileY(rc.y + rc.height - 1, tileGridYOffset, tileHeight);
        for (int ty = ty0; ty <= ty1; ty++)
            for (int tx = tx0; tx <= tx1; tx++)
                raster.setRect(getTile(tx, ty));
        return raster;
    }

    /** The whole image as a BufferedImage. */
    public BufferedImage getAsBufferedImage() {
        WritableRaster raster = ((WritableRaster) getData()).createWritableTranslatedChild(0, 0);
        return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
    }

    @Override
    public Object getProperty(String name) {
        Object value = properties.get(name.toLowerCase(Locale.ROOT));
        return value != null ? value : Image.UndefinedProperty;
    }

    /** A null value removes the property. */
    public void setProperty(String name, Object value) {
        if (value == null)
            properties.remove(name.toLowerCase(Locale.ROOT));
        else
            properties.put(name.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public String[] getPropertyNames() {
        return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
    }

    public void addTileComputationListener(TileComputationListener listener) {
        if (listener != null && !tileListeners.contains(listener))
            tileListeners.add(listener);
    }

    public void removeTileComputationListener(TileComputationListener listener) {
        tileListeners.remove(listener);
    }

    /** The registered listeners, or null when there are none. */
    public TileComputationListener[] getTileComputationListeners() {
        return tileListeners.isEmpty() ? null : tileListeners.toArray(new TileComputationListener[0]);
    }

    /**
     * Computes the given tiles in the background; the listeners registered now are told of each
     * tile as it is computed, cancelled or fails.
     */
    public TileRequest queueTiles(Point[] tileIndices) {
        TileRequest request = new TileRequest(this, tileIndices, getTileComputationListeners());
        request.start();
        return request;
    }

    /** Releases what the image holds; the base image holds nothing. */
    public void dispose() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + minX + "," + minY + " " + width + "x" + height
                + ", tile " + tileWidth + "x" + tileHeight + "]";
    }
}
