/*
 * Packs one Kind per normalized Relation into a single short. Each normalized index owns a block
 * of Kind.COUNT bits starting at index times Kind.COUNT, with one bit per kind. setKind and
 * setKinds build the value, getKind reads one relation back, and getKinds decodes all of them into
 * a map that is cached per distinct short. The static initializer fills the bit table before any
 * of these run.
 */
package com.garmedor;

import com.garmedor.script.Delta.Kind;
import com.norvabex.util.BitUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class RelationKindCombs {
	private static final class Cache {
		private final Map<Short, Map<Relation, Kind>> map;

		private Cache() {
			map = new ConcurrentHashMap<>();
		}

		/**
		 * Synchronized, so each distinct short is decoded once and every caller gets the same
		 * unmodifiable map.
		 */
		synchronized Map<Relation, Kind> get(final short kinds) {
			final Short kindsObj = Short.valueOf(kinds);
			Map<Relation, Kind> value = map.get(kindsObj);
			if (value == null) {
				value = createKinds(kinds);
				map.put(kindsObj, value);
			}
			return value;
		}
	}

	private static final Logger LOG = LoggerFactory
		.getLogger(RelationKindCombs.class);

	private static final boolean toLOG = false;
	@SuppressWarnings("unused")
	private static final boolean toCACHE = true;

	private static final short[][] BITS;
	private static final Cache CACHE = new Cache();
	private static final Set<Kind> ALL_KINDS;

	static {
		final Set<Relation> relations = Relation.getNormList();
		final Kind[] kinds = Kind.values();

		ALL_KINDS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays
			.asList(kinds)));
		// There is one row per normalized index (three), and indexes 0 to 2 fit those rows.
		BITS = new short[relations.size()][kinds.length];

		for (final Relation relation : relations) {
			final int relationIx = relation.toNormInt();
			for (final Kind kind : kinds) {
				// Example: normalized index 1 with kind ordinal 2 uses bit Kind.COUNT + 2.
				// Positions past 16 stop class initialization.
				final int bitPos = relationIx * Kind.COUNT + kind.ordinal();
				if (bitPos > 16) {
					throw new IllegalStateException();
				}
				final int bit = 1 << bitPos;
				BITS[relation.toNormInt()][kind.ordinal()] = (short) bit;
			}
		}
	}

	static final Kind getKind(final short kinds, final Relation relation)
	{
		Checker.notNull(relation, "relation");

		final int relationIx = relation.toNormInt();
		// Kinds are tried in declaration order, so if several bits are set in one block the
		// earliest kind wins; null means that block has no bit set.
		for (final Kind kind : ALL_KINDS) {
			final short bit = BITS[relationIx][kind.ordinal()];
			if (BitUtil.areBitsSet(kinds, bit)) {
				return kind;
			}
		}
		return null;
	}

	static final Map<Relation, Kind> getKinds(final short kinds) {
		// Zero needs no decoding and never enters the cache.
		if (kinds == 0) {
			return Collections.emptyMap();
		}

		return CACHE.get(kinds);
	}

	static final short setKind(final short kinds, final Relation relation,
		final Kind kind)
	{
		Checker.notNull(relation, "relation");
		Checker.notNull(kind, "kind");

		// ONE_REF and REF_ONE share normalized index 0, so they write the same block.
		final int relationIx = relation.toNormInt();
		final short bit = BITS[relationIx][kind.ordinal()];
		return BitUtil.addBits(kinds, bit);
	}

	static final short setKinds(final Map<Relation, Kind> map) {
		Checker.notEmpty(map, "map relations-kinds");

		// Entries are folded into zero one at a time; two entries with the same normalized index
		// both add their bits to one block.
		short tmp = 0;
		for (final Map.Entry<Relation, Kind> entry : map.entrySet()) {
			tmp = setKind(tmp, entry.getKey(), entry.getValue());
		}
		return tmp;
	}

	private static final Map<Relation, Kind> createKinds(final short kinds) {
		final Map<Relation, Kind> map = new HashMap<Relation, Kind>();
		final Set<Relation> relations = Relation.getNormList();
		// Keys are only REF_ONE, ONE_TWO and REF_TWO, so a kind set through ONE_REF comes back
		// under REF_ONE.
		for (final Relation relation : relations) {
			final Kind kind = getKind(kinds, relation);
			if (kind != null) {
				map.put(relation, kind);
			}
		}
		return Collections.unmodifiableMap(map);
	}

}
