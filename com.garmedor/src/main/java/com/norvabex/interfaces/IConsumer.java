package com.norvabex.interfaces;

/**
 * Receives the events a producer fires.
 */
public interface IConsumer<T> {

	void onEvent(T event);
}
