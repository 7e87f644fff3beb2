/*
 * Reports an expired add-on through AddonException, passing a message key and optional cause up;
 * constructors given no key use the "expired" key.
 */
package com.garmedor;

public class ExpiredAddonException extends AddonException {

  private static final String MESSAGE_KEY = "expired";
  private static final long serialVersionUID = 6786545268664346471L;

  public ExpiredAddonException() {
    this(MESSAGE_KEY);
  }

  public ExpiredAddonException(String msgKey) {
    super(msgKey);
  }

  public ExpiredAddonException(String msgKey, Throwable cause) {
    super(msgKey, cause);
  }

  /**
   * Chains to the key-and-cause constructor so the default key is read from one field.
   */
  public ExpiredAddonException(Throwable cause) {
    this(MESSAGE_KEY, cause);
  }
}
