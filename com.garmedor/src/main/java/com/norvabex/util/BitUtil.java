package com.norvabex.util;

/**
 * Bit mask helpers.
 */
public final class BitUtil {

	private BitUtil() {
	}

	/** Whether every bit of bits is set in flags. */
	public static boolean areBitsSet(int flags, int bits) {
		return (flags & bits) == bits;
	}

	public static int addBits(int flags, int bits) {
		return flags | bits;
	}

	public static short addBits(short flags, short bits) {
		return (short) (flags | bits);
	}

	public static byte setBits(byte flags, byte bits, boolean value) {
		return (byte) setBits((int) flags, (int) bits, value);
	}

	/** flags with the bits set when value is true, cleared otherwise. */
	public static int setBits(int flags, int bits, boolean value) {
		return value ? flags | bits : flags & ~bits;
	}
}
