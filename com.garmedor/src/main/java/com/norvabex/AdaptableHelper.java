package com.norvabex;

/**
 * The earlier name of {@link AdaptableUtil}, which holds the members.
 */
public final class AdaptableHelper extends AdaptableUtil {

	private AdaptableHelper() {
	}
}
