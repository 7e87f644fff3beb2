/*
 * Keeps the ordered list of changed alignment segments (MODIFIED, INSERT, DELETE) and a selected
 * index into it, for stepping through differences. setSegments rebuilds the list from alignment
 * segments and counts virtual rows the same way SegmentVirtualProjectionLayer does, so each Diff's
 * startRow matches a row in the aligned view. Stepping, direct jumps, row sync and offset lookups
 * all move the shared `current` index. Every one of these moves notifies listeners only when the
 * index actually changes.
 */
package com.garmedor.bin.navigation;

import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.projection.SegmentVirtualProjectionLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 二进制 diff 导航模型：维护所有 diff 对齐块（MODIFIED/INSERT/DELETE）、当前 diff 索引，
 * 并支持按虚拟行 / 文件偏移 / 遍历定位当前 diff。
 *
 * 不带任何 JavaFX 依赖；变更通知采用简单的 Runnable 监听器。
 *
 * <p>线程模型：模型本身非线程安全。所有修改（{@link #setSegments}、{@link #nextDiff}、
 * {@link #previousDiff}、{@link #gotoDiff}、{@link #syncToVirtualRow} 和
 * {@link #gotoOffset}）应在同一线程执行。监听器列表为 CopyOnWriteArrayList。</p>
 */
public final class BinaryNavigationModel {

    /**
     * One navigable difference. ordinal equals its position in the diffs list; startRow and
     * rowCount are in virtual rows; offsets and lengths are copied from the segment.
     */
    public record Diff(
            int ordinal,
            long startRow,
            long rowCount,
            long leftStart,
            long rightStart,
            long leftLength,
            long rightLength,
            AlignmentSegmentType type) {
    }

    /**
     * Starts empty and is replaced as a whole by setSegments; diffs() hands out this unmodifiable
     * list directly.
     */
    private List<Diff> diffs = Collections.emptyList();
    /**
     * -1 means nothing is selected; any other value is a valid index into diffs.
     */
    private int current = -1;

    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

    /**
     * 用新的对齐段替换当前 diff 列表。仅 INSERT/DELETE/MODIFIED 视为一处跳转点，其余类型跳过。
     * 已选索引被夹紧到新列表范围内；列表为空或之前未选时为 -1。不触发变更通知。
     */
    public void setSegments(List<AlignmentSegment> segments, int bytesPerRow) {
        List<Diff> built = new ArrayList<>();
        if (segments != null) {
            long row = 0;
            for (AlignmentSegment seg : segments) {
                long count = SegmentVirtualProjectionLayer.segmentVirtualRowCount(seg, bytesPerRow);
                AlignmentSegmentType type = seg.type();
                if (count > 0
                        && (type == AlignmentSegmentType.MODIFIED
                                || type == AlignmentSegmentType.INSERT
                                || type == AlignmentSegmentType.DELETE)) {
                    // Using built.size() makes ordinal equal the list index, so ordinals returned
                    // by the lookups below can be stored in current directly.
                    built.add(new Diff(built.size(), row, count,
                            seg.leftStart(), seg.rightStart(),
                            seg.leftLength(), seg.rightLength(), type));
                }
                // Advances for every segment, unchanged ones included, so later startRow values
                // stay aligned with the full virtual row space.
                row += count;
            }
        }
        this.diffs = Collections.unmodifiableList(built);
        int size = diffs.size();
        if (size == 0) {
            current = -1;
        } else if (current < 0) {
            current = -1;
        } else {
            // Clamps a stale selection, e.g. index 5 with a new list of 3 diffs becomes 2.
            current = Math.min(current, size - 1);
        }
    }

    public int totalDiffCount() {
        return diffs.size();
    }

    public int currentDiffIndex() {
        return current;
    }

    public List<Diff> diffs() {
        return diffs;
    }

    public Diff current() {
        if (current >= 0 && current < diffs.size()) {
            return diffs.get(current);
        }
        return null;
    }

    public boolean hasNext() {
        if (diffs.isEmpty()) return false;
        // With nothing selected there is a next step, because nextDiff then picks the first diff.
        if (current == -1) return true;
        return current < diffs.size() - 1;
    }

    public boolean hasPrevious() {
        if (diffs.isEmpty()) return false;
        if (current == -1) return false;
        return current > 0;
    }

    /**
     * 跳到下一个 diff。如果当前未选任何 diff 且列表非空，则选第一个。
     * 返回新选中的 Diff；空列表返回 null。
     */
    public Diff nextDiff() {
        if (diffs.isEmpty()) return null;
        int oldCurrent = current;
        if (current == -1) {
            current = 0;
        } else {
            // At the last diff the index stays put, so the same diff is returned and no listener
            // fires.
            current = Math.min(current + 1, diffs.size() - 1);
        }
        if (current != oldCurrent) {
            fireChanged();
        }
        return diffs.get(current);
    }

    /** 对称 API；空列表返回 null，未选时返回第一个。 */
    public Diff previousDiff() {
        if (diffs.isEmpty()) return null;
        int oldCurrent = current;
        // From -1 this gives max(0, -2) = 0, selecting the first diff and firing because the index
        // changed.
        current = Math.max(0, current - 1);
        if (current != oldCurrent) {
            fireChanged();
        }
        return diffs.get(current);
    }

    /** 直接跳到指定索引（自动夹紧 [0, total-1]）。 */
    public Diff gotoDiff(int index) {
        if (diffs.isEmpty()) return null;
        int oldCurrent = current;
        // Clamps both ways: with 4 diffs, gotoDiff(-3) selects 0 and gotoDiff(99) selects 3.
        current = Math.max(0, Math.min(index, diffs.size() - 1));
        if (current != oldCurrent) {
            fireChanged();
        }
        return diffs.get(current);
    }

    /**
     * 根据虚拟行找到对应 diff 索引：包含该行的 diff，否则为起始在该行之前的最后一处。
     * 无 diff 返回 -1。
     */
    public int indexForVirtualRow(long row) {
        if (diffs.isEmpty()) return -1;
        // Example with diffs at rows [2,4) and [10,11): row 3 returns 0, row 7 returns 0, row 12
        // returns 1, row 1 returns -1.
        int lastAtOrBefore = -1;
        for (Diff d : diffs) {
            if (row >= d.startRow() && row < d.startRow() + d.rowCount()) {
                return d.ordinal();
            }
            if (d.startRow() <= row) {
                lastAtOrBefore = d.ordinal();
            }
        }
        return lastAtOrBefore;
    }

    /**
     * 同步当前 diff 索引到指定虚拟行对应的位置。返回是否真的变更了索引。
     */
    public boolean syncToVirtualRow(long row) {
        int idx = indexForVirtualRow(row);
        // idx may be -1 when the row lies before every diff, which clears the selection and still
        // notifies.
        if (idx == current) return false;
        current = idx;
        fireChanged();
        return true;
    }

    /**
     * 根据指定的文件偏移与侧别（true=右侧，false=左侧）找到对应 diff（包含该偏移或在
     * 该偏移之前的最后一处），更新 current，返回 Diff。找不到返回 null。
     */
    public Diff gotoOffset(long offset, boolean rightSide) {
        if (diffs.isEmpty()) return null;
        int chosen = -1;
        for (Diff d : diffs) {
            long start = rightSide ? d.rightStart() : d.leftStart();
            long len = rightSide ? d.rightLength() : d.leftLength();
            // A diff with no bytes on this side cannot contain the offset, but its start still
            // counts below. E.g. right offset 50 with diffs spanning right bytes [10,20) and
            // [40,60) selects the second diff.
            if (len > 0 && offset >= start && offset < start + len) {
                chosen = d.ordinal();
                break;
            }
            if (start <= offset) {
                chosen = d.ordinal();
            }
        }
        // The offset lies before every diff start on this side; the selection is left unchanged.
        if (chosen < 0) return null;
        int oldCurrent = current;
        current = chosen;
        if (current != oldCurrent) {
            fireChanged();
        }
        return diffs.get(current);
    }

    /** 订阅当前索引变更事件。 */
    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    private void fireChanged() {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed while
        // firing do not affect this pass; listeners run synchronously on the caller's thread.
        for (Runnable r : changeListeners) {
            r.run();
        }
    }
}
