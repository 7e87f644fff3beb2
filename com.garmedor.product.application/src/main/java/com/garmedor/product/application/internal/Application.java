package com.garmedor.product.application.internal;

import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.IPersistable;
import com.garmedor.Pre;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.ProductVersion;
import com.garmedor.RestoreAudit;
import com.garmedor.RestoreQuarantine;
import com.garmedor.StateBoss;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.script.Role;
import com.garmedor.ui.AppWindowLayout;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.LaunchedComparisons;
import com.garmedor.ui.MacDialogKeyboardSemantics;
import com.garmedor.ui.MenuCombo;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.WelcomeEditorInput;
import com.norvabex.Distribution;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.norvabex.io.IO;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.ui.swt.Win32MouseWheelFilter;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {

    /* Merged arg */
    public static final String ARG_MERGED = "-merged=";

    /* New instance arg */
    private static final String ARG_MI = "-mi";

    /* Do not open MRUs */
    public static final String ARG_NO_MRU = "-nomru";

    private static final String EMPTY_EDITOR_TAB_ID = "org.eclipse.ui.internal.emptyEditorTab";

    private static final String ARG_PWD = "-pwd=";

    /* Open script */
    public static final String ARG_SCRIPT = "-script=";

    private static final String ARG_SHOW_LOCATION = "-showlocation";

    /* Title args */
    public static final String ARG_TITLE_0 = "-title0=";
    public static final String ARG_TITLE_1 = "-title1=";
    public static final String ARG_TITLE_2 = "-title2=";

    private static Application instance;

    /* Key scheme id */
    private static final String DW_KEY_SCHEME_ID = "com.garmedor.keyConfiguration";

    private static final Logger LOG = LoggerFactory.getLogger(Application.class);

    /* Do not restore MRUs */
    private static boolean noMru;

    private final LaunchedComparisons launched = new LaunchedComparisons();

    private static final String SYSTEM_PROPERTY_EXIT_CODE = "eclipse.exitcode";

    private LaunchAdvisor launchAdvisor;

    @Inject
    MApplication mApp;

    /**
     * Extracts the value for an argument from the given string. The argument
     * value is either quoted, or unquoted, right behind the argument name.
     * <p>
     * Examples:
     * <p>
     * <code>-title1="My title"</code> will return <code>My title</code>
     * <p>
     * <code>-title1=A title</code> will return <code>A</code>
     *
     * @param args All of the arguments
     *
     * @param argName The argument to extract the value from
     */
    public static String _getArgValue(String args, String argName) {
        final int nameIx = args.indexOf(argName);

        if (nameIx != -1) {
            final int nameEndIx = nameIx + argName.length();

            /* Check if the value is quoted */
            final int quoteIx = args.indexOf('"', nameEndIx);
            // A quote counts as the value's quote only if it sits within two characters after the
            // name's end. The search starts at the name's end, so quotes of earlier arguments are
            // not considered.
            final boolean quotes = (quoteIx != -1) & (quoteIx <= nameEndIx + 2);

            /* Locate end and start indices */
            final int valueStartIx, valueEndIx;
            int argsLength = args.length();

            // Ignore a trailing newline character
            if (args.charAt(argsLength-1) == '\n') {
                argsLength--;
            }

            if (quotes) {
                valueStartIx = quoteIx + 1;
                valueEndIx = args.indexOf('\"', valueStartIx);
                // indexOf returns -1 when there is no closing quote, which also passes this
                // assert. The valueEndIx > valueStartIx check below then yields "".
                assert valueEndIx < argsLength : "Missing closing quotes.";
            } else {
                valueStartIx = nameEndIx;
                // Searching from nameEndIx + 1 skips a space that comes right after the name. For
                // "-title1= A b" the value becomes " A".
                int spaceIx = args.indexOf(" ", nameEndIx + 1);
                valueEndIx = (spaceIx != -1) ? spaceIx : argsLength;
            }

            /* If the index range is valid, return the substring */
            return valueEndIx > valueStartIx ? args.substring(valueStartIx, valueEndIx) : "";
        }

        return null;
    }


    /**
     * Since macOS can supply the -showlocation argument, we need to filter it
     * out in the arguments.
     */
    private static String[] getAppArgs() {
        String[] args = Platform.getApplicationArgs();
        List<String> appArgs = new ArrayList<String>(args.length);
        for (String arg : args) {
            // The length check runs before equalsIgnoreCase as a cheap pre-filter. Only on macOS
            // is -showlocation dropped, case ignored.
            if (!OS.OSX || arg.length() != ARG_SHOW_LOCATION.length()
                    || !arg.equalsIgnoreCase(ARG_SHOW_LOCATION)) {
                appArgs.add(arg);
            }
        }
        return appArgs.toArray(new String[appArgs.size()]);
    }

    /**
     * Extracts an argument's value
     *
     * @param arg The argument with its value to parse
     *
     * @param argName The argument name to match
     */
    public static String getArgValue(String arg, String argName) {
        // The caller must already have matched argName as a lowercase prefix. The value keeps its
        // original case because only the check lowercases.
        assert (arg.toLowerCase().startsWith(argName));
        return arg.substring(argName.length(), arg.length());
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * Finds and returns the merged file passed as a command line argument.
     * Relative paths are resolved against the pwd argument (the application's
     * startup folder).
     */
    public static UriInfo getMergedArg() {
        for (String arg : getAppArgs()) {
            if (arg.toLowerCase().startsWith(ARG_MERGED)) {
                String pathMerged = getArgValue(arg, ARG_MERGED);
                pathMerged = FileUtil.resolvePath(pathMerged, getPwdArg());
                return new UriInfo(pathMerged, FileType.FILE);
            }
        }
        return null;
    }

    /**
     * Returns the application's startup working directory (the "pwd" launch argument)
     */
    public static String getPwdArg() {
        return pwdArg(getAppArgs());
    }

    static String pwdArg(String[] args) {
        for (String arg : args) {
            if (arg.toLowerCase().startsWith(ARG_PWD)) {
                return getArgValue(arg, ARG_PWD);
            }
        }
        // Returns "" rather than null when -pwd= is missing, so resolvePath always gets a string.
        return "";
    }

    /**
     * Resolves relative paths against the startup folder {@code pwd}; saved session names are
     * looked up before, by the arguments as typed.
     */
    static List<String> resolvePaths(List<String> args, String pwd) {
        List<String> paths = new ArrayList<String>(args.size());
        for (String arg : args) {
            paths.add(FileUtil.resolvePath(arg, pwd));
        }
        return paths;
    }

    public static java.util.List<String> getResourceArgs() {
        return getResourceArgs(getAppArgs(), false);
    }

    /**
     * Returns all arguments identified as Resource arguments
     *
     * @param args All arguments
     *
     * @param incMerged Include the merged argument
     */
    static List<String> getResourceArgs(String[] args, boolean incMerged) {
        List<String> resourceArgs = new LinkedList<String>();

        for (String arg : args) {
            if (arg.isEmpty()) {
                continue;
            }

            String lowerArg = arg.toLowerCase();

            /* Ignore this argument */
            if (lowerArg.equals(ARG_MI)) {
                continue;
            }

            /* Do not restore MRU */
            if (lowerArg.equals(ARG_NO_MRU)) {
                // Side effect: seeing -nomru here sets the static flag that openResources later
                // reads. The flag is only set when this method has run on an argument list
                // containing it.
                noMru = true;
                continue;
            }

            /* Ignore merged argument? Else its path is resolved like the others. */
            if (lowerArg.startsWith(ARG_MERGED)) {
                if (incMerged) {
                    resourceArgs.add(ARG_MERGED + FileUtil.resolvePath(getArgValue(arg, ARG_MERGED), getPwdArg()));
                }
                continue;
            }
            /* Ignore startup folder argument */
            if (lowerArg.startsWith(ARG_PWD)) {
                continue;
            }
            /* Ignore title arguments */
            if (lowerArg.startsWith(ARG_TITLE_1) || lowerArg.startsWith(ARG_TITLE_2)
                    || lowerArg.startsWith(ARG_TITLE_0)) {
                continue;
            }
            /* Ignore script argument */
            if (lowerArg.startsWith(ARG_SCRIPT)) {
                continue;
            }
            /* Kept as typed: a saved session's name, else a path resolved later. */
            resourceArgs.add(arg);
        }
        return resourceArgs;
    }

    /**
     * Finds, and returns, the file of the script to run
     */
    public static String getScriptArg() {
        for (String arg : getAppArgs()) {
            if (arg.toLowerCase().startsWith(ARG_SCRIPT)) {
                return getArgValue(arg, ARG_SCRIPT);
            }
        }
        return "";
    }

    /**
     * Returns the user defined name arguments
     */
    public static String[] getTitleArgs() {
        return titleArgs(getAppArgs());
    }

    public static String[] titleArgs(String[] args) {
        // Indexed by Role.toInt(). A role with no title argument stays null. When a title argument
        // repeats, the last one wins.
        String[] titles = new String[Role.count()];

        for (int argIx = 0; argIx < args.length; ++argIx) {
            String arg = args[argIx];
            String name = arg.toLowerCase();
            if (name.startsWith(ARG_TITLE_1)) {
                titles[Role.ONE.toInt()] = getArgValue(arg, ARG_TITLE_1);
            } else if (name.startsWith(ARG_TITLE_2)) {
                titles[Role.TWO.toInt()] = getArgValue(arg, ARG_TITLE_2);
            } else if (name.startsWith(ARG_TITLE_0)) {
                titles[Role.REF.toInt()] = getArgValue(arg, ARG_TITLE_0);
            }
        }
        return titles;
    }

    public static boolean isTitleArg(String arg) {
        String name = arg.toLowerCase();
        if (!name.startsWith(ARG_TITLE_0) && !name.startsWith(ARG_TITLE_1)
                && !name.startsWith(ARG_TITLE_2)) {
            return false;
        }
        return true;
    }

    /**
     * Check if the given argument is defined. Case ignored.
     */
    static boolean hasArg(String arg) {
        for (String _arg : Platform.getApplicationArgs()) {
            // Length check before equalsIgnoreCase as a cheap pre-filter. Unlike getAppArgs, this
            // scans the unfiltered platform arguments.
            if (_arg.length() == arg.length()) {
                if (_arg.equalsIgnoreCase(arg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void installStateMaskFix(final Display display) {

        /*
         * Tracks the pressed modifier keys across key events and hands them on to
         * selected tool items, menu items and the MenuCombo, whose selection events
         * may not carry the state mask.
         */
        final Listener listener = new Listener() {
            private int modifier;

            @Override
            public void handleEvent(Event event) {
                switch (event.type) {
                case SWT.KeyDown:
                    /* Attempt to fix lost state masks */
                    if (KeyUtil.hasKey(event, SWT.MOD1) || KeyUtil.hasMask(event, SWT.MOD1)) {
                        modifier |= SWT.MOD1;
                    }
                    if (KeyUtil.hasKey(event, SWT.MOD2) || KeyUtil.hasMask(event, SWT.MOD2)) {
                        modifier |= SWT.MOD2;
                    }
                    if (KeyUtil.hasKey(event, SWT.MOD3) || KeyUtil.hasMask(event, SWT.MOD3)) {
                        modifier |= SWT.MOD3;
                    }
                    break;
                case SWT.KeyUp:
                    /* Attempt to fix lost state masks */
                    if (event.keyCode == SWT.MOD1 || !KeyUtil.hasMask(event, SWT.MOD1)) {
                        modifier &= ~SWT.MOD1;
                    }
                    if (event.keyCode == SWT.MOD2 || !KeyUtil.hasMask(event, SWT.MOD2)) {
                        modifier &= ~SWT.MOD2;
                    }
                    if (event.keyCode == SWT.MOD3 || !KeyUtil.hasMask(event, SWT.MOD3)) {
                        modifier &= ~SWT.MOD3;
                    }
                    break;
                case SWT.Selection:

                    /* Attempt to fix lost state masks */
                    if (event.widget instanceof MenuCombo) {
                        if (KeyUtil.hasMask(modifier, SWT.MOD1) || KeyUtil.hasMask(event,
                            SWT.MOD1)) {
                            KeyUtil.setModifier(event.widget, SWT.MOD1);
                        }

                    } else if (event.widget instanceof ToolItem || event.widget instanceof MenuItem) {
                        // The third test is already covered by the first two. The tracked modifier
                        // is copied to the item only if MOD1 or MOD2 is held.
                        if (KeyUtil.hasMask(modifier, SWT.MOD1) || KeyUtil
                                .hasMask(modifier, SWT.MOD2) || KeyUtil.hasMask(modifier, SWT.MOD1 | SWT.MOD2))   {
                            KeyUtil.setModifier(event.widget, modifier);
                        }
                    }
                    break;
                default:
                    break;
                }
            };
        };

        // Display filters see these events before any widget listener does, so the tracked
        // modifiers are current when a selection is handled.
        display.addFilter(SWT.KeyDown, listener);
        display.addFilter(SWT.KeyUp, listener);
        display.addFilter(SWT.Selection, listener);
    }

    public Application() {
        // The singleton reference is set on construction. getInstance returns null before that.
        instance = this;
    }

    /**
     * Opens the resource database, and later all cmd line resources.
     */
    void openResources(List<String> args) {

        IApp app = App.instance();

        /*
         * More than one workbench window means a sub-instance; it ignores the
         * command line resources and does not restore the MRU.
         */
        boolean subInstance = PlatformUI.getWorkbench().getWorkbenchWindowCount() > 1;

        IWorkbenchWindow window = UiUtil.getActiveWindow();

        /* process session/show argument */

        /* Open session of type folder? */
        IDeltaDoc snFolder = LaunchAdvisor.getSessionOfType(args, FileType.FOLDER);
        if (snFolder != null) {
            launched.add(snFolder);
            LaunchAdvisor.openSession(snFolder, args, window);
        }

        /* Open session of type file? */
        IDeltaDoc snFile = LaunchAdvisor.getSessionOfType(args, FileType.FILE);
        if (snFile != null) {
            launched.add(snFile);
            LaunchAdvisor.openSession(snFile, args, window);
        }

        /* No session? */
        if (snFile == null && snFolder == null) {

            /* Get any files and/or folders from the command line. */
            Map<Role, UriInfo> uriInfos;

            /* No command line arguments if sub-instance */
            if (subInstance) {
                uriInfos = Collections.emptyMap();
            } else {
                uriInfos = UriInfo.processCmdLineArgs(resolvePaths(args, getPwdArg()));
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("Opening command line resources: ");
                UriInfoUtil.log(uriInfos);
            }

            IViewBoss viewBoss = app.viewBoss();
            // With command-line files, the MRU restore and the deferred layout step below are
            // skipped entirely.
            if (!uriInfos.isEmpty()) {

                /* Add any title arguments */
                UriInfoUtil.addTitles(uriInfos, getTitleArgs());

                /* Create doc view for the specified files */
                DeltaView asked = viewBoss
                    .createDocView(uriInfos, null, null, false, getMergedArg(), false, true);

                if (asked != null) {
                    launched.add(asked.getInput());
                }

                /* Clean up views and editors after command-line file loading */
                scheduleCleanupForCommandLineLaunch(window);

                /* No command line request, restore MRU? */
            } else {

                /* Do not restore MRU if launched within sub-instance. */
                boolean openMru = !subInstance
                    && PrefUtil.getPrefStore().getBoolean(PrefKey.C_LAUNCH_MRU.toString())
                    && !noMru;
                if (openMru) {
                    IDocBoss docBoss = app.docBoss();
                    NavigableSet<IDeltaDoc> fileDocs =
                        docBoss.getAll(FileType.FILE, true).descendingSet();
                    NavigableSet<IDeltaDoc> folderDocs =
                        docBoss.getAll(FileType.FOLDER, true).descendingSet();

                    RestoreQuarantine quarantine = StateBoss.INSTANCE.restoreQuarantine();

                    List<IDeltaDoc> allRestoreDocs =
                        new ArrayList<IDeltaDoc>(fileDocs.size() + folderDocs.size());
                    int skippedQuarantined = 0;

                    /* Filter out quarantined sessions */
                    for (IDeltaDoc doc : fileDocs) {
                        // The check is per application version, so a session quarantined by one
                        // version is tried again by another.
                        if (quarantine.isQuarantined(doc.getId(), app.version())) {
                            skippedQuarantined++;
                            RestoreAudit.logSkipQuarantined(doc.getId(), "persisted-quarantine");
                            doc.setHasOpenView(false);
                            continue;
                        }
                        allRestoreDocs.add(doc);
                    }
                    for (IDeltaDoc doc : folderDocs) {
                        if (quarantine.isQuarantined(doc.getId(), app.version())) {
                            skippedQuarantined++;
                            RestoreAudit.logSkipQuarantined(doc.getId(), "persisted-quarantine");
                            doc.setHasOpenView(false);
                            continue;
                        }
                        allRestoreDocs.add(doc);
                    }

                    /* Compute restore count up front (before allRestoreDocs is captured in lambda) */
                    final int skippedQuarantinedCount = skippedQuarantined;
                    // Skipped quarantined docs count toward the total because onViewLoaded is
                    // called once with null for each of them below. Example: 3 restorable plus 2
                    // quarantined gives 5, and completion fires on the fifth callback.
                    final int restoreCount = allRestoreDocs.size() + skippedQuarantinedCount;
                    final IWorkbenchWindow restoreWindow = window;
                    final AtomicInteger loadedCount =
                        new AtomicInteger(0);
                    final long restoreStartMs = System.currentTimeMillis();
                    if (LOG.isInfoEnabled()) {
                        LOG.info("[restore-audit] restore-start comparisonsRestored="
                            + allRestoreDocs.size() + " skippedQuarantined=" + skippedQuarantinedCount);
                    }

                    Consumer<DeltaView> onViewLoaded = (v) -> {
                        /* Close the view if it is a leftover empty view */
                        maybeCloseEmptyView(v);
                        // Completion work runs once the counter reaches restoreCount. A restore
                        // that never calls onViewLoaded keeps endStartupRestore and the cleanup
                        // from running here.
                        if (restoreCount > 0
                            && loadedCount.incrementAndGet() >= restoreCount
                            && restoreWindow != null
                            && restoreWindow.getShell() != null
                            && !restoreWindow.getShell().isDisposed()) {
                            if (LOG.isInfoEnabled()) {
                                LOG.info("[restore-audit] restore-complete comparisonsRestored="
                                    + allRestoreDocs.size() + " skippedQuarantined="
                                    + skippedQuarantinedCount + " durationMs="
                                    + (System.currentTimeMillis() - restoreStartMs));
                            }
                            StateBoss.endStartupRestore();
                            cleanupEmptyViews(restoreWindow);
                            cleanupEmptyEditorTabs(restoreWindow);
                        }
                    };

                    /* Signal skipped documents were processed */
                    for (int i = 0; i < skippedQuarantined; i++) {
                        onViewLoaded.accept(null);
                    }

                    // With nothing restored, no callback will ever reach the count, so the end of
                    // the startup restore is signalled directly and cleanup is deferred to the
                    // event loop.
                    if (restoreCount == 0) {
                        StateBoss.endStartupRestore();
                        // Assumes window is not null here. Cleanup is queued on the UI thread
                        // after the current work finishes.
                        UiExecutor.instance().asyncExec(window.getShell().getDisplay(), () -> {
                            cleanupEmptyViews(window);
                            cleanupEmptyEditorTabs(window);
                        });
                    }

                    /* Schedule restores one at a time across event loop cycles,
                     * letting the event queue run between restores. */
                    scheduleNextRestore(window.getShell().getDisplay(), app, allRestoreDocs, 0,
                        onViewLoaded, quarantine);

                    /* Open any saved scripts that had an open view */
                    IScriptBoss scriptBoss = app.scriptBoss();
                    NavigableSet<IScriptDoc> scriptDocs = hasScripting()
                        ? scriptBoss.scriptDocs().descendingSet()
                        : Collections.emptyNavigableSet();
                    for (IScriptDoc sDoc : scriptDocs) {
                        if (sDoc.getHasOpenView()) {
                            ((IPersistable) sDoc).doLoad(null, null);
                            scriptBoss.viewDoc(sDoc, false);
                        }
                    }
                }

                IStateBoss stateBoss = app.stateBoss();

                AppWindowLayout appLayout = stateBoss.appWindowLayout();
                // Captured so the deferred runnable knows whether restore callbacks will do the
                // cleanup themselves.
                boolean restoredDocuments = openMru;

                /* Create, and queue, a runnable which postpones processing until the workbench
                 * has been created. */
                UiExecutor.instance().asyncExec(window.getShell().getDisplay(), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            /* Init vars */
                            boolean noDeltaViews = UiUtil.getCompareViews(window).isEmpty();
                            boolean noDeltaEditors = UiUtil.getCompareEditors(window).isEmpty();
                            boolean noScriptEditors = UiUtil.getScriptEditors(window).isEmpty();

                            /* If window was persisted, bring back its former layout */
                            if (!appLayout.getAppWindowBounds().isEmpty()) {

                                /* no compare view? Nothing is reopened for it */
                                if (noDeltaViews &&
                                    appLayout.hasEmptyCompareView) {
                                }

                                /* no compare editor? */
                                if (noDeltaEditors &&
                                    appLayout.hasEmptyCompareEditor) {
                                    app.viewBoss().openCompareEditor(ContentType.TEXT);
                                }

                                /* no script editor? */
                                if (noScriptEditors && hasScripting() &&
                                    appLayout.hasEmptyScriptEditor) {
                                    app.scriptBoss().openScript(null, false);
                                }
                            }

                            /* Re-init vars */
                            noDeltaViews = UiUtil.getCompareViews(window).isEmpty();
                            noDeltaEditors = UiUtil.getCompareEditors(window).isEmpty();

                            /* Without compare views or editors, open a compare editor in V_1993 state */
                            if (noDeltaViews && noDeltaEditors) {
                                if (StateBoss.is(Pre.V_1993)) {
                                    app.viewBoss().openCompareEditor(ContentType.TEXT);
                                }
                            }

                            /* Update */
                            noDeltaEditors = UiUtil.getCompareEditors(window).isEmpty();

                            /*
                             * Show the welcome editor if enabled and no compare views or editors are open.
                             */
                            if (noDeltaViews && noDeltaEditors && PrefUtil.getGlobalPrefs()
                                .getBoolean(PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString())) {
                                IWorkbenchPage page = window.getActivePage();
                                if (page != null) {
                                    try {
                                        page.openEditor(WelcomeEditorInput.INSTANCE,
                                            "com.garmedor.ui.WelcomeEditor");
                                    } catch (Exception ex) {
                                        LOG.error("Failed to open Welcome editor", ex);
                                    }
                                }
                            }

                            /* Without restored documents, clean up leftovers right away */
                            if (!restoredDocuments) {
                                cleanupEmptyViews(window);
                                cleanupEmptyEditorTabs(window);
                            }

                            /* Run the editor tab cleanup again after a short delay to catch
                             * editors that are restored later. */
                            final IWorkbenchWindow w = window;
                            if (w.getShell() != null && !w.getShell().isDisposed()) {
                                // The 500 ms delay gives late-restored editors time to appear. The
                                // shell is checked again because the window may close first.
                                w.getShell().getDisplay().timerExec(500, () -> {
                                    if (w.getShell() != null && !w.getShell().isDisposed()) {
                                        cleanupEmptyEditorTabs(w);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            LOG.error("Error during UI state restoration", e);
                        }
                    }
                });
            }
        } else {
            scheduleCleanupForCommandLineLaunch(window);
        }
    }

    /**
     * Schedules cleanup of empty views after command-line file loading.
     * Leftover empty compare views are closed and the compare view showing
     * the loaded documents is activated.
     */
    private void scheduleCleanupForCommandLineLaunch(IWorkbenchWindow window) {
        if (window != null && window.getShell() != null && !window.getShell().isDisposed()) {
            Display display = window.getShell().getDisplay();
            // The 150 ms delay lets the views from the command line appear before leftovers are
            // closed.
            display.timerExec(150, () -> {
                if (!window.getShell().isDisposed()) {
                    cleanupEmptyViews(window);
                    activateCommandLineCompareView(window);
                }
            });
        }
    }

    /**
     * Activates the first compare view that has a non-empty document.
     */
    private void activateCommandLineCompareView(IWorkbenchWindow window) {
        try {
            IWorkbenchPage page = window.getActivePage();
            if (page == null) {
                return;
            }

            List<IViewPart> views = UiUtil.getCompareViews(window);
            for (IViewPart vp : views) {
                try {
                    // The cast is inside the try, so a view that is not a CompareView is skipped
                    // silently.
                    CompareView cv = (CompareView) vp;
                    IDeltaDoc doc = cv.deltaDoc();
                    if (doc != null && !doc.isEmpty()) {
                        page.activate(vp);
                        return;
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Schedules a single session restore on a separate event loop iteration.
     * After the restore completes, per-session audit/quarantine runs synchronously
     * inside this cycle; only the next session is deferred to a new event loop iteration.
     */
    private void scheduleNextRestore(Display display, IApp app, List<IDeltaDoc> docs, int index,
        Consumer<DeltaView> onViewLoaded, RestoreQuarantine quarantine) {
        // Stops the chain once every doc has been scheduled. An empty list schedules nothing.
        if (index >= docs.size()) {
            return;
        }
        // Each session gets its own asyncExec so the UI stays responsive between restores. The
        // next one is queued only after this one finishes, so restores run strictly in list order.
        display.asyncExec(() -> {
            try {
                IDeltaDoc doc = docs.get(index);
                RestoreAudit.setSessionContext(index, docs.size(), doc.getId(), doc.getName());
                long sessionStartMs = System.currentTimeMillis();
                try {
                    try (RestoreAudit.PhaseScope sessionPhase = RestoreAudit.beginPhase("session-restore")) {
                        try (RestoreAudit.PhaseScope viewPhase = RestoreAudit.beginPhase("viewDoc")) {
                            app.viewBoss().viewDoc(doc, false, onViewLoaded);
                        } catch (Throwable t) {
                            quarantineSession(app, quarantine, doc, "viewDoc-error", t);
                            onViewLoaded.accept(null);
                        }
                    }
                } finally {
                    long elapsed = System.currentTimeMillis() - sessionStartMs;
                    /* Hard time budget of 8 seconds per session */
                    if (elapsed >= 8000L) {
                        quarantineSession(app, quarantine, doc, "hard-budget-exceeded", null);
                    }
                    RestoreAudit.clearSessionContext();
                }
                // This runs only when no Throwable reached the outer catch, so an exception
                // escaping from closing a phase scope ends the chain of remaining restores.
                scheduleNextRestore(display, app, docs, index + 1, onViewLoaded, quarantine);
            } catch (Throwable undeclared) {
                /* Pass on exceptions from closing the phase scopes unchanged */
                throw rethrow(undeclared);
            }
        });
    }

    /**
     * Marks the doc as having no open view and saves state right away, so the quarantine and
     * cleared flag persist even if the application crashes on a later session.
     */
    private static void quarantineSession(IApp app, RestoreQuarantine quarantine, IDeltaDoc doc,
        String reason, Throwable t) {
        if (t != null) {
            RestoreAudit.logFailure(doc.getId(), "viewDoc", reason, t);
        }
        quarantine.quarantine(doc.getId(), reason, app.version());
        doc.setHasOpenView(false);
        app.stateBoss().saveState();
    }

    /**
     * Closes a view immediately if it's empty to speed up restoration.
     */
    private void maybeCloseEmptyView(DeltaView diffView) {
        try {
            if (diffView == null || !(diffView.getPart() instanceof IViewPart)) {
                return;
            }
            IDeltaDoc doc = diffView.getInput();
            // Only views the launch tracker reports as leftovers are hidden. Views for launched
            // comparisons stay open.
            if (doc == null || !launched.isLeftOver(doc, doc.isEmpty(), doc.isWorking())) {
                return;
            }
            IWorkbenchWindow window =
                (diffView.getSite() != null) ? diffView.getSite().getWorkbenchWindow() : null;
            IWorkbenchPage page = (window != null) ? window.getActivePage() : null;
            if (page != null) {
                page.hideView((IViewPart) diffView.getPart());
            }
        } catch (Exception e) {
            // Ignore failures to keep restoration resilient.
        }
    }

    /**
     * Clean up empty compare views, but only if they have no content.
     * This ensures we only remove truly empty views and preserve loaded comparisons.
     */
    private void cleanupEmptyViews(IWorkbenchWindow window) {
        try {
            List<IViewPart> views = UiUtil.getCompareViews(window);
            IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                views.stream()
                    .filter(
                        (IViewPart vp) -> {
                            try {
                                CompareView cv = (CompareView) vp;
                                IDeltaDoc doc = cv.deltaDoc();
                                if (doc != null && launched.isLeftOver(doc, doc.isEmpty(), doc.isWorking())) {
                                    return true;
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                            return false;
                        })
                    .forEach(
                        (IViewPart cv) -> {
                            try {
                                page.hideView(cv);
                            } catch (Exception e) {
                                // ignore
                            }
                        });
            }
        } catch (Exception e1) {
            // ignore
        }
    }

    /**
     * Close any empty "emptyEditorTab" placeholders that appear on startup before a restored
     * layout is loaded. These are workbench internals and should not be left visible to users.
     */
    private void cleanupEmptyEditorTabs(IWorkbenchWindow window) {
        try {
            IWorkbenchPage page = window.getActivePage();
            if (page == null) return;
            IEditorReference[] refs = page.getEditorReferences();
            for (IEditorReference ref : refs) {
                try {
                    if (EMPTY_EDITOR_TAB_ID.equals(ref.getId())) {
                        // Placeholder editors are created from their reference only so they can be
                        // closed.
                        IEditorPart part = ref.getEditor(true);
                        if (part != null) {
                            page.closeEditor(part, false);
                        }
                    } else {
                        IEditorPart part = ref.getEditor(false);
                        if (part == null) {
                            part = ref.getEditor(true);
                        }
                        if (part != null) {
                            String name = part.getClass().getName();
                            String title = part.getTitle() != null ? part.getTitle() : "";
                            // Error parts are matched by class name and title text because they
                            // carry no dedicated id.
                            if (name.contains("Error") && (title.contains("emptyEditorTab")
                                || title.contains("No editor descriptor"))) {
                                page.closeEditor(part, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

        } catch (Exception e) {
            // ignore
        }
    }

    private static void setDefaultKeyScheme() {
        try {
            // Written to the default scope, so a key scheme the user chose explicitly still wins.
            IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode("org.eclipse.ui");
            defaults.put("KEY_CONFIGURATION_ID", DW_KEY_SCHEME_ID);
            defaults.flush();
        } catch (Exception ex) {
            LOG.error("Could not select the GarmeDor key scheme", ex);
        }
    }

    /**
     * Checks the script module exists
     */
    private static boolean hasScripting() {
        if (Capability.SCRIPTING.isExecutable()) {
            return true;
        }
        return false;
    }

    @Override
    public Object start(IApplicationContext context) throws Exception {
        Properties props = System.getProperties();
        props.setProperty("org.eclipse.swt.graphics.Resource.reportNonDisposed", "false");

        launchAdvisor = new LaunchAdvisor();

        if (LOG.isInfoEnabled()) {
            for (String arg : Platform.getApplicationArgs()) {
                LOG.info("ARG: " + arg);
            }

            long maxHeapBytes = Runtime.getRuntime().maxMemory();
            long maxHeapMb = maxHeapBytes / (1024L * 1024L);
            LOG.info("Maximum heap: " + maxHeapMb + " MB");
        }

        /* New instance argument? */
        boolean launchNew = false;
        String[] args = getAppArgs();
        for (String arg : args) {
            /* Ignore */
            if (arg.length() == ARG_MI.length()) {
                if (arg.equalsIgnoreCase(ARG_MI)) {
                    launchNew = true;
                    break;
                }
            }
        }

        /* Do not launch new instance, send arguments to existing */
        if (!launchNew && launchAdvisor.isGarmeDorRunning()) {

            /*
             * Collect the resource arguments, including the merged argument.
             */
            List<String> resourceArgs = getResourceArgs(args, true);
            // Title arguments are forwarded only when there are resource arguments for them to
            // name.
            if (!resourceArgs.isEmpty()) {
                /* Have resource arguments, are there any title arguments? */
                for (String arg : args) {
                    if (isTitleArg(arg)) {
                        resourceArgs.add(arg);
                    }
                }
                /* The running program resolves relative paths against this start's folder */
                resourceArgs.add(ARG_PWD + getPwdArg());
            }

            /* Send each argument to the launch advisor and exit indicating
             * the launch request was handled by the already launched instance */
            if (LOG.isInfoEnabled()) {
                LOG.info("Application already launched. Pass arguments: " + resourceArgs);
            }
            launchAdvisor.sendLaunchArguments(resourceArgs);
            return IApplication.EXIT_OK;
        }

        LOG.info("Application is launching");

        /* Warm up native file system off the UI thread, in parallel with
         * display and workbench creation. */
        Thread nativePreload = new Thread(() -> {
            try {
                IO.fileSystem();
            } catch (Throwable t) {
                // Catches Throwable so that a failing native library load
                // (e.g. UnsatisfiedLinkError) does not escape the background thread.
                LOG.debug("Native file system preload failed (will load on first use): " + t.getMessage());
            }
        }, "GarmeDor-native-preload");
        // A daemon thread, so a preload that hangs cannot keep the JVM alive at exit.
        nativePreload.setDaemon(true);
        nativePreload.start();

        /*
         * Set the application name for SWT unless it is already given.
         */
        if (System.getProperty("eclipse.appName") == null) {
            System.setProperty("eclipse.appName", ProductVersion.displayName());
        }

        LOG.info("[startup] " + ProductVersion.displayName() + " " + ProductVersion.diagnosticVersion()
            + ", edition=" + AddonInfoUtil.addonInfo().edition().constName()
            + ", " + Distribution.describe());

        Display display = PlatformUI.createDisplay();
        display.asyncExec(() -> MacDialogKeyboardSemantics.installIfMac(display));

        final Listener onClose = new Listener() {
            @Override
            public void handleEvent(Event event) {
                App.instance().stateBoss().saveState();
            }
        };
        // State is saved whenever the display gets a close request, before the workbench shuts
        // down.
        display.addListener(SWT.Close, onClose);

        UiUtil.enableDialogHelp();

        try {
            AddonInfoUtil.validate();

            // Exits with EXIT_OK before the listener and workbench start. The finally block still
            // runs.
            if (AddonInfoUtil.isRcBuildExpired()) {
                return IApplication.EXIT_OK;
            }
            launchAdvisor.startLaunchRequestListener();
            setDefaultKeyScheme();
            installStateMaskFix(display);

            /* Install the mouse wheel filter on Windows */
            if (OS.WIN) {
                new Win32MouseWheelFilter(display);
            }

            int returnCode =
                PlatformUI.createAndRunWorkbench(display, ApplicationWorkbenchAdvisor.getInstance());

            /* End process */
            stopAdvisor();

            int exitCode;
            if (returnCode == PlatformUI.RETURN_RESTART) {
                Integer sysPropExitCode = Integer.getInteger(SYSTEM_PROPERTY_EXIT_CODE);
                // A restart turns into a relaunch only when the eclipse.exitcode system property
                // equals EXIT_RELAUNCH.
                if (IApplication.EXIT_RELAUNCH.equals(sysPropExitCode)) {
                    exitCode = IApplication.EXIT_RELAUNCH;
                } else {
                    exitCode = IApplication.EXIT_RESTART;
                }
            } else {
                exitCode = IApplication.EXIT_OK;
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("<- Application exit. returnCode=" + returnCode + ", exitCode=" + exitCode);
            }
            return exitCode;
        } finally {
            if (!display.isDisposed()) {
                display.removeListener(SWT.Close, onClose);
                // The display is disposed only when App.ALLOW_SHUTDOWN_EXCEPTIONS is set.
                if (App.ALLOW_SHUTDOWN_EXCEPTIONS) display.dispose();
            }
        }
    }

    @Override
    public void stop() {
        LOG.info("Application stop");

        stopAdvisor();

        /* Close the workbench on the UI thread unless the display is already disposed. */
        final IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null) {
            return;
        }
        final Display display = workbench.getDisplay();
        // workbench.close must run on the UI thread, and it is skipped if the display is already
        // gone.
        UiExecutor.instance().execute(() -> {
            if (!display.isDisposed()) {
                workbench.close();
            }
        });
    }

    private void stopAdvisor() {
        if (launchAdvisor != null) {
            launchAdvisor.stopLaunchRequestListener();
            launchAdvisor = null;
        } else {
            LOG.info("Advisor already stopped");
        }
    }

    /**
     * Sneaky throw: the unchecked cast to T is erased at runtime, so any Throwable, checked ones
     * included, leaves unwrapped. The RuntimeException return type only lets callers write "throw
     * rethrow(t)" so the compiler sees the path ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
