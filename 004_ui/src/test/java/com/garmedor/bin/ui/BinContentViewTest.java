package com.garmedor.bin.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens one file in the hex view, as the open-binary command does after its file dialog.
 */
class BinContentViewTest {

    @TempDir
    Path dir;

    /** The extension registry, filled from this program's plugin.xml files on the class path. */
    static void registry() throws Exception {
        if (RegistryFactory.getRegistry() != null) {
            return;
        }
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        Enumeration<URL> xmls = BinContentViewTest.class.getClassLoader().getResources("plugin.xml");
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
    void showsFileInHexRows() throws Exception {
        registry();
        Path file = Files.write(dir.resolve("data.bin"), new byte[4096]);
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        BinContentView view = new BinContentView();
        try {
            view.createPartControl(shell);
            shell.setSize(800, 600);
            shell.open();
            view.openFile(file);
            assertEquals("data.bin", view.getPartName());
            assertEquals(file.toAbsolutePath().toString(), view.getContentDescription());
            Canvas canvas = (Canvas) shell.getChildren()[0];
            assertEquals(4096 / 16, canvas.getVerticalBar().getMaximum());

            view.openFile(dir.resolve("missing.bin"));
            assertTrue(view.getContentDescription().startsWith("Error: "), view.getContentDescription());
        } finally {
            view.dispose();
            shell.dispose();
        }
    }
}
