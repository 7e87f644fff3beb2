package com.garmedor.test;

import com.garmedor.resources.IResourceFactory;
import com.garmedor.resources.ResourceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;

/**
 * Test harness: runs the program's core outside the product's Equinox, joined as the product joins
 * it. {@link #start()} fills the extension registry from the program's plugin.xml files on the class
 * path, starts an embedded Equinox framework with the core runtime on it (install, configuration and
 * instance areas in a temporary folder), and installs and starts the {@code com.garmedor} bundle, so
 * that its activator {@code GarmeDorPlugin} runs as in the product. Bundle class loading is delegated
 * to the class path, where the tests' classes are. A test class joins it with
 * {@code @ExtendWith(TestPlatform.class)}.
 */
@SuppressWarnings("restriction")
public final class TestPlatform implements BeforeAllCallback {

    /** Bundles installed from a class path jar, by that jar's location. */
    private static final Map<URL, Bundle> BUNDLES = new ConcurrentHashMap<URL, Bundle>();

    private static Framework framework;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        start();
    }

    /** Starts the platform once per test JVM; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (framework != null) {
            return;
        }
        registry();
        Path dir = Files.createTempDirectory("garmedor-test");
        framework = new EquinoxFactory().newFramework(Map.of(
                "osgi.install.area", Files.createDirectories(dir.resolve("install")).toUri().toString(),
                "osgi.configuration.area", dir.resolve("configuration").toUri().toString(),
                "osgi.instance.area", dir.resolve("data").toUri().toString(),
                "osgi.parentClassloader", "app",
                Constants.FRAMEWORK_BOOTDELEGATION, "*"));
        framework.start();
        BundleContext context = framework.getBundleContext();
        InternalPlatform.getDefault().start(context);
        // served as in the product, so that the preferences service runs the plugin.xml initializers
        context.registerService(IExtensionRegistry.class, RegistryFactory.getRegistry(), null);
        // The runtime bundles whose activators the core needs (locations, preferences); the
        // activator checks which bundle serves Gson.
        install(context, org.eclipse.core.runtime.IProgressMonitor.class).start();
        install(context, org.osgi.service.prefs.Preferences.class);
        install(context, org.eclipse.core.runtime.preferences.InstanceScope.class).start();
        install(context, com.google.gson.Gson.class);
        Bundle core = context.installBundle("com.garmedor", bundle("com.garmedor", "com.garmedor.internal.GarmeDorPlugin"));
        core.start();
        // Resource factories come from the registry on first use, as in the product; tests take
        // the local one from LocalResourceFactory.getInstance().
        ResourceFactory.getFactory(IResourceFactory.LOCAL_RESOURCE_FACTORY_ID);
    }

    /** Installs the class path jar that holds the given class as a bundle. */
    private static Bundle install(BundleContext context, Class<?> type) throws Exception {
        URL jar = type.getProtectionDomain().getCodeSource().getLocation();
        Bundle bundle = context.installBundle("reference:" + jar);
        BUNDLES.put(jar, bundle);
        return bundle;
    }

    /**
     * The extension registry, filled from the plugin.xml files on the class path, each contributed
     * under the symbolic name of the bundle that holds it (this program's modules as com.garmedor
     * when they are class folders).
     */
    private static void registry() throws Exception {
        if (RegistryFactory.getRegistry() != null) {
            return;
        }
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        Enumeration<URL> xmls = TestPlatform.class.getClassLoader().getResources("plugin.xml");
        while (xmls.hasMoreElements()) {
            URL xml = xmls.nextElement();
            String name = "com.garmedor";
            try (InputStream in = new URL(xml, "META-INF/MANIFEST.MF").openStream()) {
                String symbolicName = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
                if (symbolicName != null) {
                    name = symbolicName.split(";")[0].trim();
                }
            } catch (IOException ex) {
                // a class folder of this program
            }
            try (InputStream in = xml.openStream()) {
                registry.addContribution(in, ContributorFactorySimple.createContributor(name), false, xml.toString(),
                    null, token);
            }
        }
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
    }

    /** A bundle that holds only its manifest; its classes come from the class path. */
    private static InputStream bundle(String symbolicName, String activator) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName + ";singleton:=true");
        attributes.putValue(Constants.BUNDLE_ACTIVATOR, activator);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JarOutputStream(out, manifest).close();
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Answers {@code FrameworkUtil.getBundle} for classes that come from a class path jar installed
     * as a bundle here. Registered in META-INF/services.
     */
    public static final class BundleHelper implements FrameworkUtilHelper {
        @Override
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
            return Optional.ofNullable(source == null ? null : BUNDLES.get(source.getLocation()));
        }
    }
}
