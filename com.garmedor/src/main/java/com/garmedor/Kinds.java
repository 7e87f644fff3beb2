/*
 * Provides shared read-only sets for combinations of the ADDED, CHANGED and DELETED delta kinds,
 * plus a converter from a kind array to an EnumSet.
 */
package com.garmedor;

import com.garmedor.script.Delta.Kind;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Collection of commonly used {@link com.garmedor.script.Delta.Kind} sets.
 */
public final class Kinds {

	/**
	 * Each set is wrapped unmodifiable so code sharing these constants cannot alter them.
	 */
	public static final Set<Kind>
			ADDED = Collections.unmodifiableSet( EnumSet.of( Kind.ADDED ) ),
			CHANGED = Collections.unmodifiableSet( EnumSet.of( Kind.CHANGED ) ),
			DELETED = Collections.unmodifiableSet( EnumSet.of( Kind.DELETED ) ),
			ADDED_CHANGED = Collections.unmodifiableSet( EnumSet.of( Kind.ADDED, Kind.CHANGED ) ),
			ADDED_DELETED = Collections.unmodifiableSet( EnumSet.of( Kind.ADDED, Kind.DELETED ) ),
			DELETED_CHANGED = Collections.unmodifiableSet( EnumSet.of( Kind.DELETED, Kind.CHANGED ) ),
			ADDED_DELETED_CHANGED = Collections.unmodifiableSet( EnumSet.of( Kind.ADDED, Kind.DELETED, Kind.CHANGED ) );

	/**
	 * A null array yields null, and an empty array throws; null elements are skipped and
	 * duplicates collapse, so {null} gives an empty set and {ADDED, ADDED} gives {ADDED}.
	 */
	public static Set<Kind> asSet( Kind[] kinds ) throws NullPointerException, IllegalArgumentException {
		if( kinds == null ) {
			return null;
		}
		if( kinds.length == 0 ) {
			throw new IllegalArgumentException( "'kinds' cannot be empty" );
		}

		Set<Kind> _kinds = EnumSet.noneOf( Kind.class );
		if( kinds != null ) {
			for( Kind k : kinds ) {
				if( k != null ) {
					_kinds.add( k );
				}
			}
		}
		return _kinds;
	}

// Ctor
	private Kinds() {}
}
