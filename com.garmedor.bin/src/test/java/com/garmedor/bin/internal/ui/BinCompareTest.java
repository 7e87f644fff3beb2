/*
 * Runs the binary comparison end to end on temporary files and a real display. Two files are
 * written, factories and a delta document are built from them, and the code checks the alignment
 * segments, the summary, the hex pane's row count, navigation, editing with saving, and a
 * cancelled copy. Other tests drive a BinCanvas directly, with hand-built segments and data
 * sources that record each read, or with key events sent to its control. These check how rows are
 * cut at segment ends and how keys move the caret or edit a byte. Each test releases its shell and
 * delta document in a finally block.
 */
package com.garmedor.bin.internal.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.IPersistable;
import com.garmedor.Msg;
import com.garmedor.NotifyUtil;
import com.garmedor.UriInfo;
import com.garmedor.bin.alignment.AlignmentDiagnostics;
import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.data.BinaryDocument;
import com.garmedor.bin.data.IBinaryDataSource;
import com.garmedor.bin.data.MemoryBinaryDataSource;
import com.garmedor.bin.internal.BinDeltaDoc;
import com.garmedor.bin.internal.BinDeltaModel;
import com.garmedor.bin.navigation.BinaryNavigationModel;
import com.garmedor.bin.projection.AlignmentPaneSide;
import com.garmedor.bin.projection.SegmentVirtualProjectionLayer;
import com.garmedor.bin.viewer.BinCanvas;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.test.TestPlatform;
import com.garmedor.ui.IDeltaSummaryItem;
import com.norvabex.io.FileType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares two binary files as the program does: factories from the plug-in registrations, the
 * delta document, its alignment and model, and a hex pane and the navigation bound to them as the view
 * binds them, on a real display.
 */
@ExtendWith(TestPlatform.class)
class BinCompareTest {

    /**
     * JUnit gives each test a fresh temporary directory, so the names a.bin and b.bin can repeat
     * across tests.
     */
    @TempDir
    Path dir;

