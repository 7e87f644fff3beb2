package com.norvabex;

/**
 * The earlier name of {@link ClassUtil}, which holds the members.
 */
public final class ClassHelper extends ClassUtil {

	private ClassHelper() {
	}
}
