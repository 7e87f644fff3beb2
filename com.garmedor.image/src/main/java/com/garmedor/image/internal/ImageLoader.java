/*
 * Loads raster images through Java Image I/O readers in one of three forms: a lazily tiled JAI
 * image, a subsampled thumbnail, or a light ImageInfo giving format, frame count, size, and color
 * and sample models. Each read turns its source into an ImageInputStream, asks ImageIO for every
 * reader that claims the stream, and tries them in order. A failure with one reader is logged and
 * the next reader is tried, and only the last reader's IOException reaches the caller. Runtime
 * exceptions from readers are rethrown as IIOException, so this fallback covers them too. The tile
 * width and height set on an instance shape every tiled image it later produces.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.common.IOUtil;
import com.garmedor.image.internal.common.ImageOpUtil;
import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;

import org.eclipse.osgi.util.NLS;

public class ImageLoader {

  /**
   * Have listener on each image reader
   */
  private static final boolean ATTACH_DEV_LISTENER = false;

  private static final Logger LOG = LoggerFactory.getLogger(ImageLoader.class);

  /**
   * Read images through the JAI ImageRead operation
   */
  private static final boolean READ_JAI = true;

  /**
   * Compute the real number of frames
   */
  private static final boolean REAL_FRAMES_COUNT = false;

  /**
   * Close standard file and stream inputs when reading.
   */
  private static final void closeSource(final Object source) {
      // ImageInputStream is checked first and closed through its own type. Sources that are
      // neither an ImageInputStream nor Closeable, such as a File or a byte array, are left alone.
      if (source instanceof ImageInputStream) {
          IOUtil.closeSilent((ImageInputStream) source);
      } else if (source instanceof Closeable) {
          IOUtil.closeSilent((Closeable) source);
      }
  }

  /**
   * A null or empty cause is replaced by the generic cannot-read text, so the bound message always
   * carries a cause and the support hint. Passing "" therefore yields just the generic message.
   */
  public static String composeErrorMessage(String cause) {
    return NLS.bind(Msg.ImageLoader_errCauseAction,
        StringUtil.isEmpty(cause) ? Msg.ImageLoader_errCannotRead : cause, Msg.ImageLoader_errEmailSupport);
  }

  /**
   * Returns an appropriate subsampling factor for an image whose
   * original size is given by <code>sizeIn</code>, to be scaled to
   * a size of <code>sizeOut</code>. If <code>sizeOut</code> does
   * not divide evenly into <code>sizeIn</code>, the smallest integral
   * scaling factor that will result in an image no larger than
   * <code>sizeOut</code> will be chosen.
   */
  private static final int computeSubsampleFactor(final int sizeIn,
      final int sizeOut) {
    // Dividing sizeIn - 1 by sizeOut - 1 picks the step between sampled pixels so that both ends
    // of the span line up. For example, 1000 to 250 gives 999 / 249 = 4, and every 4th pixel
    // yields 250 samples. Likewise, 1000 to 300 gives 999 / 299 = 3, which yields 334 samples.
    int factor;
    if (sizeOut > sizeIn) {
      factor = 1; // never upsample
    } else if (sizeOut == 1) { // special case for 1
      // Handled apart because sizeOut - 1 would be zero in the division below; a factor equal to
      // the whole span keeps a single sample.
      factor = sizeIn;
    } else {
      factor = (sizeIn - 1) / (sizeOut - 1);
    }
    // Results below 1, which occur when sizeOut is zero or negative, are raised to 1 because Image
    // I/O rejects a subsampling period under 1.
    return factor < 1 ? 1 : factor;
  }

  private static final Iterator<ImageReader> getImageReaders(final ImageInputStream iis) throws IOException {
    assert iis != null;
    // ImageIO returns the providers that accept the stream in registry order, so the ordering set
    // in ImageRegister decides which reader is tried first.
    Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
    // Failing here guarantees that every try-each-reader loop starts with at least one reader.
    if (!it.hasNext()) {
      throw new IIOException(composeErrorMessage(Msg.ImageLoader_errNoReader));
    }
    return it;
  }

  /**
   * Returns an appropriate subsampling factor for a given source and a desired
   * size.
   */
  private static final int subsampling(int widthIn, int heightIn, int widthOut, int heightOut) {
    // The axis needing less reduction sets one factor for both axes, which keeps the source aspect
    // ratio.
    return Math.min(
        computeSubsampleFactor(widthIn, widthOut),
        computeSubsampleFactor(heightIn, heightOut));
  }

  /**
   * Used only for error text; a byte array is reported by its length, not its contents.
   */
  private final static String toString(Object source) {
    String str;
    if (source instanceof File) {
      str = "file: " + ((File) source).getPath();
    } else if (source instanceof byte[]) {
      str = "byte[]: " + ((byte[]) source).length;
    } else if (source instanceof InputStream) {
      str = "stream: " + source;
    } else {
      str = String.valueOf(source);
    }
    return str;
  }

  /**
   * Keyed by listener interface, so each setter keeps at most one listener of its kind and a later
   * call replaces the earlier one.
   */
  private final Map<Class<? extends EventListener>, EventListener> listListener = new HashMap<>(3);

  /**
   * Default tile height.
   */
  private int tileHeight = 512;

  /**
   * Default tile width.
   */
  private int tileWidth = 512;

  static {
    // Calling this loads ImageRegister, whose static block registers readers and JAI operations
    // before any ImageLoader reads.
    ImageRegister.initialize();
  }

  public ImageLoader() {
  }

  /**
   * Constructs a new <code>ImageLoader</code> object that creates a
   * <code>PlanarImage</code> with tile dimensions of the supplied default
   * layout.
   */
  public ImageLoader(int tileWidth, int tileHeight) {
    // Unlike setTileWidth and setTileHeight, the constructor stores these values without a
    // positivity check.
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
  }

  /**
   * Returns the default tile height.
   */
  public final int getTileHeight() {
    return tileHeight;
  }

  /**
   * Returns the default tile width.
   */
  public final int getTileWidth() {
    return tileWidth;
  }

  private ImageInputStream obtainImageInputStream(final Object source) throws IOException {
    ImageInputStream iis;
    // A caller-supplied ImageInputStream is used as is, leaving its position and ownership with
    // the caller; any other source is wrapped.
    if (source instanceof ImageInputStream) {
      iis = (ImageInputStream) source;
    } else {
      iis = ImageIO.createImageInputStream(source);
      // createImageInputStream yields null when no installed stream provider accepts the source
      // type.
      if (iis == null) {
        throw new IIOException(composeErrorMessage("Cannot read image from " + toString(source)));
      }
    }
    return iis;
  }

  /**
   * Read image from file
   * 
   * @throws NullPointerException
   *           If <code>file</code> is null.
   */
  public final PlanarImage readFile(File file) throws NullPointerException, IOException {
    // Checked here so a null file gives the documented NullPointerException instead of the
    // IllegalArgumentException that readImpl raises for a source that is not a File or
    // InputStream.
    if (file == null) {
      throw new NullPointerException("file");
    }
    return readTiled(file);
  }

  public ImageInfo readImageDescriptor(File file) throws IOException {
    return readImageDescriptorImpl(file, true);
  }

  /**
   * Passes false so a caller-supplied ImageInputStream stays open; a stream created from any other
   * source is still closed by the implementation.
   */
  public ImageInfo readImageDescriptor(Object is) throws IOException {
    return readImageDescriptorImpl(is, false);
  }

  private ImageInfo readImageDescriptorImpl(final Object source, final boolean closeIis) throws IOException {
    assert source != null;
    ImageInputStream iis = obtainImageInputStream(source);
    try {
      Iterator<ImageReader> it = getImageReaders(iis);
      while (it.hasNext()) {
        ImageReader reader = it.next();
        try {
          return readImageDescriptorWithReader(iis, reader);
        } catch (IOException e) {
          // Only the last reader's failure propagates; earlier failures are logged and the same
          // stream is handed to the next reader.
          if (!it.hasNext()) {
            throw e;
          }
          LOG.warn("Read failed with reader " + reader + ": " + e);
        }
      }
      // The loop exits only by returning or by rethrowing on the last reader, so this line exists
      // only to satisfy the compiler.
      throw new IllegalStateException();
    } finally {
      // File sources and streams created here are closed; a caller-supplied image input stream is
      // left for the caller.
      if (closeIis || iis != source) {
        IOUtil.closeSilent(iis);
      }
    }
  }

  private ImageInfo readImageDescriptorWithReader(final ImageInputStream iis, final ImageReader reader)
      throws IOException {
    assert iis != null;
    assert reader != null;
    try {
      String strFormat = reader.getFormatName();
      // The format is checked against ImageStoreFormat before any input is attached. A reader for
      // an unsupported format is refused through an IIOException, and the caller's loop then moves
      // on to the next reader.
      ImageStoreFormat format = ImageStoreFormat.fromString(strFormat);
      if (format == ImageStoreFormat.UNKNOWN) {
        throw new IIOException("Unsupported format " + strFormat);
      }
      reader.setInput(iis, true, true);
      // With REAL_FRAMES_COUNT false the reader may not scan the file, and Image I/O then returns
      // -1 when the header does not give the count, so imgCount can be -1.
      int imgCount = reader.getNumImages(REAL_FRAMES_COUNT);
      // obtain image dimensions without loading
      int width = reader.getWidth(0);
      int height = reader.getHeight(0);
      // Zero or negative dimensions from a damaged header become an error instead of an ImageInfo.
      if (width <= 0 || height <= 0) {
        throw new IIOException(composeErrorMessage(
            NLS.bind(Msg.ImageLoader_errInvalidDimensions, width, height)));
      }
      // obtain image type from all available
      Iterator<ImageTypeSpecifier> itsIt = reader.getImageTypes(0);
      // A reader that offers no destination type for image 0 is treated as unable to read it.
      if (!itsIt.hasNext()) {
        throw new IIOException(composeErrorMessage(""));
      }
      // Only the first reported type is kept; it supplies the color and sample models stored in
      // ImageInfo.
      ImageTypeSpecifier its = itsIt.next();
      if (LOG.isDebugEnabled()) {
        // Metadata logging is best effort: a failure here is logged and does not fail the
        // descriptor read.
        try {
          LOG.debug(new ToString().append("Stream Metadata", reader.getStreamMetadata()).toString());
          LOG.debug(new ToString().append("Image 0 Metadata", reader.getImageMetadata(0)).toString());
        } catch(Exception e) {
          LOG.warn("Cannot read meta data because of " + e);
        }
      }
      return new ImageInfo(format, imgCount, width, height, its.getColorModel(), its.getSampleModel());
    } catch (RuntimeException rex) {
      // Runtime errors from the reader are rewrapped as IIOException, so the caller's catch treats
      // them like I/O failures and tries the next reader.
      throw new IIOException(NLS.bind(
          Msg.ImageLoader_errCauseAction,
          rex.getLocalizedMessage(),
          Msg.ImageLoader_errEmailSupport), rex);
    } finally {
      // Each reader is disposed after its attempt, whether it succeeded or not; the stream itself
      // is not closed here.
      reader.dispose();
    }
}

  private PlanarImage readImpl(final Object source, final int subsample, boolean closeSource) throws IllegalArgumentException, IOException {
    // Only File and InputStream are accepted, so an ImageInputStream passed to readTiled(Object,
    // int) is rejected; null also fails this test.
    if (!(source instanceof File) && !(source instanceof InputStream)) {
      throw new IllegalArgumentException("Invalid source: " + source);
    }
    if (subsample < 1) {
      throw new IllegalArgumentException("Invalid subsample coefficient: " + subsample);
    }
    ImageInputStream iis = obtainImageInputStream(source);
    Iterator<ImageReader> it = getImageReaders(iis);
    while (it.hasNext()) {
      ImageReader reader = it.next();
      try {
        PlanarImage image = readImplWithReader(iis, reader, subsample);
        // convert to RGB(A)
        image = ImageOpUtil.convertToRGB(image);
        //force image load
        image.getWidth();
        if (LOG.isInfoEnabled()) {
          LOG.info(new ToString().append("Create", image).toString());
        }
        return image;
      } catch (IOException ioe) {
        // When the last reader fails, the stream is closed and the flag is forced to true, so the
        // finally block below also closes the original File or InputStream before the error
        // propagates.
        if (!it.hasNext()) {
          closeSource = true;
          IOUtil.closeSilent(iis);
          throw ioe;
        }
        LOG.warn("Read failed with reader " + reader + ": " + ioe);
      } finally {
        // Every public caller passes false, so this closes the source only after the last reader
        // fails; on success the source stays open.
        if (closeSource) {
          closeSource(source);
        }
      }
    }
    throw new IllegalStateException();
  }

  private PlanarImage readImplWithReader(final ImageInputStream iis, final ImageReader reader, final int subsample) throws IOException {
    try {
      ImageReadParam readParam = null;
      // subsample if specified
      if (subsample > 1) {
        readParam = new ImageReadParam();
        readParam.setSourceSubsampling(subsample, subsample, 0, 0);
      }
      // create read parameter blocks
      final ParameterBlockJAI pbj = new ParameterBlockJAI("ImageRead");
      // setting the parameters
      pbj.setParameter("Input", iis);
      pbj.setParameter("ReadThumbnails", Boolean.FALSE);
      pbj.setParameter("VerifyInput", Boolean.TRUE);
      if (readParam != null) {
        pbj.setParameter("ReadParam", readParam);
      }
      // The reader chosen in readImpl's loop is handed to the operation, so the fallback order
      // used there is the one that is actually applied.
      pbj.setParameter("Reader", reader);
      // create layout
      final ImageLayout layout = new ImageLayout();
      // The layout hint tiles the result on a grid anchored at 0,0. With the default 512 by 512
      // tiles, a 2000 by 1000 image gets 4 by 2 tiles.
      layout.setTileWidth(tileWidth);
      layout.setTileHeight(tileHeight);
      layout.setTileGridXOffset(0);
      layout.setTileGridYOffset(0);
      // construct a new RenderingHints instance to config the read
      final RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
      // retrieve the image as a RenderedOp operator to prevent it from
      // being actually loaded into memory
      PlanarImage image = JAI.create("ImageRead", pbj, hints);
      //force image load
      image.getWidth();
      // An image without a sample model is rejected with an IIOException, which sends readImpl on
      // to the next reader.
      if (image.getSampleModel() == null) {
        throw new IIOException(composeErrorMessage(Msg.ImageReader_errNoSampleModel));
      }
      return image;
    } catch (RuntimeException rex) {
      // Wrapping JAI runtime errors into IIOException lets readImpl's loop catch them and try the
      // next reader.
      throw new IIOException("Failed to load", rex);
    }
  }

  public final PlanarImage readThumbnail(
      final File file,
      final int widthPref,
      final int heightPref)
          throws IOException {
    if (file == null) {
      throw new NullPointerException("file");
    }
    // The private overload closes this stream in every case.
    ImageInputStream iis = ImageIO.createImageInputStream(file);
    if (iis == null) {
      // The empty cause yields the generic cannot-read message.
      throw new IIOException(composeErrorMessage(""));
    }
    return readThumbnail(iis, widthPref, heightPref);
  }

  private final PlanarImage readThumbnail(
      final ImageInputStream iis,
      final int widthPref,
      final int heightPref)
          throws IOException {
    assert iis != null;
    // The start time is taken only when the timing will be logged.
    long timeStart = LOG.isInfoEnabled() ? System.currentTimeMillis() : 0;
    try {
      Iterator<ImageReader> it = getImageReaders(iis);
      while (it.hasNext()) {
        ImageReader reader = it.next();
        try {
          reader.setInput(iis, false, false);
          ImageReadParam param = reader.getDefaultReadParam();
          int widthIn = reader.getWidth(0);
          int heightIn = reader.getHeight(0);
          // An identity scale leaves the default read parameters, so image 0 is read at full size.
          Scale scale = Scale.create(widthIn, heightIn, widthPref, heightPref);
          if (!scale.isIdentity()) {
            Dimension sizePref = scale.multiply(new Dimension(widthIn, heightIn));
            // Example: a 4000 by 3000 image scaled to 400 by 300 gives factors 3999 / 399 = 10 and
            // 2999 / 299 = 10, so every 10th pixel is read and the result is 400 by 300.
            final int subsample = subsampling(widthIn, heightIn, sizePref.width, sizePref.height);
            if (LOG.isInfoEnabled()) {
              LOG.info("Set sub-sampling: " + subsample
                  + ", input=" + widthIn + "x" + heightIn +
                  ", output=" + widthPref + "x" + heightPref);
            }
            param.setSourceSubsampling(subsample, subsample, 0, 0);
          }
          BufferedImage image = reader.read(0, param);
          if (LOG.isInfoEnabled()) {
            LOG.info("Load thumbnail: " + image.getWidth() + "x" + image.getHeight() +
                ", output=" + widthPref + "x" + heightPref +
                " for " + (System.currentTimeMillis() - timeStart) + " ms"
                );
          }
          // The decoded BufferedImage is fully in memory, so the wrapped image does not depend on
          // the stream closed below.
          return PlanarImage.wrapRenderedImage(image);
        } catch (IOException e) {
          if (!it.hasNext()) {
            throw e;
          }
          LOG.warn("Read failed with reader " + reader + ": " + e);
        } finally {
          // Disposed after each attempt, success or failure, before the next reader is taken.
          reader.dispose();
        }
      }
    } finally {
      // The outer finally covers both a returned thumbnail and an exception from the last reader.
      iis.close();
    }
    throw new IllegalStateException();
  }

  private PlanarImage readTiled(final File file) throws IOException {
    // Reads at full resolution and leaves the source open, as the other readTiled overloads do.
    return readImpl(file, 1, false);
  }

  public PlanarImage readTiled(final File file, final int coeffSubsample) throws NullPointerException, IllegalArgumentException, IOException {
    return readImpl(file, coeffSubsample, false);
  }

  public PlanarImage readTiled(final Object is, final int coeffSubsample) throws IllegalArgumentException, IOException {
    return readImpl(is, coeffSubsample, false);
  }

  /**
   * Null removes the stored listener of this kind; any other value replaces the earlier one.
   */
  public final void setProgressListener(final IIOReadProgressListener listener) {
    if (listener == null) {
      listListener.remove(IIOReadProgressListener.class);
    } else {
      listListener.put(IIOReadProgressListener.class, listener);
    }
  }

  /**
   * Sets the default tile height.
   * 
   * @throws IllegalArgumentException
   *           If <code>tileHeight</code> is non-positive.
   */
  public final void setTileHeight(int tileHeight) throws IllegalArgumentException {
    if (tileHeight <= 0) {
      throw new IllegalArgumentException("Non-positive height");
    }
    this.tileHeight = tileHeight;
  }

  /**
   * Sets the default tile width.
   * 
   * @throws IllegalArgumentException
   *           If <code>tileWidth</code> is non-positive.
   */
  public final void setTileWidth(int tileWidth) throws IllegalArgumentException {
    if (tileWidth <= 0) {
      throw new IllegalArgumentException("Non-positive width");
    }
    this.tileWidth = tileWidth;
  }

  /**
   * Same replace-or-remove rule as setProgressListener, keyed by the update listener type.
   */
  public final void setUpdateListener(final IIOReadUpdateListener listener) {
    if (listener == null) {
      listListener.remove(IIOReadUpdateListener.class);
    } else {
      listListener.put(IIOReadUpdateListener.class, listener);
    }
  }

  /**
   * Same replace-or-remove rule, keyed by the warning listener type.
   */
  public final void setWarningListener(final IIOReadWarningListener listener) {
    if (listener == null) {
      listListener.remove(IIOReadWarningListener.class);
    } else {
      listListener.put(IIOReadWarningListener.class, listener);
    }
  }
}
