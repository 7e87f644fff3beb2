package com.garmedor.image.internal;

import com.garmedor.image.internal.common.ImageOpUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

/**
 * Keeps images of one source at several resolutions, ordered by the size comparator, and picks the
 * one nearest to a drawing scale.
 */
final class Pyramid {
  private static final Logger LOG= LoggerFactory.getLogger(Pyramid.class);

  private static final Comparator<PlanarImage> COMPARATOR;
  static {
    COMPARATOR= new ComparatorSize<PlanarImage>(9);
  }

  private static final String toString(PlanarImage image) {
    return "@" + System.identityHashCode(image) + " " + image.getWidth() + "x" + image.getHeight();
  }

  private final boolean fineScale;
  private final List<PlanarImage> images;
  private final ImageInfo imgInfo;

  /**
   * Creates a new instance without fine scaling.
   * 
   * @see Pyramid#Pyramid(ImageInfo, boolean)
   */
  Pyramid(ImageInfo imgInfo) throws NullPointerException {
    this(imgInfo, false);
  }

  /**
   * Create an instance for incrementally added images.
   * 
   * @param fineScale Whether the nearest image is rescaled to the exact requested scale
   * @throws NullPointerException When <code>imgInfo</code> is <code>null</code>
   */
  Pyramid(ImageInfo imgInfo, boolean fineScale) throws NullPointerException {
    assert imgInfo != null;
    this.imgInfo= imgInfo;
    this.fineScale= fineScale;

    this.images= new LinkedList<PlanarImage>();
  }

  void addImage(final PlanarImage image) throws IllegalArgumentException {
    // Rejects layers larger than the full image in either dimension.
    if (image.getWidth() > imgInfo.width || image.getHeight() > imgInfo.height) {
      throw new IllegalArgumentException("Image too big: " + image);
    }

    Scale ratioThis= imgInfo.getRatio();
    Dimension sizeExpect= ratioThis.multiply(new Dimension(image.getWidth(), image.getHeight()));
    // A deviation of more than one pixel from the expected aspect ratio is only logged; the image
    // is still added.
    if (Math.abs(sizeExpect.width - image.getWidth()) > 1 || Math.abs(sizeExpect.height - image.getHeight()) > 1) {
      LOG.warn("Invalid ratio: " + ratioThis + ", size=" + imgInfo.width + "x" + imgInfo.height + " != " + image + ", expected: " + sizeExpect.width + "x" + sizeExpect.height);
    }
    addImageImpl(image);
  }

  private synchronized void addImageImpl(final PlanarImage image) {
    // A non-negative index means an equal-sized image is already present; this is asserted
    // against, not handled.
    int imageIx= Collections.binarySearch(images, image, COMPARATOR);
    assert imageIx < 0;
    // Converts the binary search result into the insertion point, e.g. -3 gives position 2.
    int pos= -(imageIx + 1);
    images.add(pos, image);

    if (LOG.isInfoEnabled()) {
      LOG.info("Add image on pos " + pos + ": " + toString(image));
    }
  }

  PlanarImage bestImage(Context context) throws IllegalStateException {
    return createImageForScale(context.getScale().getValueAsDouble(), null);
  }

  private PlanarImage createImageForScale(final double scale, RenderingHints hints) {
    assert scale > 0;

    PlanarImage nearestImage= nearestImage(scale);
    PlanarImage image= nearestImage;
    if (fineScale) {
      // The rescale factor is found width over the requested width; e.g. layer 500, full width
      // 2000, scale 0.2 gives 500/400 = 1.25.
      double scaleFound= nearestImage.getWidth() / (scale * imgInfo.width);
      Interpolation interpolation= null;
      if (hints != null) {
        Object imgHint= hints.get(JAI.KEY_INTERPOLATION);
        if (imgHint instanceof Interpolation) {
          interpolation= (Interpolation)imgHint;
        }
      }
      // The interpolation stays null unless the hints carry a JAI Interpolation.
      image= ImageOpUtil.scale(nearestImage, scaleFound, scaleFound, interpolation);

      if (LOG.isInfoEnabled()) {
        LOG.info("Rescale pyramid image:\n\t"//
            + toString(nearestImage) + "\n\t" //
            + toString(image));
      }
    }
    else {
      if (LOG.isInfoEnabled()) {
        LOG.info("Return image for scale=" + scale + ": " + toString(image));
      }
    }
    return image;
  }

  /**
   * Dispose all images referred by this instance.
   * 
   * This method must <b>only</b> be called, when no more drawing requests are expected.
   */
  public void disposeAll() {
    PlanarImage[] tmpImages;
    synchronized (this) {
      // Images are copied and cleared under the lock, but disposed outside it so slow disposal
      // does not block other callers.
      tmpImages= images.toArray(new PlanarImage[images.size()]);
      images.clear();

      if (LOG.isInfoEnabled()) {
        LOG.info("Dispose all images" + tmpImages.length);
      }
    }

    for (int layerIx= 0; layerIx < tmpImages.length; layerIx++) {
      PlanarImage image= tmpImages[layerIx];
      try {
        ImageOpUtil.disposePlanarImageChain(image);
      }
      catch(Exception ex) {
        // A failed disposal is logged so the remaining layers are still disposed.
        LOG.error("Failed to dispose image from layer " + layerIx, ex);
      }
    }
  }

  private synchronized int findNearestLayer(final double scale) {
    assert !images.isEmpty();
    assert scale > 0;

    // The target width truncates, e.g. 0.3 × 1001 gives 300.
    int widthExpect= (int)(scale * imgInfo.width);
    int layerIx= 0;
    // Scans from the last index down and takes the first layer at least as wide as the target; if
    // none is, layer 0 is used.
    for (int imageIx= images.size() - 1; imageIx >= 0; --imageIx) {
      PlanarImage image= images.get(imageIx);
      int widthLayer= image.getWidth();
      if (widthLayer >= widthExpect) {
        layerIx= imageIx;
        break;
      }
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Find nearest layer from scale " + scale + "=" + layerIx);
    }
    return layerIx;
  }

  /**
   * Get an image of a layer.
   * 
   * @param layer
   * @return Image at layer
   * @throws IndexOutOfBoundsException When layer is out of range
   */
  synchronized PlanarImage image(int layer) {
    return images.get(layer);
  }

  /**
   * Get current layer count.
   * 
   * This is a dynamic information.
   * 
   * @return Current number of images in the pyramid
   */
  public synchronized int layerCount() {
    return images.size();
  }

  /**
   * Get image from pyramid which is nearest to a drawing scale.
   * 
   * @param scale Scaling factor
   * @return Image nearest to scale
   */
  private synchronized PlanarImage nearestImage(double scale) throws IllegalArgumentException, IllegalStateException {
    int layer= findNearestLayer(scale);
    return image(layer);
  }

  @Override
  public String toString() {
    return new ToString()//
        .append("size", imgInfo.width + "x" + imgInfo.height)//
        .append(", list", images)//
        .toString();
  }
}
