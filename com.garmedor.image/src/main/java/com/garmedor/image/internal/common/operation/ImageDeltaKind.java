/*
 * Lists the pixel-difference kinds that can be shown, each carrying a display label from Msg. It
 * also looks kinds up by that label and provides the ordered sets of kinds offered for three-way
 * and two-way comparisons.
 */
package com.garmedor.image.internal.common.operation;

import com.garmedor.image.internal.Msg;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public enum ImageDeltaKind {
	ALL(Msg.ImageDeltaKind_all),
	CONFLICT(Msg.ImageDeltaKind_conflict),
	CHANGED(Msg.ImageDeltaKind_changed),
	SAME(Msg.ImageDeltaKind_same);

	/**
	 * Matches the display label, not the enum name, and throws for any string that matches no
	 * label.
	 */
	public static ImageDeltaKind fromDisplayName(String name) throws IllegalArgumentException {
		for (ImageDeltaKind diffType : ImageDeltaKind.values())
			if (diffType.name.equals(name))
				return diffType;
		throw new IllegalArgumentException("Unknown difference type: " + name);
	}

	private static final Set<ImageDeltaKind> THREE_WAY_TYPES;
	private static final Set<ImageDeltaKind> TWO_WAY_TYPES;

	static {
		// The insertion order ALL, CHANGED, CONFLICT, SAME differs from declaration order; the
		// two-way set is a copy of it without CONFLICT, so it keeps that order.
		Set<ImageDeltaKind> types = new LinkedHashSet<>(4);
		types.add(ALL);
		types.add(CHANGED);
		types.add(CONFLICT);
		types.add(SAME);
		THREE_WAY_TYPES = Collections.unmodifiableSet(types);
		types = new LinkedHashSet<>(types);
		types.remove(CONFLICT);
		TWO_WAY_TYPES = Collections.unmodifiableSet(types);
	}

	public static Set<ImageDeltaKind> types(boolean threeWay) {
		return threeWay ? THREE_WAY_TYPES : TWO_WAY_TYPES;
	}

	private final String name;

	private ImageDeltaKind(String name) {
		this.name = name;
	}

	public String toDisplayName() {
		return this.name;
	}

	@Override
	public String toString() {
		return this.name;
	}

}
