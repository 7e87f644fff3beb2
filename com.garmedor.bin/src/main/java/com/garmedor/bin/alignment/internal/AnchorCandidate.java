package com.garmedor.bin.alignment.internal;

import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.alignment.RollingResyncConfig;
import com.garmedor.bin.data.IBinaryDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Anchor candidate discovery and scoring for {@link
 * com.garmedor.bin.alignment.RollingResyncBinaryAlignmentEngine}.
 *
 * <p>Searches both inputs for a re-synchronization anchor: a fixed-size
 * window ({@code windowSize} bytes) taken at the current position of one
 * input and found ahead in the other, then verified further along up to
 * {@code anchorVerifyBytes}. Candidates are scored by how far verification
 * extends, how large the resulting gap is, and how early in the search
 * they were found. If the best candidate scores below
 * {@code minAnchorConfidence}, {@link #selectBestResyncCandidate} returns
 * {@code null}.
 *
 * <p>Anchors are either INSERT (left window found in the right input) or
 * DELETE (right window found in the left input).
 */
public final class AnchorCandidate {

    private AnchorCandidate() {
    }

    /**
     * Anchor/gap candidate produced by {@link #selectBestResyncCandidate}.
     * {@code confidence} is the score the candidate was ranked by.
     */
    public static final class ResyncCandidate {
        public final AlignmentSegmentType gapType;
        public final long anchorLeft;
        public final long anchorRight;
        public final long gapStartLeft;
        public final long gapStartRight;
        public final long gapBytes;
        public final int confirmedBytes;
        public final double confidence;
        public final int windowSize;

        ResyncCandidate(AlignmentSegmentType gapType,
                        long anchorLeft,
                        long anchorRight,
                        long gapStartLeft,
                        long gapStartRight,
                        long gapBytes,
                        int confirmedBytes,
                        double confidence,
                        int windowSize) {
            this.gapType = gapType;
            this.anchorLeft = anchorLeft;
            this.anchorRight = anchorRight;
            this.gapStartLeft = gapStartLeft;
            this.gapStartRight = gapStartRight;
            this.gapBytes = gapBytes;
            this.confirmedBytes = confirmedBytes;
            this.confidence = confidence;
            this.windowSize = windowSize;
        }
    }

    /**
     * Searches for the best anchor candidate. Tries both INSERT (left
     * window found in right) and DELETE (right window found in left)
     * directions, scoring each candidate by confirmed bytes, gap size and
     * match order, and returns the best one if it reaches
     * {@code config.minAnchorConfidence}. Returns {@code null} if no
     * candidate is good enough.
     */
    public static ResyncCandidate selectBestResyncCandidate(IBinaryDataSource left,
                                                            IBinaryDataSource right,
                                                            long leftPos,
                                                            long rightPos,
                                                            long leftSize,
                                                            long rightSize,
                                                            RollingResyncConfig config,
                                                            int windowSize) {
        List<ResyncCandidate> candidates = new ArrayList<>();

        // The window is only used when a full windowSize bytes remain; a shorter tail at the end
        // of the left input yields no INSERT candidates.
        int leftWindowLen = (int) Math.min(windowSize, leftSize - leftPos);
        if (leftWindowLen == windowSize) {
            byte[] leftWindow = left.read(leftPos, windowSize);
            // Search length is capped both by config.searchAhead and by what is left of the right
            // input, so a search near end of input scans fewer positions.
            int searchLen = (int) Math.min(config.searchAhead, rightSize - rightPos);
            if (searchLen >= windowSize) {
                byte[] rightSearch = right.read(rightPos, searchLen);
                int[] matches = WindowHash.findAllAnchorMatches(
                    rightSearch, 0, searchLen, leftWindow, config.maxAnchorCandidates);
                for (int i = 0; i < matches.length; i++) {
                    int matchOffset = matches[i];
                    // The anchor sits on the right at the match offset while the gap starts at the
                    // current positions, so gapBytes equals matchOffset: the bytes the right input
                    // holds before the anchor.
                    candidates.add(scoreCandidate(left, right,
                        leftPos, rightPos + matchOffset,
                        leftPos, rightPos,
                        matchOffset,
                        AlignmentSegmentType.INSERT,
                        windowSize, config, i));
                }
            }
        }

        // Mirror of the INSERT search: the right window is looked up in the left input, and the
        // match offset becomes the DELETE gap length.
        int rightWindowLen = (int) Math.min(windowSize, rightSize - rightPos);
        if (rightWindowLen == windowSize) {
            byte[] rightWindow = right.read(rightPos, windowSize);
            int searchLen = (int) Math.min(config.searchAhead, leftSize - leftPos);
            if (searchLen >= windowSize) {
                byte[] leftSearch = left.read(leftPos, searchLen);
                int[] matches = WindowHash.findAllAnchorMatches(
                    leftSearch, 0, searchLen, rightWindow, config.maxAnchorCandidates);
                for (int i = 0; i < matches.length; i++) {
                    int matchOffset = matches[i];
                    candidates.add(scoreCandidate(left, right,
                        leftPos + matchOffset, rightPos,
                        leftPos, rightPos,
                        matchOffset,
                        AlignmentSegmentType.DELETE,
                        windowSize, config, i));
                }
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }
        // Sorting is stable, so among equal scores the INSERT candidates, added first, and earlier
        // matches win.
        candidates.sort((a, b) -> Double.compare(b.confidence, a.confidence));
        ResyncCandidate best = candidates.get(0);
        // Only the best score is checked against the threshold; if it fails, every other candidate
        // fails too.
        if (best.confidence < config.minAnchorConfidence) {
            return null;
        }
        return best;
    }

    private static ResyncCandidate scoreCandidate(IBinaryDataSource left,
                                                   IBinaryDataSource right,
                                                   long anchorLeft,
                                                   long anchorRight,
                                                   long gapStartLeft,
                                                   long gapStartRight,
                                                   long gapBytes,
                                                   AlignmentSegmentType gapType,
                                                   int windowSize,
                                                   RollingResyncConfig config,
                                                   int matchIndex) {
        // Verification re-reads the sources past the window, up to anchorVerifyBytes measured from
        // the anchor start, including the window itself.
        int extension = AnchorExtension.countMatchingExtension(left, right, anchorLeft, anchorRight, windowSize, config.anchorVerifyBytes);
        int confirmedBytes = windowSize + extension;
        // A bare window match scores 1.0; e.g. window 16 with 48 extra matching bytes gives 64/16
        // = 4.0.
        double extensionScore = (double) confirmedBytes / windowSize;
        // Gap relative to the search range, so a gap of searchAhead bytes costs 0.25 after
        // weighting; max(1, ...) avoids division by zero.
        double gapPenalty = (double) gapBytes / Math.max(1, config.searchAhead);
        // Each later match in the same search loses 0.02, e.g. the fourth match (index 3) loses
        // 0.06.
        double orderPenalty = matchIndex * 0.02;
        double confidence = extensionScore - 0.25 * gapPenalty - orderPenalty;
        return new ResyncCandidate(
            gapType,
            anchorLeft,
            anchorRight,
            gapStartLeft,
            gapStartRight,
            gapBytes,
            confirmedBytes,
            confidence,
            windowSize);
    }
}
