import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Build step of com.garmedor.product.application: copies the application bundle into RUNTIME/plugins and writes
 * RUNTIME/configuration/config.ini, listing every jar there that has a Bundle-SymbolicName; then
 * copies the version-control wrapper scripts of SCM_DIR into RUNTIME (the install location that
 * ScmIntegrator points the version-control settings at), executable.
 * Usage: java ConfigIni.java RUNTIME APPLICATION_JAR [SCM_DIR]
 */
public class ConfigIni {

    /** Bundles started early, with their start levels; the rest start lazily on first use. */
    private static final List<String> EARLY = List.of("org.apache.felix.scr@2:start",
        "org.apache.aries.spifly.dynamic.bundle@2:start", "org.eclipse.equinox.common@2:start",
        "org.eclipse.equinox.event@2:start", "org.eclipse.core.runtime@start",
        // the service loader mediator hands slf4j only the providers of started bundles
        "slf4j.jdk14@start");

    public static void main(String[] args) throws IOException {
        Path runtime = Path.of(args[0]);
        Path plugins = runtime.resolve("plugins");
        Path app = Path.of(args[1]);
        Files.copy(app, plugins.resolve(app.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        List<String> entries = new ArrayList<>();
        try (Stream<Path> jars = Files.list(plugins)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                String bsn = symbolicName(jar);
                if (bsn == null) {
                    System.out.println("config.ini: no Bundle-SymbolicName, skipped: " + jar.getFileName());
                } else if (!bsn.equals("org.eclipse.osgi") && !bsn.equals("org.eclipse.equinox.launcher")) {
                    String start = EARLY.stream().filter(e -> e.startsWith(bsn + "@"))
                        .map(e -> e.substring(bsn.length())).findFirst().orElse("");
                    entries.add("reference:file:" + jar.getFileName() + start);
                }
            }
        }
        Files.createDirectories(runtime.resolve("configuration"));
        Files.writeString(runtime.resolve("configuration/config.ini"),
            "osgi.bundles=" + String.join(",\\\n ", entries) + "\n"
            + "osgi.bundles.defaultStartLevel=4\n"
            + "eclipse.product=com.garmedor.product.application.product\n"
            + "eclipse.application=com.garmedor.product.application.application\n");
        System.out.println("config.ini: " + entries.size() + " bundles");
        if (args.length > 2) {
            try (Stream<Path> scripts = Files.list(Path.of(args[2]))) {
                for (Path script : scripts.toList()) {
                    Path target = runtime.resolve(script.getFileName());
                    Files.copy(script, target, StandardCopyOption.REPLACE_EXISTING);
                    Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rwxr-xr-x"));
                }
            }
        }
    }

    private static String symbolicName(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            String bsn = file.getManifest() == null ? null
                : file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
            return bsn == null ? null : bsn.split(";")[0].trim();
        }
    }
}
