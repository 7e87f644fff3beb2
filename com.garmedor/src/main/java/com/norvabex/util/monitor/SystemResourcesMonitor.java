/*
 * Gives the whole process one shared ResourceInfoExtractor, reached through the single instance
 * that getInstance returns.
 */
package com.norvabex.util.monitor;

/**
 * The process-wide source of system resource figures.
 */
public final class SystemResourcesMonitor {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final SystemResourcesMonitor INSTANCE = new SystemResourcesMonitor();

	private final ResourceInfoExtractor extractor = new ResourceInfoExtractor();

	private SystemResourcesMonitor() {
	}

	public static SystemResourcesMonitor getInstance() {
		return INSTANCE;
	}

	public ResourceInfoExtractor getInfoExtractor() {
		return extractor;
	}
}
