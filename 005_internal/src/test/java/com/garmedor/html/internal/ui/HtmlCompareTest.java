package com.garmedor.html.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.html.internal.HtmlPlugin;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.ViewFactory;
import com.norvabex.io.FileType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Map;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Compares two HTML pages as the program does: the factories registered for HTML content, the
 * text differences, and the rendered pages in the HTML view.
 */
class HtmlCompareTest {

    @TempDir
    Path dir;

    /** The extension registry, filled from this program's plugin.xml files on the class path. */
    static void registry() throws Exception {
        if (RegistryFactory.getRegistry() != null) {
            return;
        }
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        Enumeration<URL> xmls = HtmlCompareTest.class.getClassLoader().getResources("plugin.xml");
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

    /** Starts the activator as the framework does when the bundle starts. */
    private static void startPlugin() throws Exception {
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
            (p, m, a) -> m.getName().equals("getSymbolicName") ? "com.garmedor.html" : null);
        BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
            new Class<?>[] { BundleContext.class }, (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
        new HtmlPlugin().start(context);
    }

    @Test
    void showsBothPagesRenderedWithTextDifferences() throws Exception {
        registry();
        startPlugin();
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        uriInfos.put(Role.REF, new UriInfo(Files.writeString(dir.resolve("a.html"),
            "<html><body><p>First page</p></body></html>\n").toString(), FileType.FILE));
        uriInfos.put(Role.ONE, new UriInfo(Files.writeString(dir.resolve("b.html"),
            "<html><body><p>Second page</p></body></html>\n").toString(), FileType.FILE));
        IResource[] resources = new IResource[Role.count()];
        IDocFactory[] factories = DocFactory.getFactories(uriInfos, resources, false, FileType.FILE);
        IDeltaDoc dDoc = new DeltaDoc.Builder().contentType(uriInfos.get(Role.REF).contentType())
            .docFactories(factories).resources(resources).uriInfos(uriInfos).build();
        assertEquals(DocType.HTML, dDoc.docType(1));
        assertFalse(dDoc.diffModel(0).isEmpty());

        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        try {
            HtmlDeltaView view = (HtmlDeltaView) ViewFactory.getFactory(dDoc.docType(1).viewFactoryId())
                .createDiffView(shell, 1);
            view.setInput(dDoc);
            shell.setSize(1000, 700);
            shell.open();
            assertEquals("First page", renderedText(display, view.contentArea(Role.REF).scrollable()));
            assertEquals("Second page", renderedText(display, view.contentArea(Role.ONE).scrollable()));
        } finally {
            shell.dispose();
            dDoc.dispose();
        }
    }

    private static String renderedText(Display display, Browser browser) throws Exception {
        Object text = null;
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                text = browser.evaluate("return document.body ? document.body.innerText.trim() : null;");
                if (text != null && !text.toString().isEmpty()) {
                    break;
                }
                Thread.sleep(20);
            }
        }
        return String.valueOf(text);
    }
}