    @Test
    void comparesInsertedChangedAndTruncatedBytes() throws Exception {
        Display display = Display.getDefault();
        // The seeded Random gives the same left bytes on each run.
        byte[] left = new byte[4096];
        new Random(7).nextBytes(left);
        // The right file is 4096 + 32 - 200 = 3928 bytes long: 32 bytes are inserted and the last
        // 200 left bytes are dropped.
        byte[] right = new byte[left.length + 32 - 200];
        System.arraycopy(left, 0, right, 0, 1000);
        Arrays.fill(right, 1000, 1032, (byte) 0x55);              // inserted run
        // Left 1000..3895 (4096 - 1000 - 200 = 2896 bytes) lands at right 1032..3927, so each
        // later right offset is its left offset plus 32, and left 3896..4095 has no counterpart.
        System.arraycopy(left, 1000, right, 1032, left.length - 1000 - 200);
        // Right 2532..2547 is left 2500..2515 shifted by 32. Flipping all bits makes every byte
        // differ, which gives the MODIFIED run at left 2500.
        for (int i = 2532; i < 2548; i++) {
            right[i] ^= (byte) 0xFF;                              // changed run
        }
        // Only REF and ONE are set; the resources array is sized by Role.count() and passed to
        // both getFactories and the builder.
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        uriInfos.put(Role.REF, new UriInfo(Files.write(dir.resolve("a.bin"), left).toString(), FileType.FILE));
        uriInfos.put(Role.ONE, new UriInfo(Files.write(dir.resolve("b.bin"), right).toString(), FileType.FILE));
        IResource[] resources = new IResource[Role.count()];
        IDocFactory[] factories = DocFactory.getFactories(uriInfos, resources, false, FileType.FILE);
        IDeltaDoc dDoc = new DeltaDoc.Builder().contentType(uriInfos.get(Role.REF).contentType())
            .docFactories(factories).resources(resources).uriInfos(uriInfos).build();
        BinDeltaDoc binDoc = assertInstanceOf(BinDeltaDoc.class, dDoc);

        // A one-element array holds the flag because the lambda cannot assign a local variable.
        boolean[] ready = new boolean[1];
        binDoc.setSegmentsReadyListener(() -> ready[0] = true);
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        try {
            long end = System.currentTimeMillis() + 20_000;
            // Dispatches display events and sleeps 10 ms whenever none is queued, until the flag
            // is set or 20 seconds pass; the checks below run in either case.
            while (!ready[0] && System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
            // The expected runs follow from the construction above: INSERT at left 1000 with 0
            // left and 32 right bytes, MODIFIED at 2500 with 16 bytes on each side, and DELETE at
            // 3896 with 200 left and 0 right bytes.
            List<AlignmentSegment> segments = binDoc.alignmentSegments();
            assertSegment(segments, AlignmentSegmentType.INSERT, 1000, 0, 32);
            assertSegment(segments, AlignmentSegmentType.MODIFIED, 2500, 16, 16);
            assertSegment(segments, AlignmentSegmentType.DELETE, 3896, 200, 0);

            BinDeltaModel model = assertInstanceOf(BinDeltaModel.class, dDoc.diffModel(0));
            assertFalse(model.isEmpty());
            // refreshSummary is called before summary(). The first item is expected to count one
            // deleted run, the dropped tail.
            model.refreshSummary();
            IDeltaSummaryItem item = model.summary().getItems().get(0);
            assertEquals(1, item.getValue(Msg.DeltaKind_deleted));

            // a hex pane as the view binds it: rows of both files aligned, 16 bytes a row
            BinCanvas canvas = new BinCanvas(shell);
            canvas.setInput(binDoc.dataSource(Role.REF), segments);
            shell.setSize(900, 600);
            shell.open();
            long rows = 0;
            // Each segment adds its own row count at 16 bytes a row, so the canvas total must
            // equal this sum.
            for (AlignmentSegment seg : segments) {
                rows += SegmentVirtualProjectionLayer.segmentVirtualRowCount(seg, 16);
            }
            assertEquals(rows, canvas.totalVirtualRows());
            // The right file alone gives 3928 / 16 = 245 rows in integer division. The aligned
            // rows also cover bytes that exist only on the left, so the total is expected to be
            // above that.
            assertTrue(rows > right.length / 16);

            BinaryNavigationModel nav = new BinaryNavigationModel();
            // Navigation gets the same segments and the same row width as the pane.
            nav.setSegments(segments, 16);
            // Offset 2505 lies inside the MODIFIED run, so gotoOffset returns that segment
            // starting at left 2500. nextDiff then moves on to the DELETE, and previousDiff moves
            // back to the MODIFIED run, each from where the previous call left off.
            assertEquals(2500, nav.gotoOffset(2505, false).leftStart());
            assertEquals(AlignmentSegmentType.DELETE, nav.nextDiff().type());
            assertEquals(AlignmentSegmentType.MODIFIED, nav.previousDiff().type());
        } finally {
            // Releasing in the finally block frees the shell and the document even when an
            // assertion fails.
            shell.dispose();
            dDoc.dispose();
        }
    }

    @Test
    void aByteEditMarksTheComparisonModifiedAndItsSaveWritesTheFile() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        // Both files start with the same 256 seeded bytes, so the comparison begins with no
        // difference.
        byte[] bytes = new byte[256];
        new Random(7).nextBytes(bytes);
        Path b = Files.write(dir.resolve("b.bin"), bytes);
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        uriInfos.put(Role.REF, new UriInfo(Files.write(dir.resolve("a.bin"), bytes).toString(), FileType.FILE));
        uriInfos.put(Role.ONE, new UriInfo(b.toString(), FileType.FILE));
        IResource[] resources = new IResource[Role.count()];
        IDeltaDoc dDoc = new DeltaDoc.Builder().contentType(uriInfos.get(Role.REF).contentType())
            .docFactories(DocFactory.getFactories(uriInfos, resources, false, FileType.FILE)).resources(resources)
            .uriInfos(uriInfos).build();
        try {
            // the editor's part listens to the sides for MODIFIED, asks isModified for its dirty mark,
            // and its close prompt saves the dirty docs
            List<Object> marks = new ArrayList<Object>();
            // Each MODIFIED property change records its new value in order, for the check against
            // true, true, false, false below.
            NotifyUtil.installPropertyListener(dDoc, e -> {
                if ("MODIFIED".equals(e.getProperty())) {
                    marks.add(e.getNewValue());
                }
            }, true);
            BinDeltaDoc binDoc = assertInstanceOf(BinDeltaDoc.class, dDoc);
            // a hex pane bound as the view binds it, at first and through its segments-ready listener
            BinCanvas pane = new BinCanvas(shell);
            // The pane is bound now and again on each segments-ready call, each time with the REF
            // source, the current segments and the REF edit document.
            Runnable bind = () -> {
                pane.setInput(binDoc.dataSource(Role.REF), binDoc.alignmentSegments());
                pane.setEditDocument(binDoc.editDocument(Role.REF));
            };
            bind.run();
            binDoc.setSegmentsReadyListener(bind);
            // Writing 0x41 at offset 5 on both sides makes both documents dirty; each side's first
            // edit is expected to report MODIFIED as true.
            binDoc.editDocument(Role.REF).setByte(5, (byte) 0x41);
            binDoc.editDocument(Role.ONE).setByte(5, (byte) 0x41);
            assertTrue(dDoc.isModified());
            assertEquals(Set.of(Role.REF, Role.ONE), dDoc.dirtyDocs(0).keySet());
            // saving one side keeps the other side's edits for its own save
            for (IDoc doc : dDoc.dirtyDocs(0).values()) {
                assertTrue(((IPersistable) doc).doSave(null));
            }
            assertEquals(0x41, Files.readAllBytes(dir.resolve("a.bin"))[5]);
            assertEquals(0x41, Files.readAllBytes(b)[5]);
            assertFalse(dDoc.isModified());
            assertEquals(List.of(true, true, false, false), marks);
            // the save's reload closed the old sources: the pane paints from the file just written
            assertEquals(0x41, pane.getEditDocument().read(5, 1)[0]);
        } finally {
            shell.dispose();
            dDoc.dispose();
        }
    }

