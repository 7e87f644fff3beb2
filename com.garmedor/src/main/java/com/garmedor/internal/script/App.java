package com.garmedor.internal.script;

import com.garmedor.AddonInfo;
import com.garmedor.AddonInfoUtil;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.script.ComparisonEvent;
import com.garmedor.script.ComparisonListener;
import com.garmedor.script.ScriptOperation;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The scriptable interface to GarmeDor.
 */
public class App
    extends EventManager
    implements com.garmedor.script.App {

    /**
     * Declared before INSTANCE so the logger is already set when the constructor's bootstrap logs;
     * static fields initialize in source order.
     */
    private static final Logger _LOG = LoggerFactory.getLogger(App.class);

    //region Singleton implementation
    private static App INSTANCE = new App();
    //endregion

    //region App property bootstrap

    /**
     * System property pointing at the resolved samples root.
     */
    public static final String PROP_SAMPLES = "dw.samples";

    /**
     * Resolves the samples root directory and publishes it as the
     * {@code dw.samples} system property. Called from the constructor.
     *
     * <p>Resolution order:
     * <ol>
     *   <li>If {@code dw.samples} is already set, do nothing.</li>
     *   <li>When running inside Eclipse: query {@link Platform#getInstallLocation()}
     *       and probe {@code $INSTALL/samples} and {@code $INSTALL/../Resources/samples}.</li>
     *   <li>Bundle-location fallback: locate THIS class's bundle via
     *       {@link FileLocator#toFileURL(URL)} and probe relative to its
     *       parent directory.</li>
     *   <li>Probe a few candidates relative to {@code user.dir} and its parent.</li>
     *   <li>If none of the above hits, log an error and publish
     *       {@code samples} under {@code user.dir} (or {@code user.home}).</li>
     * </ol>
     */
    private static void initAppProperties() {
        // An explicit -Ddw.samples always wins; no probing or logging beyond this line happens
        // then.
        String existing = System.getProperty(PROP_SAMPLES);
        if (existing != null) {
            _LOG.info("[dw.samples] bootstrap: already set — " + existing);
            return;
        }

        // Probe 1 (Eclipse runtime): resolve via Platform.getInstallLocation,
        // then via the bundle location.
        if (Platform.isRunning()) {
            // Any exception here is only logged, so a failed install-location probe still falls
            // through to the bundle probe.
            try {
                // getInstallLocation can be null; tolerate it.
                java.net.URL installUrl = Platform.getInstallLocation() != null
                    ? Platform.getInstallLocation().getURL() : null;
                if (installUrl != null) {
                    // Uses the URL path as is; percent-escapes in the URL are not decoded.
                    File installDir = new File(installUrl.getPath());
                    _LOG.info("[dw.samples] bootstrap: installLocation=" + installDir);
                    // The first candidate that is an existing directory wins, so "samples" beside
                    // the install takes precedence over the Resources sibling.
                    for (String rel : new String[] { "samples", "../Resources/samples" }) {
                        // Canonicalized so "../Resources/samples" is published without the ".."
                        // segment.
                        File candidate = canonicalize(new File(installDir, rel));
                        if (candidate.isDirectory()) {
                            _LOG.info("[dw.samples] bootstrap: resolved via install location [" + rel + "]: "
                                + candidate);
                            System.setProperty(PROP_SAMPLES, candidate.getAbsolutePath());
                            return;
                        }
                    }
                    _LOG.info("[dw.samples] bootstrap: install-location probes exhausted (installDir=" + installDir + ")");
                }
            } catch (Exception e) {
                _LOG.warn("[dw.samples] bootstrap: install-location probe failed: " + e.getMessage());
            }
            // Probe 2 (Eclipse runtime): probe relative to the parent
            // directory of THIS class's bundle root.
            try {
                Bundle thisBundle = FrameworkUtil.getBundle(App.class);
                if (thisBundle != null) {
                    // toFileURL can extract or resolve the bundle to a file location; a jar-packed
                    // bundle may not give a directory, and its failure lands in the catch below.
                    java.net.URL bundleRootUrl = FileLocator.toFileURL(thisBundle.getEntry("/"));
                    File bundleDir = new File(bundleRootUrl.getPath());
                    File srcDir = bundleDir.getParentFile();
                    _LOG.info("[dw.samples] bootstrap: bundle srcDir=" + srcDir);
                    for (String rel : new String[] {
                        "com.garmedor.feature.application/rootfiles/samples",
                        "samples",
                    }) {
                        // Unlike the install probe, these candidates are published without
                        // canonicalization.
                        File candidate = new File(srcDir, rel);
                        if (candidate.isDirectory()) {
                            _LOG.info("[dw.samples] bootstrap: resolved via bundle location [" + rel + "]: " + candidate);
                            System.setProperty(PROP_SAMPLES, candidate.getAbsolutePath());
                            return;
                        }
                    }
                    _LOG.info("[dw.samples] bootstrap: bundle-location probes exhausted (srcDir=" + srcDir + ")");
                }
            } catch (Exception e) {
                _LOG.warn("[dw.samples] bootstrap: bundle-location probe failed: " + e.getMessage());
            }
        }

        // Probe 3 (heuristic): probe a handful of layout candidates relative
        // to user.dir and its parent.
        String userDir = System.getProperty("user.dir");
        // Runs whether or not the Eclipse platform is running, and also after both platform probes
        // miss.
        if (userDir != null) {
            File base = new File(userDir);
            // Checked in array order; the paths under user.dir come before those under its parent.
            for (File candidate : new File[] {
                new File(base, "com.garmedor.feature.application/rootfiles/samples"),
                new File(base, "src/com.garmedor.feature.application/rootfiles/samples"),
                new File(base, "samples"),
                new File(base.getParentFile(), "com.garmedor.feature.application/rootfiles/samples"),
                new File(base.getParentFile(), "src/com.garmedor.feature.application/rootfiles/samples"),
            }) {
                // getParentFile is null when user.dir is a filesystem root; new File(null, child)
                // then resolves the child against the current directory, and the null check here
                // does not reject it.
                if (candidate != null && candidate.isDirectory()) {
                    _LOG.info("[dw.samples] bootstrap: resolved via user.dir heuristic: " + candidate);
                    System.setProperty(PROP_SAMPLES, candidate.getAbsolutePath());
                    return;
                }
            }
        }

        // No candidate hit: log an error and publish the fallback path.
        File fallback = new File(userDir != null ? userDir : System.getProperty("user.home", "."), "samples");
        _LOG.error("[dw.samples] bootstrap: could not resolve samples root from any candidate path. "
            + "Workflow gallery will be unavailable. Set -Ddw.samples=<path/to/samples> as a VM "
            + "argument or verify the application layout. "
            + "Fallback: " + fallback.getAbsolutePath());
        // The property is always set on exit, even when the directory does not exist, so later
        // readers never see null.
        System.setProperty(PROP_SAMPLES, fallback.getAbsolutePath());
    }

    /** Returns the canonical file, or the absolute file if canonicalization
     *  throws an {@link IOException}. */
    private static File canonicalize(File f) {
        try {
            // getCanonicalFile can throw IOException, for example on an unreadable path; the
            // absolute form is the best-effort substitute.
            return f.getCanonicalFile();
        } catch (IOException ignored) {
            return f.getAbsoluteFile();
        }
    }
    //endregion

    /**
     * Returns the singleton instance.
     */
    public static App instance() {
        return INSTANCE;
    }

    //region Private variables
    private com.garmedor.script.Comparisons comparisons = new Comparisons();
    /**
     * Registered in the constructor and never removed, so it lives as long as the singleton and
     * the preference store.
     */
    private IPropertyChangeListener onProp = new IPropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            fireSettingChanged(event, null);
        }
    };
    private com.garmedor.script.Settings settings;
    private com.garmedor.script.Window window;
    //endregion

    /**
     * Do not use.
     * This class should only be instantiated by the app instance.
     */
    private App () {
        // The listener is added before settings exist, so a preference change during construction
        // reaches fireSettingChanged early.
        IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        prefs.addPropertyChangeListener(onProp);
        settings = new Settings(prefs, null, new PrinterSettings(), new PageSettings());
        window = new Window();
        // Runs last, after the preference and window setup has completed.
        initAppProperties();
    }

    //region script.App
    @Override
    public void addListener(ComparisonListener listener) {
        addListenerObject(listener);
    }

    public void fireSettingChanged(PropertyChangeEvent event, com.garmedor.script.Comparison comp) {
        String prop = event.getProperty();
        
        PrefKey prefKey = PrefKey.fromString(prop);
        if (prefKey == null) {
            return;
        }
    }

    public void fireStateChanged(ComparisonEvent event) {
        // A snapshot list, so listeners that add or remove themselves during dispatch do not
        // disturb this loop.
        List<ComparisonListener> listeners = getComparisonListeners();
        for (ComparisonListener listener : listeners) {
            listener.comparisonChanged(event);
        }
    }

    private List<ComparisonListener> getComparisonListeners() {
        List<ComparisonListener> listeners = new LinkedList<ComparisonListener>();
        // The base EventManager stores plain Objects; anything that is not a ComparisonListener is
        // skipped.
        for (Object obj: getListeners()) {
            if (obj instanceof ComparisonListener) {
                listeners.add((ComparisonListener)obj);
            }
        }
        return listeners;
    }

    public com.garmedor.script.Comparisons getComparisons() {
        return comparisons;
    }

    public String getEdition() {
        AddonInfo info = AddonInfoUtil.addonInfo();
        String edition = info.edition().displayName();
        return edition;
    }

    public String getProperty(String key) {
        // Reads JVM system properties, including dw.samples set during bootstrap.
        return System.getProperty(key);
    }

    public com.garmedor.script.Settings getSettings() {
        return settings;
    }

    public String getVersion() {
        return com.garmedor.App.instance().version();
    }

    public com.garmedor.script.Window getWindow() {
        return window;
    }

    public void removeListener(ComparisonListener listener) {
        removeListenerObject(listener);
    }

    @Override
    public CompletableFuture<String> testAsync() {
        ScriptAsyncDiagnostics.log("App.testAsync() — scheduling completedFuture(OK)");
        return CompletableFuture.completedFuture("OK");
    }

    @Override
    public Object sleep(int ms) {
        ScriptEventLoop loop = ScriptEventLoop.current();

        // Zero or negative delays settle immediately without a thread or a block, even off the
        // event loop.
        if (ms <= 0) {
            return ScriptOperation.asJsPromise(
                ScriptOperation.resolved());
        }

        // No script event loop on this thread: block, then return an
        // already settled promise.
        if (loop == null) {
            // Blocks the calling thread for the full delay.
            try {
                Thread.sleep(ms);
                return ScriptOperation.asJsPromise(ScriptOperation.resolved());
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                return ScriptOperation.asJsPromise(
                    ScriptOperation.rejected("sleep interrupted"));
            }
        }

        // Create the pending op, then complete it from a daemon thread
        // after the delay.
        final ScriptOperation op = ScriptOperation.pending(loop);
        ScriptAsyncDiagnostics.logOp("App.sleep(" + ms + ") — pending op created", op);
        // One new thread per call, named after the delay, for example "dw-sleep-500" for 500 ms.
        Thread sleeper = new Thread(() -> {
            try {
                Thread.sleep(ms);
                ScriptAsyncDiagnostics.logOp("App.sleep(" + ms + ") — completing", op);
                op.complete();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                op.fail("sleep interrupted");
            }
        }, "dw-sleep-" + ms);
        // Daemon so a pending sleep never keeps the JVM alive at shutdown.
        sleeper.setDaemon(true);
        sleeper.start();

        // Returned at once while the op is still pending; the sleeper settles it later.
        return ScriptOperation.asJsPromise(op);
    }
    //endregion
}
