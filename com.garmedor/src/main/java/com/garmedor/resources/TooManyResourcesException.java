package com.garmedor.resources;

/**
 * Exception for too many resources in a snapshot 
 *
 */
public final class TooManyResourcesException extends RuntimeException {
  /**
   * Resources information 
   */
  private final ResourcesInfo info;

  /**
   * Construct
   */
  public TooManyResourcesException(String msg, ResourcesInfo info) {
    // A null message falls back to a default that includes the info.
    super(msg != null ? msg : "Too many resources " + info);
    this.info = info;
  }

  /**
   * Info object 
   */
  public final ResourcesInfo getInfo() {
    return info;
  }
}
