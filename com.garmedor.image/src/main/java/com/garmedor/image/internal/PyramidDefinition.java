package com.garmedor.image.internal;

import com.norvabex.MathUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

/**
 * Derives layer count, per-layer sizes and tile sizes from the image size; layer n is subsampled
 * by 2^n.
 */
final class PyramidDefinition {
  private static final int DEFAULT_TILE_SIZE= 512;
  /** Upper limit for the number of layers. */
  private static final int MAX_LAYER_COUNT= 5;
  private static final Logger LOG= LoggerFactory.getLogger(PyramidDefinition.class);

  private static final int calcSideForSubsample(int sideIn, int subsample) throws IllegalArgumentException {
    if (sideIn <= 0) {
      throw new IllegalArgumentException("sideIn <= 0");
    }
    if (subsample <= 0 || subsample > sideIn) {
      throw new IllegalArgumentException("subsample " + subsample + " out of range 1-" + sideIn);
    }
    // Rounds up, e.g. side 1001 with subsample 4 gives 251.
    return (sideIn + subsample - 1) / subsample; // width out= ((width in + subsample - 1) / subsample
  }

  private static final int calcSubsample(int layer) throws IllegalArgumentException {
    if (layer < 0) {
      throw new IllegalArgumentException("layer");
    }
    // Unchecked shift: layers above 30 overflow, but layers are capped at MAX_LAYER_COUNT.
    return 1 << layer;
  }

  public static final PyramidDefinition create(ImageInfo imgInfo) {
    return create(imgInfo.width, imgInfo.height);
  }

  /**
   * Initialize a pyramid for width x height.
   * 
   * Standard are calculated on rules.
   */
  public static final PyramidDefinition create(final int width, final int height) throws IllegalArgumentException {
    if (width <= 0) {
      throw new IllegalArgumentException("Non-positive width");
    }
    if (height <= 0) {
      throw new IllegalArgumentException("Non-positive height");
    }

    int biggerSide= Math.max(width, height);

    int layerCount= 1;

    // Example: 3000 px / 512 ≈ 5.86, log2 ≈ 2.55, so 3 layers and max subsample 4; sides up to
    // 1024 px stay at one layer.
    double scaleToTile= (double)biggerSide / DEFAULT_TILE_SIZE;
    if (scaleToTile > 1) {
      layerCount= (int)Math.ceil(MathUtil.log2(scaleToTile));
      if (layerCount > MAX_LAYER_COUNT) {
        layerCount= MAX_LAYER_COUNT;
      }
    }

    // With one layer this is 1, so the base tile equals the full side.
    int maxSubsample= calcSubsample(layerCount - 1);   // 2^(layerCount - 1)

    // sides up to the default tile size are kept, bigger sides are divided by the maximum subsample
    int baseTileWidth= width <= DEFAULT_TILE_SIZE ? width : calcSideForSubsample(width, maxSubsample);
    int baseTileHeight= height <= DEFAULT_TILE_SIZE ? height : calcSideForSubsample(height, maxSubsample);

    PyramidDefinition pyramid= new PyramidDefinition(width, height, layerCount, maxSubsample, baseTileWidth, baseTileHeight);
    if (LOG.isInfoEnabled()) {
      LOG.info("Create pyramid definition: " + pyramid);
    }
    return pyramid;
  }

  private final int baseWidth;
  private final int baseHeight;
  private final int layerCount;
  private final int maxSubsample;
  private final int baseTileWidth;
  private final int baseTileHeight;

  private PyramidDefinition(int width, int height, int countLayer, int maxSubsample, int baseTileWidth, int baseTileHeight) {
    this.baseWidth= width;
    this.baseHeight= height;
    this.layerCount= countLayer;
    this.maxSubsample= maxSubsample;
    this.baseTileWidth= baseTileWidth;
    this.baseTileHeight= baseTileHeight;
  }

  public int baseHeight() {
    return baseHeight;
  }

  public int baseTileHeight() {
    return baseTileHeight;
  }

  public int baseTileWidth() {
    return baseTileWidth;
  }

  public int baseWidth() {
    return baseWidth;
  }

  public int height(int layer) {
    int subsample= subsample(layer);
    return calcSideForSubsample(baseHeight, Math.min(subsample, baseHeight));
  }

  public int layerCount() {
    return layerCount;
  }

  /**
   * Get maximum subsampling which corresponds to #layerCount().
   * 
   * @return Maximum subsampling factor or 1
   */
  public int maxSubsample() {
    return maxSubsample;
  }

  /**
   * Subsampling factor of a layer.
   * 
   * @param layer
   * @return Subsample of layer
   * @throws IllegalArgumentException When layer < 0 || layer >= {@link #layerCount()}
   */
  public int subsample(int layer) {
    // Layers outside [0, layerCount) are rejected before the subsample is computed.
    if (layer < 0 || layer >= layerCount) {
      throw new IllegalArgumentException("layer index: " + layer);
    }
    return calcSubsample(layer);
  }

  public int tileHeight(int layer) throws IllegalArgumentException {
    // Tiles never exceed the layer size, e.g. a layer 188 px high with base tile 750 gives 188.
    return Math.min(baseTileHeight, height(layer));
  }

  public int tileWidth(int layer) throws IllegalArgumentException {
    return Math.min(baseTileWidth, width(layer));
  }

  @Override
  public String toString() {
    return new ToString()//
        .append("width", baseWidth)//
        .append(", height", baseHeight)//
        .append(", layerCount", layerCount)//
        .append(", coeffSubsampleMax", maxSubsample)//
        .append(", baseTileWidth", baseTileWidth)//
        .append(", baseTileHeight", baseTileHeight)//
        .toString();
  }

  /**
   * Standard width of layer.
   * 
   * @param layer Layer index
   * @return Standard width for given layer
   * @throws IllegalArgumentException When layer out of range [0..{@link #layerCount()} - 1]
   */
  public int width(int layer) throws IllegalArgumentException {
    int subsample= subsample(layer);
    return calcSideForSubsample(baseWidth, Math.min(subsample, baseWidth));
  }
}
