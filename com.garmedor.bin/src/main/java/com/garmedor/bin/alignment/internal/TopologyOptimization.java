package com.garmedor.bin.alignment.internal;

import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.alignment.AlignmentSegmentUtils;
import com.garmedor.bin.alignment.RollingResyncBinaryAlignmentEngine;
import com.garmedor.bin.alignment.RollingResyncConfig;
import com.garmedor.bin.data.IBinaryDataSource;
import com.garmedor.bin.data.MemoryBinaryDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Topology optimization post-pass over an alignment segment list.
 *
 * <p>Walks MODIFIED segments and tries to reduce them:
 *
 * <ul>
 *   <li><b>Equality-island decomposition</b> — for MODIFIED segments of at
 *       least {@code minDecompositionLength} bytes with equal lengths on
 *       both sides, runs of equal bytes of at least
 *       {@code minEqualityIslandBytes} become EQUAL segments while the
 *       rest stays MODIFIED</li>
 *   <li><b>Bounded tentative re-anchoring</b> — when the segment length
 *       matches both sides, compare it again with a locally scoped
 *       sub-engine, but only adopt the result when it reduces MODIFIED
 *       bytes by at least {@code tentativeReanchorImprovementRatio}</li>
 * </ul>
 *
 * <p>The sub-engine is built with {@code enableTopologyOptimization=false};
 * adopted results are optimized again at the next depth, bounded by
 * {@code tentativeReanchorMaxDepth}.
 */
public final class TopologyOptimization {

    private TopologyOptimization() {
    }

    /**
     * Applies topology optimization to a segment list, decomposing large
     * MODIFIED segments into EQUAL islands and MODIFIED remainders when
     * beneficial. Also attempts tentative local re-anchoring.
     * Respects {@code config.tentativeReanchorMaxDepth} to bound recursion.
     */
    public static List<AlignmentSegment> optimizeTopology(List<AlignmentSegment> segments,
                                                           IBinaryDataSource left,
                                                           IBinaryDataSource right,
                                                           RollingResyncConfig config) {
        return optimizeTopology(segments, left, right, config, 0);
    }

    private static List<AlignmentSegment> optimizeTopology(List<AlignmentSegment> segments,
                                                            IBinaryDataSource left,
                                                            IBinaryDataSource right,
                                                            RollingResyncConfig config,
                                                            int depth) {
        // When disabled the input list is returned as is, which also stops recursion from
        // sub-engines built with this flag off.
        if (!config.enableTopologyOptimization) {
            return segments;
        }

        List<AlignmentSegment> working = new ArrayList<>();
        for (AlignmentSegment seg : segments) {
            if (seg.type() == AlignmentSegmentType.MODIFIED
                && seg.leftLength() >= config.minDecompositionLength) {
                working.addAll(decomposeModifiedRegion(left, right, seg, config));
            } else {
                working.add(seg);
            }
        }
        // Merging after decomposition joins new EQUAL islands with neighbouring EQUAL segments
        // before re-anchoring is tried.
        working = AlignmentSegmentUtils.mergeContiguousSegments(working);

        // Re-anchoring recurses through optimizeTopology with depth + 1, so this check bounds the
        // recursion.
        if (depth < config.tentativeReanchorMaxDepth) {
            List<AlignmentSegment> reanchored = new ArrayList<>();
            for (AlignmentSegment seg : working) {
                if (seg.type() == AlignmentSegmentType.MODIFIED
                    && seg.leftLength() >= config.tentativeReanchorMinModified
                    && seg.leftLength() == seg.rightLength()) {
                    reanchored.addAll(tentativelyReanchor(seg, left, right, config, depth));
                } else {
                    reanchored.add(seg);
                }
            }
            working = AlignmentSegmentUtils.mergeContiguousSegments(reanchored);
        }
        return working;
    }

    private static List<AlignmentSegment> decomposeModifiedRegion(IBinaryDataSource left,
                                                                   IBinaryDataSource right,
                                                                   AlignmentSegment seg,
                                                                   RollingResyncConfig config) {
        if (seg.leftLength() != seg.rightLength()) {
            return List.of(seg);
        }
        // The int cast assumes the segment fits in one array read.
        byte[] leftBytes = left.read(seg.leftStart(), (int) seg.leftLength());
        byte[] rightBytes = right.read(seg.rightStart(), (int) seg.rightLength());
        return findEqualityIslands(leftBytes, rightBytes,
            seg.leftStart(), seg.rightStart(),
            config.minEqualityIslandBytes, seg.confidence());
    }

