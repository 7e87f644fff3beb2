package com.norvabex.ui.dnd;

import java.io.File;

/**
 * Receives the file promises of the current drop into a folder. File promises are a macOS
 * feature; elsewhere there are none to receive.
 */
public final class FilePromises {
  /** Told about each promised file once it is written or has failed. */
  public interface Sink {
    /**
     * @param index zero-based index of the promise
     * @param path the written file, or null when it failed
     * @param error why it failed, or null
     */
    void delivered(int index, String path, String error);
  }

  private FilePromises() {
  }

  /**
   * Asks the drag source to write its promised files into dir; each result goes to sink.
   *
   * @return the number of files to expect, or -1 when no promises can be received
   */
  public static int receive(File dir, Sink sink) {
    return -1;
  }
}
