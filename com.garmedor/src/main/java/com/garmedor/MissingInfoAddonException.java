/*
 * Reports an addon's missing information; constructors given no message key use "missingInfo", and
 * every form passes its key and optional cause on to AddonException.
 */
package com.garmedor;

/**
 * Addon exception reporting missing information.
 */
public class MissingInfoAddonException extends AddonException {
	private static final long serialVersionUID = 2147367253597605253L;

	public MissingInfoAddonException() {
		this( MESSAGE_KEY );
	}

	public MissingInfoAddonException( String msgKey ) {
		super( msgKey );
	}

	public MissingInfoAddonException( String msgKey, Throwable cause ) {
		super( msgKey, cause );
	}

	public MissingInfoAddonException( Throwable cause ) {
		this( MESSAGE_KEY, cause );
	}

// -- privates
	private static final String MESSAGE_KEY = "missingInfo";
}
