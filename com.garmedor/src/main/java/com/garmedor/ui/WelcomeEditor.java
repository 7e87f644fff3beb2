/*
 * Builds the Welcome page as an editor part that accepts only a WelcomeEditorInput.
 * createPartControl lays out a two-column grid holding the title, two command buttons, a promo
 * area and a startup checkbox bound to a global preference. A daemon thread then probes the
 * tutorials URL, and only when it answers and the page still exists does it hand off to the UI
 * thread. There showTutorials adds a hidden browser and polls its load state until the browser is
 * shown or discarded. The browser field is shared by that polling, the location listener and
 * dispose, and the page is never dirty, so its save methods do nothing.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.ProductVersion;
import com.norvabex.garmedor.promo.PromoCardComposite;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;

/**
 * The Welcome page (editor id com.garmedor.ui.WelcomeEditor, input {@link WelcomeEditorInput}):
 * buttons that start a file or folder comparison, the welcome promo card, the hosted tutorials
 * when they can be reached, and the "show on startup" choice.
 */
public class WelcomeEditor extends EditorPart {

    public static final String ID = "com.garmedor.ui.WelcomeEditor";

    private static final Logger LOG = LoggerFactory.getLogger(WelcomeEditor.class);

    private Composite body;
    private Browser browser;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Throwing PartInitException makes the workbench refuse to open this editor for any other
        // kind of input.
        if (!(input instanceof WelcomeEditorInput)) {
            throw new PartInitException("Not a Welcome input: " + input);
        }
        setSite(site);
        setInput(input);
        setPartName(input.getName());
    }

    @Override
    public void createPartControl(Composite parent) {
        body = new Composite(parent, SWT.NONE);
        // Title, promo, checkbox and browser each span both columns; the two command buttons have
        // no layout data, so they take one cell each and share a single row.
        body.setLayout(new GridLayout(2, false));

        Label title = new Label(body, SWT.NONE);
        title.setText(ProductVersion.displayName());
        title.setFont(JFaceResources.getHeaderFont());
        title.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        // Each button runs its command through the site's handler service when pressed, so it uses
        // whichever handler is active for that command id.
        addCommandButton(Msg.CompareFilesAction_textToolBar, "com.garmedor.ui.file.compareFiles");
        addCommandButton(Msg.CompareFoldersAction_textToolBar, "com.garmedor.ui.file.compareFolders");

        Composite promo = new Composite(body, SWT.NONE);
        promo.setLayout(new GridLayout());
        promo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        // The holder composite is created in every case, so a promo card that does get added keeps
        // its own full-width row.
        PromoCardComposite.addIfApplicable(promo);

        final IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        final Button onStartup = new Button(body, SWT.CHECK);
        onStartup.setText("Show welcome page on startup");
        // The checkbox reads the global store here, and each toggle writes the new value at once,
        // with no separate apply step.
        onStartup.setSelection(prefs.getBoolean(PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString()));
        onStartup.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        onStartup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                prefs.setValue(PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString(), onStartup.getSelection());
            }
        });

        // The URL is built on the UI thread before the probe starts, because it reads the theme
        // state and a widget's background colour.
        final String url = WelcomeTutorials.url(App.instance().themeBoss().isEffectiveDarkTheme(),
            body.getBackground().getRGB(), Capability.FOLDER_SYNC.isOffered());
        /* The reachability probe blocks, so it runs off the UI thread */
        Thread probe = new Thread(() -> {
            boolean reachable = WelcomeTutorials.isReachable(url);
            // An unreachable URL leaves the page without tutorials. This check only avoids
            // queueing work for a closed page; showTutorials checks again because the page can
            // close before the queued runnable runs.
            if (reachable && !body.isDisposed()) {
                body.getDisplay().asyncExec(() -> showTutorials(url));
            }
        }, "GarmeDor-welcome-probe");
        // As a daemon, a slow probe does not keep the application running at exit.
        probe.setDaemon(true);
        probe.start();
    }

    private void addCommandButton(String text, final String commandId) {
        Button button = new Button(body, SWT.PUSH);
        button.setText(text);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    getSite().getService(IHandlerService.class).executeCommand(commandId, null);
                } catch (Exception ex) {
                    // Exceptions are logged and dropped, so a failing command never escapes the
                    // SWT selection listener.
                    LOG.error("Cannot run " + commandId, ex);
                }
            }
        });
    }

    /**
     * Shows the hosted tutorials once the page reports it is ready; a page that fails to load is
     * dropped again. Links to other web pages open in the system browser.
     */
    private void showTutorials(String url) {
        if (body.isDisposed()) {
            return;
        }
        try {
            browser = new Browser(body, SWT.NONE);
        } catch (SWTError ex) {
            LOG.warn("No browser for the tutorials: " + ex.getMessage());
            return;
        }
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        // With exclude set and the browser hidden, the grid reserves no space for it, so no empty
        // area shows while the page loads.
        data.exclude = true;
        browser.setLayoutData(data);
        browser.setVisible(false);
        browser.addLocationListener(new LocationAdapter() {
            @Override
            public void changing(LocationEvent event) {
                if (WelcomeTutorials.isExternalWebUrl(event.location)
                        && !WelcomeTutorials.isTutorialsUrl(event.location)) {
                    // Cancelling stops the embedded browser from navigating, and the link opens in
                    // the system browser instead; tutorial pages and non-web locations load in
                    // place.
                    event.doit = false;
                    Program.launch(event.location);
                }
            }
        });
        final long started = System.currentTimeMillis();
        // A one-element array lets the anonymous listener record the completion time, since
        // captured locals must be effectively final; -1 means no completed event yet.
        final long[] completed = {-1};
        browser.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                completed[0] = System.currentTimeMillis();
            }
        });
        browser.setUrl(url);
        final Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (browser == null || browser.isDisposed()) {
                    return;
                }
                long now = System.currentTimeMillis();
                // The status script runs only after a completed event; before that status is null
                // and String.valueOf passes the text "null".
                Object status = completed[0] < 0 ? null : browser.evaluate(WelcomeTutorialsLoad.STATUS_SCRIPT);
                // Example: started 1000 ms ago and completed 200 ms ago gives next(1000, 200,
                // status); before completion the second argument is -1.
                switch (WelcomeTutorialsLoad.next(now - started,
                    completed[0] < 0 ? -1 : now - completed[0], String.valueOf(status))) {
                case SHOW:
                    data.exclude = false;
                    browser.setVisible(true);
                    // Relayout with exclude cleared so the browser now takes its fill space under
                    // the other rows.
                    body.layout(true);
                    break;
                case FAILED:
                    browser.dispose();
                    // Clearing the field stops further polls and makes dispose skip the unload
                    // step.
                    browser = null;
                    break;
                default:
                    // Any other result re-arms this same runnable after POLL_MS, so polling
                    // continues only until SHOW, FAILED or disposal.
                    browser.getDisplay().timerExec(WelcomeTutorialsLoad.POLL_MS, this);
                }
            }
        };
        browser.getDisplay().timerExec(WelcomeTutorialsLoad.POLL_MS, poll);
    }

    @Override
    public void dispose() {
        /* Stop any playing tutorial before the page goes */
        if (browser != null && !browser.isDisposed()) {
            // Skipped when no browser was created or it was discarded after a failed load.
            browser.execute(WelcomeTutorials.UNLOAD_SCRIPT);
            browser.setUrl(WelcomeTutorials.ABOUT_BLANK);
        }
        super.dispose();
    }

    @Override
    public void setFocus() {
        // Relies on createPartControl having run first, since body is created there.
        body.setFocus();
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        // Never dirty, so the workbench never prompts to save and the empty save methods are never
        // needed.
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
