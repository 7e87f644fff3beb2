package com.norvabex.util.monitor;

import java.lang.management.ManagementFactory;

/**
 * Reads the current {@link SystemResourcesInfo} from the JVM.
 */
public class ResourceInfoExtractor {

	public SystemResourcesInfo getInfo() {
		return new SystemResourcesInfo(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
	}
}