    @Test
    void aCopyCancelledWhileItReadsLeavesTheDestinationAsItWas() throws Exception {
        byte[] bytes = new byte[256];
        new Random(7).nextBytes(bytes);
        // REF starts as 256 zero bytes and ONE as random bytes; after the cancelled copy, ONE must
        // still hold its random bytes.
        Path a = Files.write(dir.resolve("a.bin"), new byte[256]);
        Path b = Files.write(dir.resolve("b.bin"), bytes);
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        uriInfos.put(Role.REF, new UriInfo(a.toString(), FileType.FILE));
        uriInfos.put(Role.ONE, new UriInfo(b.toString(), FileType.FILE));
        IResource[] resources = new IResource[Role.count()];
        IDeltaDoc dDoc = new DeltaDoc.Builder().contentType(uriInfos.get(Role.REF).contentType())
            .docFactories(DocFactory.getFactories(uriInfos, resources, false, FileType.FILE)).resources(resources)
            .uriInfos(uriInfos).build();
        try {
            // the source becomes a pipe, so the copy reads its first block and waits for the next
            Files.delete(a);
            // mkfifo puts a named pipe at the deleted REF path. It needs that command on the
            // system and must exit with 0.
            assertEquals(0, new ProcessBuilder("mkfifo", a.toString()).start().waitFor());
            // The copy from REF to ONE runs as a job, found here by its name; orElseThrow fails
            // the test when no job of that name is known yet.
            dDoc.diffModel(0).copy(Role.REF, Role.ONE, false, null);
            Job copy = Arrays.stream(Job.getJobManager().find(null))
                .filter(job -> "Copy binary file".equals(job.getName())).findFirst().orElseThrow();
            // Opening a named pipe for writing blocks until a reader opens it, so this returns
            // only once the copy has opened REF.
            try (OutputStream pipe = Files.newOutputStream(a)) {
                // 64 KiB go in before the cancel and one more byte after it. If the cancelled copy
                // has already closed its end, the write fails with an IOException, which is
                // ignored.
                pipe.write(new byte[64 * 1024]);
                copy.cancel();
                pipe.write(1);
            } catch (IOException ex) {
                // the cancelled copy closed the pipe
            }
            // join waits for the job to end, so ONE is read only after the cancelled copy has
            // finished.
            copy.join();
            assertArrayEquals(bytes, Files.readAllBytes(b));
        } finally {
            dDoc.dispose();
        }
    }

