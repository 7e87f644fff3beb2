/*
 * Turns a tile request for a view context into painting work. The subclass picks the best image
 * for the context, and the context's region is mapped into that image's pixels. The needed tiles
 * are chosen with a one-tile margin. Tiles that can be painted now come back as a tile list at
 * once, and tiles still to be computed are queued on the image. For a RenderedOp with a tile
 * cache, each queued batch is tracked as a pending request, and an inner adapter registered as the
 * image's tile computation listener matches each tile event to its request. As each tile is
 * computed, the adapter hands it to the requestor. The listener set and the pending request set
 * are each guarded by their own lock, and a requestor must be added as a listener before its
 * deferred tiles can be delivered.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.Tiler.TileIndex;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedImageAdapter;
import javax.media.jai.RenderedOp;
import javax.media.jai.TileCache;
import javax.media.jai.TileComputationListener;
import javax.media.jai.TileRequest;

abstract class BaseImageProvider implements IImageProvider {

    /** Handling of tiles requests in deferred manner */
    private static final boolean DEFERRED_REQUESTS = true;

    /**
     * Margin passed to Tiler.tileToPaint. Tiles it marks as extended may be queued for computing,
     * but they are never put into a returned tile list and never reported to a listener.
     */
    private static final Insets TILE_EXTEND = new Insets(1, 1, 1, 1);

    private static final Logger LOG = LoggerFactory.getLogger(BaseImageProvider.class);

    protected final ImageInfo info;

    /**
     * Outcome of one tile event. Every outcome removes the tile from its request's remaining set,
     * but only SUCCEEDED, through tileComputed, leads to a listener notification.
     */
    private static enum TileResult {
        CANCELED,
        FAILED,
        SUCCEEDED
    }

    /**
     * Registered listeners in insertion order, guarded by synchronizing on the set itself. A
     * request's requestor must still be in here when its tiles finish, or the notification is
     * dropped.
     */
    private final Set<ITileListener> listeners;

    private final JaiAdapter jaiAdapter;

    /**
     * Deferred requests that still have tiles without an outcome, guarded by synchronizing on the
     * set. The adapter's tile callbacks read and shrink this set.
     */
    private final Set<Request> pendingRequests;

    public BaseImageProvider(ImageInfo info) {
        if (info == null)
            throw new NullPointerException("info");

        this.info = info;
        this.listeners = new LinkedHashSet<ITileListener>();
        this.pendingRequests = new LinkedHashSet<Request>();
        this.jaiAdapter = new JaiAdapter();
    }

    /**
     * Attaches the adapter to the image at most once, checking the image's current listeners by
     * identity, so each tile event reaches tileFinished only once per image.
     */
    private final void addTileComputationListener(PlanarImage image) {
        TileComputationListener[] listeners = image.getTileComputationListeners();
        if (listeners != null) {
            for (TileComputationListener listener : listeners) {
                if (listener == this.jaiAdapter)
                    return; // Already added
            }
        }
        image.addTileComputationListener(this.jaiAdapter);
    }

    @Override
    public final void addTileListener(ITileListener listener) throws NullPointerException {
        if (listener == null) {
            throw new NullPointerException("listener");
        }

        boolean isSuccess;
        synchronized (this.listeners) {
            isSuccess = this.listeners.add(listener);
        }

        if (isSuccess) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Add listener: " + listener);
            }
        } else {
            LOG.warn("Cannot add listener: " + listener);
        }
    }

    /** Returns the image which best matches the context. */
    protected abstract PlanarImage bestImage(Context context);

    @Override
    public void dispose() {
        // Cancels the remaining tiles of every pending request. Requests leave the pending set
        // only when tileFinished sees their last tile finish.
        this.jaiAdapter.cancelAllRequests();
    }

    private final boolean hasTileListener(ITileListener listener) {
        synchronized (this.listeners) {
            return this.listeners.contains(listener);
        }
    }

    @Override
    public final ImageInfo info() {
        return this.info;
    }

    /**
     * Finds the requestor by identity among the registered listeners. When there are no listeners,
     * or the requestor was removed, it returns without notifying. The callback runs after the
     * listener lock is released, so the listener is not called while that lock is held.
     */
    private final void notifyListeners(Request request, Collection<TileIndex> indexes) {
        if (indexes == null || indexes.size() <= 0)
            throw new IllegalArgumentException("No tile list");

        ITileListener listener = null;
        synchronized (this.listeners) {
            if (this.listeners.size() <= 0)
                return; // Skip

            // Obtain listener
            for (ITileListener curListener : this.listeners) {
                if (curListener == request.requestor) {
                    listener = curListener;
                    break;
                }
            }
            if (listener == null) {
                LOG.warn("Cannot find requestor " + request);
                return;
            }
        }
        // The list carries the request's scale and image rectangle, so the listener can place the
        // tile back in the requested context.
        TileList tileList =
            new TileList(
                request.context,
                request.scaleBest2Context,
                request.rcReqImage,
                request.image,
                indexes);

        if (LOG.isInfoEnabled()) {
            LOG.info("Notify " + listener + " listener with: " + tileList);
        }

        listener.processTilesComplete(tileList);
    }

    @Override
    public final void removeTileListener(ITileListener listener) throws NullPointerException {
        if (listener == null) {
            throw new NullPointerException("listener");
        }

        synchronized (this.listeners) {
            boolean isSuccess = this.listeners.remove(listener);
            if (isSuccess) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Remove listener: " + listener);
                }
            } else if (this.listeners.size() > 0) {
                LOG.warn(
                    new ToString()
                        .append("Cannot find listener for remove", listener)
                        .append(", list", this.listeners)
                        .toString());
            }
        }
    }

    @Override
    public ITileList requestTiles(
        ITileListener requestor,
        Context context) throws NullPointerException {

        assert requestor != null : "requestor is null";
        assert context != null : "context is null";

        if (!hasTileListener(requestor)) {
            LOG.warn("Requestor which is not register as listener " + requestor);
        }

        // Makes the region relative to the context origin. For example, a region at (110,60) with
        // origin (100,50) becomes (10,10). The rectangle returned by getRoi is translated in
        // place.
        Rectangle rcReqContext = context.getRoi();
        Point origin = context.getOrigin();
        rcReqContext.translate(-origin.x, -origin.y);

        Scale scaleFull2Context = context.getScale();

        if (rcReqContext.isEmpty()) {
            LOG.warn("Requested empty rect : " + context);
            return new EmptyTileList(context);
        }

        // Select best image
        PlanarImage image = bestImage(context);

        // Handle previous requests and cancel ones for other image
        boolean canCancel = false;
        // Requests for other images are cancelled only when the context allows it and the chosen
        // image carries a Boolean CanCancel property set to true. Otherwise they keep running.
        if (context.canCancelRequests()) {
            Object cancelProp = image.getProperty("CanCancel");
            canCancel = cancelProp instanceof Boolean && (Boolean) cancelProp;
        }
        if (canCancel) {
            this.jaiAdapter.cancelNonImageRequests(image);
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(new ToString().appendID("Do NOT Cancel non-image request", image).toString());
        }

        // Evaluate scale factor of requested rect
        Scale scaleFull2Best = Scale.create(image, this.info);
        // The scale from the chosen image to the context is the full-to-context scale divided by
        // the full-to-best scale. Dividing the context rectangle by it expresses the request in
        // the chosen image's pixels, and fixRectangle then adjusts that rectangle for the scale.
        Scale scaleBest2Context = scaleFull2Context.divide(scaleFull2Best);
        Rectangle rcReqImage = scaleBest2Context.divide(rcReqContext);
        TileList.fixRectangle(rcReqImage, scaleBest2Context);

        // Check that rect in image
        if (!rcReqImage.intersects(image.getBounds())) {
            // A rectangle that misses the image bounds yields an empty list before any tile is
            // chosen or queued.
            LOG.warn(new ToString()
                .append("Rect out of image: ", context)
                .append(", rectImage", rcReqImage)
                .append(",\n\t scales Full2Cur=", scaleFull2Best)
                .append(" Cur2Context=", scaleBest2Context)
                .toString());
            return new EmptyTileList(context);
        }

        // Select tiles to paint
        Tiler tiler = new Tiler(image);
        Collection<TileIndex> listTileIndex = tiler.tileToPaint(rcReqImage, TILE_EXTEND);

        if (LOG.isInfoEnabled()) {
            LOG.info(
                new ToString()
                    .appendID("Request for image", image)
                    .append(", context", context)
                    .append(", rectImage", rcReqImage)
                    .append(",\n\t scales Full2Cur=" + scaleFull2Best)
                    .append(" Cur2Context=" + scaleBest2Context)
                    .append(",\n\tindexes", listTileIndex)
                    .toString());
        }

        if (listTileIndex == null || listTileIndex.size() <= 0) {
            // Outside image
            return new EmptyTileList(context);
        }

        //
        // Classify tiles as tiles which are cached or expected to be loaded.
        //
        TileCache tileCache = null;
        // The cache holds tiles keyed by the rendering. For a RenderedOp this is the rendering
        // behind the node; otherwise it is the image itself.
        PlanarImage rendering = image;
        boolean deferredRequest = false;
        // Only a RenderedOp whose rendering hints carry a tile cache takes the deferred path. An
        // image adapter or any other image takes the direct path with no cache.
        if (image instanceof RenderedOp) {
            RenderedOp op = (RenderedOp) image;
            rendering = ((RenderedOp) image).getRendering();

            // Obtain cache
            tileCache = (TileCache) op.getRenderingHints().get(JAI.KEY_TILE_CACHE);
            if (tileCache == null) {
                LOG.warn("No tile cache for " + op);
            } else {
                deferredRequest = true;
            }
        } else if (image instanceof RenderedImageAdapter) {
            RenderedImageAdapter wrapper = (RenderedImageAdapter) image;
            if (!(wrapper.getWrappedImage() instanceof BufferedImage)) {
                LOG.warn("Unknown image adapter " + image);
            }
        } else {
            LOG.warn("Unknown image " + image);
        }

        List<TileIndex> indexesForDirect = new LinkedList<TileIndex>();
        if (deferredRequest) {
            assert tileCache != null;

            List<TileIndex> indexesForDeferred = new LinkedList<TileIndex>(); // Tiles to be loaded.

            // Non-extended tiles already in the cache are returned for painting now. Any tile not
            // in the cache, extended or not, is queued and reported later through the adapter. For
            // example, with A and B cached and an extended C not cached, A and B are returned and
            // C is queued.
            for (TileIndex tileIndex : listTileIndex) {
                Raster raster = tileCache.getTile(rendering, tileIndex.x, tileIndex.y);
                if (raster != null) {
                    if (!tileIndex.isExtend)
                        indexesForDirect.add(tileIndex); // Paint directly only not extended tiles
                } else {
                    indexesForDeferred.add(tileIndex);
                }
            }

            if (LOG.isInfoEnabled()) {
                LOG.info(
                    new ToString()
                        .append("Requested tiles: ")
                        .append("\n\tDeferred", indexesForDeferred)
                        .append("\n\tDirect", indexesForDirect)
                        .toString());
            }

            // Request tiles to compute
            if (indexesForDeferred.size() > 0) {
                // Attached before the tiles are queued, so the events for this batch reach the
                // adapter.
                addTileComputationListener(image);

                Point[] indexes = Tiler.listToArray(indexesForDeferred);
                // The tiles are computed on the scheduler threads, which may finish one before the
                // request is pending; the lock holds their finish until the request is added.
                synchronized (this.pendingRequests) {
                    TileRequest tileRequest = image.queueTiles(indexes);

                    // The request tracks every deferred tile, extended ones included, and stays
                    // pending until each of them has had an outcome.
                    Request request =
                        new Request(
                            requestor,
                            tileRequest,
                            image,
                            context,
                            scaleBest2Context,
                            rcReqImage,
                            indexesForDeferred);

                    // Request equality and hash follow the TileRequest, so the add fails only when
                    // an equal TileRequest is already pending.
                    if (!this.pendingRequests.add(request)) {
                        LOG.warn("!!! Cannot add request: " + request);
                    } else {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("+++ Add request: " + request);
                        }
                    }
                }
            }
        } else {
            // Collect indexes of tiles that require to load
            List<TileIndex> indexesForDeferred = new LinkedList<TileIndex>();
            // Without a deferred request, every non-extended tile is returned for direct painting.
            // No request is tracked, so this call never leads to a listener notification.
            for (TileIndex tileIndex : listTileIndex) {
                if (!tileIndex.isExtend) {
                    indexesForDirect.add(tileIndex); // Paint directly only not extended tiles
                } else if (tileCache != null) {
                    Raster raster = tileCache.getTile(rendering, tileIndex.x, tileIndex.y);
                    if (raster == null) {
                        indexesForDeferred.add(tileIndex);
                    }
                }
            }

            // Request compute of some tiles
            if (indexesForDeferred.size() > 0) {
                Point[] indexes = Tiler.listToArray(indexesForDeferred);
                image.queueTiles(indexes);
            }
        }

        // Return list of tiles to paint
        if (indexesForDirect.size() > 0)
            return new TileList(context, scaleBest2Context, rcReqImage, image, indexesForDirect);

        // An empty result here means every needed tile was queued. On the deferred path those
        // tiles arrive later through processTilesComplete.
        if (LOG.isInfoEnabled()) {
            LOG.info(new ToString().appendID("Return empty tile list for image", image).toString());
        }
        return new EmptyTileList(context);
    }

    //
    // Inner classes.
    //

    private static final class Request {

        /** Listener which is informed about computing tiles. */
        final ITileListener requestor;

        /** Context of requested tiles. */
        final Context context;

        /** Image which provides tile information. */
        private final PlanarImage image;

        /** Index of tiles for request. */
        private final Collection<TileIndex> indexes;

        /** Rect of request in coordinate system of image. */
        final Rectangle rcReqImage;

        /** Rest of indexes which are not processed. */
        private final Set<TileIndex> remainingIndexes;

        /** Scale factor of best image to context. */
        final Scale scaleBest2Context;

        /** Tile request which is object of JAI subsystem. */
        final TileRequest tileRequest;

        /**
         * remainingIndexes is a separate set that shrinks as tiles finish, while indexes keeps the
         * full batch for toString.
         */
        private Request(
            ITileListener requestor,
            TileRequest tileRequest,
            PlanarImage image,
            Context context,
            Scale scaleBest2Context,
            Rectangle rcReqImage,
            Collection<TileIndex> indexes) {
            this.requestor = requestor;
            this.tileRequest = tileRequest;
            this.image = image;
            this.context = context;
            this.scaleBest2Context = scaleBest2Context;
            this.rcReqImage = rcReqImage;
            this.indexes = indexes;
            this.remainingIndexes = new LinkedHashSet<TileIndex>(indexes);
        }

        /**
         * Takes a snapshot of the remaining tiles under the request's lock and cancels them after
         * releasing it, so finishIndex is not blocked during the cancel call. Tiles that already
         * finished are not cancelled again, and with nothing remaining nothing happens.
         */
        void cancelRequest() {
            Point[] indexes;
            synchronized (this) {
                indexes = Tiler.listToArray(this.remainingIndexes);
            }

            if (indexes.length > 0) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(new ToString().append("Cancel request", this).toString());
                }

                this.tileRequest.cancelTiles(indexes);
            }
        }

        /**
         * Two requests are equal when their JAI TileRequests are equal, matching hashCode, so the
         * pending set treats one TileRequest as one request.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Request request = (Request) o;

            if (!this.tileRequest.equals(request.tileRequest))
                return false;

            return true;
        }

        /**
         * Removes and returns the remaining index at the given tile coordinates. It returns null
         * when that tile was not requested or already finished, so a second event for the same
         * tile yields null.
         */
        synchronized TileIndex finishIndex(int tileX, int tileY, TileResult result) {
            TileIndex tileIndexRemoved = null;
            for (Iterator<TileIndex> it = this.remainingIndexes.iterator(); it.hasNext();) {
                TileIndex curTileIndex = it.next();
                if (curTileIndex.equalsTo(tileX, tileY)) {
                    tileIndexRemoved = curTileIndex;
                    it.remove();
                    break;
                }
            }

            if (tileIndexRemoved == null) {
                LOG.warn(new ToString()
                    .append("Not requested index: " + tileX + "x" + tileY)
                    .append(" of request", this)
                    .toString());
            } else if (LOG.isInfoEnabled()) {
                LOG.info(new ToString()
                    .append(result + " index", tileIndexRemoved)
                    .append(" of request", this)
                    .toString());
            }

            return tileIndexRemoved;
        }

        @Override
        public int hashCode() {
            return this.tileRequest.hashCode();
        }

        /**
         * True once every queued tile has had an outcome, whether computed, failed or cancelled.
         */
        synchronized boolean isFinished() {
            if (this.remainingIndexes.size() <= 0)
                return true; // Any event is delivered -> request is finished
            else
                return false;
        }

        @Override
        public String toString() {
            return new ToString()
                .appendID(null, this)
                .appendID(", image", this.image)
                .appendID(", TR", this.tileRequest)
                .append(", indexes", this.indexes)
                .append(", remaining", this.remainingIndexes)
                .append(", requestor", this.requestor)
                .toString();
        }
    }

    /**
     * Receives JAI tile events for each image it is attached to and routes them to pending
     * requests by TileRequest. As an inner class, it shares the provider's pending set and that
     * set's lock.
     */
    private final class JaiAdapter implements TileComputationListener {

        /**
         * Copies the pending set under the lock and cancels outside it. The cancellations
         * therefore do not run while the pending lock that tileFinished needs is held, and they
         * never iterate the live set that tileFinished shrinks.
         */
        private void cancelAllRequests() {
            Set<Request> copy;
            synchronized (pendingRequests) {
                copy = new HashSet<>(pendingRequests);
            }

            if (LOG.isDebugEnabled() && copy.size() > 0) {
                LOG.debug("Cancel all pending requests " + copy.size());
            }

            for (Request request : copy) {
                request.cancelRequest();
            }
        }

        /**
         * Images are compared by identity, so only requests queued for a different image object
         * are cancelled. Requests for the chosen image keep running.
         */
        private void cancelNonImageRequests(PlanarImage image) {
            assert image != null : "image is null";

            Set<Request> copy;
            synchronized (pendingRequests) {
                copy = new HashSet<>(pendingRequests);
            }
            for (Request request : copy) {
                if (request.image != image) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new ToString()
                            .append("Cancel non-image request")
                            .appendID(", in=", image)
                            .appendID(", cur=", request.image)
                            .toString());
                    }
                    request.cancelRequest();
                }
            }
        }

        /**
         * Linear search by TileRequest equality that returns null once the request has finished
         * and been dropped. It is also called from tileFinished while the same lock is held, which
         * works because Java monitors are reentrant.
         */
        private Request getRequest(TileRequest tileRequest) {
            Request request = null;
            synchronized (pendingRequests) {
                for (Request curRequest : pendingRequests) {
                    if (curRequest.tileRequest.equals(tileRequest)) {
                        request = curRequest;
                        break;
                    }
                }
            }
            return request;
        }

        @Override
        public void tileCancelled(
            Object eventSource,
            TileRequest[] requests,
            PlanarImage image,
            int tileX,
            int tileY) {

            tileFinished(requests, tileX, tileY, TileResult.CANCELED);
        }

        @Override
        public void tileComputationFailure(
            Object eventSource,
            TileRequest[] requests,
            PlanarImage image,
            int tileX,
            int tileY,
            Throwable situation) {

            if (LOG.isInfoEnabled()) {
                LOG.warn("Tile failure " + tileX + "x" + tileY + ": " + situation);
            }

            tileFinished(requests, tileX, tileY, TileResult.FAILED);
        }

        @Override
        public void tileComputed(
            Object eventSource,
            TileRequest[] tileRequests,
            PlanarImage image,
            int tileX,
            int tileY,
            Raster tile) {

            if (LOG.isInfoEnabled()) {
                LOG.info("+ Tile computed " + tileX + "x" + tileY + " from " + tileRequests.length + " requests");
            }

            // Evaluate tiles which are informed complete
            List<Request> requests = tileFinished(tileRequests, tileX, tileY, TileResult.SUCCEEDED);
            // Nothing to notify when no tracked request had this tile as a non-extended index.
            if (requests.size() <= 0)
                return;

            // Get image which is source of request.
            RenderedOp op = (RenderedOp) requests.get(0).image;
            // Only RenderedOp images with a tile cache ever create a Request, which is what this
            // cast and cache lookup rely on. The first request's image is used for the lookup.
            PlanarImage rendering = op.getRendering();
            // Obtain cache
            TileCache tileCache = (TileCache) op.getRenderingHints().get(JAI.KEY_TILE_CACHE);

            // Only checks that the computed tile reached the cache and logs an error if it did
            // not. Listeners are notified either way.
            Raster raster = tileCache.getTile(rendering, tileX, tileY);
            if (raster == null) {
                LOG.error(new ToString()
                    .append("Tile raster is not cached " + tileX + "x" + tileY)
                    .appendID(" of image", image)
                    .toString());
            }

            // Each notification carries only this one tile, marked as not extended.
            Collection<TileIndex> indexes = Collections.singletonList(new TileIndex(tileX, tileY, false));

            for (Request request : requests) {
                notifyListeners(request, indexes);
            }
        }

        /**
         * For each TileRequest in the event, marks the tile finished on its Request, drops the
         * Request once nothing remains, and collects it only if the finished index was not
         * extended. This runs under the pending lock, so it cannot interleave with requestTiles
         * queuing a batch and adding its request. Unknown TileRequests are skipped.
         */
        private List<Request> tileFinished(TileRequest[] tileRequests, int tileX, int tileY, TileResult result) {
            if (LOG.isInfoEnabled()) {
                // The duplicate check runs only when info logging is enabled, and duplicates are
                // not removed. A doubled TileRequest is processed twice, and its second pass finds
                // no remaining index, so it is not collected again.
                Set<TileRequest> tileRequestsUnique = new LinkedHashSet<TileRequest>(Arrays.asList(tileRequests));
                if (tileRequestsUnique.size() != tileRequests.length) {
                    LOG.warn(new ToString()
                        .append("Doubled tile requests ", tileRequests)
                        .toString());
                }
            }

            // Parse requests to find that one which is finished.
            List<Request> requests = new ArrayList<Request>(tileRequests.length);
            synchronized (pendingRequests) {
                for (TileRequest curTileRequest : tileRequests) {
                    Request request = getRequest(curTileRequest);
                    if (request != null) {
                        TileIndex tileIndex = request.finishIndex(tileX, tileY, result);
                        if (request.isFinished()) {
                            pendingRequests.remove(request);
                            if (LOG.isInfoEnabled()) {
                                LOG.info("--- Remove request " + request);
                            }
                        }
                        if (tileIndex != null && !tileIndex.isExtend)
                            requests.add(request);
                    } else {
                        if (LOG.isInfoEnabled()) {
                            LOG.warn(new ToString()
                                .appendID("Cannot find TileRequest on finish " + result, curTileRequest)
                                .append(", pending", pendingRequests)
                                .toString());
                        }
                    }
                } // end parse tile requests
                return requests;
            }
        }
    }
}
