package com.norvabex.util.logging;

/**
 * Creates the program's {@link Logger}s, named after the class or name given.
 */
public final class LoggerFactory {

	static {
		// The first logger applies dw_log.properties and opens the log file.
		try {
			LogUtil.loadConfiguration();
		} catch (RuntimeException | LinkageError ex) {
			System.err.println("Logging not configured: " + ex);
		}
	}

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(name));
	}
}
