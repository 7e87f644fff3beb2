/*
 * Measures how far two inputs keep agreeing past an anchor window. Bytes after the window are
 * compared pairwise in reads of at most 64 bytes. It returns the count of consecutive matches,
 * stopping at the first mismatch, at maxVerify, or when either side returns no data.
 */
package com.garmedor.bin.alignment.internal;

import com.garmedor.bin.data.IBinaryDataSource;

final class AnchorExtension {

    private AnchorExtension() {
    }

    /**
     * Counts how many bytes after the anchor window still match on both
     * sides, checking offsets from {@code windowSize} up to {@code maxVerify}.
     */
    static int countMatchingExtension(IBinaryDataSource left,
                                       IBinaryDataSource right,
                                       long anchorLeft,
                                       long anchorRight,
                                       int windowSize,
                                       int maxVerify) {
        int matched = 0;
        int offset = windowSize;
        // With windowSize 16 and maxVerify 100, offsets 16 to 99 are read as 64 then 20 bytes, so
        // at most 84 bytes can count; a maxVerify no larger than windowSize yields 0.
        while (offset < maxVerify) {
            int readLen = Math.min(64, maxVerify - offset);
            byte[] leftChunk = left.read(anchorLeft + offset, readLen);
            byte[] rightChunk = right.read(anchorRight + offset, readLen);
            int len = Math.min(leftChunk.length, rightChunk.length);
            // An empty read on either side ends verification with the count so far.
            if (len == 0) {
                break;
            }
            for (int i = 0; i < len; i++) {
                if (leftChunk[i] == rightChunk[i]) {
                    matched++;
                } else {
                    return matched;
                }
            }
            // Advances only by the bytes actually compared, so after a short read the next read
            // starts where the shorter side ended.
            offset += len;
        }
        return matched;
    }
}
