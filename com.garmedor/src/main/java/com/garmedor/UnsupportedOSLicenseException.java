/*
 * A license exception whose constructors without a message key supply "licenseDoesNotSupportOS".
 * Every constructor passes its key, and any cause, on to LicenseException.
 */
package com.garmedor;

public class UnsupportedOSLicenseException extends LicenseException {

  private static final String MESSAGE_KEY = "licenseDoesNotSupportOS"; //$NON-NLS-1$

  private static final long serialVersionUID = 6786545268664346471L;

  public UnsupportedOSLicenseException() {
    this(MESSAGE_KEY);
  }

  public UnsupportedOSLicenseException(String msgKey) {
    super(msgKey);
  }

  public UnsupportedOSLicenseException(String msgKey, Throwable cause) {
    super(msgKey, cause);
  }

  public UnsupportedOSLicenseException(Throwable cause) {
    this(MESSAGE_KEY, cause);
  }
}
