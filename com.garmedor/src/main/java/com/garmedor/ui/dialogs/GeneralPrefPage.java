/*
 * Builds the general preference page and applies its settings when the user presses OK. Checkbox
 * and spinner changes go into an overlay store created over the global preferences, and that store
 * is pushed to the real preferences only in performOk. Locale, maximum heap size and theme are
 * held in fields and widgets instead, and are written directly on OK; a changed heap size or theme
 * asks the user whether to restart. The logger dialog keeps a static item-to-level map that it
 * fills from the log configuration file. The user's choice of items is written back into that
 * file, and the logging configuration is then reloaded. createContents must run before dispose,
 * performOk or performDefaults, because it creates the overlay store and the widgets those methods
 * use.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.LocaleUtil;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.internal.ContextId;
import com.garmedor.internal.ui.LogItemWorkbenchAdapter;
import com.garmedor.internal.ui.LogItemWorkbenchAdapter.Item;
import com.garmedor.resources.IResourceFactory;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.StringUtil;
import com.norvabex.io.IO;
import com.norvabex.io.StreamUtil;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.jface.util.SelectionDialogUtil;
import com.norvabex.util.Const;
import com.norvabex.util.MemoryOverride;
import com.norvabex.util.MemoryUtil;
import com.norvabex.util.OS;
import com.norvabex.util.logging.LogUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.OptionalInt;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * The general preference page with the theme, locale, memory, history, alert,
 * update, logger, toolbar and welcome page settings.
 */
public class GeneralPrefPage extends PreferencePage implements IWorkbenchPreferencePage {
    /**
     * Log levels that the logger dialog reads from and writes to the log configuration file; each
     * display name is spelled exactly like its constant.
     */
    public enum Level {
        FINE("FINE"), INFO("INFO"), SEVERE("SEVERE"), WARNING("WARNING");

        /**
         * Exact, case-sensitive lookup by display name: "INFO" gives INFO, while "info" or any
         * unlisted text gives null from the map.
         */
        public static Level fromString(final String name) {
            return str2enum.get(name);
        }

        private static Map<String, Level> str2enum = new HashMap<String, Level>();
        static {
            for (final Level level : values()) {
                str2enum.put(level.dispName, level);
            }
        }

        private final String dispName;

        private Level(final String dispName) {
            this.dispName = dispName;
        }

        public String displayName() {
            return dispName;
        }
    }

    /**
     * Each prompt on this page puts its action label first, so 0 means the user chose the action;
     * any other return value counts as not confirmed.
     */
    static boolean isConfirmed(int retVal) {
        if (retVal == 0) {
            return true;
        }
        return false;
    }

    /**
     * Scales by 10^precision, rounds to the nearest whole number and scales back, e.g.
     * round(1.2345, 1): scale 10, 12.345 rounds to 12, result 1.2.
     */
    private static double round(double value, int precision) {
        int scale = (int) Math.pow(10d, precision);
        return (double) Math.round(value * scale) / scale;
    }

    /**
     * Removes all spaces and tabs from the given string.
     */
    private static String stripWhitespace(final String str) {
        // A null argument throws rather than returning null; an empty string is returned
        // unchanged. Only spaces and tabs are removed, so other whitespace such as a trailing
        // carriage return stays in the result.
        if (str == null) {
            throw new NullPointerException("str");
        }
        String _str = str;
        if (!_str.isEmpty()) {
            // replaceAll takes a regular expression, which is why the tab is written as the regex
            // escape "\\t".
            _str = _str.replaceAll(" ", "");
            _str = _str.replaceAll("\\t", "");
        }
        return _str;
    }

