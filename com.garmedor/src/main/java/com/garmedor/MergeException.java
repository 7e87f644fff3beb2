package com.garmedor;

/**
 * Thrown when merging differences fails; the message tells the user why.
 */
public class MergeException extends Exception {

	private static final long serialVersionUID = 1L;

	public MergeException(String message) {
		super(message);
	}

	public MergeException(Throwable cause) {
		super(cause != null ? cause.getLocalizedMessage() : null, cause);
	}
}
