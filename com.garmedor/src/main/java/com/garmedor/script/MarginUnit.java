package com.garmedor.script;

/**
 * Margin units.
 *
 */
public enum MarginUnit
{
	/** Denotes centimeter units. */
	CENTIMETER("cm"),
	/** Denotes inch units. */
	INCH("inch");

	/**
	 * Returns the right enum depending on a given <code>String</code>. The value
	 * <code>text</code> has to be one of these values:
	 * <ul>
	 * <li>"cm"</li>
	 * <li>"inch"</li>
	 * </ul>
	 *
	 * @param text The string representation of the enum.
	 *
	 * @return The corresponding <code>MarginUnit</code> value.
	 */
	public static MarginUnit fromString(String text)
	{
		// A null text throws NullPointerException here.
		if (text.equals(CENTIMETER.text))
			return CENTIMETER;

		// Any text other than "cm" is treated as "inch" unless assertions are enabled, in which
		// case an unknown text fails the assertion.
		assert (text.equals(INCH.text));
		return INCH;
	}

	/** The string representation of the enum.<br> Used in the interface. */
	private final String text;

	MarginUnit(String text)
	{
		this.text = text;
	}

	/**
	 * Returns the string presentation of the enum.<br>
	 * Used in the interface.
	 *
	 * @return The string presentation of the enum.
	 */
	@Override
	public String toString()
	{
		return this.text;
	}
}
