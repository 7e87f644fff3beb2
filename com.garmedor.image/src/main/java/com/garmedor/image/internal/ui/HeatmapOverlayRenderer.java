/*
 * Draws a translucent heatmap over the viewport showing where the pixels of two image providers
 * differ. Each rebuild fetches both providers' tiles for the visible rect and splits the viewport
 * into 16-pixel blocks. It takes a median channel difference per block, then filters and tone-maps
 * it into the intensity grid; painting fills each warm block with a palette colour and an alpha
 * derived from that value. The grid is cached and rebuilt only when tiles, scale, origin, viewport
 * size or threshold change. The tile listener registered in the constructor and the SWT colours
 * stay live until dispose is called.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.Context;
import com.garmedor.image.internal.IImageProvider;
import com.garmedor.image.internal.ITileList;
import com.garmedor.image.internal.ITileListener;
import com.garmedor.image.internal.Scale;
import com.garmedor.image.internal.Tile;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;

public final class HeatmapOverlayRenderer implements IOverlayRenderer {
	public static final String PROP_DEBUG = "dw.image.heatmap.debug";
	/**
	 * Read once at class load from the system property; when true and info logging is on, each
	 * rebuild logs how many blocks survive each pipeline stage.
	 */
	private static final boolean DEBUG = Boolean.getBoolean(PROP_DEBUG);

	private static final int BLOCK_SIZE = 16;
	/** Inset of the corner samples from the block edges. */
	private static final int SAMPLE_INSET = 3;
	private static final float HEAT_EMPHASIS_EXPONENT = 1.65f;
	private static final float VISIBILITY_FLOOR = 0.04f;
	private static final float ISOLATED_HEAT_FACTOR = 0.35f;

	private static final int YELLOW_R = 255;
	private static final int YELLOW_G = 216;
	private static final int YELLOW_B = 61;
	private static final int ORANGE_R = 255;
	private static final int ORANGE_G = 152;
	private static final int ORANGE_B = 0;
	private static final int RED_R = 244;
	private static final int RED_G = 67;
	private static final int RED_B = 54;

	/** Mid stop in the cold→hot ramp (yellow through orange through red). */
	private static final float RAMP_ORANGE_AT = 0.38f;
	/** Stronger emphasis on moderate heat so orange/red appear earlier. */
	private static final float COLOR_DRIVE_EXPONENT = 0.72f;
	private static final float CHROMA_SATURATION = 1.26f;

	private static final int PALETTE_STEPS = 32;

	private final IImageProvider providerA;
	private final IImageProvider providerB;
	/**
	 * Always within 0..255, because both writes go through clampThreshold.
	 */
	private int comparisonThreshold;

	private final ITileListener tileListener;
	private final Runnable repaintCallback;
	/**
	 * Volatile so that a write from whichever thread the providers notify on is seen by the
	 * painting thread.
	 */
	private volatile boolean tilesChanged;

	/** Combined display intensity per block after tone mapping (see {@link #buildDisplayHeat}). */
	private float[] intensity;
	/**
	 * Dimensions of the intensity grid, which is indexed as by * blocksW + bx.
	 */
	private int blocksW, blocksH;
	/**
	 * Inputs the intensity grid was built from; isCacheDirty compares them to decide whether to
	 * rebuild.
	 */
	private Scale cachedScale;
	private int cachedOriginX, cachedOriginY;
	private int cachedVpW, cachedVpH;
	private int cachedThreshold;
	/**
	 * Lazily created SWT colours, owned by this renderer and released only in disposePalette.
	 */
	private Color[] palette;

	/**
	 * Snapshot of one tile's context rectangle, image rectangle and raster, so block lookups do
	 * not go back to the Tile.
	 */
	private static final class TileData {
		final Rectangle contextRect;
		final Rectangle imageRect;
		final Raster raster;
		final int bands;

		TileData(Tile tile) {
			this.contextRect = tile.getRectContext();
			this.imageRect = tile.getRectImage();
			this.raster = tile.getRaster();
			this.bands = raster.getNumBands();
		}

		int toAbsX(int localX) {
			return raster.getMinX() + localX;
		}

		int toAbsY(int localY) {
			return raster.getMinY() + localY;
		}
	}

	public HeatmapOverlayRenderer(IImageProvider providerA, IImageProvider providerB, int comparisonThreshold,
			Runnable repaintCallback) {
		this.providerA = providerA;
		this.providerB = providerB;
		this.comparisonThreshold = clampThreshold(comparisonThreshold);
		this.repaintCallback = repaintCallback;
		// Any tile change on either provider marks the cache stale and asks for a repaint; the
		// callback may be null.
		this.tileListener = tileList -> {
			tilesChanged = true;
			if (repaintCallback != null)
				repaintCallback.run();
		};
		// Registered on both providers here, so dispose must be called to unregister it.
		providerA.addTileListener(tileListener);
		providerB.addTileListener(tileListener);
	}

	public void setComparisonThreshold(int threshold) {
		final int t = clampThreshold(threshold);
		if (this.comparisonThreshold == t)
			return;
		this.comparisonThreshold = t;
		// Dropping the grid forces a rebuild on the next paint; no repaint is requested here.
		this.intensity = null;
	}

	public void dispose() {
		// Each removal has its own try, so a failure on providerA still unregisters providerB and
		// frees the palette.
		try {
			providerA.removeTileListener(tileListener);
		} catch (RuntimeException ex) {
			LOG.warn("Failed to remove tile listener from providerA", ex);
		}
		try {
			providerB.removeTileListener(tileListener);
		} catch (RuntimeException ex) {
			LOG.warn("Failed to remove tile listener from providerB", ex);
		}
		disposePalette();
	}

	@Override
	public void paint(ImageOverlayContext context, GC gc) {
		if (context.scale == null)
			return;
		final Rectangle vis = context.visibleImageRect();
		if (vis.isEmpty())
			return;
		// The overlay relies on per-block alpha, so it is skipped entirely when the context
		// reports no alpha support.
		if (!context.canAlpha)
			return;

		// Built once, on the device of the first paint that gets this far, and reused afterwards.
		ensurePalette(gc.getDevice());

		if (isCacheDirty(context, vis))
			rebuildCache(context, vis);
		// Still null when either provider had no tiles with rasters; the cache then stays dirty
		// and the rebuild is retried on every paint.
		if (intensity == null)
			return;

		paintHeatmap(gc, vis);
	}

	private boolean isCacheDirty(ImageOverlayContext ctx, Rectangle vis) {
		return intensity == null
				|| tilesChanged
				|| !ctx.scale.equals(cachedScale)
				|| ctx.origin.x != cachedOriginX
				|| ctx.origin.y != cachedOriginY
				|| vis.width != cachedVpW
				|| vis.height != cachedVpH
				|| comparisonThreshold != cachedThreshold;
	}

	private void rebuildCache(ImageOverlayContext context, Rectangle vis) {
		// Cleared before the tiles are requested, so a notification arriving mid-rebuild sets it
		// again and forces another rebuild on the next paint.
		tilesChanged = false;
		final Context tileCtx = new Context(
				context.scale,
				0,
				new Rectangle(vis.x, vis.y, vis.width, vis.height),
				new Point(context.origin.x, context.origin.y),
				false);
		final List<TileData> tilesA = collectCachedTiles(providerA, tileCtx);
		final List<TileData> tilesB = collectCachedTiles(providerB, tileCtx);

		// Without tiles from both sides nothing can be compared; the cached inputs are left
		// untouched.
		if (tilesA.isEmpty() || tilesB.isEmpty()) {
			intensity = null;
			return;
		}

		// Ceiling division: a viewport 100 wide gives (100+15)/16 = 7 columns, the last one
		// covering only 4 pixels.
		blocksW = Math.max(1, (vis.width + BLOCK_SIZE - 1) / BLOCK_SIZE);
		blocksH = Math.max(1, (vis.height + BLOCK_SIZE - 1) / BLOCK_SIZE);
		final float[] raw = new float[blocksW * blocksH];

		for (int by = 0; by < blocksH; by++) {
			for (int bx = 0; bx < blocksW; bx++) {
				final int x0 = vis.x + bx * BLOCK_SIZE;
				final int y0 = vis.y + by * BLOCK_SIZE;
				// Inclusive end, clipped to the viewport for partial edge blocks.
				final int x1 = x0 + Math.min(BLOCK_SIZE, vis.x + vis.width - x0) - 1;
				final int y1 = y0 + Math.min(BLOCK_SIZE, vis.y + vis.height - y0) - 1;

				// A block is compared only when its centre falls in a tile on both sides;
				// otherwise its raw heat stays 0.
				final TileData da = findContaining(tilesA, (x0 + x1) / 2, (y0 + y1) / 2);
				final TileData db = findContaining(tilesB, (x0 + x1) / 2, (y0 + y1) / 2);
				if (da == null || db == null)
					continue;

				raw[by * blocksW + bx] = sampleBlockRawHeat(da, db, x0, y0, x1, y1);
			}
		}

		intensity = buildDisplayHeat(raw, blocksW, blocksH);
		logPipelineDebug(raw, intensity, blocksW, blocksH);
		// The cached inputs are recorded only after a successful build.
		cachedScale = context.scale;
		cachedOriginX = context.origin.x;
		cachedOriginY = context.origin.y;
		cachedVpW = vis.width;
		cachedVpH = vis.height;
		cachedThreshold = comparisonThreshold;
	}

	private List<TileData> collectCachedTiles(IImageProvider provider, Context ctx) {
		final ITileList tileList = provider.requestTiles(tileListener, ctx);
		final List<TileData> result = new ArrayList<>();
		while (tileList.hasNextTile()) {
			final Tile tile = tileList.nextTile();
			// Tiles without a raster are dropped, so they contribute nothing to the comparison.
			if (tile.getRaster() != null)
				result.add(new TileData(tile));
		}
		return result;
	}

	/**
	 * Linear scan in which the first tile whose context rectangle contains the point wins, so
	 * overlapping tiles resolve by list order.
	 */
	private static TileData findContaining(List<TileData> tiles, int vx, int vy) {
		for (int i = 0, n = tiles.size(); i < n; i++) {
			final TileData td = tiles.get(i);
			if (td.contextRect.contains(vx, vy))
				return td;
		}
		return null;
	}

	/**
	 * Median of five samples: the block center and four corners inset from the block edges.
	 */
	private float sampleBlockRawHeat(TileData da, TileData db, int x0, int y0, int x1, int y1) {
		// For a full block x0..x0+15 the corners sit at x0+3 and x0+12; the min/max keep them
		// inside narrow edge blocks.
		final int cx = (x0 + x1) / 2;
		final int cy = (y0 + y1) / 2;
		final int lx = Math.min(x1, x0 + SAMPLE_INSET);
		final int ly = Math.min(y1, y0 + SAMPLE_INSET);
		final int rx = Math.max(x0, x1 - SAMPLE_INSET);
		final int ry = Math.max(y0, y1 - SAMPLE_INSET);

		final int[] samples = new int[5];
		samples[0] = maxChannelDiff(da, db, cx, cy);
		samples[1] = maxChannelDiff(da, db, lx, ly);
		samples[2] = maxChannelDiff(da, db, rx, ly);
		samples[3] = maxChannelDiff(da, db, lx, ry);
		samples[4] = maxChannelDiff(da, db, rx, ry);
		// Insertion sort of the five diffs, leaving the median in samples[2]; diffs {0,0,200,0,0}
		// give 0, so a single hot sample does not heat the block.
		for (int i = 1; i < samples.length; i++) {
			final int v = samples[i];
			int j = i;
			while (j > 0 && samples[j - 1] > v) {
				samples[j] = samples[j - 1];
				j--;
			}
			samples[j] = v;
		}
		return rawHeatFromMaxDiff(samples[2]);
	}

	private int maxChannelDiff(TileData da, TileData db, int vx, int vy) {
		final int rxA = toRasterLocalX(da, vx);
		final int ryA = toRasterLocalY(da, vy);
		final int rxB = toRasterLocalX(db, vx);
		final int ryB = toRasterLocalY(db, vy);
		// Only the first three bands are compared, and never more bands than either raster has.
		final int bands = Math.min(3, Math.min(da.bands, db.bands));
		int maxDiff = 0;
		for (int b = 0; b < bands; b++) {
			final int diff = Math.abs(
					safeSample(da.raster, da.toAbsX(rxA), da.toAbsY(ryA), b)
							- safeSample(db.raster, db.toAbsX(rxB), db.toAbsY(ryB), b));
			if (diff > maxDiff)
				maxDiff = diff;
		}
		return maxDiff;
	}

	private float rawHeatFromMaxDiff(int maxDiff) {
		if (maxDiff <= comparisonThreshold)
			return 0f;
		// Example: a threshold of 55 and a maxDiff of 155 give (155-55)/200 = 0.5.
		final float range = 255f - comparisonThreshold;
		return Math.min(1f, (maxDiff - comparisonThreshold) / range);
	}

	/**
	 * Light spatial filtering + tone mapping on the same raw grid.
	 */
	private float[] buildDisplayHeat(float[] raw, int w, int h) {
		final float[] display = new float[w * h];
		for (int by = 0; by < h; by++) {
			for (int bx = 0; bx < w; bx++) {
				final int ix = by * w + bx;
				final float center = raw[ix];
				// Blocks with no raw heat stay 0 even beside hot neighbours, so filtering never
				// spreads heat into empty blocks.
				if (center <= 0f)
					continue;
				display[ix] = emphasizeHeat(spatialFilteredHeat(raw, w, h, bx, by, center));
			}
		}
		return display;
	}

	private void logPipelineDebug(float[] raw, float[] display, int w, int h) {
		if (!DEBUG || !LOG.isInfoEnabled())
			return;
		int rawBlocks = 0;
		int afterSpatial = 0;
		int afterTone = 0;
		final int n = raw.length;
		for (int i = 0; i < n; i++) {
			if (raw[i] > 0f)
				rawBlocks++;
		}
		for (int by = 0; by < h; by++) {
			for (int bx = 0; bx < w; bx++) {
				final int ix = by * w + bx;
				final float center = raw[ix];
				if (center <= 0f)
					continue;
				// Recomputes the filter only to count survivors; it reads the same raw grid as
				// buildDisplayHeat.
				final float spatial = spatialFilteredHeat(raw, w, h, bx, by, center);
				if (spatial > 0f)
					afterSpatial++;
				if (display[ix] > 0f)
					afterTone++;
			}
		}
		int rendered = 0;
		for (int i = 0, m = display.length; i < m; i++) {
			if (display[i] > 0f)
				rendered++;
		}
		float maxDisplay = 0f;
		float maxColor = 0f;
		for (int i = 0, m = display.length; i < m; i++) {
			if (display[i] > maxDisplay)
				maxDisplay = display[i];
			final float c = heatForColor(display[i]);
			if (c > maxColor)
				maxColor = c;
		}
		LOG.info("Heatmap pipeline " + w + "x" + h + " threshold=" + comparisonThreshold
				+ ": rawBlocks(after threshold+median)=" + rawBlocks
				+ " afterSpatialFiltering=" + afterSpatial
				+ " afterToneMapping=" + afterTone
				+ " renderedBlocks=" + rendered
				+ " maxDisplayHeat=" + maxDisplay
				+ " maxColorRamp=" + maxColor);
	}

	/**
	 * Keep coherent moderate/strong diffs; suppress only isolated weak speckle.
	 */
	private float spatialFilteredHeat(float[] raw, int w, int h, int bx, int by, float center) {
		float neighborMax = 0f;
		float neighborSum = 0f;
		int neighborCount = 0;
		int warmNeighbors = 0;

		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (dx == 0 && dy == 0)
					continue;
				final int nx = bx + dx;
				final int ny = by + dy;
				if (nx < 0 || nx >= w || ny < 0 || ny >= h)
					continue;
				final float n = raw[ny * w + nx];
				neighborMax = Math.max(neighborMax, n);
				neighborSum += n;
				neighborCount++;
				// A neighbour is warm at 45% of the centre or at 0.14 absolute; with a centre of
				// 0.1, a zero neighbour is not warm.
				if (n >= center * 0.45f || n >= 0.14f)
					warmNeighbors++;
			}
		}

		float filtered = center;
		// A 1x1 grid has no neighbours, so the centre passes through unchanged.
		if (neighborCount > 0) {
			final float neighborMean = neighborSum / neighborCount;
			final float support = (float)warmNeighbors / neighborCount;
			// An isolated weak block, for example a centre of 0.2 with no warm neighbours, becomes
			// 0.07, which emphasizeHeat then drops.
			if (warmNeighbors == 0 && center < 0.35f) {
				filtered = center * ISOLATED_HEAT_FACTOR;
			} else if (support < 0.25f && center < neighborMean * 1.6f) {
				filtered = center * (0.35f + 0.45f * support);
			} else {
				// Supported heat is blended toward the hottest neighbour and never falls below the
				// centre: a centre of 0.6 with a neighbour max of 0.8 gives 0.33 + 0.36 = 0.69.
				filtered = center * 0.55f + Math.max(center, neighborMax) * 0.45f;
			}
		}
		return filtered;
	}

	private static float emphasizeHeat(float raw) {
		if (raw <= 0f)
			return 0f;
		final float t = (float)Math.pow(raw, HEAT_EMPHASIS_EXPONENT);
		// Filtered heat below about 0.142 maps under the 0.04 floor (0.142^1.65 ≈ 0.04) and is not
		// drawn.
		return t < VISIBILITY_FLOOR ? 0f : Math.min(1f, t);
	}

	private static int toRasterLocalX(TileData td, int vx) {
		final Rectangle cr = td.contextRect;
		final Rectangle ir = td.imageRect;
		// Degenerate rectangles fall back to the image rect origin instead of dividing by zero.
		if (cr.width <= 0 || ir.width <= 0)
			return ir.x;
		// Proportional map from context space into the image rect: with cr.x 100, cr.width 200,
		// ir.x 0 and ir.width 400, vx 150 maps to 100; the result is then clamped inside ir.
		final int rx = ir.x + (int)((float)(vx - cr.x) / cr.width * ir.width);
		return Math.max(ir.x, Math.min(rx, ir.x + ir.width - 1));
	}

	private static int toRasterLocalY(TileData td, int vy) {
		final Rectangle cr = td.contextRect;
		final Rectangle ir = td.imageRect;
		if (cr.height <= 0 || ir.height <= 0)
			return ir.y;
		final int ry = ir.y + (int)((float)(vy - cr.y) / cr.height * ir.height);
		return Math.max(ir.y, Math.min(ry, ir.y + ir.height - 1));
	}

	private static int safeSample(Raster raster, int absX, int absY, int band) {
		final int minX = raster.getMinX();
		final int minY = raster.getMinY();
		final int maxX = minX + raster.getWidth() - 1;
		final int maxY = minY + raster.getHeight() - 1;
		// Clamping keeps getSample inside the raster bounds.
		absX = Math.max(minX, Math.min(absX, maxX));
		absY = Math.max(minY, Math.min(absY, maxY));
		return raster.getSample(absX, absY, band);
	}

	/** Lift display intensity for colour mapping only (alpha uses {@link #intensity}). */
	private static float heatForColor(float displayHeat) {
		final float t = Math.max(0f, Math.min(1f, displayHeat));
		// An exponent below 1 lifts mid values: display heat 0.32 becomes about 0.44 for colour.
		return (float)Math.pow(t, COLOR_DRIVE_EXPONENT);
	}

	/**
	 * Cold→hot ramp: yellow → orange → red (t is heat after {@link #heatForColor}), then boost chroma.
	 */
	private static void heatRgb(float t, int[] rgb) {
		t = Math.max(0f, Math.min(1f, t));

		// The ramp has two linear segments split at RAMP_ORANGE_AT; t = 0.19 lands halfway from
		// yellow to orange.
		if (t <= RAMP_ORANGE_AT) {
			final float u = t / RAMP_ORANGE_AT;
			rgb[0] = lerp(YELLOW_R, ORANGE_R, u);
			rgb[1] = lerp(YELLOW_G, ORANGE_G, u);
			rgb[2] = lerp(YELLOW_B, ORANGE_B, u);
		} else {
			final float u = (t - RAMP_ORANGE_AT) / (1f - RAMP_ORANGE_AT);
			rgb[0] = lerp(ORANGE_R, RED_R, u);
			rgb[1] = lerp(ORANGE_G, RED_G, u);
			rgb[2] = lerp(ORANGE_B, RED_B, u);
		}

		saturateRgb(rgb, CHROMA_SATURATION);
	}

	private static void saturateRgb(int[] rgb, float saturation) {
		// Pushes each channel away from the channel mean: orange (255,152,0) has a mean of 135 and
		// becomes (255,156,0) after clamping.
		final int mid = (rgb[0] + rgb[1] + rgb[2]) / 3;
		rgb[0] = clampRgb(Math.round(mid + (rgb[0] - mid) * saturation));
		rgb[1] = clampRgb(Math.round(mid + (rgb[1] - mid) * saturation));
		rgb[2] = clampRgb(Math.round(mid + (rgb[2] - mid) * saturation));
	}

	private static int clampRgb(int v) {
		return Math.max(0, Math.min(255, v));
	}

	private static int lerp(int start, int end, float t) {
		return Math.round(start + (end - start) * t);
	}

	private static int heatAlpha(float t) {
		t = Math.max(0f, Math.min(1f, t));
		// Piecewise alpha with a jump from 64 to 89 at 0.35; t = 0.32 gives 51 + 13*0.85 ≈ 62, and
		// t = 1 gives 204.
		if (t < 0.15f)
			return lerp(38, 51, t / 0.15f);
		if (t < 0.35f)
			return lerp(51, 64, (t - 0.15f) / 0.2f);
		if (t < 0.6f)
			return lerp(89, 128, (t - 0.35f) / 0.25f);
		return lerp(153, 204, (t - 0.6f) / 0.4f);
	}

	private static final Logger LOG = LoggerFactory.getLogger(HeatmapOverlayRenderer.class);

	private void ensurePalette(Device device) {
		if (palette != null)
			return;
		palette = new Color[PALETTE_STEPS];
		final int[] rgb = new int[3];
		for (int i = 0; i < PALETTE_STEPS; i++) {
			// t runs from 0 at index 0 to 1 at index 31, so the palette spans the whole ramp.
			final float t = i / (float)(PALETTE_STEPS - 1);
			heatRgb(t, rgb);
			palette[i] = new Color(device, rgb[0], rgb[1], rgb[2]);
		}
	}

	private void disposePalette() {
		if (palette == null)
			return;
		for (Color c : palette) {
			// Skips entries already disposed; nulling the field afterwards lets ensurePalette
			// build a fresh set.
			if (c != null && !c.isDisposed())
				c.dispose();
		}
		palette = null;
	}

	private static int clampThreshold(int threshold) {
		return Math.max(0, Math.min(255, threshold));
	}

	/** Maps display heat to an index into the colour palette. */
	private int paletteIndex(float displayHeat) {
		final float colorT = heatForColor(displayHeat);
		// Display heat 0.32 gives colour heat of about 0.44 and index round(0.44*31) = 14.
		final int ix = Math.round(colorT * (PALETTE_STEPS - 1));
		return Math.max(0, Math.min(PALETTE_STEPS - 1, ix));
	}

	private void paintHeatmap(GC gc, Rectangle vis) {
		for (int by = 0; by < blocksH; by++) {
			final int vy = vis.y + by * BLOCK_SIZE;
			// The last row or column may be narrower than a block; vh and vw clip the fills to the
			// viewport.
			final int vh = Math.min(BLOCK_SIZE, vis.y + vis.height - vy);
			if (vh <= 0)
				break;

			for (int bx = 0; bx < blocksW; bx++) {
				final float v = intensity[by * blocksW + bx];
				if (v <= 0f)
					continue;

				final int vx = vis.x + bx * BLOCK_SIZE;
				final int vw = Math.min(BLOCK_SIZE, vis.x + vis.width - vx);
				if (vw <= 0)
					break;

				// Colour comes from the lifted heat through paletteIndex, while alpha uses the
				// unlifted intensity.
				gc.setBackground(palette[paletteIndex(v)]);
				gc.setAlpha(heatAlpha(v));
				gc.fillRectangle(vx, vy, vw, vh);
			}
		}
	}
}
