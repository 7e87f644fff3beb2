package com.garmedor.image.internal.ui;

import static com.garmedor.image.internal.ImageDifferencerTest.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.UriInfo;
import com.garmedor.image.internal.ImageDeltaDoc;
import com.garmedor.image.internal.ImageDocFactory;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.internal.resources.local.LocalResourceFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.test.TestPlatform;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(TestPlatform.class)
class ImageDeltaViewTest {

    @TempDir
    Path dir;

    /** Whether the canvas shows a pure red pixel, after the tiles had time to come. */
    private static boolean showsRed(Display display, ImageCanvas canvas) {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end)
            if (!display.readAndDispatch())
                display.sleep();
        org.eclipse.swt.graphics.Rectangle size = canvas.getClientArea();
        Image shot = new Image(display, size.width, size.height);
        GC gc = new GC(canvas);
        gc.copyArea(shot, size.x, size.y);
        gc.dispose();
        ImageData data = shot.getImageData();
        shot.dispose();
        for (int y = 0; y < data.height; y++)
            for (int x = 0; x < data.width; x++)
                if (data.palette.getRGB(data.getPixel(x, y)).equals(new RGB(255, 0, 0)))
                    return true;
        return false;
    }

    @Test
    void showsBothImagesSideBySide() throws Exception {
        Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
        File ref = write(dir, "ref.png", "png", 200, 150, null);
        File one = write(dir, "one.png", "png", 200, 150, new Rectangle(50, 50, 60, 40));
        uriInfos.put(Role.REF, new UriInfo(ref.getPath(), FileType.FILE));
        uriInfos.put(Role.ONE, new UriInfo(one.getPath(), FileType.FILE));
        IResource[] resources = new IResource[Role.count()];
        for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet())
            resources[entry.getKey().toInt()] = LocalResourceFactory.getInstance().createResource(entry.getValue(), false, false);
        ImageDeltaDoc doc = (ImageDeltaDoc) new DeltaDoc.Builder().uriInfos(uriInfos).resources(resources)
                .contentType(ContentType.IMAGE_PNG).docFactories(new IDocFactory[] { new ImageDocFactory() }).build();

        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            shell.setLayout(new FillLayout());
            shell.setSize(900, 600);
            ImageDeltaView view = new ImageViewFactory().createDiffView(shell, 0);
            view.setInput(doc);
            // the view holder then builds the view's controls to put them in its tab
            view.control();
            shell.open();
            shell.layout(true, true);
            assertTrue(showsRed(display, view.scrollable(Role.ONE)));
            assertFalse(showsRed(display, view.scrollable(Role.REF)));
        } finally {
            shell.dispose();
            doc.dispose();
        }
    }
}
