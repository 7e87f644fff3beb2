package com.garmedor.internal.reports;

/**
 * Thrown when a report cannot be generated for a reason other than an I/O error.
 */
public class ReportException extends Exception {

  private static final long serialVersionUID = 1L;

  public ReportException(String message) {
    super(message);
  }

  public ReportException(String message, Throwable cause) {
    super(message, cause);
  }
}
