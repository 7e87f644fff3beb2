package com.norvabex.io;

/**
 * Converts between hexadecimal text and bytes.
 */
public final class HexStringUtil {

    /**
     * @param hex an even number of hexadecimal digits, in either case
     * @return the bytes they stand for
     * @throws IllegalArgumentException for an odd length or a character that is no hex digit
     */
    public static byte[] convertHexStringToByteArray(String hex) {
        if ((hex.length() & 1) != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex digit at " + 2 * i + ": " + hex);
            }
            bytes[i] = (byte) (hi << 4 | lo);
        }
        return bytes;
    }

    private HexStringUtil() {}
}
