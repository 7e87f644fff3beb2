/*
 * Drives the workbench life cycle as a single lazily created instance. It turns on saving and
 * restoring of the workbench, creates a new window advisor for each window, and names the opening
 * perspective. It saves the application state before shutdown. After start-up it tidies preference
 * pages, processes queued add-on registrations, and runs an update check when the preference
 * allows it.
 */
package com.garmedor.product.application.internal;

import com.garmedor.AddonInfoRegisterer;
import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.update.UpdateService;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The workbench advisor that {@link Application} runs: opens the GarmeDor perspective and, once
 * the workbench is up, runs the start-up hooks.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationWorkbenchAdvisor.class);

    static final String PERSPECTIVE_ID = "com.garmedor.product.application.garmeDorPerspective";

    private static ApplicationWorkbenchAdvisor instance;

    /**
     * Synchronized, so concurrent first callers all get the same instance. The private constructor
     * leaves this as the only way to get one.
     */
    public static synchronized ApplicationWorkbenchAdvisor getInstance() {
        if (instance == null) {
            instance = new ApplicationWorkbenchAdvisor();
        }
        return instance;
    }

    private ApplicationWorkbenchAdvisor() {
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
        // Makes the workbench persist its window and perspective layout between sessions.
        configurer.setSaveAndRestore(true);
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }

    @Override
    public boolean preShutdown() {
        // File > Exit closes the workbench without the display's close request: save the state now
        IStateBoss stateBoss = App.instance().stateBoss();
        // Saving here covers the exit path that skips the display's close request, and the base
        // result is then returned unchanged.
        stateBoss.saveState(stateBoss.stateFile(), false);
        return super.preShutdown();
    }

    @Override
    public void postStartup() {
        super.postStartup();
        PrefUtil.cleanupPrefPages();
        AddonInfoRegisterer.instance().processRegistrationQueueOnStartup();
        // Runs only when the global check-for-updates preference is set. It passes false, unlike
        // the Help-menu handler, which passes true for the explicit check.
        if (PrefUtil.getGlobalPrefs().getBoolean(PrefKey.C_CHECK_FOR_UPDATES.toString())) {
            UpdateService.get().checkForUpdates(false);
        }
        LOG.info("[startup] workbench started");
    }
}
