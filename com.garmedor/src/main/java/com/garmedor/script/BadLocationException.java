package com.garmedor.script;

/**
 * An exception that exposes an invalid location in a text document.
 * 
 */
@SuppressWarnings("serial")
public class BadLocationException extends Exception
{
	/**
	 * Constructs an exception with no message.
	 */
	public BadLocationException()
	{
		// Only the constructors shown here exist; there is no constructor taking both a message
		// and a cause.
		super();
	}

	/**
	 * Constructs an exception with a description of the error.
	 *
	 * @param message Description of the error.
	 */
	public BadLocationException(String message)
	{
		super(message);
	}

	/**
	 * Constructs an exception with the cause.
	 *
	 * @param cause The cause of the exception.
	 */
	public BadLocationException(Throwable cause)
	{
		super(cause);
	}
}
