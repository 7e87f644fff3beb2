package com.norvabex;

/**
 * The earlier name of {@link StringUtil}, which holds the members.
 */
public final class StringHelper extends StringUtil {

	private StringHelper() {
	}
}
