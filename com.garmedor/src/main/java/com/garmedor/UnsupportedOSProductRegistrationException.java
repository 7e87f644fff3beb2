/*
 * Signals an unsupported operating system during registration; the no-argument and cause-only
 * forms use "licenseDoesNotSupportOS" as the message.
 */
package com.garmedor;

public class UnsupportedOSProductRegistrationException extends
    ProductRegistrationException {

  private static final long serialVersionUID = 6786545268664346471L;

  public UnsupportedOSProductRegistrationException() {
    this("licenseDoesNotSupportOS");
  }

  public UnsupportedOSProductRegistrationException(String message) {
    super(message);
  }

  public UnsupportedOSProductRegistrationException(String message,
      Throwable cause) {
    super(message, cause);
  }

  public UnsupportedOSProductRegistrationException(Throwable cause) {
    // Delegates to the message-and-cause constructor, so the cause is kept.
    this("licenseDoesNotSupportOS", cause);
  }

}
