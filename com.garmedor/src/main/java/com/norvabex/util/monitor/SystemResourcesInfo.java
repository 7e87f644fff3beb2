package com.norvabex.util.monitor;

import java.lang.management.MemoryUsage;

/**
 * A snapshot of the JVM's memory use.
 */
public class SystemResourcesInfo {

	private final MemoryUsage heapMemoryUsage;

	public SystemResourcesInfo(MemoryUsage heapMemoryUsage) {
		this.heapMemoryUsage = heapMemoryUsage;
	}

	public MemoryUsage getHeapMemoryUsage() {
		return heapMemoryUsage;
	}

	/** Bytes as whole megabytes, e.g. "512MB". */
	public static String toStrMB(long bytes) {
		return (bytes / (1024L * 1024L)) + "MB";
	}

	@Override
	public String toString() {
		return "heap " + toStrMB(heapMemoryUsage.getUsed()) + " of " + toStrMB(heapMemoryUsage.getMax());
	}
}
