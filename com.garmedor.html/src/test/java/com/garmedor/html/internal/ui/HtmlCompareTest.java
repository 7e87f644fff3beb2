/*
 * Writes two small HTML pages that differ in one word, builds factories and a delta document from
 * them, and checks that the doc type is HTML and the diff model is not empty. It then creates the
 * view through the view factory named by that doc type. Finally it checks what each side's
 * document holds: REF's URI is the written path, and each side's text contains its own page's
 * words.
 */
package com.garmedor.html.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.html.internal.HtmlDoc;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.test.TestPlatform;
import com.garmedor.ui.ViewFactory;
import com.norvabex.io.FileType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares two HTML pages as the program does: the factories registered for HTML content give the
 * text differences and, in the HTML view, the pages its browser panes load.
 */
@ExtendWith(TestPlatform.class)
class HtmlCompareTest {

    @TempDir
    Path dir;

    @Test
    void comparesPagesAsTextAndForTheBrowserPanes() throws Exception {
        Display display = Display.getDefault();
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        uriInfos.put(Role.REF, new UriInfo(Files.writeString(dir.resolve("a.html"),
            "<html><body><p>First page</p></body></html>\n").toString(), FileType.FILE));
        uriInfos.put(Role.ONE, new UriInfo(Files.writeString(dir.resolve("b.html"),
            "<html><body><p>Second page</p></body></html>\n").toString(), FileType.FILE));
        IResource[] resources = new IResource[Role.count()];
        IDocFactory[] factories = DocFactory.getFactories(uriInfos, resources, false, FileType.FILE);
        IDeltaDoc dDoc = new DeltaDoc.Builder().contentType(uriInfos.get(Role.REF).contentType())
            .docFactories(factories).resources(resources).uriInfos(uriInfos).build();
        // Index 1 is used for docType here and again for createDiffView below; diffModel(0) must
        // report differences.
        assertEquals(DocType.HTML, dDoc.docType(1));
        assertFalse(dDoc.diffModel(0).isEmpty());

        Shell shell = new Shell(display);
        try {
            // The cast holds only if the factory named by the HTML doc type creates an
            // HtmlDeltaView; any other view ends the test with a ClassCastException.
            HtmlDeltaView view = (HtmlDeltaView) ViewFactory.getFactory(dDoc.docType(1).viewFactoryId())
                .createDiffView(shell, 1);
            view.setInput(dDoc);
            // what the browser pane of each side loads and what the text tab shows of it
            HtmlDoc ref = (HtmlDoc) view.doc(Role.REF);
            // The REF document's URI is exactly the path string written for a.html.
            assertEquals(dir.resolve("a.html").toString(), ref.uriInfo().uri());
            assertTrue(ref.document().get().contains("First page"));
            assertTrue(((HtmlDoc) view.doc(Role.ONE)).document().get().contains("Second page"));
        } finally {
            shell.dispose();
            dDoc.dispose();
        }
    }
}
