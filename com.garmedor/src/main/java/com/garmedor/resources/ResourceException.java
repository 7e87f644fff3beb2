package com.garmedor.resources;

import com.garmedor.StructException;

/**
 * Exception for an unexpected error when accessing resources.
 */
public class ResourceException extends StructException {

  /**
   * Keeps serialized forms compatible while the class shape stays the same.
   */
  private static final long serialVersionUID = 2551634887181873349L;

  /**
   * Creates a new exception.
   */
  public ResourceException() {
  }

  /**
   * Creates a new exception with the given message.
   * @param message the message
   */
  public ResourceException(String message) {
    super(message);
  }

  /**
   * Creates a new exception with the given message and the nested throwable.
   * @param message the message
   * @param cause the nested throwable
   */
  public ResourceException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates a new exception for the nested throwable.
   * @param cause the nested throwable
   */
  public ResourceException(Throwable cause) {
    super(cause);
  }

}
