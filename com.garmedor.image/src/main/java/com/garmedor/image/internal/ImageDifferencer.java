package com.garmedor.image.internal;

import com.garmedor.image.internal.common.ImageOpUtil;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.awt.RenderingHints;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import org.eclipse.osgi.util.NLS;

/**
 * Owns image sources, pixel differencing and provider registry for one diff
 * session.
 * <p>
 * Lifecycle: binds sources per {@link Role}, builds {@link ImageProvider}
 * instances, computes diff images between the sources, and releases
 * everything on {@link #dispose()}.
 *
 * <h3>Sources</h3>
 * <ul>
 * <li>{@link #setupSource(Role, IDataProvider)} – creates a source via
 * {@link ImageSourceFactory}; disposes a previous source when replacing.</li>
 * <li>{@link #getDescriptor(Role)} – {@link ImageInfo} of a role's source.</li>
 * <li>{@link #replaceSource(Role, IImageSource)} – swaps in an already-built
 * source (e.g. another page); invalidates derived caches.</li>
 * </ul>
 *
 * <h3>Providers</h3>
 * <ul>
 * <li>{@link #provider(Role, ImageDeltaKind)} – derived view for a requested
 * role/kind; cached while active.</li>
 * <li>{@link #setSource(Role, IImageSource)} – replace active source, dispose
 * old source, and clear all cached derived views.</li>
 * <li>{@link #dispose()} – dispose all bound sources and all created provider
 * views.</li>
 * </ul>
 *
 * <h3>Topology</h3>
 * <ul>
 * <li>Two-way: {@link Role#REF} vs {@link Role#ONE}.</li>
 * <li>Three-way: {@link Role#REF} vs {@link Role#ONE} vs {@link Role#TWO}
 * (presence of {@link Role#TWO} in {@link #imgSources}).</li>
 * </ul>
 *
 * <h3>Threading</h3>
 * <ul>
 * <li>{@link #imgSources} – synchronized on <em>{@code this}</em>.</li>
 * <li>{@link #providers} – synchronized on the provider set.</li>
 * <li>{@link #cache} – explicit {@code synchronized(cache)} blocks.</li>
 * </ul>
 *
 * <h3>Caching (diff)</h3>
 * <ul>
 * <li>Same cache key and equal list of source images as before → return cached
 * {@code imageDiff}.</li>
 * </ul>
 *
 * @see #provider(Role, ImageDeltaKind)
 */
public final class ImageDifferencer {

    /**
     * One cached diff image for a specific (role, kind, threshold, scale).
     *
     * @see #bestImage(Role, List, ImageDeltaKind, Context)
     */
    private static final class CachedEntry {

        /** Global counter for entry ids. */
        private static volatile int uidGlobal = 0;

        /** Source images the diff was computed from. */
        private final List<PlanarImage> images;

        /** Diff output image. */
        private final PlanarImage imageDiff;

        /** Sequence number for log messages. */
        private final int uid;

        /** Constructor, called inside synchronized(cache) block. */
        CachedEntry(List<PlanarImage> images, PlanarImage imageDiff) {

            this.images = images;
            this.imageDiff = imageDiff;
            // The increment is not atomic even though the field is volatile; ids serve only log
            // messages and stay unique only while callers hold the cache lock.
            this.uid = uidGlobal++;
        }

        /** Compares the source image lists element-wise. **/
        private boolean isSame(List<PlanarImage> listImageSrc) {

            // List equality relies on PlanarImage.equals; a new image object from a source makes
            // the entry miss and be rebuilt.
            return images.equals(listImageSrc);
        }

        @Override
        public String toString() {

            ToString buf = new ToString();
            buf.append(uid).append(", images: ");
            for (int i = 0; i < images.size(); i++) {
                PlanarImage img = images.get(i);
                buf.append("@").append(System.identityHashCode(img))
                        .append(",");
            }
            return buf.toString();
        }
    }

    /**
     * Cache key of a diff image: role, kind, and the context's scale and
     * threshold.
     */
    private static final class CacheId {

