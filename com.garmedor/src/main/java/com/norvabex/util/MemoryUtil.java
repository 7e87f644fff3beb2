package com.norvabex.util;

import java.lang.management.ManagementFactory;

import com.norvabex.util.logging.Logger;

/**
 * Memory figures of the machine and the JVM.
 */
public final class MemoryUtil {

	private MemoryUtil() {
	}

	/** The machine's physical memory in bytes. */
	public static long getTotalPhysicalMemorySize() {
		return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
				.getTotalMemorySize();
	}

	/** Logs the JVM's heap use at debug level, after the given label. */
	public static void dumpMemoryUsage(Logger log, String label) {
		if (log.isDebugEnabled()) {
			final Runtime rt = Runtime.getRuntime();
			final long mb = 1024L * 1024L;
			log.debug(label + ": used " + (rt.totalMemory() - rt.freeMemory()) / mb + "MB, total "
					+ rt.totalMemory() / mb + "MB, max " + rt.maxMemory() / mb + "MB");
		}
	}
}
