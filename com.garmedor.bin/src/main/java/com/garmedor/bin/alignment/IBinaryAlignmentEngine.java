package com.garmedor.bin.alignment;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Engine for binary data alignment.
 * <p>
 * Implementations compare two data sources and describe the result as a list of
 * EQUAL, MODIFIED, INSERT, DELETE and REALIGNED segments.
 * <p>
 * Implementations accept an optional {@link IProgressMonitor} to report progress
 * and respond to cancellation requests.
 *
 * @see AlignmentSegment
 */
public interface IBinaryAlignmentEngine {

    /**
     * Perform the initial alignment.
     *
     * @param monitor optional progress monitor to report progress and allow cancellation;
     *                may be {@code null} to run without monitoring
     * @return list of alignment segments covering both sources; empty list if no data
     */
    List<AlignmentSegment> computeInitialAlignment(IProgressMonitor monitor);

    /**
     * Compute the alignment for the given viewport of the left source.
     *
     * @param viewportStart start of the visible viewport (left source offset)
     * @param viewportEnd end of the visible viewport (left source offset, exclusive)
     * @param monitor optional progress monitor to report progress and allow cancellation;
     *                may be {@code null} to run without monitoring
     * @return list of alignment segments computed for the viewport
     */
    List<AlignmentSegment> refineAlignment(
            long viewportStart,
            long viewportEnd,
            IProgressMonitor monitor);

    // No-monitor convenience overloads

    /**
     * Convenience overload with no progress monitor.
     *
     * @see #computeInitialAlignment(IProgressMonitor)
     */
    default List<AlignmentSegment> computeInitialAlignment() {
        // A null monitor means the call cannot be cancelled and reports no progress.
        return computeInitialAlignment(null);
    }

    /**
     * Convenience overload with no progress monitor.
     *
     * @see #refineAlignment(long, long, IProgressMonitor)
     */
    default List<AlignmentSegment> refineAlignment(long viewportStart, long viewportEnd) {
        // Passes a null monitor, as the three-argument form allows.
        return refineAlignment(viewportStart, viewportEnd, null);
    }
}
