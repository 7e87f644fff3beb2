/*
 * Stand-in for javax.media.jai.JAI of Java Advanced Imaging (not served by any registry): the
 * default instance with its tile cache and operation registry, the rendering hint keys, and
 * create(), which builds a RenderedOp for a registered operation.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;

public final class JAI {

    private static final class HintKey extends RenderingHints.Key {
        private final Class<?> type;

        HintKey(int id, Class<?> type) {
            super(id);
            this.type = type;
        }

        @Override
        public boolean isCompatibleValue(Object value) {
            return value != null && type.isInstance(value);
        }
    }

    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new HintKey(101, ImageLayout.class);
    public static final RenderingHints.Key KEY_INTERPOLATION = new HintKey(102, Interpolation.class);
    public static final RenderingHints.Key KEY_TILE_CACHE = new HintKey(103, TileCache.class);

    private static final JAI DEFAULT = new JAI();

    private final TileCache tileCache = new TileCache();
    private final OperationRegistry operationRegistry = new OperationRegistry();

    private JAI() {
    }

    public static JAI getDefaultInstance() {
        return DEFAULT;
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    public OperationRegistry getOperationRegistry() {
        return operationRegistry;
    }

    /** A new set of the default hints: the tile cache. */
    public RenderingHints getRenderingHints() {
        return new RenderingHints(KEY_TILE_CACHE, tileCache);
    }

    public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
        return new RenderedOp(opName, args, hints);
    }
}
