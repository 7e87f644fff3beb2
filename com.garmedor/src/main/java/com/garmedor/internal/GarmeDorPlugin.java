/*
 * Acts as the plugin activator and a static singleton for the rest of the application, reached
 * through getDefault once the framework has built the instance. start runs setup in order after
 * the superclass: it checks the Gson bundle, applies the stored locale, installs a native-library
 * failure handler, preloads text filters, registers the promo service and queues UI-thread
 * keyboard setup. stop runs teardown inside try/finally so that super.stop is always reached.
 */
package com.garmedor.internal;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.ImageCache;
import com.garmedor.LocaleUtil;
import com.garmedor.PrefUtil;
import com.garmedor.StateBoss;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.sound.SoundPlayer;
import com.garmedor.text.TextDeltaModel;
import com.garmedor.ui.CursorRegistry;
import com.garmedor.ui.DeltaColorRegistryCleanup;
import com.garmedor.ui.MacDialogKeyboardSemantics;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.ViewBoss;
import com.garmedor.ui.dialogs.TooManyResourcesDialog;
import com.norvabex.LibraryLoader;
import com.norvabex.garmedor.promo.PromoAudienceTracker;
import com.norvabex.garmedor.promo.PromoConfig;
import com.norvabex.garmedor.promo.PromoService;
import com.norvabex.garmedor.promo.PromoServices;
import com.norvabex.io.TempFileBoss;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.Gson;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public class GarmeDorPlugin extends AbstractUIPlugin {

	private static final Logger DW_LOG = LoggerFactory.getLogger(GarmeDorPlugin.class);

	private static GarmeDorPlugin plugin;
	
	/**
	 * Returns null until the constructor has run, and getPluginId depends on it being set.
	 */
	public static GarmeDorPlugin getDefault() {
		return plugin;
	}
	
	public static String getPluginId() {
		return getDefault().getId();
	}
	
	public GarmeDorPlugin() {
		// The singleton is assigned here so that getDefault works as soon as the framework creates
		// the instance, before start is called.
		plugin = this;
		TempFileBoss.getInstance().revalidate(0L);
	}
	
	@Override
	protected ImageRegistry createImageRegistry() {
		// Re-use the registry object held by ImageCache.
		return ImageCache.getImageRegistry();
	}
	
	private CursorRegistry cursorRegistry;

	/**
	 * Created lazily on the first call without synchronization; stop sets the field to null, so a
	 * later call builds a fresh registry.
	 */
	public CursorRegistry getCursorRegistry() {
		if (cursorRegistry == null) {
			cursorRegistry = new CursorRegistry();
		}
		return cursorRegistry;
	}
	
	public String getId() {
		return getBundle().getSymbolicName();
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// Verify that the desired version of Google GSON is being loaded.
		Bundle gsonBundle = FrameworkUtil.getBundle(Gson.class);
		if (gsonBundle == null) {
			throw new IllegalStateException("Gson bundle not found");
		} else if (!"com.google.gson".equals(gsonBundle.getSymbolicName())) {
			throw new IllegalStateException("Gson loaded from unexpected bundle: " + gsonBundle.getSymbolicName());
		}
		Version gsonBundleVersion = gsonBundle.getVersion();
		// The major version must be exactly 2 and the minor at least 11, so 2.10 fails, 2.11
		// passes and 3.0 fails; throwing here makes activation fail.
		if (gsonBundleVersion.getMajor() != 2 || gsonBundleVersion.getMinor() < 11) {
			throw new IllegalStateException("Unsupported Gson bundle version (need 2.11+): " + gsonBundleVersion);
		}
		if (DW_LOG.isDebugEnabled()) {
			DW_LOG.debug("Gson in use: bundle " + gsonBundle.getSymbolicName() + " " + gsonBundleVersion);
			// The version check above uses the bundle Version; the package version is only logged.
			Package gsonPkg = Gson.class.getPackage();
			String gsonImplVersion = gsonPkg != null ? gsonPkg.getImplementationVersion() : null;
			if (gsonImplVersion != null) {
				DW_LOG.debug("Gson Implementation-Version (informational): " + gsonImplVersion);
			}
		}

		// Apply the locale stored in the global preferences.
		LocaleUtil.applyLocaleFromPrefs(PrefUtil.getGlobalPrefs());

		// The handler picks a Windows-specific message when OS.WIN is true and a generic one
		// otherwise, then shows it as an error.
		LibraryLoader.setLoadFailureHandler(() -> {
			String message = OS.WIN ? UIMsg.NativeLibraryLoadFailure_Message
					: UIMsg.NativeLibraryLoadFailure_MessageOther;
			UiUtil.showError(UIMsg.NativeLibraryLoadFailure_Title, message);
		});

		// Load the factory default text filters early.
		App.instance().filterBoss().getFactoryDefaultFilters(DocType.TEXT);

		// The cache file lives in this bundle's state location. The service is registered first
		// because the next two calls reach it through PromoServices.get().
		Path promoCache = Paths.get(Platform.getStateLocation(getBundle()).toOSString(), "promo-cache.json");
		PromoServices.set(new PromoService(promoCache, PromoConfig.getActivePromoPostUrl()));
		PromoAudienceTracker.recordSessionLaunch();
		PromoServices.get().refreshAsync();

		// Display.getCurrent returns null when start is not called on the UI thread, and in that
		// case the keyboard setup is skipped; asyncExec defers it until the event loop runs.
		Display display = Display.getCurrent();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(() -> MacDialogKeyboardSemantics.installIfMac(display));
		}
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			MacDialogKeyboardSemantics.uninstallQuietly();
			
			// Cancel any running differencer jobs.
			Job.getJobManager().cancel(RangeDifferencerJob.JOB_FAMILY);

			DeltaColorRegistryCleanup.unregister();

			ViewBoss.shutdownExecutor();
			TextDeltaModel.shutdownDocumentChangeScheduler();
			SoundPlayer.shutdownExecutor();
			// Any Throwable from StateBoss shutdown is swallowed so the remaining teardown steps
			// still run.
			try {
				StateBoss.INSTANCE.shutdown();
			} catch (Throwable ex) {
				// ignore
			}
			TooManyResourcesDialog.getInstance().dispose();
			if (cursorRegistry != null) {
				// The registry is disposed only when App.ALLOW_SHUTDOWN_EXCEPTIONS is true, but
				// the reference is cleared in both cases.
				if (App.ALLOW_SHUTDOWN_EXCEPTIONS) {
					cursorRegistry.dispose();
				}
				cursorRegistry = null;
			}
		} finally {
			super.stop(context);
		}
	}
}
