package com.garmedor.bin.viewer.render;

/** Shared hex and ASCII formatting helpers for binary views. */
public final class BinFormat {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final String[] HEX2 = new String[256];
    private static final String[] ASCII = new String[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Each byte value maps to its high nibble then low nibble, so 0xA5 becomes "A5"; the
            // tables are built once so per-byte formatting never allocates.
            HEX2[i] = new String(new char[] { HEX_DIGITS[(i >> 4) & 0xF], HEX_DIGITS[i & 0xF] });
            // Only 0x20 through 0x7E render as themselves; control bytes, DEL and every byte above
            // 0x7F show as '.'.
            char c = (i >= 0x20 && i < 0x7F) ? (char) i : '.';
            ASCII[i] = String.valueOf(c);
        }
    }

    private BinFormat() {
    }

    /** Two-digit uppercase hex for a byte value (unsigned). */
    public static String hex2(byte b) {
        // Masking with 0xFF turns a negative Java byte into its unsigned index, so (byte) -1 reads
        // entry 255, "FF".
        return HEX2[b & 0xFF];
    }

    /** Printable ASCII for a byte; non-printable are '.'. */
    public static String asciiChar(byte b) {
        return ASCII[b & 0xFF];
    }

    /**
     * Format offset as uppercase hex with exactly {@code digits} characters, reusing the
     * caller-provided scratch buffer of at least {@code digits} length.
     */
    public static String formatAddr(long offset, int digits, char[] scratch) {
        long v = offset;
        for (int i = digits - 1; i >= 0; i--) {
            // Digits are filled from the right, so an offset wider than digits keeps only its low
            // nibbles: 0x1_0000_0000 with 8 digits gives "00000000".
            scratch[i] = HEX_DIGITS[(int) (v & 0xF)];
            // The unsigned shift lets a negative offset print as its two's-complement hex instead
            // of looping on sign bits.
            v >>>= 4;
        }
        return new String(scratch, 0, digits);
    }

    /** Convenience overload that allocates a temp char array per call. */
    public static String formatAddr(long offset, int digits) {
        return formatAddr(offset, digits, new char[digits]);
    }

    /**
     * Choose the number of hex digits for addresses (8, 12 or 16) based on the file size.
     */
    public static int addrDigits(long fileSize) {
        // A size of exactly 0xFFFFFFFF still gets 8 digits; anything larger moves to 12, which
        // covers sizes up to 0xFFFFFFFFFFF.
        if (fileSize <= 0xFFFF_FFFFL) return 8;
        if (fileSize <= 0xFFF_FFFF_FFFFL) return 12;
        return 16;
    }
}
