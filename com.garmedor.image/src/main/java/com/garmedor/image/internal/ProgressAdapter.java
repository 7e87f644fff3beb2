/*
 * Receives Image I/O read-progress callbacks and writes a trace line for each one to the logger
 * held by AdapterTrace. Start and complete events for images, sequences and thumbnails go to info.
 * Percentage updates go to debug. Each write is guarded by a level check, so no message string is
 * built while that level is off.
 */
package com.garmedor.image.internal;

import com.norvabex.util.logging.Logger;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;

/**
 * Traces read progress events of an {@link ImageReader} to a logger.
 */
public class ProgressAdapter extends AdapterTrace implements IIOReadProgressListener {

  /**
   * The source descriptor, the logger and this class are all handed to AdapterTrace, which
   * supplies the logger field used by each callback.
   */
  public ProgressAdapter(String sourceDescriptor, Logger logger) {
    super(sourceDescriptor, logger, ProgressAdapter.class);
  }

  @Override
  public void imageComplete(ImageReader source) {
    if (logger.isInfoEnabled()) {
      logger.info("<- imageComplete ");
    }
  }

  @Override
  public void imageProgress(ImageReader source, float percentageDone) {
    // Progress callbacks can fire many times for a single image, so they are logged only at debug
    // level.
    if (logger.isDebugEnabled()) {
      logger.debug("  ImageProgress " + percentageDone);
    }
  }

  @Override
  public void imageStarted(ImageReader source, int imageIndex) {
    if (logger.isInfoEnabled()) {
      logger.info("-> ImageStarted " + imageIndex);
    }
  }

  @Override
  public void readAborted(ImageReader source) {
    // The abort line is written at warn level, but only when info is enabled.
    if (logger.isInfoEnabled()) {
      logger.warn("readAborted");
    }
  }

  @Override
  public void sequenceComplete(ImageReader source) {
    if (logger.isInfoEnabled()) {
      logger.info("<- SequenceComplete ");
    }
  }

  @Override
  public void sequenceStarted(ImageReader source, int minIndex) {
    if (logger.isInfoEnabled()) {
      logger.info("-> SequenceStarted " + minIndex);
    }
  }

  @Override
  public void thumbnailComplete(ImageReader source) {
    if (logger.isInfoEnabled()) {
      logger.info("<- thumbnailComplete ");
    }
  }

  @Override
  public void thumbnailProgress(ImageReader source, float percentageDone) {
    if (logger.isDebugEnabled()) {
      logger.debug("   ThumbnailProgress " + percentageDone);
    }
  }

  /**
   * The image index and thumbnail index are joined with " / ", so thumbnail 0 of image 2 is logged
   * as "2 / 0".
   */
  @Override
  public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {
    if (logger.isInfoEnabled()) {
      logger.info("-> ThumbnailStarted " + imageIndex + " / " + thumbnailIndex);
    }
  }

}
