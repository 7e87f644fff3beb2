package com.garmedor.bin.viewer;

import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.data.IBinaryDataSource;
import com.garmedor.bin.projection.SegmentVirtualProjectionLayer;

import java.util.List;

public interface IBinViewer {
	void setInput(IBinaryDataSource dataSource);
	void setInput(IBinaryDataSource dataSource, List<AlignmentSegment> initialSegments);
	void revealOffset(long offset);
	void selectOffset(long offset);
	long getCaretOffset();

	/**
	 * Binds the viewer to a segment projection layer. Does nothing by default.
	 */
	default void setProjectionLayer(SegmentVirtualProjectionLayer projectionLayer) {
	}
}
