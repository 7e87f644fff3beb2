/*
 * Defines the event a comparison hands to its listeners, carrying the comparison as the
 * EventObject source plus its new state.
 */
package com.garmedor.script;

import java.util.EventObject;

/**
 * Tells a {@link ComparisonListener} that a comparison entered a new state.
 */
public class ComparisonEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Comparison.State state;

	public ComparisonEvent(Comparison.State state, Comparison comparison) {
		super(comparison);
		this.state = state;
	}

	public Comparison getComparison() {
		// The cast holds because the constructor passes the comparison as the source.
		return (Comparison) getSource();
	}

	public Comparison.State getState() {
		return state;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + state + "]";
	}
}
