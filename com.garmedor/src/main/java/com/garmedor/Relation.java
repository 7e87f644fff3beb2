/*
 * Relation enumerates four ordered pairs of the roles REF, ONE and TWO. Each constant carries a
 * raw index, which picks its pair in the constructor, and a normalized index that ONE_REF and
 * REF_ONE share. Static helpers turn role arrays, role pairs, argument positions, JSON arrays and
 * normalized indexes into relations or role sets. A threeWay flag decides whether TWO takes part.
 * The static initializer runs after all constants exist and builds the lookup tables from
 * values().
 */
package com.garmedor;

import com.garmedor.script.Role;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public enum Relation {
	/**
	 * Declaration order matters: REF_ONE comes after ONE_REF, so the static initializer makes
	 * REF_ONE the entry for normalized index 0.
	 */
	ONE_REF(1, 0),
	ONE_TWO(3, 2),
	REF_ONE(0, 0),
	REF_TWO(2, 1);

	/**
	 * Contains the Relations as their "normalized" indexes set.
	 */
	private static final Relation[] AS_NORM_INT;
	/**
	 * Contains the Relations as their "normalized" indexes set.
	 */
	private static final Set<Relation> AS_NORM_LIST;
	
	public static final String  OLD_ONE_NAME = "first";
	public static final String  OLD_REF_NAME = "ancestor";
	public static final String  OLD_TWO_NAME = "second";

	/**
	 * Iteration order is ONE, REF, TWO; others() walks this order and roles(true) returns this
	 * shared set itself.
	 */
	private static final Set<Role> ONE_REF_TWO;
	
	/**
	 * The argument count chooses one of three position tables. Example: argCount 2 with argIx 1
	 * gives REF, while argCount 5 with argIx 1 gives TWO. A count below 1, or an index outside
	 * 0..2, falls through to the exception.
	 */
	public static Role argToRole(final int argIx, final int argCount) {
		if (argCount == 1) {
			if (argIx == 0) return Role.REF;
			else if (argIx == 1) return Role.ONE;
			else if (argIx == 2) return Role.TWO;
		} else if (argCount == 2) {
			if (argIx == 0) return Role.ONE;
			else if (argIx == 1) return Role.REF;
			else if (argIx == 2) return Role.TWO;
		} else if (argCount >= 3) {
			if (argIx == 0) return Role.REF;
			else if (argIx == 1) return Role.TWO;
			else if (argIx == 2) return Role.ONE;
		}

		throw new IllegalArgumentException("argIx="+argIx+", argCount="+argCount);
	}

	/**
	 * The result is a new modifiable set that keeps the source's iteration order, unlike the
	 * unmodifiable sets handed out elsewhere.
	 */
	public static Set<Role> copyOf(final Set<Role> roles) {
		return new LinkedHashSet<Role>(roles);
	}

	/**
	 * In two-way mode first and last are both REF_ONE, the only pair without TWO.
	 */
	public static Relation first(final boolean threeWay) {
		return threeWay ? ONE_REF : REF_ONE;
	}
	
	public static Role firstRole(final boolean threeWay) {
		return threeWay ? Role.ONE : Role.REF;
	}

	/**
	 * Null elements are dropped first. Set equality ignores order, so {ONE, REF} yields REF_ONE
	 * and never ONE_REF. A single role or all three roles throw.
	 */
	public static Relation fromArray(final Role[] roles) 
	throws java.lang.NullPointerException, java.lang.IllegalArgumentException 
	{
		final Set<Role> _roles = roleArrayToSet(roles);
		if(_roles.equals(REF_ONE.toSet())) return REF_ONE;
		if(_roles.equals(ONE_TWO.toSet())) return ONE_TWO;
		if(_roles.equals(REF_TWO.toSet())) return REF_TWO;
		throw new IllegalArgumentException("roles");
	}

	/**
	 * The bound is the length of values(), four, not the count of distinct normalized indexes.
	 */
	public static final Relation fromNormInt(final int normIntVal)
	throws IllegalArgumentException {
		if (normIntVal >= AS_NORM_INT.length || normIntVal < 0) {
			throw new IllegalArgumentException("Invalid relation index: " + normIntVal);
		} else return AS_NORM_INT[normIntVal];
	}

	/**
	 * In three-way mode every role other than ONE, including REF, maps to REF_TWO; in two-way mode
	 * the role is ignored.
	 */
	public static Relation fromRole(final Role role,
		final boolean threeWay)
	{
		if(threeWay) {
			if(role == Role.ONE) return REF_ONE;
			else return REF_TWO;
		} else return REF_ONE;
	}
	
	/**
	 * The order of the arguments does not change the result: (ONE, REF) and (REF, ONE) both give
	 * REF_ONE, and (TWO, ONE) gives ONE_TWO.
	 */
	public static Relation fromRoles(Role src, Role dst) {
		if (src == null) throw new NullPointerException("src");
		if (dst == null) throw new NullPointerException("dst");
		if (src == dst)
			throw new IllegalArgumentException("'src' and 'dst' must be different");
		
		if (src == Role.REF){
			return dst == Role.ONE ? REF_ONE : REF_TWO;
		} else if (src == Role.ONE) {
			return dst == Role.REF ? REF_ONE : ONE_TWO;
		} else { assert(src == Role.TWO);
			return dst == Role.REF ? REF_TWO : ONE_TWO;
		}
	}

	public static final Set<Relation> getNormList() {
		return AS_NORM_LIST;
	}

	public static Relation last(final boolean threeWay) {
		return threeWay ? REF_TWO : REF_ONE;
	}

	public static Role lastRole(final boolean threeWay) {
		return threeWay ? Role.TWO : Role.ONE;
	}

	public static String oldRoleName(final Role role) {
		if (role == null) throw new NullPointerException("role");
		switch(role) {
			case ONE: return OLD_ONE_NAME;
			case REF: return OLD_REF_NAME;
			case TWO: return OLD_TWO_NAME;
		}
		throw new IllegalArgumentException("role");
	}
	
	/**
	 * This method returns all roles except for the role that is passed
	 * in.
	 * 
	 * @param except
	 *            This is the exception role, that is, the role you don't want in
	 *            the result set.
	 * @param threeWay
	 *            Tells whether the relation is three-way or not. If {@code false},
	 *            {@code Role.TWO} is left out as well.
	 * 
	 * @return A set of all roles except the role exception.
	 */
	public static Set<Role> others(final Role except, final boolean threeWay) {
		// The capacity hint matches the usual result size. Example: others(REF, true) gives {ONE,
		// TWO}, and others(TWO, false) gives {ONE, REF}. A null except removes nothing.
		final Set<Role> other = new LinkedHashSet<>(threeWay ? 2 : 1);
		for (final Role role : ONE_REF_TWO) {
			if (!threeWay && role == Role.TWO) continue;
			if (role != except) {
				other.add(role);
			}
		}
		return Collections.unmodifiableSet(other);
	}

	/**
	 * The reader must sit at the start of an array, and it is left just past its end. The EnumSet
	 * collapses duplicates and iterates in Role declaration order, not input order.
	 */
	public static Set<Role> readRoles(final JsonReader jr) throws IOException {
		final Set<Role> roles = EnumSet.noneOf(Role.class);
		jr.beginArray();
		// JSON nulls are consumed and skipped. A string that matches no role is dropped silently
		// unless assertions are enabled.
		while (jr.hasNext()) {
			if (jr.peek() == JsonToken.NULL) {
				jr.nextNull();
				continue;
			}
			final String role = jr.nextString();
			if (role.equals(Role.REF.toString())) {
				roles.add(Role.REF);
			} else if (role.equals(Role.ONE.toString())) {
				roles.add(Role.ONE);
			} else if (role.equals(Role.TWO.toString())) {
				roles.add(Role.TWO);
			} else assert(false);
		}
		jr.endArray();
		return roles;
	}

	/**
	 * A null array and an empty array are rejected, but an array holding only nulls yields an
	 * empty set.
	 */
	public static Set<Role> roleArrayToSet(final Role[] roles) {
		if(roles == null) throw new NullPointerException("roles");
		else if (roles.length == 0) throw new IllegalArgumentException("'roles' cannot be empty");
		final Set<Role> _roles = EnumSet.noneOf(Role.class);
		if (roles != null) for(final Role role : roles) if(role != null) _roles.add(role);
		return _roles;
	}

	/**
	 * @param threeWay
	 *            whether all three roles are wanted
	 * @return A Set containing the local relation, either
	 *         {ROLE.REF,ROLE.ONE} or {ROLE.ONE, ROLE.REF, ROLE.TWO}.
	 */
	public static Set<Role> roles(final boolean threeWay) {
		// Both results are shared, unmodifiable sets; the two-way set iterates REF then ONE.
		return threeWay ? ONE_REF_TWO : REF_ONE.toSet();
	}

	/**
	 * Unmodifiable and ordered as the pair, so its first and last elements match firstRole() and
	 * lastRole().
	 */
	private final Set<Role> setVal;

	/**
	 * Raw index of this relation; selects the ordered pair of roles built in
	 * the constructor.
	 */
	private final int intVal;

	/**
	 * Relation normalized for permutations: ONE_REF and REF_ONE share the same
	 * value.
	 */
	private final int normIntVal;
	
	private Relation(final int intVal, final int normIntVal) {
		this.intVal = intVal;
		this.normIntVal = normIntVal;

		// Only raw indexes 0 to 3 are used by the constants, so the default branch is reached only
		// for a constant declared with another index.
		Set<Role> tmp = new LinkedHashSet<Role>();
		switch(intVal) {
			case 0:
				tmp = new LinkedHashSet<Role>();
				tmp.add(Role.REF);
				tmp.add(Role.ONE);
				setVal = Collections.unmodifiableSet(tmp);
				break;
			case 1:
				tmp = new LinkedHashSet<Role>();
				tmp.add(Role.ONE);
				tmp.add(Role.REF);
				setVal = Collections.unmodifiableSet(tmp);
				break;
			case 2:
				tmp = new LinkedHashSet<Role>();
				tmp.add(Role.REF);
				tmp.add(Role.TWO);
				setVal = Collections.unmodifiableSet(tmp);
				break;
			case 3:
				tmp = new LinkedHashSet<Role>();
				tmp.add(Role.ONE);
				tmp.add(Role.TWO);
				setVal = Collections.unmodifiableSet(tmp);
				break;
			default: throw new IllegalArgumentException("intVal");
		}
	}
	
	public boolean contains(final Role role) {
		return setVal.contains(role);
	}
	
	public Role firstRole(){
		switch(this){
			case ONE_REF:return Role.ONE;
			case ONE_TWO:return Role.ONE;
			case REF_ONE:return Role.REF;
			case REF_TWO:return Role.REF;
		}
		// Reached only if a constant is added without a case above; the same holds for lastRole.
		throw new IllegalStateException("A relation that's unaccounted for.");
	}

	public Role lastRole() {
		switch(this) {
			case ONE_REF: return Role.REF;
			case ONE_TWO: return Role.TWO;
			case REF_ONE: return Role.ONE;
			case REF_TWO: return Role.TWO;
		}
		throw new IllegalStateException("A relation that's unaccounted for.");
	}

	public int toInt() {
		return intVal;
	}

	/**
	 * Normalized for permutations: ONE_REF and REF_ONE return the same index.
	 */
	public int toNormInt() {
		return normIntVal;
	}

	public Set<Role> toSet() {
		return setVal;
	}

	@Override
	public String toString() {
		// The set form lists roles in pair order, so ONE_REF and REF_ONE print differently and
		// toString differs from name().
		return setVal.toString();
	}

	static {
		final Set<Role> roles = new LinkedHashSet<Role>();
		roles.add(Role.ONE);
		roles.add(Role.REF);
		roles.add(Role.TWO);
		ONE_REF_TWO = Collections.unmodifiableSet(roles);

		// By the time this block runs, values() holds all four constructed constants.
		final Relation[] AS_LIST = values();
		AS_NORM_INT = new Relation[AS_LIST.length];
		final Map<Integer, Relation> normList = new LinkedHashMap<Integer, Relation>(3);
		// For index 0, ONE_REF is stored first and REF_ONE then overwrites it in both tables. The
		// map keeps index 0 in its first insertion slot, so the list order is REF_ONE, ONE_TWO,
		// REF_TWO.
		for (final Relation relation : AS_LIST) {
			normList.put(relation.normIntVal, relation);
			AS_NORM_INT[relation.normIntVal] = relation;
		}
		AS_NORM_LIST = Collections.unmodifiableSet(
			new LinkedHashSet<Relation>(normList.values()));
	}

}