    /**
     * Finds equality islands (contiguous EQUAL runs) within two byte
     * arrays and produces an EQUAL/MODIFIED segment list covering the
     * common length of both arrays. Islands shorter than
     * {@code minIslandBytes} are treated as MODIFIED noise.
     */
    public static List<AlignmentSegment> findEqualityIslands(byte[] leftBytes,
                                                              byte[] rightBytes,
                                                              long leftStart,
                                                              long rightStart,
                                                              int minIslandBytes,
                                                              Double confidence) {
        int n = Math.min(leftBytes.length, rightBytes.length);
        if (n == 0) {
            return new ArrayList<>();
        }

        List<AlignmentSegment> segments = new ArrayList<>();
        int i = 0;
        while (i < n) {
            // Each run is a maximal stretch where bytes are all equal or all unequal, so runs
            // alternate in kind.
            boolean startEqual = leftBytes[i] == rightBytes[i];
            int runEnd = i + 1;
            while (runEnd < n && (leftBytes[runEnd] == rightBytes[runEnd]) == startEqual) {
                runEnd++;
            }
            int runLen = runEnd - i;
            // Equal runs shorter than minIslandBytes stay MODIFIED; e.g. with minimum 8, a 5-byte
            // equal run between mismatches remains MODIFIED and may join its neighbours on a later
            // merge.
            if (startEqual && runLen >= minIslandBytes) {
                segments.add(new AlignmentSegment(
                    leftStart + i, rightStart + i,
                    runLen, runLen,
                    AlignmentSegmentType.EQUAL));
            } else {
                segments.add(new AlignmentSegment(
                    leftStart + i, rightStart + i,
                    runLen, runLen,
                    AlignmentSegmentType.MODIFIED,
                    confidence));
            }
            i = runEnd;
        }
        return segments;
    }

    /**
     * Attempts tentative local re-anchoring of a MODIFIED segment using
     * a locally-scoped rolling-resync compare with smaller window sizes.
     * Returns refined segments if the local compare reduces MODIFIED bytes
     * by at least {@code tentativeReanchorImprovementRatio}, otherwise the
     * original segment. Refined segments are optimized again with
     * incremented depth.
     */
    private static List<AlignmentSegment> tentativelyReanchor(AlignmentSegment seg,
                                                               IBinaryDataSource left,
                                                               IBinaryDataSource right,
                                                               RollingResyncConfig config,
                                                               int depth) {
        if (seg.leftLength() != seg.rightLength()) {
            return List.of(seg);
        }
        byte[] leftBytes = left.read(seg.leftStart(), (int) seg.leftLength());
        byte[] rightBytes = right.read(seg.rightStart(), (int) seg.rightLength());

        RollingResyncConfig subConfig = config.toBuilder()
            .windowSize(config.tentativeReanchorWindowSize)
            .searchAhead((int) Math.min(seg.leftLength(), config.tentativeReanchorSearchAhead))
            .anchorVerifyBytes(config.tentativeReanchorVerifyBytes)
            .minAnchorConfidence(config.tentativeReanchorMinConfidence)
            .resyncWindowSizes(new int[]{
                config.tentativeReanchorWindowSize,
                Math.max(4, config.tentativeReanchorWindowSize / 2)})
            .anchorSourceOffsets(config.tentativeReanchorSourceOffsets)
            .maxEditRecoveryPrefixBytes((int) seg.leftLength())
            .enableTopologyOptimization(false)
            .minDecompositionLength(32)
            .build();

        RollingResyncBinaryAlignmentEngine subEngine =
            new RollingResyncBinaryAlignmentEngine(
                new MemoryBinaryDataSource(leftBytes),
                new MemoryBinaryDataSource(rightBytes),
                subConfig);
        List<AlignmentSegment> subSegments = subEngine.computeInitialAlignment();

        // Shift sub-engine positions back into the coordinates of the full inputs.
        List<AlignmentSegment> adjusted = new ArrayList<>(subSegments.size());
        for (AlignmentSegment s : subSegments) {
            // Sub-segments without their own confidence inherit that of the segment they replace.
            Double conf = s.confidence() != null ? s.confidence() : seg.confidence();
            adjusted.add(new AlignmentSegment(
                s.leftStart() + seg.leftStart(),
                s.rightStart() + seg.rightStart(),
                s.leftLength(),
                s.rightLength(),
                s.type(),
                conf,
                s.metadata()));
        }

        long originalBytes = seg.leftLength();
        long newModified = totalModifiedBytes(adjusted);
        // Fraction of MODIFIED bytes removed; e.g. 100 bytes reduced to 30 gives 0.7. Length is at
        // least tentativeReanchorMinModified, so the divisor is nonzero when that minimum is
        // positive.
        double improvement = (double) (originalBytes - newModified) / originalBytes;
        if (improvement < config.tentativeReanchorImprovementRatio) {
            return List.of(seg);
        }
        return optimizeTopology(adjusted, left, right, config, depth + 1);
    }

    private static long totalModifiedBytes(List<AlignmentSegment> segments) {
        long total = 0;
        for (AlignmentSegment s : segments) {
            if (s.type() == AlignmentSegmentType.MODIFIED) {
                // Only left lengths are summed, matching the left-length baseline used for the
                // improvement ratio.
                total += s.leftLength();
            }
        }
        return total;
    }
}