        private final ImageDeltaKind kind;
        private final Context context;
        private final Role role;

        private CacheId(Role role, ImageDeltaKind kind, Context context) {

            this.role = role;
            this.kind = kind;
            this.context = context;
        }

        /** Equality includes scale and threshold of the context. */
        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CacheId cacheId = (CacheId) o;

            if (role != cacheId.role) {
                return false;
            }
            if (kind != cacheId.kind) {
                return false;
            }
            if (!context.getScale().equals(cacheId.context.getScale())) {
                return false;
            }
            // Threshold is compared here but left out of hashCode, which is consistent because
            // equal keys still hash equally.
            if (context.getThreshold() != cacheId.context.getThreshold()) {
                return false;
            }

            return true;
        }

        /** Hash over role, kind and scale (threshold not part of hash). */
        @Override
        public int hashCode() {

            int result = role.hashCode();
            result = 31 * result + kind.hashCode();
            result = 31 * result + context.getScale().hashCode();
            return result;
        }

        @Override
        public String toString() {

            return "role=" + role + ", kind=" + kind + ", threshold="
                    + context.getThreshold() + ", scale="
                    + context.getScale();
        }
    }

    /**
     * {@link BaseImageProvider} for one (role,kind) view. Holds no image itself.
     * <p>
     * {@link #bestImage(Context)} delegates to
     * {@link ImageDifferencer#image(Role, ImageDeltaKind, Context)} using the
     * <em>current</em> sources.
     */
    private final class ImageProvider extends BaseImageProvider {

        private final ImageDeltaKind kind;
        private final Role role;

        private ImageProvider(Role role, ImageDeltaKind kind,
                ImageInfo descriptor) {

            super(descriptor);
            this.role = role;
            this.kind = kind;
        }

        @Override
        protected PlanarImage bestImage(Context context) {

            return ImageDifferencer.this.image(role, kind, context);
        }

        @Override
        public String toString() {

            return "Composite '" + role + "', kind=" + kind;
        }
    }

    /** Application logger. */
    private static final Logger LOG = LoggerFactory
            .getLogger(ImageDifferencer.class);

    /**
     * Keeps only the most recent diff image for each CacheId
     * (role+kind+threshold+scale). Cleared whenever a source changes and on
     * {@link #dispose()}. Shared across all providers.
     * <p>
     * Lookups and updates go through <code>synchronized(cache)</code> blocks.
     */
    private final Map<CacheId, CachedEntry> cache;

    /**
     * Source per role, guarded by {@code this}. A role may map to {@code null}
     * when its source was cleared.
     */
    private final Map<Role, IImageSource> imgSources = new EnumMap<>(Role.class);

    /**
     * Tracked provider views; synchronized on the set to add/remove/ dispose.
     * {@link ImageProvider} instances hold no pixels; pixels are produced in
     * {@link #image}.
     */
    private final Set<ImageProvider> providers;

    /** Creates an empty session (roles bound via {@link #setupSource}). */
    public ImageDifferencer() {

        // Sized for about two kinds per role; the map grows as needed.
        this.cache = new HashMap<>(Role.count() * 2);
        this.providers = new HashSet<>();
    }

    /**
     * Returns the image to draw for {@code role}: the role's own image for
     * {@link ImageDeltaKind#ALL} or when fewer than two sources exist,
     * otherwise the (cached) comparison of the role's image with the opposite
     * images.
     *
     * @param role
     *            role whose image is returned
     * @param imgSources
     *            first element is always the {@code role} source; optional
     *            2nd/3rd opposite sources
     * @param kind
     *            comparison kind or {@code ALL}
     * @param context
     *            scale and threshold
     * @return diff or source image
     */
    private PlanarImage bestImage(Role role,
            List<IImageSource> imgSources, ImageDeltaKind kind,
            Context context) {

        // The role's own image is fetched first so it can be returned unchanged for ALL or when no
        // opposite source exists.
        PlanarImage image = imgSources.get(0).bestImage(context);
        assert image != null;
        if (kind != ImageDeltaKind.ALL) {
            // a diff needs at least two sources
            if (imgSources.size() >= 2) {
                int tileW = 0, tileH = 0;
                List<PlanarImage> images = new ArrayList<>(
                        imgSources.size());
                for (IImageSource imgSource : imgSources) {
                    // Each image is fetched per call; the list doubles as the cache validity check
                    // against the stored entry.
                    PlanarImage imageCur = imgSource.bestImage(context);
                    tileW = Math.max(tileW, imageCur.getTileWidth());
                    tileH = Math.max(tileH, imageCur.getTileHeight());
                    images.add(imageCur);
                }
                assert images.size() > 1;
                CacheId cacheId = new CacheId(role, kind, context);
                // The lock is released during comparison so other roles are not blocked; two
                // threads may compute the same diff, and the later put wins.
                synchronized (cache) {
                    CachedEntry cachedEntry = cache.get(cacheId);
                    // reuse the cached diff if the source images are unchanged
                    if (cachedEntry != null && cachedEntry.isSame(images)) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info(
                                    "- Use " + cacheId
                                            + " cached diff image: "
                                            + cachedEntry);
                        }
                        return cachedEntry.imageDiff;
                    }
                }

                // The diff uses the largest tile size of its inputs.
                ImageLayout layout = new ImageLayout(0, 0, tileW, tileH,
                        null, null);
                RenderingHints hints = new RenderingHints(
                        JAI.KEY_IMAGE_LAYOUT, layout);

                IImageSource imgSource1 = imgSources.get(1);
                // Fetched again rather than taken from images; this relies on the source returning
                // the same image for the same context.
                PlanarImage imageOpposite1 = imgSource1.bestImage(context);
                assert (imageOpposite1 != null);

                // A second opposite image exists only in three-way mode.
                PlanarImage imageOpposite2 = null;
                if (imgSources.size() == 3) {
                    IImageSource imgSource2 = imgSources.get(2);
                    imageOpposite2 = imgSource2.bestImage(context);
                }

                int threshold = context.getThreshold();
                PlanarImage diffImage = ImageOpUtil.compare(role, image, imageOpposite1, imageOpposite2, kind, 0.0, threshold, hints);
                // Copies the cancel flag so consumers can cancel the diff like its base image.
                diffImage.setProperty("CanCancel", image.getProperty("CanCancel"));

                if (LOG.isInfoEnabled()) {
                    LOG.info("+++ Create " + role + " image from " + kind
                            + " comparison: @"
                            + System.identityHashCode(diffImage) + " "
                            + diffImage);
                }

                synchronized (cache) {
                    CachedEntry cachedEntry = new CachedEntry(images, diffImage);
                    CachedEntry oldEntry = cache.put(cacheId, cachedEntry);
                    if (LOG.isInfoEnabled()) {
                        if (oldEntry != null) {
                            LOG.info(
                                    "! Replace " + cacheId
                                            + " cached diff image: "
                                            + oldEntry + "-> "
                                            + cachedEntry);
                        } else {
                            LOG.info("+ Cache " + cacheId
                                    + " image: " + cachedEntry);
                        }
                    }
                }
                return diffImage;
            }
        }
        return image;
    }

    /**
     * Unbinds every role, disposes all sources and providers and clears the
     * diff cache.
     */
    public void dispose() {

        // Dispose all sources and images
        Collection<IImageSource> tmpSources;
        // Sources are copied and the map cleared under the lock, then disposed outside it so a
        // slow dispose does not hold this monitor.
        synchronized (this) {
            tmpSources = new ArrayList<>(imgSources.values());
            imgSources.clear();
        }
        for (IImageSource imgSource : tmpSources) {
            if (imgSource != null) {
                imgSource.dispose();
            }
        }

        // Dispose all providers
        Collection<ImageProvider> tmpProviders;
        synchronized (providers) {
            tmpProviders = new ArrayList<>(providers);
            providers.clear();
        }
        for (ImageProvider provider : tmpProviders) {
            provider.dispose();
        }

        // Cleared under synchronized(cache), like resetDerivedState.
        synchronized (cache) {
            cache.clear();
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(NLS.bind("Disposing: {0}", toString()));
        }
    }

    /** Number of cached diff images. */
    public synchronized int diffCacheSize() {

        // Synchronized on this, not on cache, so it does not coordinate with the cache lock.
        return cache.size();
    }

    /**
     * Returns the cumulative count of pyramid layers across all
     * {@link PyramidImageSource} instances currently live in this session.
     */
    public synchronized int totalPyramidLayers() {

        int layers = 0;
        for (IImageSource src : imgSources.values()) {
            if (src instanceof PyramidImageSource) {
                layers += ((PyramidImageSource) src).layerCount();
            }
        }
        return layers;
    }

    /** Returns the image info of {@code role}'s source, or {@code null}. */
    public ImageInfo getDescriptor(Role role) {

        IImageSource imgSource = source(role, false);
        return imgSource != null ? imgSource.info() : null;
    }

    /**
     * Returns the image for {@code role} and {@code kind}.
     * <p>
     * For {@link ImageDeltaKind#ALL} this is just the role's source image;
     * otherwise the comparison built by {@link ImageDifferencer#bestImage}.
     *
     * @param role
     *            target role
     * @param kind
     *            deltaKind or ALL
     * @param context
     *            context scale + threshold
     * @throws NullPointerException
     *             if a null param
     * @return diff/composite image, or {@code null} if {@code role} has no
     *         source
     */
    PlanarImage image(Role role, ImageDeltaKind kind, Context context)
            throws NullPointerException {

        if (role == null) {
            throw new NullPointerException("role");
        }
        if (kind == null) {
            throw new NullPointerException("kind");
        }
        if (context == null) {
            throw new NullPointerException("context");
        }

        if (kind == ImageDeltaKind.ALL) {
            IImageSource sourceBase = source(role, false);
            if (sourceBase == null) {
                return null;
            }
            return sourceBase.bestImage(context);
        }

        List<IImageSource> list = sourceImages(role);
        if (list == null) {
            return null;
        }
        PlanarImage imageOut = bestImage(role, list, kind, context);
        assert imageOut != null;
        return imageOut;
    }

    /** Three-way when a {@link Role#TWO} entry is registered. (lock) */
    private boolean isThreeWay() {

        synchronized (this) {
            return imgSources.containsKey(Role.TWO);
        }
    }

    /**
     * Creates or reuses a {@link BaseImageProvider} for {@code role}/{@code kind}.
     * The view is registered so {@link #dispose()} can release it.
     *
     * @param role
     *            owner role
     * @param kind
     *            comparison kind or {@code ALL}
     * @return provider for the current source of that role; {@code null} if
     *         {@code role} has no source
     */
    public IImageProvider provider(Role role, ImageDeltaKind kind) {

        // The source is read before taking the provider lock, so the two locks are never held
        // together here.
        IImageSource imgSource = source(role, false);
        ImageProvider rv = null;
        synchronized (providers) {
            for (ImageProvider curProvider : providers) {
                if (curProvider.role == role && curProvider.kind == kind) {
                    rv = curProvider;
                    break;
                }
            }

            // A provider exists only while its role has a source; a leftover view is dropped from
            // the set, although it is not disposed.
            if (imgSource != null) {
                if (rv == null) {
                    rv = new ImageProvider(role, kind, imgSource.info());
                    providers.add(rv);
                }
                return rv;
            } else if (rv != null) {
                providers.remove(rv);
                rv = null;
            }
        }
        return rv;
    }

    /**
     * Replaces one role's image source and, if it changed, disposes the old
     * source and invalidates all derived state.
     *
     * @param role
     *            target role
     * @param newSource
     *            new source, may be {@code null}
     */
    private void setSource(Role role, IImageSource newSource) {

        IImageSource oldSource;
        synchronized (this) {
            oldSource = imgSources.put(role, newSource);
        }
        // The same instance set again keeps caches and providers; any real change invalidates
        // everything, even for a null to null no-op that still stores null.
        if (oldSource != newSource) {
            if (oldSource != null) {
                oldSource.dispose();
            }
            // All providers are dropped, not just this role's, because diffs of other roles
            // compare against this source.
            resetDerivedState();
        }
    }

    /** Drops provider views and clears the diff cache. */
    private void resetDerivedState() {

        // this invalidates all providers since these compare against imgSources
        Collection<ImageProvider> staleProviders;
        synchronized (providers) {
            staleProviders = new ArrayList<>(providers);
            providers.clear();
        }
        for (ImageProvider provider : staleProviders) {
            provider.dispose();
        }

        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Swaps {@code role} to an already-built {@link IImageSource}.
     *
     * @param role
     *            target slot
     * @param source
     *            new node, may be {@code null} to clear
     */
    void replaceSource(Role role, IImageSource source) {

        assert role != null;

        setSource(role, source);
    }

    /**
     * Wraps {@code streamProvider} in an image source for {@code role}, replacing
     * any previous source.
     * <p>
     * Providers without data yield {@code null} (role cleared); concrete backend
     * is chosen by {@link ImageSourceFactory}.
     *
     * @param role
     *            target role
     * @param streamProvider
     *            data provider, may be {@code null}
     * @throws IOException
     *             loading or decoding failed
     */
    public void setupSource(Role role, IDataProvider streamProvider)
            throws IOException {

        assert role != null;

        // Create a new source or null and get and dispose an old one.
        IImageSource newSource = null;
        try {
            if (streamProvider != null && streamProvider.hasData()) {
                newSource = ImageSourceFactory.createSource(streamProvider);
            }
        } finally {
            // In finally so the role is cleared, and the old source disposed, even when creating
            // the new source throws.
            setSource(role, newSource);
        }
    }

    /**
     * Returns the {@link IImageSource} of {@code role}, otherwise {@code null}
     * or throws {@link IllegalStateException}.
     * 
     * @param role
     *            The role to use.
     * 
     * @param expectExist
     *            Throws if requested Role does not exist.
     */
    private IImageSource source(Role role, boolean expectExist) {

        assert role != null;

        IImageSource imgSource;
        synchronized (this) {
            imgSource = imgSources.get(role);
            if (expectExist && imgSource == null) {
                throw new IllegalStateException(
                        "Not set source for role: " + role);
            }
        }
        return imgSource;
    }

    /**
     * Compare list: the source for {@code role} first, followed by the
     * available opposite sources.
     *
     * @param role
     *            primary role
     * @return source list (size 1 to 3), or {@code null} if {@code role} has
     *         no source
     * @see ImageDifferencer#bestImage
     */
    private List<IImageSource> sourceImages(Role role) {

        IImageSource imgSource = source(role, false);
        if (imgSource == null) {
            return null;
        }

        // TWO compares against REF and ONE; in three-way the others compare
        // against TWO and the remaining role
        List<IImageSource> imgSources = new ArrayList<>(3);
        Role roleOpposite1, roleOpposite2;
        // TWO is always compared against REF then ONE, whatever the mode.
        if (role == Role.TWO) {
            roleOpposite1 = Role.REF;
            roleOpposite2 = Role.ONE;
        } else if (isThreeWay()) {
            roleOpposite1 = Role.TWO;
            roleOpposite2 = (role == Role.REF) ? Role.ONE : Role.REF;
        } else {
            // Two-way: REF compares with ONE and any other role with REF.
            roleOpposite1 = (role == Role.REF) ? Role.ONE : Role.REF;
            roleOpposite2 = null;
        }

        IImageSource sourceOpposite1 = source(roleOpposite1, false);
        IImageSource sourceOpposite2 = (roleOpposite2 != null)
                ? source(roleOpposite2, false) : null;

        imgSources.add(imgSource);
        // Missing opposite sources are skipped, so the list can have only one entry and bestImage
        // then returns the plain image.
        if (sourceOpposite1 != null) {
            imgSources.add(sourceOpposite1);
        }
        if (sourceOpposite2 != null) {
            imgSources.add(sourceOpposite2);
        }

        return imgSources;
    }
}
