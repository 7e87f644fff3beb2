package com.norvabex;

/**
 * An object standing for another one, the adaptee, to which adapter requests are passed on.
 */
public interface IAdapter {

	Object getAdaptee();
}
