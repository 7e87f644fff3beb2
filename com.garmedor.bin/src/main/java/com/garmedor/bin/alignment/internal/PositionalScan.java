package com.garmedor.bin.alignment.internal;

import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.data.IBinaryDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Streaming positional byte compare for
 * {@link com.garmedor.bin.alignment.RollingResyncBinaryAlignmentEngine}.
 *
 * <p>Compares bytes of the two inputs at corresponding offsets,
 * coalescing runs of EQUAL/MODIFIED. {@link #scanPositionalWhileLowDensity}
 * performs the same compare in window-sized steps and stops before a step
 * whose mismatch density reaches a threshold.
 *
 * <p>Both methods read from the two inputs at matching offsets without
 * attempting cross-input re-anchoring.
 */
public final class PositionalScan {

    private PositionalScan() {
    }

    /**
     * Result of a positional compare scan over a bounded region.
     * {@code leftConsumed}/{@code rightConsumed} equal the byte count
     * scanned; {@code stoppedAtDensity} is true when the density-bounded
     * scan bailed out early. {@code segments} is the coalesced
     * EQUAL/MODIFIED output for the region.
     */
    public static final class PositionalScanResult {
        public final List<AlignmentSegment> segments;
        public final long leftConsumed;
        public final long rightConsumed;
        public final long mismatches;
        public final boolean stoppedAtDensity;

        PositionalScanResult(List<AlignmentSegment> segments,
                              long leftConsumed,
                              long rightConsumed,
                              long mismatches,
                              boolean stoppedAtDensity) {
            this.segments = segments;
            this.leftConsumed = leftConsumed;
            this.rightConsumed = rightConsumed;
            this.mismatches = mismatches;
            this.stoppedAtDensity = stoppedAtDensity;
        }
    }

    /**
     * Compares left and right positionally from the start positions, up to
     * maxLength bytes. Returns EQUAL segments for matching bytes and
     * MODIFIED segments for mismatching bytes; only bytes available on
     * both sides are compared and counted as consumed.
     */
    public static PositionalScanResult scanPositionalRegion(IBinaryDataSource left,
                                                             IBinaryDataSource right,
                                                             long leftStart,
                                                             long rightStart,
                                                             long maxLength,
                                                             int chunkBytes) {
        List<AlignmentSegment> segments = new ArrayList<>();
        AlignmentSegmentType runType = null;
        long runStartLeft = leftStart;
        long runStartRight = rightStart;
        long runLength = 0;
        long mismatches = 0;
        long consumed = 0;

        for (long offset = 0; offset < maxLength; offset += chunkBytes) {
            // The last chunk is shortened so no more than maxLength bytes are requested.
            int chunkLen = (int) Math.min(chunkBytes, maxLength - offset);

            byte[] leftChunk = left.read(leftStart + offset, chunkLen);
            byte[] rightChunk = right.read(rightStart + offset, chunkLen);
            // Only bytes present on both sides are compared; a short read ends the region's useful
            // content but the loop keeps trying later offsets.
            int actualLen = Math.min(leftChunk.length, rightChunk.length);

            for (int i = 0; i < actualLen; i++) {
                AlignmentSegmentType byteType = (leftChunk[i] == rightChunk[i])
                    ? AlignmentSegmentType.EQUAL
                    : AlignmentSegmentType.MODIFIED;

                if (byteType == AlignmentSegmentType.MODIFIED) {
                    mismatches++;
                }

                // The first byte never matches the null runType, so it always starts a new run
                // without emitting an empty segment.
                if (byteType == runType) {
                    runLength++;
                } else {
                    if (runType != null && runLength > 0) {
                        segments.add(new AlignmentSegment(
                            runStartLeft, runStartRight,
                            runLength, runLength,
                            runType));
                    }
                    runType = byteType;
                    // Run starts are absolute positions, combining the region start, chunk offset
                    // and index within the chunk.
                    runStartLeft = leftStart + offset + i;
                    runStartRight = rightStart + offset + i;
                    runLength = 1;
                }
            }
            consumed += actualLen;
        }

        if (runType != null && runLength > 0) {
            segments.add(new AlignmentSegment(
                runStartLeft, runStartRight,
                runLength, runLength,
                runType));
        }

        // Left and right consumed are always equal because the compare is strictly positional.
        return new PositionalScanResult(segments, consumed, consumed, mismatches, false);
    }

    /**
     * Computes mismatch density as mismatches / length.
     */
    public static double mismatchDensity(long mismatches, long length) {
        // Empty length reports density 0 rather than dividing by zero.
        return length > 0 ? (double) mismatches / length : 0.0;
    }

    /**
     * Scans with density checking. Steps through the positional compare
     * in windows of windowSize and checks the density of each step after
     * scanning it. Stops (returns a result with stoppedAtDensity=true)
     * without including a step whose density reaches threshold.
     */
    public static PositionalScanResult scanPositionalWhileLowDensity(IBinaryDataSource left,
                                                                       IBinaryDataSource right,
                                                                       long leftStart,
                                                                       long rightStart,
                                                                       long maxLength,
                                                                       int chunkBytes,
                                                                       int windowSize,
                                                                       double threshold) {
        List<AlignmentSegment> segments = new ArrayList<>();
        long leftConsumed = 0;
        long rightConsumed = 0;
        long totalMismatches = 0;
        boolean stoppedAtDensity = false;

        while (leftConsumed < maxLength) {
            long remaining = maxLength - leftConsumed;
            // Each step covers at most one window, so density is judged per window, not over the
            // whole scan.
            long step = Math.min(windowSize, remaining);
            if (step <= 0) {
                break;
            }

            PositionalScanResult stepScan = scanPositionalRegion(
                left, right,
                leftStart + leftConsumed,
                rightStart + rightConsumed,
                step, chunkBytes);

            // Nothing comparable was left at this position, so the scan ends without marking a
            // density stop.
            if (stepScan.leftConsumed == 0) {
                break;
            }

            double stepDensity = mismatchDensity(stepScan.mismatches, stepScan.leftConsumed);
            // The failing step's segments and mismatches are discarded, so consumed counts stop at
            // the last accepted step.
            if (stepDensity >= threshold) {
                stoppedAtDensity = true;
                break;
            }

            segments.addAll(stepScan.segments);
            leftConsumed += stepScan.leftConsumed;
            rightConsumed += stepScan.rightConsumed;
            totalMismatches += stepScan.mismatches;
        }

        return new PositionalScanResult(segments, leftConsumed, rightConsumed, totalMismatches, stoppedAtDensity);
    }
}
