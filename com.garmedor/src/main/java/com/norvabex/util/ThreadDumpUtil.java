package com.norvabex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

/**
 * The stacks of all threads, for the log.
 */
public final class ThreadDumpUtil {

	private ThreadDumpUtil() {
	}

	/** The stacks of all threads, after the reason, as text for the log. */
	public static String dumpAllThreads(String reason) {
		final StringBuilder sb = new StringBuilder("Thread dump: ").append(reason);
		for (final ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			sb.append(Const.LINE_SEPARATOR).append('"').append(info.getThreadName()).append("\" Id=")
					.append(info.getThreadId()).append(' ').append(info.getThreadState());
			if (info.getLockName() != null) {
				sb.append(" on ").append(info.getLockName());
			}
			if (info.getLockOwnerName() != null) {
				sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
			}
			for (final StackTraceElement element : info.getStackTrace()) {
				sb.append(Const.LINE_SEPARATOR).append("\tat ").append(element);
			}
		}
		return sb.toString();
	}
}
