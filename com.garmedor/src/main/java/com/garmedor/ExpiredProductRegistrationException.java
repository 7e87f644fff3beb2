package com.garmedor;

/**
 * Thrown when validating a product registration that has expired.
 */
public class ExpiredProductRegistrationException extends
    ProductRegistrationException {

  private static final long serialVersionUID = 1L;

  public ExpiredProductRegistrationException(String message) {
    super(message);
  }

  public ExpiredProductRegistrationException(String message,
      Throwable cause) {
    super(message, cause);
  }
}
