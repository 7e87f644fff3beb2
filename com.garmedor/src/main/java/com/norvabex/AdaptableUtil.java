package com.norvabex;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

/**
 * Finds an adapter of a given type for an object: the object itself, its own adapter, an adapter
 * registered with the platform, or one of its adaptee if it is an {@link IAdapter}.
 */
public class AdaptableUtil {

	protected AdaptableUtil() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getAdapter(Object object, Class<T> adapter) {
		if (object == null) {
			return null;
		}
		if (adapter.isInstance(object)) {
			return (T) object;
		}
		Object result = null;
		if (object instanceof IAdaptable) {
			result = ((IAdaptable) object).getAdapter(adapter);
		}
		if (result == null) {
			result = Platform.getAdapterManager().getAdapter(object, adapter);
		}
		if (result == null && object instanceof IAdapter) {
			result = getAdapter(((IAdapter) object).getAdaptee(), adapter);
		}
		return (T) result;
	}
}