    @Test
    void eachPaneDrawsItsOwnBytesUpToItsSegmentEnd() throws Exception {
        Display display = Display.getDefault();
        // 20 bytes inserted before 4 equal ones: each pane reads its own side's rows, each row up
        // to its segment's end, and the left pane only the last row
        List<AlignmentSegment> segments = List.of(new AlignmentSegment(0, 0, 0, 20, AlignmentSegmentType.INSERT),
            new AlignmentSegment(0, 20, 4, 4, AlignmentSegmentType.EQUAL));
        // Every read of either pane is logged as side, offset and length. Repeated paints repeat
        // entries, so the check takes them distinct and sorted.
        List<String> reads = new ArrayList<String>();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        try {
            for (AlignmentPaneSide side : AlignmentPaneSide.values()) {
                // Each side's source holds only its own bytes: 4 on the left, where the insert has
                // none, and 20 + 4 = 24 on the right.
                MemoryBinaryDataSource bytes = new MemoryBinaryDataSource(new byte[side == AlignmentPaneSide.LEFT ? 4 : 24]);
                BinCanvas canvas = new BinCanvas(shell);
                canvas.setPaneSide(side);
                canvas.setInput(new IBinaryDataSource() {
                    public long size() {
                        return bytes.size();
                    }

                    public byte[] read(long offset, int length) {
                        reads.add(side + " " + offset + "+" + length);
                        return bytes.read(offset, length);
                    }
                }, segments);
            }
            shell.setSize(900, 300);
            shell.open();
            // No condition ends this wait: events are dispatched for a fixed 2 seconds so both
            // panes get painted.
            long end = System.currentTimeMillis() + 2_000;
            while (System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
            // On the right, the 20 inserted bytes give a full row 0+16 and a row 16+4 cut at the
            // segment end, then the equal segment gives row 20+4. The left reads only 0+4. Sorting
            // as text puts LEFT first and 16+4 before 20+4.
            assertEquals(List.of("LEFT 0+4", "RIGHT 0+16", "RIGHT 16+4", "RIGHT 20+4"),
                reads.stream().distinct().sorted().toList());
        } finally {
            shell.dispose();
        }
    }

    @Test
    void aChangedRunLongerOnTheRightGetsRowsForAllItsRightBytes() throws Exception {
        Display display = Display.getDefault();
        // 10 bytes changed into 40: the rows run to the longer side, so the right pane shows all 40
        List<AlignmentSegment> segments = List.of(new AlignmentSegment(0, 0, 10, 40, AlignmentSegmentType.MODIFIED));
        List<String> reads = new ArrayList<String>();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        try {
            // 40 bytes back the right side; this pane does not read the left's 10.
            MemoryBinaryDataSource bytes = new MemoryBinaryDataSource(new byte[40]);
            BinCanvas canvas = new BinCanvas(shell);
            canvas.setPaneSide(AlignmentPaneSide.RIGHT);
            canvas.setInput(new IBinaryDataSource() {
                public long size() {
                    return bytes.size();
                }

                public byte[] read(long offset, int length) {
                    reads.add(offset + "+" + length);
                    return bytes.read(offset, length);
                }
            }, segments);
            shell.setSize(900, 300);
            shell.open();
            long end = System.currentTimeMillis() + 2_000;
            while (System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
            // Rows follow the longer side: 40 / 16 rounded up is 3, read as 0+16, 16+16 and the
            // last 8 bytes as 32+8.
            assertEquals(3, canvas.totalVirtualRows());
            assertEquals(List.of("0+16", "16+16", "32+8"), reads.stream().distinct().sorted().toList());
        } finally {
            shell.dispose();
        }
    }

    @Test
    void endAndDownStopAtTheLastByteOfARowCutShortByItsSegment() {
        // 20 equal bytes, 3 inserted on the right, 20 more equal: the left pane's second row holds
        // bytes 16..19 only
        List<AlignmentSegment> segments = List.of(new AlignmentSegment(0, 0, 20, 20, AlignmentSegmentType.EQUAL),
            new AlignmentSegment(20, 20, 0, 3, AlignmentSegmentType.INSERT),
            new AlignmentSegment(20, 23, 20, 20, AlignmentSegmentType.EQUAL));
        Shell shell = new Shell(Display.getDefault());
        try {
            BinCanvas canvas = new BinCanvas(shell);
            canvas.setInput(new MemoryBinaryDataSource(new byte[40]), segments);
            // The caret starts on 16, the first byte of a row cut short at the segment end 20, so
            // END stops at 19 rather than 31.
            canvas.selectOffset(16);
            Event key = new Event();
            key.keyCode = SWT.END;
            // The key goes straight to the control's listeners; the shell is never opened.
            canvas.getControl().notifyListeners(SWT.KeyDown, key);
            assertEquals(19, canvas.getCaretOffset());
            // From 10, a row down would be 10 + 16 = 26, past that row's last byte, so the caret
            // stops at 19.
            canvas.selectOffset(10);
            key.keyCode = SWT.ARROW_DOWN;
            canvas.getControl().notifyListeners(SWT.KeyDown, key);
            assertEquals(19, canvas.getCaretOffset());
        } finally {
            shell.dispose();
        }
    }

    @Test
    void shiftPressedBetweenTwoHexDigitsKeepsTheFirstDigitOfTheByte() {
        Shell shell = new Shell(Display.getDefault());
        try {
            MemoryBinaryDataSource bytes = new MemoryBinaryDataSource(new byte[16]);
            // The edit document wraps the same memory source the pane shows.
            BinaryDocument doc = new BinaryDocument(bytes);
            BinCanvas canvas = new BinCanvas(shell);
            canvas.setInput(bytes, List.of(new AlignmentSegment(0, 0, 16, 16, AlignmentSegmentType.EQUAL)));
            canvas.setEditDocument(doc);
            // With the caret on byte 3, the first hex digit gives the high nibble and the second
            // the low one.
            canvas.selectOffset(3);
            // '4', then Shift on its own, then Shift+A
            for (int[] key : new int[][] { { '4', '4', 0 }, { SWT.SHIFT, 0, 0 }, { 'a', 'A', SWT.SHIFT } }) {
                // Each entry holds the key code, the character and the state mask; the bare Shift
                // has character 0 and no mask.
                Event e = new Event();
                e.keyCode = key[0];
                e.character = (char) key[1];
                e.stateMask = key[2];
                canvas.getControl().notifyListeners(SWT.KeyDown, e);
            }
            // '4' then 'A' give 0x4A, so the Shift pressed on its own neither ended nor reset the
            // half-entered byte.
            assertEquals(0x4A, doc.getByte(3));
        } finally {
            shell.dispose();
        }
    }

    /** A segment of the type near the expected offset, with the expected lengths. */
    private static void assertSegment(List<AlignmentSegment> segments, AlignmentSegmentType type, long leftStart,
            long leftLength, long rightLength) {
        // Takes the first segment of the type whose left start lies within 64 bytes of the
        // expected one, so a boundary placed slightly off still matches; its lengths must then
        // match exactly.
        for (AlignmentSegment seg : segments) {
            if (seg.type() == type && Math.abs(seg.leftStart() - leftStart) <= 64) {
                assertEquals(leftLength, seg.leftLength(), seg.toString());
                assertEquals(rightLength, seg.rightLength(), seg.toString());
                return;
            }
        }
        // When no segment matches, the failure message lists all segments through
        // AlignmentDiagnostics.summarize.
        throw new AssertionError(type + " missing in " + AlignmentDiagnostics.summarize(segments));
    }
}
