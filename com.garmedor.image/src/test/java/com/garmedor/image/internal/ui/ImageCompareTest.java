package com.garmedor.image.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.UriInfo;
import com.garmedor.image.internal.ImageDifferencerTest;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.test.TestPlatform;
import com.garmedor.ui.ViewFactory;
import com.norvabex.io.FileType;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens two images in the image compare view as the program does: the factories registered for
 * images, the delta document and the view from its factory, on a real display.
 */
@ExtendWith(TestPlatform.class)
class ImageCompareTest {

    @TempDir
    Path dir;

    private static void sections(Control control, List<ImageInfoSection> found) {
        if (control instanceof ImageInfoSection) {
            found.add((ImageInfoSection) control);
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                sections(child, found);
            }
        }
    }

    /** The metadata sections that a reconnect replaces no longer stay on the view's color source. */
    @Test
    void metadataSectionsReplacedOnReconnectAreReleased() throws Exception {
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        uriInfos.put(Role.REF, new UriInfo(ImageDifferencerTest.write(dir, "a.png", "png", 200, 150, null).toString(),
            FileType.FILE));
        uriInfos.put(Role.ONE, new UriInfo(ImageDifferencerTest.write(dir, "b.png", "png", 240, 150, null).toString(),
            FileType.FILE));
        IResource[] resources = new IResource[Role.count()];
        IDeltaDoc dDoc = new DeltaDoc.Builder().contentType(uriInfos.get(Role.REF).contentType())
            .docFactories(DocFactory.getFactories(uriInfos, resources, false, FileType.FILE))
            .resources(resources).uriInfos(uriInfos).build();
        Shell shell = new Shell(Display.getDefault());
        try {
            ImageDeltaView view = (ImageDeltaView) ViewFactory.getFactory(dDoc.docType(0).viewFactoryId())
                .createDiffView(shell, 0);
            view.setInput(dDoc);
            // the dashboard's metadata expandable, connected to each input the view gets
            ImageInfoExpandable expInfo = new ImageInfoExpandable(shell, SWT.NONE, view);
            expInfo.connect(dDoc, null);
            List<ImageInfoSection> found = new ArrayList<ImageInfoSection>();
            sections(expInfo, found);
            WeakReference<ImageInfoSection> old = new WeakReference<ImageInfoSection>(found.get(0));
            found.clear();

            // connected again, the expandable disposes the sections' composites and makes new ones
            expInfo.connect(dDoc, null);
            sections(expInfo, found);
            assertEquals(2, found.size());
            assertTrue(old.get().isDisposed());
            // the display holds each new widget until its event loop runs
            while (shell.getDisplay().readAndDispatch()) {
            }
            for (int i = 0; i < 10 && old.get() != null; i++) {
                System.gc();
                Thread.sleep(50);
            }
            assertNull(old.get(), "old section still held");
        } finally {
            shell.dispose();
            dDoc.dispose();
        }
    }
}
