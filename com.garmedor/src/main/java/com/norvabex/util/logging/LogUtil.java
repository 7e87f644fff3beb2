package com.norvabex.util.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * The log configuration and the log files. The configuration is {@code dw_log.properties} in the
 * instance area, lines of the form {@code <logger name>.level=<level>}; the log files are
 * {@code dw<n>.log} in the {@code logs} folder beside it. The program's loggers write through
 * slf4j to java.util.logging, which these settings drive.
 */
public final class LogUtil {

	public static final String CONFIG_FILE_NAME = "dw_log.properties";
	private static final String LEVEL_SUFFIX = ".level";
	private static final Pattern LOG_FILE_NAME = Pattern.compile("dw\\d+\\.log(\\.lck)?");
	private static final String[] DEFAULT_LEVELS = { "com.norvabex", "com.garmedor",
			"com.garmedor.product.application" };

	/** Holds the configured loggers: java.util.logging keeps only weak references. */
	private static final Map<String, java.util.logging.Logger> CONFIGURED = new HashMap<>();
	private static Handler fileHandler;

	private LogUtil() {
	}

	/**
	 * The log configuration file; a missing one is written with every module at INFO.
	 */
	public static synchronized File configFile() {
		final File file = new File(baseDirectory(), CONFIG_FILE_NAME);
		if (!file.isFile()) {
			file.getParentFile().mkdirs();
			final Properties props = new Properties();
			for (final String name : DEFAULT_LEVELS) {
				props.setProperty(name + LEVEL_SUFFIX, Level.INFO.getName());
			}
			try (OutputStream out = new FileOutputStream(file)) {
				props.store(out, "GarmeDor logging: <logger name>.level=SEVERE|WARNING|INFO|FINE");
			} catch (final IOException ex) {
				System.err.println("Couldn't write " + file + ": " + ex);
			}
		}
		return file;
	}

	/**
	 * Applies the levels of the configuration file and makes sure the log file receives the
	 * records.
	 */
	public static synchronized void loadConfiguration() {
		final Properties props = new Properties();
		try (InputStream in = new FileInputStream(configFile())) {
			props.load(in);
		} catch (final IOException ex) {
			System.err.println("Couldn't read the log configuration: " + ex);
		}
		for (final String key : props.stringPropertyNames()) {
			if (!key.endsWith(LEVEL_SUFFIX)) {
				continue;
			}
			final String name = key.substring(0, key.length() - LEVEL_SUFFIX.length());
			try {
				final Level level = Level.parse(props.getProperty(key).trim());
				final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
				logger.setLevel(level);
				CONFIGURED.put(name, logger);
			} catch (final IllegalArgumentException ex) {
				System.err.println("Unknown log level in " + key + ": " + props.getProperty(key));
			}
		}
		if (fileHandler == null) {
			try {
				final File dir = getLogDirectory();
				dir.mkdirs();
				fileHandler = new FileHandler(new File(dir, "dw%g.log").getPath(), 1_000_000, 3, true);
				fileHandler.setFormatter(new SimpleFormatter());
				fileHandler.setLevel(Level.ALL);
				java.util.logging.Logger.getLogger("").addHandler(fileHandler);
			} catch (final IOException ex) {
				System.err.println("Couldn't open the log file: " + ex);
			}
		}
	}

	public static File getLogDirectory() {
		return new File(baseDirectory(), "logs");
	}

	/** The log files present now, locks left out. */
	public static Set<File> getLogFiles() {
		final Set<File> files = new LinkedHashSet<>();
		final File[] list = getLogDirectory().listFiles();
		if (list != null) {
			for (final File file : list) {
				if (file.isFile() && isLogFileName(file.getName()) && !file.getName().endsWith(".lck")) {
					files.add(file);
				}
			}
		}
		return files;
	}

	public static boolean isLogFileName(String name) {
		return name != null && LOG_FILE_NAME.matcher(name).matches();
	}

	/**
	 * Deletes the log files, emptying the one still open.
	 *
	 * @return the files that could not be deleted
	 */
	public static synchronized Set<File> clearLogFiles() {
		final Set<File> failed = new LinkedHashSet<>();
		if (fileHandler != null) {
			java.util.logging.Logger.getLogger("").removeHandler(fileHandler);
			fileHandler.close();
			fileHandler = null;
		}
		for (final File file : getLogFiles()) {
			if (!file.delete()) {
				failed.add(file);
			}
		}
		loadConfiguration();
		return failed;
	}

	/** The instance area when the platform runs, else the .garmedor folder in the user's home. */
	private static File baseDirectory() {
		try {
			final Location location = Platform.getInstanceLocation();
			final URL url = location != null && location.isSet() ? location.getURL() : null;
			if (url != null) {
				return new File(url.getFile());
			}
		} catch (final RuntimeException | LinkageError ex) {
			// no platform: fall through
		}
		return new File(System.getProperty("user.home"), ".garmedor");
	}
}
