/*
 * Exception built from a message key, which defaults to the unsupported-OS licence key when none
 * is given; the key and any cause go to AddonException.
 */
package com.garmedor;

public class UnsupportedOSException extends AddonException {
   private static final String MESSAGE_KEY = "licenseDoesNotSupportOS";
   private static final long serialVersionUID = 6786545268664346471L;
   
   public UnsupportedOSException() { this(MESSAGE_KEY); }
   public UnsupportedOSException(final String msgKey) { super(msgKey); }
   
   public UnsupportedOSException(
         final String msgKey, final Throwable cause) {
      super(msgKey,cause);
   }
   
   public UnsupportedOSException(final Throwable cause) {
      this(MESSAGE_KEY,cause);
   }
}
