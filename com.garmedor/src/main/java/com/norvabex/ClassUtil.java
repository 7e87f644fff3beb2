package com.norvabex;

/**
 * Class name helpers.
 */
public class ClassUtil {

	protected ClassUtil() {
	}

	/** The class name without its package; a nested class keeps its outer names, "Outer$Inner". */
	public static String getSimpleName(Class<?> clazz) {
		final String name = clazz.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static String getPackageName(Class<?> clazz) {
		final String name = clazz.getName();
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(0, dot);
	}

	/** Whether the object's class, or one of its superclasses, has the given name. */
	public static boolean isClassOf(Object object, String className) {
		for (Class<?> c = object == null ? null : object.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
