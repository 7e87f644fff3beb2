package com.norvabex.ui.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;

/**
 * Transfer of file promises: files that the drag source writes only once the drop target names a
 * folder. File promises are a macOS feature; on other platforms there is no instance, and drops
 * carry plain file paths.
 */
public final class PromisedFileTransfer extends ByteArrayTransfer {
  /** Marks drop data as promised files, to be received through {@link FilePromises}. */
  public static final Object PROMISED = new Object();

  private PromisedFileTransfer() {
  }

  /** The transfer, or null where the platform offers no file promises (all but macOS). */
  public static PromisedFileTransfer getInstance() {
    return null;
  }

  @Override
  protected int[] getTypeIds() {
    return new int[0];
  }

  @Override
  protected String[] getTypeNames() {
    return new String[0];
  }
}
