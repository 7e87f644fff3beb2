package com.garmedor.bin.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.UriInfo;
import com.garmedor.bin.alignment.AlignmentDiagnostics;
import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.internal.BinDeltaDoc;
import com.garmedor.bin.internal.BinDeltaModel;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaSummaryItem;
import com.garmedor.ui.ViewFactory;
import com.norvabex.io.FileType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares two binary files as the program does: factories from the plug-in registrations, the
 * delta document and model, and the hex view on a real display.
 */
class BinCompareTest {

    @TempDir
    Path dir;

    /** The extension registry, filled from this program's plugin.xml files on the class path. */
    static void registry() throws Exception {
        if (RegistryFactory.getRegistry() != null) {
            return;
        }
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        Enumeration<URL> xmls = BinCompareTest.class.getClassLoader().getResources("plugin.xml");
        while (xmls.hasMoreElements()) {
            URL xml = xmls.nextElement();
            byte[] bytes;
            try (InputStream in = xml.openStream()) {
                bytes = in.readAllBytes();
            }
            if (new String(bytes, StandardCharsets.UTF_8).contains("\"com.garmedor.")) {
                registry.addContribution(new ByteArrayInputStream(bytes),
                    ContributorFactorySimple.createContributor("com.garmedor"), false, xml.toString(), null, token);
            }
        }
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
    }

    @Test
    void comparesInsertedChangedAndTruncatedBytes() throws Exception {
        registry();
        byte[] left = new byte[4096];
        new Random(7).nextBytes(left);
        byte[] right = new byte[left.length + 32 - 200];
        System.arraycopy(left, 0, right, 0, 1000);
        Arrays.fill(right, 1000, 1032, (byte) 0x55);              // inserted run
        System.arraycopy(left, 1000, right, 1032, left.length - 1000 - 200);
        for (int i = 2532; i < 2548; i++) {
            right[i] ^= (byte) 0xFF;                              // changed run
        }
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        uriInfos.put(Role.REF, new UriInfo(Files.write(dir.resolve("a.bin"), left).toString(), FileType.FILE));
        uriInfos.put(Role.ONE, new UriInfo(Files.write(dir.resolve("b.bin"), right).toString(), FileType.FILE));
        IResource[] resources = new IResource[Role.count()];
        IDocFactory[] factories = DocFactory.getFactories(uriInfos, resources, false, FileType.FILE);
        IDeltaDoc dDoc = new DeltaDoc.Builder().contentType(uriInfos.get(Role.REF).contentType())
            .docFactories(factories).resources(resources).uriInfos(uriInfos).build();
        BinDeltaDoc binDoc = assertInstanceOf(BinDeltaDoc.class, dDoc);

        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        try {
            BinDeltaView view = (BinDeltaView) ViewFactory.getFactory(dDoc.docType(0).viewFactoryId())
                .createDiffView(shell, 0);
            view.setInput(dDoc);
            shell.setSize(1000, 700);
            shell.open();
            long end = System.currentTimeMillis() + 20_000;
            while (view.navigationModel().totalDiffCount() < 3 && System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
            assertTrue(AlignmentDiagnostics.hasNonEqual(binDoc.alignmentSegments()));
            assertSegment(binDoc, AlignmentSegmentType.INSERT, 1000, 0, 32);
            assertSegment(binDoc, AlignmentSegmentType.MODIFIED, 2500, 16, 16);
            assertSegment(binDoc, AlignmentSegmentType.DELETE, 3896, 200, 0);
            assertEquals(3, view.navigationModel().totalDiffCount());

            BinDeltaModel model = assertInstanceOf(BinDeltaModel.class, dDoc.diffModel(0));
            assertFalse(model.isEmpty());
            IDeltaSummaryItem item = model.summary().getItems().get(0);
            assertEquals(1, item.getValue(com.garmedor.Msg.DeltaKind_added));
            assertEquals(1, item.getValue(com.garmedor.Msg.DeltaKind_changed));
            assertEquals(1, item.getValue(com.garmedor.Msg.DeltaKind_deleted));

            view.nextDelta(Set.of());
            view.nextDelta(Set.of());
            assertEquals(1, view.navigationModel().currentDiffIndex());
            view.previousDelta(Set.of());
            assertEquals(0, view.navigationModel().currentDiffIndex());
        } finally {
            shell.dispose();
            dDoc.dispose();
        }
    }

    private static void assertSegment(BinDeltaDoc doc, AlignmentSegmentType type, long leftStart,
            long leftLength, long rightLength) {
        for (AlignmentSegment seg : doc.alignmentSegments()) {
            if (seg.type() == type) {
                assertEquals(leftStart, seg.leftStart(), seg.toString());
                assertEquals(leftLength, seg.leftLength(), seg.toString());
                assertEquals(rightLength, seg.rightLength(), seg.toString());
                return;
            }
        }
        throw new AssertionError(type + " missing in " + AlignmentDiagnostics.summarize(doc.alignmentSegments()));
    }
}
