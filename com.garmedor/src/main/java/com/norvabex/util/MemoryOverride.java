package com.norvabex.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * The maximum heap the user sets for the next start: one line "-Xmx&lt;n&gt;m" in the file
 * {@value #FILE_NAME} of the install folder, which the start script passes to the JVM. No file
 * means the JVM's automatic size.
 */
public final class MemoryOverride {

	public static final String FILE_NAME = "memory.vmoptions";
	private static final Pattern XMX = Pattern.compile("-Xmx(\\d+)([mMgG])");

	private MemoryOverride() {
	}

	public static Path file() {
		final Location install = Platform.getInstallLocation();
		final URL url = install != null ? install.getURL() : null;
		return url == null ? null : new File(url.getFile(), FILE_NAME).toPath();
	}

	/** Whether the install folder can hold the file. */
	public static boolean isSupported() {
		try {
			final Path file = file();
			return file != null && Files.isWritable(file.getParent());
		} catch (RuntimeException | LinkageError ex) {
			return false;
		}
	}

	/** The size set in MB; empty when none is set or it is not below the physical memory. */
	public static OptionalInt read(Path file, long physicalMB) {
		try {
			if (file == null || !Files.isRegularFile(file)) {
				return OptionalInt.empty();
			}
			final Matcher m = XMX.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			if (!m.find()) {
				return OptionalInt.empty();
			}
			final long mb = Long.parseLong(m.group(1)) * (m.group(2).equalsIgnoreCase("g") ? 1024 : 1);
			return mb > 0 && mb < physicalMB ? OptionalInt.of((int) mb) : OptionalInt.empty();
		} catch (IOException | NumberFormatException ex) {
			return OptionalInt.empty();
		}
	}

	/** Sets the size in MB, which must lie below the physical memory. */
	public static void write(Path file, int sizeMB, long physicalMB) throws IOException {
		Checker.inRange(sizeMB, "sizeMB", 1, physicalMB - 1);
		Files.write(file, ("-Xmx" + sizeMB + "m" + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
	}

	/** Back to the automatic size. */
	public static void clear(Path file) throws IOException {
		Files.deleteIfExists(file);
	}
}
