package com.garmedor.bin.alignment.internal;

/**
 * FNV-1a 32-bit content hashes used by the anchor-discovery code paths
 * in {@link com.garmedor.bin.alignment.RollingResyncBinaryAlignmentEngine}
 * and {@link com.garmedor.bin.alignment.internal.AnchorCandidate}.
 *
 * <p>A window is a short {@code windowSize}-byte slice used as a cheap
 * agreement signal: two windows with the same hash may be the same
 * content, and {@link #findAnchorMatch}/{@link #findAllAnchorMatches}
 * verify byte-for-byte equality only on hash hits, so the primitive is
 * essentially a linear-scan needle-in-haystack with a cheap early
 * reject — not a general hash-join index.
 */
public final class WindowHash {

    private static final int FNV_OFFSET_BASIS = 0x811c9dc5;
    private static final int FNV_PRIME = 0x01000193;

    private WindowHash() {
    }

    /**
     * FNV-1a 32-bit hash of the whole array.
     */
    public static int hashWindow(byte[] data) {
        return hashWindow(data, 0, data.length);
    }

    public static int hashWindow(byte[] data, int offset, int length) {
        int end = offset + length;
        int hash = FNV_OFFSET_BASIS;
        for (int i = offset; i < end; i++) {
            // Masking with 0xFF treats each byte as unsigned before XOR, as FNV-1a requires.
            hash ^= (data[i] & 0xFF);
            // Int multiplication wraps modulo 2^32, which gives the 32-bit FNV product.
            hash *= FNV_PRIME;
        }
        return hash;
    }

    /**
     * Returns the first offset at or after {@code searchStart} in
     * {@code haystack} where {@code needle} occurs (by hash and then exact
     * comparison).
     *
     * @param haystack    array to search in
     * @param searchStart offset to begin searching
     * @param maxSearch   maximum number of bytes to scan
     * @param needle      the window pattern to search for
     * @return offset in haystack where needle was found, or -1 if not found
     */
    public static int findAnchorMatch(byte[] haystack, int searchStart, int maxSearch, byte[] needle) {
        int[] matches = findAllAnchorMatches(haystack, searchStart, maxSearch, needle, 1);
        // A limit of 1 stops the scan at the first confirmed match.
        return matches.length > 0 ? matches[0] : -1;
    }

    /**
     * Returns byte offsets in {@code haystack} whose contents match
     * {@code needle} (by FNV-1a 32-bit hash and then exact comparison),
     * in left-to-right order, so the caller can score and rank multiple
     * candidates.
     *
     * @param haystack      array to search in
     * @param searchStart   offset to begin searching
     * @param maxSearch     maximum number of bytes to scan (the needle must
     *                      fit within searchStart..searchStart+maxSearch)
     * @param needle        the window pattern to search for
     * @param maxCandidates upper bound on returned candidates
     * @return array of matching offsets (length 0 if none)
     */
    public static int[] findAllAnchorMatches(byte[] haystack,
                                              int searchStart,
                                              int maxSearch,
                                              byte[] needle,
                                              int maxCandidates) {
        int windowSize = needle.length;
        if (windowSize == 0 || maxCandidates <= 0) {
            return new int[0];
        }
        int needleHash = hashWindow(needle);
        // The search end is clamped to the array, so an over-large maxSearch cannot read past the
        // haystack.
        int searchEnd = Math.min(haystack.length, searchStart + maxSearch);
        int lastCandidate = searchEnd - windowSize;

        // Buffer size is the smaller of the candidate limit and the number of start positions; a
        // negative position count gives an empty buffer.
        int[] buffer = new int[Math.min(maxCandidates, Math.max(0, lastCandidate - searchStart + 1))];
        int count = 0;

        for (int pos = searchStart; pos <= lastCandidate; pos++) {
            // Each position is hashed from scratch, costing windowSize work per position rather
            // than a rolling update.
            if (hashWindow(haystack, pos, windowSize) == needleHash) {
                boolean confirmed = true;
                // Equal hashes may come from different content, so every hit is confirmed byte by
                // byte.
                for (int i = 0; i < windowSize; i++) {
                    if (haystack[pos + i] != needle[i]) {
                        confirmed = false;
                        break;
                    }
                }
                if (confirmed) {
                    buffer[count++] = pos;
                    if (count >= maxCandidates) {
                        break;
                    }
                }
            }
        }

        // When the buffer filled exactly it is returned without copying.
        if (count == buffer.length) {
            return buffer;
        }
        int[] result = new int[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }
}
