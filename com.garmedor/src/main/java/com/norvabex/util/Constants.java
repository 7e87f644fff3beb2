package com.norvabex.util;

/**
 * The earlier name of {@link Const}, which holds the members.
 */
public final class Constants extends Const {

	private Constants() {
	}
}
