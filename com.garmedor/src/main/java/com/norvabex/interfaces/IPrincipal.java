package com.norvabex.interfaces;

/**
 * A user or group owning a file.
 */
public interface IPrincipal {

	Object getId();

	String getName();
}
