package com.garmedor.bin.alignment;

import com.garmedor.bin.data.IBinaryDataSource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Positional alignment strategy: compares bytes at the same offset in both sources.
 * <p>
 * For the overlap region (0 to min size), produces EQUAL or MODIFIED runs based on byte
 * comparison. For trailing regions beyond the overlap, emits INSERT or DELETE segments
 * as appropriate.
 * <p>
 * Source sizes are fetched lazily on first use. Byte comparison and segment generation
 * happen in {@link #computeInitialAlignment(IProgressMonitor)} and, for a viewport,
 * in {@link #refineAlignment(long, long, IProgressMonitor)}.
 */
public final class PositionalBinaryAlignmentEngine implements IBinaryAlignmentEngine {

    /**
     * Bytes read from each source per step of the scan loop, and the cancellation-check interval.
     */
    private static final int DEFAULT_CHUNK_BYTES = 65536;

    private final IBinaryDataSource left;
    private final IBinaryDataSource right;
    private final int chunkBytes;
    /**
     * -1 marks an unread size; sizesResolved, not the sign, controls whether sizes are fetched.
     */
    private long leftSize = -1L;
    private long rightSize = -1L;
    private boolean sizesResolved;
    /** Cached initial alignment segments; populated on first compute. */
    private List<AlignmentSegment> cached;

    public PositionalBinaryAlignmentEngine(IBinaryDataSource left, IBinaryDataSource right) {
        this(left, right, DEFAULT_CHUNK_BYTES);
    }

    public PositionalBinaryAlignmentEngine(IBinaryDataSource left, IBinaryDataSource right, int chunkBytes) {
        this.left = left;
        this.right = right;
        this.chunkBytes = chunkBytes;
    }

    @Override
    public List<AlignmentSegment> computeInitialAlignment(IProgressMonitor monitor) {
        resolveSizes();
        // Only offsets present in both sources are compared byte by byte.
        long overlap = Math.min(leftSize, rightSize);
        List<AlignmentSegment> segments = new ArrayList<>();

        if (overlap > 0) {
            segments.addAll(scanRange(0, overlap, monitor));
        }

        // Trailing divergence: emit DELETE for extra left bytes and INSERT for extra
        // right bytes.
        if (leftSize > overlap) {
            // DELETE sits at the right end of the right source, so it has zero width there.
            segments.add(new AlignmentSegment(overlap, rightSize,
                    leftSize - overlap, 0L, AlignmentSegmentType.DELETE));
        }
        if (rightSize > overlap) {
            // INSERT is placed at the left end of the left source, where the clipping utility
            // treats it as zero-width.
            segments.add(new AlignmentSegment(leftSize, overlap,
                    0L, rightSize - overlap, AlignmentSegmentType.INSERT));
        }

        // Stored so refineAlignment reuses these tail segments.
        cached = segments;
        return segments;
    }

    @Override
    public List<AlignmentSegment> refineAlignment(long viewportStart, long viewportEnd, IProgressMonitor monitor) {
        resolveSizes();
        long overlap = Math.min(leftSize, rightSize);
        long clampedStart = Math.max(0, viewportStart);
        // Byte comparison stays within the overlap; offsets beyond it are handled only through the
        // tail segments.
        long clampedEnd = Math.min(overlap, viewportEnd);
        List<AlignmentSegment> segments = new ArrayList<>();

        if (clampedEnd > clampedStart) {
            segments.addAll(scanRange(clampedStart, clampedEnd - clampedStart, monitor));
        }

        // When the viewport reaches past the overlap, add the INSERT/DELETE tail
        // segments clipped to the viewport.
        if (viewportEnd > overlap) {
            // Without a prior initial alignment, tails are rebuilt from sizes, giving the same
            // DELETE and INSERT segments.
            List<AlignmentSegment> base = cached != null ? cached : tailSegmentsOnly(leftSize, rightSize);
            List<AlignmentSegment> tailsOnly = new ArrayList<>();
            for (AlignmentSegment s : base) {
                if (s.type() == AlignmentSegmentType.INSERT || s.type() == AlignmentSegmentType.DELETE) {
                    tailsOnly.add(s);
                }
            }
            segments.addAll(AlignmentSegmentUtils.clipSegmentsToLeftViewport(
                    tailsOnly, Math.max(overlap, viewportStart), viewportEnd));
        }

        return segments;
    }

    // Internal

    /** Lazily fetch left and right source sizes. */
    private void resolveSizes() {
        // Sizes are fetched once; later changes to the sources are not seen by this engine.
        if (!sizesResolved) {
            leftSize = left.size();
            rightSize = right.size();
            sizesResolved = true;
        }
    }

    /** Produce INSERT/DELETE segments for the trailing divergence alone. */
    private List<AlignmentSegment> tailSegmentsOnly(long leftSize, long rightSize) {
        long overlap = Math.min(leftSize, rightSize);
        List<AlignmentSegment> tails = new ArrayList<>();
        if (leftSize > overlap) {
            tails.add(new AlignmentSegment(overlap, rightSize, leftSize - overlap, 0L,
                    AlignmentSegmentType.DELETE));
        }
        if (rightSize > overlap) {
            tails.add(new AlignmentSegment(leftSize, overlap, 0L, rightSize - overlap,
                    AlignmentSegmentType.INSERT));
        }
        return tails;
    }

    private List<AlignmentSegment> scanRange(long start, long length, IProgressMonitor monitor) {
        List<AlignmentSegment> segments = new ArrayList<>();
        AlignmentSegmentType runType = null;
        long runStart = start;
        long runLength = 0;

        for (long offset = 0; offset < length; offset += chunkBytes) {
            checkCanceled(monitor);
            // The cast is safe because the value never exceeds chunkBytes, an int.
            int chunkLen = (int) Math.min(chunkBytes, length - offset);
            byte[] leftChunk = left.read(start + offset, chunkLen);
            byte[] rightChunk = right.read(start + offset, chunkLen);
            // Use the shorter length to avoid ArrayIndexOutOfBounds when one source
            // returns fewer bytes than requested (e.g., near a source's own EOF).
            int actualLen = Math.min(leftChunk.length, rightChunk.length);

            for (int i = 0; i < actualLen; i++) {
                AlignmentSegmentType byteType = leftChunk[i] == rightChunk[i]
                        ? AlignmentSegmentType.EQUAL
                        : AlignmentSegmentType.MODIFIED;

                // Runs continue across chunk boundaries, so a change at a boundary does not split
                // a segment.
                if (byteType == runType) {
                    runLength++;
                    continue;
                }

                if (runType != null) {
                    // Positional matching keeps left and right offsets and lengths identical.
                    segments.add(new AlignmentSegment(runStart, runStart, runLength, runLength, runType));
                }

                runType = byteType;
                runStart = start + offset + i;
                runLength = 1;
            }
        }

        // An empty range never starts a run, so no segment is produced for it.
        if (runType != null && runLength > 0) {
            segments.add(new AlignmentSegment(runStart, runStart, runLength, runLength, runType));
        }

        return segments;
    }

    /**
     * Check monitor for cancellation and throw if requested.
     *
     * @param monitor the progress monitor (may be null)
     * @throws OperationCanceledException if cancellation is requested
     */
    private static void checkCanceled(IProgressMonitor monitor) {
        if (monitor != null && monitor.isCanceled()) {
            // Checked once per chunk, so cancellation takes effect only between chunk reads.
            throw new OperationCanceledException();
        }
    }
}
