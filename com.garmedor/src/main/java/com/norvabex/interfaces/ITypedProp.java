package com.norvabex.interfaces;

/**
 * A property key with a default value.
 */
public interface ITypedProp {

	String defaultValue();
}
