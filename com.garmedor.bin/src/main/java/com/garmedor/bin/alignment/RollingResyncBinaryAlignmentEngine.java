/*
 * Aligns two binary sources into a list of segments by walking both from offset zero with one
 * cursor per side. Each step probes a window at equal offsets. When the mismatch density is low
 * enough, positional matching is extended chunk by chunk. Otherwise the engine tries an anchor
 * resync, then edit recovery, and last a fixed-length positional scan. Sizes are read from the
 * sources once per engine, and the merged, topology-optimized result is cached so that
 * refineAlignment can clip it to a left-side viewport without realigning.
 */
package com.garmedor.bin.alignment;

import com.garmedor.bin.alignment.internal.AnchorCandidate;
import com.garmedor.bin.alignment.internal.AnchorCandidate.ResyncCandidate;
import com.garmedor.bin.alignment.internal.EditRecovery;
import com.garmedor.bin.alignment.internal.EditRecovery.EditRecoveryCandidate;
import com.garmedor.bin.alignment.internal.PositionalScan;
import com.garmedor.bin.alignment.internal.PositionalScan.PositionalScanResult;
import com.garmedor.bin.alignment.internal.TopologyOptimization;
import com.garmedor.bin.data.IBinaryDataSource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public final class RollingResyncBinaryAlignmentEngine implements IBinaryAlignmentEngine {

    private final IBinaryDataSource left;
    private final IBinaryDataSource right;
    private final RollingResyncConfig config;
    /**
     * Both sizes stay -1 until resolveSizes runs, so alignment must never be started before it.
     */
    private long leftSize = -1L;
    private long rightSize = -1L;
    /**
     * Guards resolveSizes so that each source's size() is called at most once per engine instance.
     */
    private boolean sizesResolved;
    /**
     * Null until the first computeInitialAlignment; every later call to that method recomputes the
     * alignment and replaces this list.
     */
    private List<AlignmentSegment> cached;

    public RollingResyncBinaryAlignmentEngine(IBinaryDataSource left, IBinaryDataSource right) {
        this(left, right, RollingResyncConfig.defaults());
    }

    public RollingResyncBinaryAlignmentEngine(IBinaryDataSource left, IBinaryDataSource right,
            RollingResyncConfig config) {
        this.left = left;
        this.right = right;
        this.config = config;
    }

    @Override
    public List<AlignmentSegment> computeInitialAlignment(IProgressMonitor monitor) {
        // If this call were skipped, both sizes would be -1 and the loop would not run, giving an
        // empty alignment.
        resolveSizes();
        List<AlignmentSegment> segments = alignStreams(leftSize, rightSize, monitor);
        cached = segments;
        return segments;
    }

    @Override
    public List<AlignmentSegment> refineAlignment(long viewportStart, long viewportEnd, IProgressMonitor monitor) {
        // The first refine call with no cache pays for a full alignment; later calls only clip the
        // cached list.
        List<AlignmentSegment> base = cached != null ? cached : computeInitialAlignment(monitor);
        return AlignmentSegmentUtils.clipSegmentsToLeftViewport(base, viewportStart, viewportEnd);
    }

    /**
     * Result of one sub-step: the segments it produced and the left and right cursors just past
     * them, which the main loop adopts.
     */
    private static final class Advance {
        final List<AlignmentSegment> segments;
        final long leftPos;
        final long rightPos;

        Advance(List<AlignmentSegment> segments, long leftPos, long rightPos) {
            this.segments = segments;
            this.leftPos = leftPos;
            this.rightPos = rightPos;
        }
    }

    private List<AlignmentSegment> alignStreams(long leftSize, long rightSize, IProgressMonitor monitor) {
        List<AlignmentSegment> segments = new ArrayList<>();
        long leftPos = 0;
        long rightPos = 0;

        // Runs until both cursors reach their ends; the two tail branches below close off
        // whichever side still has bytes.
        while (leftPos < leftSize || rightPos < rightSize) {
            checkCanceled(monitor);

            if (leftPos >= leftSize) {
                // Example: leftSize 100, rightSize 130, cursors at 100 and 110 gives an INSERT at
                // (100, 110) with right length 20.
                segments.add(new AlignmentSegment(leftPos, rightPos, 0, rightSize - rightPos,
                        AlignmentSegmentType.INSERT));
                break;
            }
            if (rightPos >= rightSize) {
                segments.add(new AlignmentSegment(leftPos, rightPos, leftSize - leftPos, 0,
                        AlignmentSegmentType.DELETE));
                break;
            }

            long overlapLeft = leftSize - leftPos;
            long overlapRight = rightSize - rightPos;
            // Example: windowSize 64 with 10 bytes left on one side and 500 on the other gives
            // probeLen 10.
            long probeLen = Math.min(Math.min(overlapLeft, overlapRight), config.windowSize);

            PositionalScanResult probe = PositionalScan.scanPositionalRegion(left, right, leftPos, rightPos, probeLen,
                    config.chunkBytes);
            double density = PositionalScan.mismatchDensity(probe.mismatches, probeLen);

            // Both cursors are inside their streams here, so probeLen is 0 only when windowSize is
            // zero or negative; that case skips extension.
            if (density < config.mismatchThreshold && probeLen > 0) {
                Advance extended = extendPositionalWhileAligned(leftPos, rightPos, leftSize, rightSize);
                segments.addAll(extended.segments);
                leftPos = extended.leftPos;
                rightPos = extended.rightPos;
                continue;
            }

            // Only reached when the probe looked misaligned; a null result means neither anchor
            // resync nor edit recovery found a match.
            Advance resync = tryResync(leftPos, rightPos, leftSize, rightSize);
            if (resync != null) {
                segments.addAll(resync.segments);
                leftPos = resync.leftPos;
                rightPos = resync.rightPos;
                continue;
            }

            // Last resort: both cursors advance by the same probe length and the scan's segments
            // are kept as they are; a nonpositive length ends the loop so it cannot spin.
            long fallbackLen = Math.min(Math.min(overlapLeft, overlapRight), config.windowSize);
            if (fallbackLen <= 0) {
                break;
            }
            PositionalScanResult fallback = PositionalScan.scanPositionalRegion(left, right, leftPos, rightPos,
                    fallbackLen, config.chunkBytes);
            segments.addAll(fallback.segments);
            leftPos += fallbackLen;
            rightPos += fallbackLen;
        }

        // Merging comes before topology optimization, so the optimizer sees the fewest, longest
        // segments.
        List<AlignmentSegment> merged = AlignmentSegmentUtils.mergeContiguousSegments(segments);
        return TopologyOptimization.optimizeTopology(merged, left, right, config);
    }

    /**
     * Match equal-offset bytes until the mismatch density reaches
     * {@link RollingResyncConfig#mismatchThreshold}, then stop.
     */
    private Advance extendPositionalWhileAligned(long leftPos, long rightPos, long leftSize, long rightSize) {
        List<AlignmentSegment> segments = new ArrayList<>();
        int maxChunk = config.chunkBytes;

        while (leftPos < leftSize && rightPos < rightSize) {
            // Each scan covers at most chunkBytes, and the two cursors may advance by different
            // amounts depending on the scan's consumed counts.
            long remaining = Math.min(Math.min(leftSize - leftPos, rightSize - rightPos), maxChunk);
            PositionalScanResult scan = PositionalScan.scanPositionalWhileLowDensity(left, right, leftPos, rightPos,
                    remaining, config.chunkBytes, config.windowSize, config.mismatchThreshold);
            // A scan that consumes no left bytes ends extension, keeping the cursors where they
            // were.
            if (scan.leftConsumed == 0) {
                break;
            }
            segments.addAll(scan.segments);
            leftPos += scan.leftConsumed;
            rightPos += scan.rightConsumed;
            if (scan.stoppedAtDensity) {
                break;
            }
        }
        return new Advance(segments, leftPos, rightPos);
    }

    private Advance tryResync(long leftPos, long rightPos, long leftSize, long rightSize) {
        // Window sizes come largest first, so a longer anchor is preferred over a shorter one at
        // every resync.
        int[] windowSizes = effectiveWindowSizes(leftSize - leftPos, rightSize - rightPos);

        for (int windowSize : windowSizes) {
            ResyncCandidate c = AnchorCandidate.selectBestResyncCandidate(left, right, leftPos, rightPos, leftSize,
                    rightSize, config, windowSize);
            if (c != null) {
                // An INSERT gap opens on the right stream and a DELETE gap on the left, so the gap
                // start comes from the matching side.
                long gapStartPos = c.gapType == AlignmentSegmentType.INSERT ? c.gapStartRight : c.gapStartLeft;
                return buildResyncSegments(c.anchorLeft, c.anchorRight, gapStartPos, leftSize, rightSize, c.gapType,
                        c.windowSize, c.confidence);
            }
        }

        // Edit recovery runs only after every window size failed anchor resync, and only if
        // anchorSourceOffsets is non-empty.
        if (config.anchorSourceOffsets.length > 0) {
            for (int windowSize : windowSizes) {
                EditRecoveryCandidate c = EditRecovery.selectBestEditRecovery(left, right, leftPos, rightPos, leftSize,
                        rightSize, config, windowSize);
                if (c != null) {
                    return buildEditRecoverySegments(c, leftPos, rightPos, leftSize, rightSize);
                }
            }
        }
        return null;
    }

    /**
     * Keeps the positive configured sizes that fit in the smaller remainder, sorted descending.
     * Example: defaults {64,32,16,8,4} with 20 and 50 bytes left give [16,8,4]. With 3 bytes left
     * nothing fits, so [3] is returned. With nothing left on either side, the result is empty.
     */
    private int[] effectiveWindowSizes(long remainingLeft, long remainingRight) {
        long maxAvailable = Math.min(remainingLeft, remainingRight);
        if (maxAvailable <= 0) {
            return new int[0];
        }
        // An empty resyncWindowSizes falls back to the single windowSize.
        int[] configured = config.resyncWindowSizes.length > 0 ? config.resyncWindowSizes
                : new int[] { config.windowSize };
        List<Integer> sizes = new ArrayList<>();
        for (int ws : configured) {
            if (ws <= 0) {
                continue;
            }
            if (ws <= maxAvailable) {
                sizes.add(ws);
            }
        }
        sizes.sort((a, b) -> Integer.compare(b, a));
        if (sizes.isEmpty()) {
            return new int[] { (int) maxAvailable };
        }
        int[] result = new int[sizes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = sizes.get(i);
        }
        return result;
    }

    /**
     * Splits the edited prefix into a MODIFIED run of the common length plus the surplus on one
     * side. Example: prefixes of 10 left and 6 right at (L, R) give MODIFIED 6 at (L, R) and
     * DELETE 4 at (L+6, R+6). The anchor window is then marked REALIGNED and extension continues
     * after it.
     */
    private Advance buildEditRecoverySegments(EditRecoveryCandidate c, long leftPos, long rightPos, long leftSize,
            long rightSize) {
        List<AlignmentSegment> segments = new ArrayList<>();
        int leftPrefixBytes = c.leftPrefixBytes;
        int rightPrefixBytes = c.rightPrefixBytes;
        long anchorLeft = c.anchorLeft;
        long anchorRight = c.anchorRight;
        int windowSize = c.windowSize;
        Double confidence = c.confidence;

        int modifiedLen = Math.min(leftPrefixBytes, rightPrefixBytes);
        if (modifiedLen > 0) {
            segments.add(new AlignmentSegment(leftPos, rightPos, modifiedLen, modifiedLen, AlignmentSegmentType.MODIFIED,
                    confidence));
        }
        if (leftPrefixBytes > modifiedLen) {
            int deleteLen = leftPrefixBytes - modifiedLen;
            segments.add(new AlignmentSegment(leftPos + modifiedLen, rightPos + modifiedLen, deleteLen, 0,
                    AlignmentSegmentType.DELETE, confidence));
        }
        if (rightPrefixBytes > modifiedLen) {
            int insertLen = rightPrefixBytes - modifiedLen;
            // The insert starts after the whole left prefix, which equals L+modifiedLen here
            // because the left has no surplus in this branch.
            segments.add(new AlignmentSegment(leftPos + leftPrefixBytes, rightPos + modifiedLen, 0, insertLen,
                    AlignmentSegmentType.INSERT, confidence));
        }

        segments.add(new AlignmentSegment(anchorLeft, anchorRight, windowSize, windowSize,
                AlignmentSegmentType.REALIGNED, confidence));

        long newLeftPos = anchorLeft + windowSize;
        long newRightPos = anchorRight + windowSize;

        Advance extended = extendPositionalWhileAligned(newLeftPos, newRightPos, leftSize, rightSize);
        segments.addAll(extended.segments);
        return new Advance(segments, extended.leftPos, extended.rightPos);
    }

    /**
     * Emits a gap segment only when the anchor lies strictly beyond the gap start on its side.
     * Example: INSERT, gapStartPos 100, anchorRight 140 gives an INSERT of 40 right bytes at
     * (anchorLeft, 100). The anchor window follows as REALIGNED, then positional extension.
     */
    private Advance buildResyncSegments(long anchorLeft, long anchorRight, long gapStartPos, long leftSize,
            long rightSize, AlignmentSegmentType gapType, int windowSize, double confidence) {
        List<AlignmentSegment> segments = new ArrayList<>();
        Double conf = confidence;

        if (gapType == AlignmentSegmentType.INSERT && anchorRight > gapStartPos) {
            segments.add(new AlignmentSegment(anchorLeft, gapStartPos, 0, anchorRight - gapStartPos,
                    AlignmentSegmentType.INSERT, conf));
        }
        if (gapType == AlignmentSegmentType.DELETE && anchorLeft > gapStartPos) {
            segments.add(new AlignmentSegment(gapStartPos, anchorRight, anchorLeft - gapStartPos, 0,
                    AlignmentSegmentType.DELETE, conf));
        }

        segments.add(new AlignmentSegment(anchorLeft, anchorRight, windowSize, windowSize,
                AlignmentSegmentType.REALIGNED, conf));

        long leftPos = anchorLeft + windowSize;
        long rightPos = anchorRight + windowSize;

        Advance extended = extendPositionalWhileAligned(leftPos, rightPos, leftSize, rightSize);
        segments.addAll(extended.segments);
        return new Advance(segments, extended.leftPos, extended.rightPos);
    }

    private void resolveSizes() {
        if (!sizesResolved) {
            leftSize = left.size();
            rightSize = right.size();
            sizesResolved = true;
        }
    }

    /**
     * A null monitor disables cancellation; the check runs once per iteration of the main loop,
     * not inside sub-steps.
     */
    private static void checkCanceled(IProgressMonitor monitor) {
        if (monitor != null && monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    }
}
