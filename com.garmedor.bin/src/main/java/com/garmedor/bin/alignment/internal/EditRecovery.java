package com.garmedor.bin.alignment.internal;

import com.garmedor.bin.alignment.RollingResyncConfig;
import com.garmedor.bin.data.IBinaryDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Local edit-recovery heuristic for {@link
 * com.garmedor.bin.alignment.RollingResyncBinaryAlignmentEngine}.
 *
 * <p>Looks for an anchor a short distance past the current position, so
 * that a small edit just before the anchor can be skipped. For each
 * offset {@code k} in {@code config.anchorSourceOffsets} (limited to
 * {@code config.maxEditRecoveryPrefixBytes}), this class probes two
 * anchor conditions:
 *
 * <ul>
 *   <li>the left window starting at {@code leftPos + k} is found ahead in
 *       the right input at offset {@code m}; the candidate gets
 *       {@code leftPrefixBytes=k} and {@code rightPrefixBytes=m}</li>
 *   <li>symmetric: the right window at {@code rightPos + k} is found
 *       ahead in the left input at offset {@code m}; the candidate gets
 *       {@code leftPrefixBytes=m} and {@code rightPrefixBytes=k}</li>
 * </ul>
 *
 * Candidates are scored like anchor candidates
 * ({@code AnchorExtension.countMatchingExtension}, minus a prefix penalty
 * and an order penalty) and only returned when they reach the configured
 * minimum anchor confidence.
 */
public final class EditRecovery {

    private EditRecovery() {
    }

    /**
     * Result of edit-recovery candidate discovery, describing the anchor
     * and the per-side prefix bytes that precede it.
     */
    public static final class EditRecoveryCandidate {
        public final long anchorLeft;
        public final long anchorRight;
        public final int leftPrefixBytes;
        public final int rightPrefixBytes;
        public final int confirmedBytes;
        public final double confidence;
        public final int windowSize;

        EditRecoveryCandidate(long anchorLeft,
                              long anchorRight,
                              int leftPrefixBytes,
                              int rightPrefixBytes,
                              int confirmedBytes,
                              double confidence,
                              int windowSize) {
            this.anchorLeft = anchorLeft;
            this.anchorRight = anchorRight;
            this.leftPrefixBytes = leftPrefixBytes;
            this.rightPrefixBytes = rightPrefixBytes;
            this.confirmedBytes = confirmedBytes;
            this.confidence = confidence;
            this.windowSize = windowSize;
        }
    }

    /**
     * Searches for edit-recovery anchor candidates. For each positive entry
     * in {@code config.anchorSourceOffsets} no larger than
     * {@code config.maxEditRecoveryPrefixBytes}, takes a window at that
     * distance on one side and searches for it on the other side, in both
     * directions. Returns the best candidate, or {@code null} if none
     * reaches {@code config.minAnchorConfidence}.
     */
    public static EditRecoveryCandidate selectBestEditRecovery(IBinaryDataSource left,
                                                                IBinaryDataSource right,
                                                                long leftPos,
                                                                long rightPos,
                                                                long leftSize,
                                                                long rightSize,
                                                                RollingResyncConfig config,
                                                                int windowSize) {
        List<EditRecoveryCandidate> candidates = new ArrayList<>();

        for (int sourceOffset : config.anchorSourceOffsets) {
            // Zero or negative offsets and offsets above the prefix limit are skipped; offset 0
            // would repeat the plain anchor search.
            if (sourceOffset <= 0 || sourceOffset > config.maxEditRecoveryPrefixBytes) {
                continue;
            }

            long leftAnchorStart = leftPos + sourceOffset;
            // The window must fit wholly inside the left input, otherwise this direction is
            // skipped for this offset.
            if (leftAnchorStart + windowSize <= leftSize) {
                byte[] leftWindow = left.read(leftAnchorStart, windowSize);
                int searchLen = (int) Math.min(config.searchAhead, rightSize - rightPos);
                if (searchLen >= windowSize) {
                    byte[] rightSearch = right.read(rightPos, searchLen);
                    int[] matches = WindowHash.findAllAnchorMatches(
                        rightSearch, 0, searchLen, leftWindow, config.maxAnchorCandidates);
                    for (int i = 0; i < matches.length; i++) {
                        int matchOffset = matches[i];
                        // Matches farther than the prefix limit are dropped, keeping both prefixes
                        // within maxEditRecoveryPrefixBytes.
                        if (matchOffset <= config.maxEditRecoveryPrefixBytes) {
                            candidates.add(scoreEditRecoveryCandidate(left, right,
                                leftAnchorStart, rightPos + matchOffset,
                                sourceOffset, matchOffset,
                                windowSize, config, i));
                        }
                    }
                }
            }

            long rightAnchorStart = rightPos + sourceOffset;
            if (rightAnchorStart + windowSize <= rightSize) {
                byte[] rightWindow = right.read(rightAnchorStart, windowSize);
                int searchLen = (int) Math.min(config.searchAhead, leftSize - leftPos);
                if (searchLen >= windowSize) {
                    byte[] leftSearch = left.read(leftPos, searchLen);
                    int[] matches = WindowHash.findAllAnchorMatches(
                        leftSearch, 0, searchLen, rightWindow, config.maxAnchorCandidates);
                    for (int i = 0; i < matches.length; i++) {
                        int matchOffset = matches[i];
                        if (matchOffset <= config.maxEditRecoveryPrefixBytes) {
                            // Here the roles swap: the match offset becomes the left prefix and
                            // the source offset the right prefix.
                            candidates.add(scoreEditRecoveryCandidate(left, right,
                                leftPos + matchOffset, rightAnchorStart,
                                matchOffset, sourceOffset,
                                windowSize, config, i));
                        }
                    }
                }
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }
        // Candidates from all offsets and both directions compete in one ranking; ties keep
        // insertion order.
        candidates.sort((a, b) -> Double.compare(b.confidence, a.confidence));
        EditRecoveryCandidate best = candidates.get(0);
        if (best.confidence < config.minAnchorConfidence) {
            return null;
        }
        return best;
    }

    private static EditRecoveryCandidate scoreEditRecoveryCandidate(IBinaryDataSource left,
                                                                     IBinaryDataSource right,
                                                                     long anchorLeft,
                                                                     long anchorRight,
                                                                     int leftPrefixBytes,
                                                                     int rightPrefixBytes,
                                                                     int windowSize,
                                                                     RollingResyncConfig config,
                                                                     int matchIndex) {
        int extension = AnchorExtension.countMatchingExtension(left, right, anchorLeft, anchorRight, windowSize, config.anchorVerifyBytes);
        int confirmedBytes = windowSize + extension;
        double extensionScore = (double) confirmedBytes / windowSize;
        int totalPrefix = leftPrefixBytes + rightPrefixBytes;
        // Prefix bytes are measured against twice the window; e.g. window 16 with prefixes 4 and 8
        // costs 12/32 = 0.375.
        double editPenalty = (double) totalPrefix / Math.max(1, 2 * windowSize);
        double orderPenalty = matchIndex * 0.02;
        // No gap penalty here, unlike anchor candidates; the prefix penalty takes its place.
        double confidence = extensionScore - editPenalty - orderPenalty;
        return new EditRecoveryCandidate(anchorLeft, anchorRight,
            leftPrefixBytes, rightPrefixBytes,
            confirmedBytes, confidence, windowSize);
    }
}
