/*
 * Stand-in for javax.media.jai.RenderedOp of Java Advanced Imaging (not served by any registry):
 * a named operation node. Its rendering comes from the "rendered" factory registered for the name
 * in the default OperationRegistry; the rendering's tiles are computed on demand and kept in the
 * tile cache of the rendering hints (JAI.KEY_TILE_CACHE).
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.util.Vector;

public class RenderedOp extends PlanarImage {

    private final String opName;
    private final ParameterBlock args;
    private final RenderingHints hints;
    private PlanarImage rendering;

    public RenderedOp(String opName, ParameterBlock args, RenderingHints hints) {
        this.opName = opName;
        this.args = args != null ? args : new ParameterBlock();
        this.hints = JAI.getDefaultInstance().getRenderingHints();
        if (hints != null)
            this.hints.putAll(hints);
        // Java Advanced Imaging's RenderedOp defers its rendering until it is first needed. Here
        // the factory is looked up and called inside the constructor, so an unregistered name or a
        // failing factory already throws from JAI.create. The layout fields are also fixed from
        // that first rendering.
        Object factory = JAI.getDefaultInstance().getOperationRegistry().getFactory("rendered", opName);
        if (!(factory instanceof RenderedImageFactory))
            throw new IllegalArgumentException("Operation not registered: " + opName);
        RenderedImage image = ((RenderedImageFactory) factory).create(this.args, this.hints);
        if (image == null)
            throw new IllegalArgumentException("Operation " + opName + " gave no rendering");
        rendering = wrapRenderedImage(image);
        setLayout(rendering);
    }

    public String getOperationName() {
        return opName;
    }

    public ParameterBlock getParameterBlock() {
        return args;
    }

    public RenderingHints getRenderingHints() {
        return hints;
    }

    public PlanarImage getRendering() {
        return rendering;
    }

    private TileCache tileCache() {
        Object cache = hints.get(JAI.KEY_TILE_CACHE);
        return cache instanceof TileCache ? (TileCache) cache : null;
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        PlanarImage image = rendering;
        if (image == null)
            throw new IllegalStateException("Disposed " + this);
        TileCache cache = tileCache();
        Raster tile = cache != null ? cache.getTile(image, tileX, tileY) : null;
        if (tile == null) {
            synchronized (this) {
                tile = cache != null ? cache.getTile(image, tileX, tileY) : null;
                if (tile == null) {
                    tile = image.getTile(tileX, tileY);
                    if (cache != null && tile != null)
                        cache.add(image, tileX, tileY, tile);
                }
            }
        }
        return tile;
    }

    @Override
    public Vector<RenderedImage> getSources() {
        Vector<RenderedImage> sources = new Vector<>();
        for (Object source : args.getSources())
            if (source instanceof RenderedImage)
                sources.add((RenderedImage) source);
        return sources;
    }

    @Override
    public Object getProperty(String name) {
        Object value = super.getProperty(name);
        return value != java.awt.Image.UndefinedProperty || rendering == null ? value : rendering.getProperty(name);
    }

    /** Drops the cached tiles and disposes the rendering; the sources stay. */
    @Override
    public synchronized void dispose() {
        PlanarImage image = rendering;
        if (image == null)
            return;
        rendering = null;
        TileCache cache = tileCache();
        if (cache != null)
            cache.removeTiles(image);
        image.dispose();
    }

    @Override
    public String toString() {
        return "RenderedOp '" + opName + "' " + super.toString();
    }
}
