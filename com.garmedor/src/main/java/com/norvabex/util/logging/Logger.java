package com.norvabex.util.logging;

/**
 * The program's logger: hands each message to an slf4j logger of the same name. Messages are
 * objects, so builders such as {@link ToString} are only turned into text when the level is on.
 */
public final class Logger {

	private final org.slf4j.Logger delegate;

	Logger(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}

	public String getName() {
		return delegate.getName();
	}

	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return delegate.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return delegate.isWarnEnabled();
	}

	public boolean isErrorEnabled() {
		return delegate.isErrorEnabled();
	}

	public void debug(Object message) {
		if (delegate.isDebugEnabled()) {
			delegate.debug(text(message), cause(message));
		}
	}

	public void debug(Object message, Throwable t) {
		if (delegate.isDebugEnabled()) {
			delegate.debug(text(message), t);
		}
	}

	public void info(Object message) {
		if (delegate.isInfoEnabled()) {
			delegate.info(text(message), cause(message));
		}
	}

	public void info(Object message, Throwable t) {
		if (delegate.isInfoEnabled()) {
			delegate.info(text(message), t);
		}
	}

	public void warn(Object message) {
		if (delegate.isWarnEnabled()) {
			delegate.warn(text(message), cause(message));
		}
	}

	public void warn(Object message, Throwable t) {
		if (delegate.isWarnEnabled()) {
			delegate.warn(text(message), t);
		}
	}

	public void error(Object message) {
		if (delegate.isErrorEnabled()) {
			delegate.error(text(message), cause(message));
		}
	}

	public void error(Object message, Throwable t) {
		if (delegate.isErrorEnabled()) {
			delegate.error(text(message), t);
		}
	}

	private static String text(Object message) {
		return String.valueOf(message);
	}

	/** A throwable passed as the message is logged with its stack trace. */
	private static Throwable cause(Object message) {
		return message instanceof Throwable ? (Throwable) message : null;
	}
}
