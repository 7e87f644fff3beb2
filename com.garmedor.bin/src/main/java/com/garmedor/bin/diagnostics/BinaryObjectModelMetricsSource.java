/*
 * Counts a binary comparison document's alignment segments by type and writes the tallies into a
 * metrics builder. It keeps no state, so a single shared instance serves every caller.
 */
package com.garmedor.bin.diagnostics;

import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.internal.BinDeltaDoc;
import com.garmedor.diagnostics.IObjectModelMetricsSource;
import com.garmedor.diagnostics.ObjectModelMetrics;
import com.garmedor.interfaces.IDeltaDoc;

import java.util.List;

/** Fills {@link ObjectModelMetrics} binary segment counters from a {@link BinDeltaDoc}'s alignment segments. */
public final class BinaryObjectModelMetricsSource implements IObjectModelMetricsSource {
	public static final BinaryObjectModelMetricsSource INSTANCE = new BinaryObjectModelMetricsSource();

	private BinaryObjectModelMetricsSource() {}

	@Override
	public void collect(IDeltaDoc doc, ObjectModelMetrics.Builder builder) {
		// Other document kinds leave the builder untouched, as does a null or empty segment list
		// below.
		if (!(doc instanceof BinDeltaDoc)) {
			return;
		}

		BinDeltaDoc binDoc = (BinDeltaDoc) doc;
		List<AlignmentSegment> segments = binDoc.alignmentSegments();
		if (segments == null || segments.isEmpty()) {
			return;
		}

		long total = 0;
		long equal = 0;
		long modified = 0;
		long insert = 0;
		long delete = 0;
		long realigned = 0;

		for (AlignmentSegment seg : segments) {
			total++;

			AlignmentSegmentType type = seg.type();
			// A type outside the five listed cases is still counted in total, so total can exceed
			// the sum of the five counters. For example, EQUAL, INSERT, EQUAL gives total 3, equal
			// 2, insert 1 and 0 for the rest.
			switch (type) {
				case EQUAL:
					equal++;
					break;
				case MODIFIED:
					modified++;
					break;
				case INSERT:
					insert++;
					break;
				case DELETE:
					delete++;
					break;
				case REALIGNED:
					realigned++;
					break;
				default:
					break;
			}
		}

		builder.binarySegmentCount(total);
		builder.binaryEqualCount(equal);
		builder.binaryModifiedCount(modified);
		builder.binaryInsertCount(insert);
		builder.binaryDeleteCount(delete);
		builder.binaryRealignedCount(realigned);
	}
}
