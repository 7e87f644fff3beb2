/*
 * Sets up the main window's size, bars and title before it opens. After it opens, it optionally
 * installs the custom chrome, then loads the saved state. In the callback it opens the
 * command-line resources, runs any script argument, and updates the actions. The action bar
 * advisor created by the workbench is kept in a field because the post-open steps need it.
 */
package com.garmedor.product.application.internal;

import com.garmedor.App;
import com.garmedor.ProductVersion;
import com.norvabex.dw.ui.chrome.DwAppChrome;
import com.norvabex.io.FileUtil;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Shapes the main window and, once it is open, loads the saved state, then opens the command
 * line resources and the script argument.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

    /**
     * Set when the workbench asks for the action bar advisor, and used after the window opens, so
     * postWindowOpen depends on that request having come first.
     */
    private ApplicationActionBarAdvisor actionBarAdvisor;

    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        actionBarAdvisor = new ApplicationActionBarAdvisor(configurer);
        return actionBarAdvisor;
    }

    @Override
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setInitialSize(new Point(1200, 800));
        configurer.setShowMenuBar(true);
        // The cool bar is hidden when the custom chrome is on, because the chrome builds its own
        // toolbar from the action bar advisor's model after the window opens.
        configurer.setShowCoolBar(!DwAppChrome.isEnabled());
        configurer.setShowStatusLine(true);
        configurer.setShowPerspectiveBar(false);
        configurer.setShowProgressIndicator(true);
        configurer.setTitle(ProductVersion.displayName());
    }

    @Override
    public void postWindowOpen() {
        final IWorkbenchWindow window = getWindowConfigurer().getWindow();
        if (DwAppChrome.isEnabled()) {
            DwAppChrome.install(window, actionBarAdvisor.buildChromeToolbarModel());
        }
        // The resources, the script and the action update all run inside the callback, so they
        // happen only once the saved state has been loaded.
        App.instance().stateBoss().loadState(window, () -> {
            Application application = Application.getInstance();
            // Without an application instance the resources are skipped, but the script and the
            // action update still run.
            if (application != null) {
                application.openResources(Application.getResourceArgs());
            }
            String script = Application.getScriptArg();
            // An empty script argument means there is no script. A relative script path is
            // resolved against the working-directory argument before the script is opened and run.
            if (!script.isEmpty()) {
                App.instance().scriptBoss()
                    .openScript(FileUtil.resolvePath(script, Application.getPwdArg()), false).runScript();
            }
            // Updated last, so the actions reflect the resources and script that were just opened.
            actionBarAdvisor.updateActions();
        });
    }
}
