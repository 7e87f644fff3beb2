package com.garmedor.script;

import com.garmedor.ui.UIMsg;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines roles for nodes.
 *
 */
public enum Role
{
	/** Designator for first source. */
	ONE(1, UIMsg.Role_one),
	/** Designator for common ancestor in a three way comparison. */
	REF(0, UIMsg.Role_ref),
	/** Designator for second source. */
	TWO(2, UIMsg.Role_two);

	/**
	 * @return Returns the count of members in the enum.
	 */
	public static int count()
	{
		// Always 3 for the roles defined here.
		return Role.values().length;
	}

	/**
	 * Returns the corresponding enum value for the given int.
	 *
	 * @param intVal The <code>intVal</code> has to be one of the enum values'
	 * number: "0", "1", "2"
	 *
	 * @return The corresponding <code>Role</code> enum value.
	 */
	public static Role fromInt(int intVal)
	{
		// Accepts only 0 (REF), 1 (ONE) and 2 (TWO). Any other value throws
		// IllegalArgumentException instead of returning null.
		if (!int2enum.containsKey(intVal))
			throw new IllegalArgumentException("intVal"); //$NON-NLS-1$

		return int2enum.get(intVal);
	}

	/**
	 * Holds pairs for int - Role -s. Filled in the enum's static init block.
	 */
	private static final Map<Integer, Role> int2enum;
	/** The string representation of the enum.<br> Used in the interface. */
	private final String displayName;
	/** The int value of the enum. */
	private final int intVal;

	/** Called on static class construction. */
	static
	{
		// The map is filled after all constants exist, because an enum constructor cannot touch
		// this static map. Two constants with the same intVal would silently overwrite each other
		// in it.
		int2enum = new HashMap<Integer, Role>(3);
		for (Role role : Role.values())
			int2enum.put(role.intVal, role);
	}

	private Role(int intVal, String displayName)
	{
		this.intVal = intVal;
		this.displayName = displayName;
	}

	/**
	 * Returns the string presentation of the enum. <br>
	 * Used in the interface.
	 *
	 * @param isThreeWay A boolean indicating whether this role is used in a
	 * three way comparison
	 *
	 * @return The string presentation of the enum.
	 */
	public String getDisplayName(boolean isThreeWay)
	{
		// REF always falls through to its plain display name. TWO gets the same "modified" label
		// in both modes, while ONE differs between two-way and three-way comparisons.
		if (isThreeWay)
		{
			if (this == ONE)
				return UIMsg.Role_oneModified;

			if (this == TWO)
				return UIMsg.Role_twoModified;
		}
		else
		{
			if (this == ONE)
				return UIMsg.Role_modified;

			if (this == TWO)
				return UIMsg.Role_twoModified;
		}

		return this.displayName;
	}

	/**
	 * Returns the int value of the enum.
	 *
	 * @return The int value of the enum.
	 */
	public int toInt()
	{
		return this.intVal;
	}
}