    /**
     * Static, so every instance of the page shares it and it keeps its levels between openings of
     * the dialog. Its insertion order fixes the order of items offered in the logger dialog and of
     * lines appended to the configuration file.
     */
    private static Map<LogItemWorkbenchAdapter.Item, Level> item2level = new LinkedHashMap<LogItemWorkbenchAdapter.Item, Level>();
    /**
     * Separator between logger name and level, looked for only after spaces and tabs have been
     * stripped, so "a.b .level = INFO" matches as "a.b.level=INFO".
     */
    private static final String LEVEL_SEGMENT = ".level=";
    private static final Logger LOG = LoggerFactory.getLogger(GeneralPrefPage.class);
    /**
     * The width of the combobox that holds the available languages.
     */
    private static final int LOCALE_COMBO_WIDTH = 230;
    /**
     * The width of the scale widget that holds the maximum memory size.
     */
    private static final int MEMORY_SCALE_WIDTH = 140;
    /**
     * The preferences edited through the overlay store; each checkbox or spinner on the page
     * carries one of these keys. Locale, memory and theme are not in this list and are saved by
     * their own code in performOk.
     */
    private static final OverlayPrefStore.OverlayKey[] OVERLAY_KEYS = new OverlayPrefStore.OverlayKey[] {
            new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_CHECK_FOR_UPDATES.toString()),
            new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_SHOW_TOOLBAR_LABELS.toString()),
            new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN,
                    PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString()),
            new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_LAUNCH_MRU.toString()),
            new OverlayPrefStore.OverlayKey(OverlayPrefStore.INT, PrefKey.C_MAX_HISTORY_SIZE.toString()),
            new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_SHOW_INTRO_ALERT.toString()),
            new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.C_CHIME_ON_ALERT.toString()) };
    /**
     * Represents the index of the confirm button in a confirmation prompt.
     */
    private static final int CONFIRM_BUTTON_INDEX = 0;

    static {
        // Every item starts at WARNING; readLogConfiguration and configureLogger overwrite these
        // values with what the file holds or what the user picks.
        item2level.put(LogItemWorkbenchAdapter.Item.NORVABEX, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_CORE, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_APP, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_FOLDER, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_TEXT, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_IMAGE, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_VFS, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_XML, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_HTML, Level.WARNING);
    }

    /**
     * Flag that indicates whether a restart is necessary.
     */
    private boolean restart = false;
    /**
     * Combo to select a locale.
     */
    private Combo cbLocales;
    /**
     * newLocale follows the combo selection, and oldLocale is the value loaded at start;
     * writeLocale saves only when the two differ. initializeLocale always sets both to the same
     * value.
     */
    private Locale newLocale;
    private Locale oldLocale;
    /**
     * The stored maximum amount of Java heap memory.
     */
    private OptionalInt oldMemSize = OptionalInt.empty();
    /**
     * Checked means automatic, with no explicit heap maximum; unchecked means the scale value in
     * MB is used.
     */
    private Button chkMemAuto;
    /**
     * Shared by all preference checkboxes: the preference key is read from the widget's data, so
     * each button must carry its key string as data. The new state is written to the overlay store
     * only, not to the global preferences.
     */
    private final SelectionListener onSelect = new SelectionAdapter() {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            final Widget widget = e.widget;
            if (widget instanceof Button) {
                final String key = (String) widget.getData();
                overlayPrefs.setValue(key, ((Button) widget).getSelection());
            } else {
                assert false;
            }
        }
    };
    /**
     * Same pattern for the history spinner: the key comes from the widget's data and the integer
     * selection goes into the overlay store.
     */
    private final SelectionListener onSpinner = new SelectionAdapter() {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            final Widget widget = e.widget;
            overlayPrefs.setValue((String) widget.getData(), ((Spinner) widget).getSelection());
        }
    };
    /**
     * Created in createContents; dispose, performOk and performDefaults call it without a null
     * check.
     */
    private OverlayPrefStore overlayPrefs;
    /**
     * Scale widget to select the maximum amount of java heap memory.
     */
    private Scale scaleMem;
    /**
     * Text that represents the maximum memory size.
     */
    private Text textMem;
    /**
     * Checked for null in performOk before the theme is applied.
     */
    private ThemeCombo themeCombo;

    /**
     * Offers one adapter per mapped item in a selection dialog. A null result means the dialog was
     * cancelled, and nothing changes. Otherwise every item drops to WARNING and each selected item
     * becomes INFO, so picking two of nine items leaves two at INFO and seven at WARNING. The file
     * is then rewritten.
     */
    private void configureLogger() {
        final AdaptableList alItems = new AdaptableList();
        for (final LogItemWorkbenchAdapter.Item item : item2level.keySet()) {
            alItems.add(new LogItemWorkbenchAdapter(item, null));
        }
        final Object[] selected = promptUser(getControl().getShell(), alItems);
        if (selected != null) {
            // Resets all entries before applying the selection; without this, items the user
            // deselected would keep their old INFO level.
            for (final Entry<Item, Level> entry : item2level.entrySet()) {
                entry.setValue(Level.WARNING);
            }
            for (final Object object : selected) {
                final LogItemWorkbenchAdapter item = (LogItemWorkbenchAdapter) object;
                item2level.put(item.item(), Level.INFO);
            }
            writeLogConfiguration();
        }
    }

    /**
     * Checkbox spanning two columns, bound to the update-check preference through onSelect.
     */
    private void createAutoUpdateControl(final Composite parent) {
        final Button chbUpdates = DialogUtil.addButton(parent, UIMsg.GeneralPrefPage_autoUpdate,
                PrefKey.C_CHECK_FOR_UPDATES.toString(), null, 2, onSelect);
        final GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        chbUpdates.setLayoutData(gridData);
    }

    /**
     * MRU checkbox followed by a two-column row holding a label and the history size spinner, both
     * bound through the overlay store.
     */
    private void createHistoryControls(final Composite parent) {
        DialogUtil.addButton(parent, UIMsg.GeneralPrefPage_launchMruSession, PrefKey.C_LAUNCH_MRU.toString(),
                null, 2, onSelect);
        final Composite cmp = DialogUtil.createPageComposite(parent);
        ((GridLayout) cmp.getLayout()).numColumns = 2;

        final Label label = new Label(cmp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        label.setText(UIMsg.GeneralPrefPage_historySize);

        final Spinner spinner = DialogUtil.createSpinner(cmp, PrefKey.C_MAX_HISTORY_SIZE, 50, onSpinner);
        spinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // With a minimum of 1, the spinner cannot set the history size to zero.
        spinner.setMinimum(1);
    }

    /**
     * Two checkboxes, each spanning two columns, for the intro alert and the alert chime
     * preferences.
     */
    private void createAlertControls(final Composite parent) {
        DialogUtil.addButton(parent, UIMsg.GeneralPrefPage_showIntroAlert, PrefKey.C_SHOW_INTRO_ALERT.toString(),
                null, 2, onSelect);
        DialogUtil.addButton(parent, UIMsg.GeneralPrefPage_chimeOnAlert, PrefKey.C_CHIME_ON_ALERT.toString(),
                null, 2, onSelect);
    }

    /**
     * Checkbox that fills the row horizontally, bound to the toolbar-label preference.
     */
    private void createToolbarControls(final Composite parent) {
        final Button chbLabels = DialogUtil.addButton(parent, "Show toolbar item labels",
                PrefKey.C_SHOW_TOOLBAR_LABELS.toString(), null, 2, onSelect);
        final GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        chbLabels.setLayoutData(gridData);
    }

    /**
     * Checkbox that fills the row horizontally, bound to the welcome-on-startup preference.
     */
    private void createWelcomeControls(final Composite parent) {
        final Button chbWelcome = DialogUtil.addButton(parent, "Show welcome page on startup",
                PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString(), null, 2, onSelect);
        final GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        chbWelcome.setLayoutData(gridData);
    }

    /**
     * After confirmation, the credentials are cleared through the registered resource factory when
     * one exists. Otherwise the secure_storage file under the instance location is deleted, and
     * the delete result is not checked.
     */
    private void createClearPasswordsControl(final Composite parent) {
        final Button btn = new Button(parent, SWT.PUSH);
        btn.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
        btn.setText(UIMsg.GeneralPrefPage_clearPwds);
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final String[] btnLabels = new String[] { UIMsg.GeneralPrefPage_clearPwds,
                        IDialogConstants.CANCEL_LABEL };
                final int retVal = UiUtil.showConfirmActionPrompt(getShell(),
                        UIMsg.GeneralPrefPage_clearPwdsMsg, btnLabels);
                if (isConfirmed(retVal)) {
                    final IResourceFactory vfs = ResourceFactory
                            .getFactory("com.garmedor.vfs.vfsResourceFactory");
                    if (vfs != null) {
                        vfs.clearStoredCredentials();
                    } else {
                        // Path of the platform instance location, used as the parent folder of the
                        // storage file.
                        final String instancePath = Platform.getInstanceLocation().getURL().getPath();
                        final File file = new File(instancePath, "secure_storage");
                        IO.fileSystem().delete(file, false);
                    }
                }
            }
        });
    }

    /**
     * Push button that opens the logger dialog through configureLogger.
     */
    private void createConfigLoggerControl(final Composite parent) {
        final Button btn = new Button(parent, SWT.PUSH);
        btn.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
        btn.setText(UIMsg.GeneralPrefPage_configLogger);
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                configureLogger();
            }
        });
    }

    /**
     * The overlay store is loaded and started before any widget exists, and the widgets are filled
     * from it only after all of them are built, through initializeFromPrefsAndNotify. The logger
     * row has two columns, so when the clear-passwords button is added as a third control it wraps
     * to a new row.
     */
    @Override
    protected Control createContents(final Composite parent) {
        UiUtil.setHelpContextId(parent, ContextId.GENERAL_PREF_PAGE);

        // Overlays only the keys in OVERLAY_KEYS on top of the global preferences; edits stay here
        // until propagate is called.
        overlayPrefs = new OverlayPrefStore(PrefUtil.getGlobalPrefs(), OVERLAY_KEYS);
        overlayPrefs.load();
        overlayPrefs.start();

        final Composite cmpPage = DialogUtil.createPageComposite(parent);

        themeCombo = ThemeCombo.createCombo(cmpPage);

        DialogUtil.insertSpace(cmpPage);
        createLocaleControls(cmpPage);

        DialogUtil.insertSpace(cmpPage);
        createMemoryControls(cmpPage);

        DialogUtil.insertSpace(cmpPage);
        createHistoryControls(cmpPage);

        DialogUtil.insertSpace(cmpPage);
        createAlertControls(cmpPage);

        DialogUtil.insertSpace(cmpPage);
        createAutoUpdateControl(cmpPage);

        DialogUtil.insertSpace(cmpPage, true);

        // The clear-passwords button is shown only when the REMOTE capability reports itself as
        // presented.
        final boolean passwords = Capability.REMOTE.isPresented();
        final Composite cmpLogger = DialogUtil.createPageComposite(cmpPage);
        ((GridLayout) cmpLogger.getLayout()).numColumns = 2;
        ((GridLayout) cmpLogger.getLayout()).horizontalSpacing = 16;
        createConfigLoggerControl(cmpLogger);
        createResetLogFilesControl(cmpLogger);
        if (passwords) {
            createClearPasswordsControl(cmpLogger);
        }

        DialogUtil.insertSpace(cmpPage);
        createToolbarControls(cmpPage);

        createWelcomeControls(cmpPage);

        // Applies the dialog font to the whole page first, then loads the current overlay values
        // into the bound widgets.
        Dialog.applyDialogFont(cmpPage);
        DialogUtil.initializeFromPrefsAndNotify(getControl(), overlayPrefs);

        return cmpPage;
    }

    /**
     * Read-only combo of locale display names. The listener maps the chosen name back to a Locale
     * and updates newLocale only when that mapping succeeds, so an unmappable name leaves the
     * previous choice in place.
     */
    private void createLanguageCombo(final Composite parent) {
        cbLocales = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
        final GridData comboData = new GridData(SWT.FILL, SWT.TOP, true, false);
        comboData.widthHint = LOCALE_COMBO_WIDTH;
        cbLocales.setLayoutData(comboData);
        final String[] items = LocaleUtil.getDisplayLocaleNames();
        cbLocales.setItems(items);
        // Must follow setItems, because selecting the stored locale looks up its index among the
        // items just set.
        initializeLocale(false);
        cbLocales.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final int selIx = cbLocales.getSelectionIndex();
                // getSelectionIndex returns -1 when nothing is selected, so the bounds check skips
                // that case.
                if (selIx >= 0 && selIx < items.length) {
                    final Locale loc = LocaleUtil.getLocaleFromDisplayName(items[selIx]);
                    if (loc != null) {
                        newLocale = loc;
                    }
                }
            }
        });
    }

    /**
     * Two-column row holding a label and the locale combo.
     */
    private void createLocaleControls(final Composite parent) {
        final Composite cmp = DialogUtil.createPageComposite(parent);
        ((GridLayout) cmp.getLayout()).numColumns = 2;
        final Label label = new Label(cmp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        label.setText("Date formatting:");
        createLanguageCombo(cmp);
    }

    /**
     * Four columns: label, Automatic checkbox, heap scale and a read-only GB text. The scale runs
     * from 512 MB up to physical memory in MB, with steps of 256 and 512.
     */
    private void createMemoryControls(final Composite parent) {
        final Composite cmp = DialogUtil.createPageComposite(parent);
        ((GridLayout) cmp.getLayout()).numColumns = 4;
        final Label label = new Label(cmp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        label.setText("Memory: ");
        chkMemAuto = new Button(cmp, SWT.CHECK);
        chkMemAuto.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        chkMemAuto.setText("Automatic");
        chkMemAuto.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                showMemorySize(chkMemAuto.getSelection() ? OptionalInt.empty() : OptionalInt
                        .of(scaleMem.getSelection()));
            }
        });
        // Physical memory converted from bytes to MB, e.g. 17179869184 bytes gives 16384.
        final int physicalMemSize = (int) (MemoryUtil.getTotalPhysicalMemorySize() / 1024 / 1024);
        scaleMem = new Scale(cmp, SWT.HORIZONTAL);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.widthHint = MEMORY_SCALE_WIDTH;
        scaleMem.setLayoutData(gridData);
        scaleMem.setIncrement(256);
        scaleMem.setPageIncrement(512);
        scaleMem.setMinimum(512);
        scaleMem.setMaximum(physicalMemSize);
        scaleMem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The shown value is clamped to at least 512 MB before it is written as GB text.
                updateMemoryText(Math.max(512, scaleMem.getSelection()));
            }
        });
        textMem = new Text(cmp, SWT.SINGLE);
        textMem.setEditable(false);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.widthHint = 50;
        textMem.setLayoutData(gridData);
        // Tooltip shows the running JVM's maximum heap, e.g. 2147483648 bytes gives 2.0 and the
        // text "Running with 2.0GB".
        textMem.setToolTipText("Running with "
                + round(Runtime.getRuntime().maxMemory() / 1024d / 1024d / 1024d, 1) + "GB");

        // Must run last, because showMemorySize uses chkMemAuto, scaleMem and textMem, which all
        // have to exist by then.
        initializeMemorySize(false);
    }

    /**
     * After confirmation, clears the log files, logs a warning for each file that could not be
     * deleted, and logs a count of the failures.
     */
    private void createResetLogFilesControl(final Composite parent) {
        final Button btn = new Button(parent, SWT.PUSH);
        btn.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
        btn.setText(UIMsg.GeneralPrefPage_clearLogs);
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final String[] btnLabels = new String[] { UIMsg.GeneralPrefPage_clearLogs,
                        IDialogConstants.CANCEL_LABEL };
                final int retVal = UiUtil.showConfirmActionPrompt(getShell(),
                        UIMsg.GeneralPrefPage_clearLogsMsg, btnLabels);
                if (isConfirmed(retVal)) {
                    final Set<File> failed = LogUtil.clearLogFiles();
                    for (final File file : failed) {
                        LOG.warn("Deleting " + file + " failed");
                    }
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Cleared the log files, " + failed.size() + " couldn't be deleted");
                    }
                } // otherwise, the action was cancelled
            }
        });
    }

    /**
     * After confirmation, deletes state.dws under the instance location; the state is reloaded
     * with a null argument only when the delete reports success.
     */
    private void createResetStateControl(final Composite parent) {
        final Button btn = new Button(parent, SWT.PUSH);
        btn.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
        btn.setText(UIMsg.GeneralPrefPage_resetState);
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final String[] btnLabels = new String[] { UIMsg.GeneralPrefPage_resetState,
                        IDialogConstants.CANCEL_LABEL };
                final int retVal = UiUtil.showConfirmActionPrompt(getShell(),
                        UIMsg.GeneralPrefPage_resetStateMsg, btnLabels);
                if (isConfirmed(retVal)) {
                    final String instancePath = Platform.getInstanceLocation().getURL().getPath();
                    final File file = new File(instancePath, "state.dws");
                    final boolean success = IO.fileSystem().delete(file, false);
                    if (LOG.isInfoEnabled()) {
                        final String succeeded = success ? " succeeded" : " failed";
                        LOG.info("Deleting " + file + succeeded);
                    }
                    if (success) {
                        App.instance().stateBoss().loadState(null);
                    }
                }
            }
        });
    }

    /**
     * The finally block makes sure the superclass is disposed even when stopping the overlay store
     * throws.
     */
    @Override
    public void dispose() {
        try {
            overlayPrefs.stop();
        } finally {
            super.dispose();
        }
    }

    /**
     * Linear search by item identity among the adapter children; returns null when no adapter
     * wraps that item.
     */
    private LogItemWorkbenchAdapter findAdapter(final AdaptableList adapters,
            final LogItemWorkbenchAdapter.Item item) {
        for (final LogItemWorkbenchAdapter adapter : (LogItemWorkbenchAdapter[]) adapters.getTypedChildren(LogItemWorkbenchAdapter.class)) {
            if (adapter.item() == item) {
                return adapter;
            }
        }
        return null;
    }

    /**
     * Strips spaces and tabs, then parses the text after ".level=". For example "a.b .level =
     * INFO" becomes "a.b.level=INFO", and the result is INFO. A line without the segment gives
     * SEVERE, and unknown level text gives null.
     */
    static Level getLevel(final String line) {
        final String stripped = stripWhitespace(line);
        final int levelIx = stripped.indexOf(LEVEL_SEGMENT);
        if (levelIx != -1) {
            final String level = stripped.substring(levelIx + LEVEL_SEGMENT.length(), stripped.length());
            return Level.fromString(level);
        }
        return Level.SEVERE;
    }

    /**
     * Returns the stripped text before ".level=", e.g. "a.b" for "a.b.level=INFO". It returns ""
     * when the segment is absent, and callers treat that as a line that holds no level.
     */
    static String getName(final String line) {
        final String stripped = stripWhitespace(line);
        final int levelIx = stripped.indexOf(LEVEL_SEGMENT);
        if (levelIx != -1) {
            return stripped.substring(0, levelIx);
        }
        return "";
    }

    /**
     * Nothing is needed from the workbench; all setup happens in createContents.
     */
    @Override
    public void init(final IWorkbench workbench) {}

    /**
     * With _default set, the locale is en_US and the stored preference is not read. Otherwise the
     * stored locale is used when it is non-empty and parses, with en_US as the fallback. Both
     * fields get the same value, so no change is seen until the user picks another entry.
     */
    private void initializeLocale(final boolean _default) {
        Locale locale = LocaleUtil.getLocale("en_US");
        if (_default) {
            newLocale = locale;
            oldLocale = locale;
            selectLocaleInCombo(locale);
            return;
        }
        final String strLocale = PrefUtil.getGlobalPrefs().getString(PrefKey.T_ENCODING_LOCALE.toString());
        if (!StringUtil.isEmpty(strLocale)) {
            final Locale loc = LocaleUtil.getLocale(strLocale);
            if (loc != null) {
                locale = loc;
            }
        }
        newLocale = locale;
        oldLocale = locale;
        selectLocaleInCombo(locale);
    }

    /**
     * Falls back to the first combo item when the locale has no display name or that name is not
     * in the list.
     */
    private void selectLocaleInCombo(final Locale locale) {
        final String dispName = LocaleUtil.getDisplayNameForLocale(locale);
        final int localeIx = dispName != null ? cbLocales.indexOf(dispName) : -1;
        cbLocales.select(localeIx != -1 ? localeIx : 0);
    }

    /**
     * Gives automatic when defaults are requested or overrides are unsupported; otherwise it reads
     * the override file against physical memory. oldMemSize is updated only on a normal load, so
     * after Restore Defaults the OK step still compares against the stored value.
     */
    private void initializeMemorySize(final boolean _default) {
        final boolean supported = MemoryOverride.isSupported();
        final OptionalInt memSize = _default || !supported ? OptionalInt.empty() : MemoryOverride.read(
                MemoryOverride.file(), physicalMemoryMB());
        if (!_default) {
            oldMemSize = memSize;
        }
        chkMemAuto.setEnabled(supported);
        showMemorySize(memSize);
    }

    /**
     * Automatic mode shows a quarter of physical memory on the scale, e.g. 16384 MB gives 4096 and
     * "4.0GB". The scale is enabled only for an explicit size when overrides are supported.
     */
    private void showMemorySize(final OptionalInt memSize) {
        // update the GUI widgets
        final boolean auto = !memSize.isPresent();
        chkMemAuto.setSelection(auto);
        scaleMem.setEnabled(!auto && MemoryOverride.isSupported());
        final int size = auto ? (int) (physicalMemoryMB() / 4L) : memSize.getAsInt();
        scaleMem.setSelection(size);

        updateMemoryText(size);
    }

    /**
     * Physical memory in MB, kept as a long so large sizes do not overflow before the division.
     */
    private static long physicalMemoryMB() {
        return MemoryUtil.getTotalPhysicalMemorySize() / 1024L / 1024L;
    }

    /**
     * Resets memory and locale widgets and fields to their defaults without writing them. It loads
     * the overlay defaults and refreshes the bound widgets, then saves the application state.
     */
    @Override
    protected void performDefaults() {
        super.performDefaults();
        initializeMemorySize(true);
        initializeLocale(true);
        overlayPrefs.loadDefaults();
        DialogUtil.initializeFromPrefsAndNotify(getControl(), overlayPrefs);

        // make sure to save our state
        App.instance().stateBoss().saveState();
    }

    @Override
    public void performHelp() {
        UiUtil.showHelp("general", UiUtil.HelpContext.PREF_PAGE);
    }

    /**
     * Order matters: the memory write sets restart, and the theme result is ORed in after the
     * locale is saved. Overlay values are then propagated and the application state saved, before
     * any restart prompt. Always returns true, so the page closes even when saving the memory size
     * failed.
     */
    @Override
    public boolean performOk() {
        // On macOS, while a Spinner has focus, a TAB press and release are posted and dispatched
        // one after the other, moving focus away from the spinner before values are read.
        if (OS.OSX) {
            final Display display = UiUtil.display();
            final Control focusControl = display.getFocusControl();
            if (focusControl instanceof Spinner) {
                // hit the TAB key
                Event event = new Event();
                event.keyCode = SWT.TAB;
                event.type = SWT.KeyDown;
                display.post(event);
                display.readAndDispatch();
                event.type = SWT.KeyUp;
                display.post(event);
                display.readAndDispatch();
            }
        }
        // Assigned rather than ORed, so a restart flag from an earlier OK does not carry over.
        restart = writeMemorySize();
        writeLocale();
        if (themeCombo != null) {
            // ORed in, so either a memory change or a theme change triggers the restart prompt.
            restart |= themeCombo.getModel().setCurrentTheme(themeCombo.getSelectedTheme());
        }

        // apply the changes to the preference store
        overlayPrefs.propagate();

        // make sure to save our state
        App.instance().stateBoss().saveState();

        if (restart) { // see if we can restart the application
            boolean canRestart = true;
            final String[] btnLabels = canRestart ? new String[] { UIMsg.UIUtil_restartNow,
                    UIMsg.UIUtil_restartLater } : new String[] { IDialogConstants.OK_LABEL };
            final int btnIx = UiUtil.showRestartPrompt(getShell(), UIMsg.GeneralPrefPage_restart, btnLabels);
            if (canRestart && btnIx == 0) {
                LOG.info("Request application restart");
                // The restart is scheduled 500 ms later on the UI thread instead of restarting
                // within this call.
                Display.getDefault().timerExec(500, new Runnable() {
                    @Override
                    public void run() {
                        LOG.info("Application restarting");
                        PlatformUI.getWorkbench().restart();
                    }
                });
            } else if (!canRestart) {
                LOG.info("Cannot restart Application");
            }
        }
        return true;
    }

    /**
     * An empty adapter list returns an empty array, not null, which configureLogger treats as a
     * confirmed selection of nothing. Otherwise the file is read first, so the preselected items
     * are the ones whose level is INFO.
     */
    private Object[] promptUser(final Shell parent, final AdaptableList adapters) {
        if (adapters.size() <= 0) {
            return Const.EMPTY_OBJECT_ARRAY;
        }
        readLogConfiguration();
        final SelectionDialog dltSelect = SelectionDialogUtil.createSelectionDialog(parent, adapters,
                new BaseWorkbenchContentProvider(), new LabelProvider(),
                UIMsg.GeneralPrefPage_dlgSubTitle, "OK", null, true);
        final List<LogItemWorkbenchAdapter> selected = new LinkedList<>();
        for (final Entry<Item, Level> entry : item2level.entrySet()) {
            if (entry.getValue() == Level.INFO) {
                final LogItemWorkbenchAdapter adapter = findAdapter(adapters, entry.getKey());
                selected.add(adapter);
            }
        }
        dltSelect.setInitialSelections(selected.toArray());
        dltSelect.setTitle("Configure Logger");
        dltSelect.open();
        // JFace returns null here when the dialog is cancelled, and configureLogger relies on
        // that.
        return dltSelect.getResult();
    }

    /**
     * Updates the map only for lines that name a mapped item with a known level; other lines are
     * ignored. On any read error the map keeps its earlier values, and the logging configuration
     * is reloaded in every case.
     */
    private void readLogConfiguration() {
        final File file = LogUtil.configFile();
        try {
            final BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    final String name = getName(line);
                    if (name.isEmpty()) {
                        continue; // ignore the line
                    }
                    // Names that do not resolve to a key of the map are skipped, so items are
                    // never added to the map here, only updated.
                    if (!item2level.containsKey(LogItemWorkbenchAdapter.Item.fromPluginName(name))) {
                        continue; // ignore
                    }
                    final Level level = getLevel(line);
                    if (level != null) {
                        item2level.put(LogItemWorkbenchAdapter.Item.fromPluginName(name), level);
                    }
                }
            } catch (final Throwable ex) {
                LOG.error("Couldn't read name/value pair", ex);
            }
            // The inner catch catches every Throwable, so this close is reached after both a
            // normal and a failed read.
            StreamUtil.closeSilently(reader);
        } catch (final Throwable ex) {
            LOG.error("Couldn't read the log configuration " + file, ex);
        }
        LogUtil.loadConfiguration();
    }

    /**
     * Converts MB to GB with one decimal, e.g. 1536 gives 1.5 and the text "1.5GB".
     */
    private void updateMemoryText(final double value) {
        final double memValue = value / 1024.0;
        textMem.setText(round(memValue, 1) + "GB");
    }

    /**
     * Saves only on a change: it sets the JVM default locale and stores the locale's toString
     * form, e.g. "de_DE". A locale change does not set the restart flag.
     */
    private void writeLocale() {
        if (!newLocale.equals(oldLocale)) {
            // save to the JRE
            Locale.setDefault(newLocale);

            // and in our app
            PrefUtil.getGlobalPrefs().setValue(PrefKey.T_ENCODING_LOCALE.toString(), newLocale.toString());
        }
    }

    /**
     * Rewrites the level lines of the given configuration lines with the given levels and
     * appends the levels of the items that have no line yet.
     */
    static String rewriteLogConfiguration(final List<String> lines, final Map<Item, Level> levels) {
        // Works on a copy because matched items are removed as they are written; the caller's map
        // is left unchanged.
        final Map<Item, Level> item2level = new LinkedHashMap<>(levels);
        final StringBuilder input = new StringBuilder();
        // Lines without a level and lines for unmapped loggers are copied verbatim. The first line
        // for a mapped item is written in stripped form with the new level, e.g. "a.b.level =
        // FINE" becomes "a.b.level=INFO". Later lines for the same item are copied unchanged,
        // because the item was already removed.
        for (final String line : lines) {
            final String name = getName(line);
            if (name.isEmpty()) {
                input.append(line).append(Const.LINE_ENDING);
            } else if (!item2level.containsKey(LogItemWorkbenchAdapter.Item.fromPluginName(name))) {
                input.append(line).append(Const.LINE_ENDING);
            } else {
                final LogItemWorkbenchAdapter.Item item = LogItemWorkbenchAdapter.Item.fromPluginName(name);
                input.append(name).append(LEVEL_SEGMENT).append(item2level.get(item))
                        .append(Const.LINE_ENDING);
                item2level.remove(item);
            }
        }
        // Items that had no line in the file are appended, each followed by a blank line.
        for (final Entry<Item, Level> entry : item2level.entrySet()) {
            input.append(entry.getKey().pluginName()).append(LEVEL_SEGMENT).append(entry.getValue())
                    .append(Const.LINE_ENDING).append(Const.LINE_ENDING);
        }
        return input.toString();
    }

    /**
     * The whole file is read into memory before it is reopened for writing, so the output can
     * replace it in place. If opening or reading fails, the file is not opened for writing. The
     * logging configuration is reloaded afterwards in every case.
     */
    private void writeLogConfiguration() {
        final File file = LogUtil.configFile();
        try {
            final BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;
            PrintWriter writer = null;
            try {
                final List<String> lines = new LinkedList<String>();
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }

                final String input = rewriteLogConfiguration(lines, item2level);
                writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
                writer.print(input);
            } catch (final Throwable ex) {
                LOG.error("Couldn't write name/value pair", ex);
            }
            StreamUtil.closeSilently(reader);
            StreamUtil.closeSilently(writer);
        } catch (final Throwable ex) {
            LOG.error("Couldn't write name/value pair", ex);
        }
        LogUtil.loadConfiguration();
    }

    /**
     * Returns true only when a changed size was written or cleared. If overrides are unsupported,
     * the value is unchanged, or writing fails, it returns false; for example, going from
     * automatic to 2048 writes 2048 and returns true.
     */
    private boolean writeMemorySize() {
        if (!MemoryOverride.isSupported()) {
            return false;
        }
        final OptionalInt newMemSize = chkMemAuto.getSelection() ? OptionalInt.empty() : OptionalInt
                .of(scaleMem.getSelection());
        // OptionalInt equality compares both presence and value, so automatic against automatic
        // counts as unmodified.
        if (newMemSize.equals(oldMemSize)) {
            // memory size is not modified
            return false;
        }
        final Path file = MemoryOverride.file();
        try {
            if (LOG.isInfoEnabled()) {
                LOG.info("Set max memory=" + (newMemSize.isPresent() ? (newMemSize.getAsInt() + " MB")
                        : "Automatic") + ", old="
                        + (oldMemSize.isPresent() ? (oldMemSize.getAsInt() + " MB") : "Automatic") + " in "
                        + file);
            }
            if (newMemSize.isPresent()) {
                MemoryOverride.write(file, newMemSize.getAsInt(), physicalMemoryMB());
            } else {
                MemoryOverride.clear(file);
            }
            // Remembers the written value, so a second OK without further changes returns false
            // and does not prompt again.
            oldMemSize = newMemSize;
            return true;
        } catch (final Exception e) {
            final String errMsg = "Couldn't save the new amount of memory.";
            LOG.error(errMsg, e);
            // The error is reported to the user, and returning false means the memory change does
            // not trigger a restart prompt.
            UiUtil.showError(errMsg, e);
        }
        return false;
    }
}
