package com.norvabex.util;

/**
 * Lifecycle helpers.
 */
public final class LifecycleUtil {

	private LifecycleUtil() {
	}

	/** Disposes every non-null element that is {@link IDisposable}. */
	public static void disposeAll(Iterable<?> objects) {
		if (objects != null) {
			for (final Object o : objects) {
				if (o instanceof IDisposable) {
					((IDisposable) o).dispose();
				}
			}
		}
	}

	public static void disposeAll(Object[] objects) {
		if (objects != null) {
			disposeAll(java.util.Arrays.asList(objects));
		}
	}
}
