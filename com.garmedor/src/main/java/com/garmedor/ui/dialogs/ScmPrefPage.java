/*
 * Shows a checkable table with one row per Scm constant, listing the SCM name and the path of its
 * config file, and applies the checked state to those files when OK is pressed. createContents
 * builds the table from each SCM's default config location and then a button bar whose Browse
 * button replaces the path of the selected row. Each row's check box reflects
 * integrator.isConfiguredWithDW for that file, and rows without an existing file are kept
 * unchecked. performOk relies on the row order matching Scm.values(), because it finds rows by
 * ordinal and calls configureWithDW or unconfigureDW on the shared integrator.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.internal.ContextId;
import com.garmedor.internal.ScmIntegrator;
import com.garmedor.internal.ScmIntegrator.Scm;
import com.garmedor.ui.UiUtil;
import com.norvabex.io.FileUtil;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.ui.OSFileDialog;

import java.io.File;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page listing one row per Scm constant, where a checked row means that SCM's config
 * file is set up to use GarmeDor; changes are written only on OK.
 */
public class ScmPrefPage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Shared by the table setup, the Browse handler and performOk, so the same instance both reads
     * and writes the config files.
     */
    private final ScmIntegrator integrator = new ScmIntegrator();

    private Table table;
    private final TableColumnLayout tcLayout = new TableColumnLayout();

    /**
     * Must run after createTable, because it adds a listener to the table field and its Browse
     * handler reads that table's rows.
     */
    private Control createButtonBar(Composite parent) {
        Layout layout = new GridLayout();
        ((GridLayout) layout).marginHeight = 0;
        ((GridLayout) layout).marginWidth = 0;

        Composite buttonBar = new Composite(parent, SWT.NONE);
        buttonBar.setLayout(layout);
        // Right-aligned in the second column of the two-column page grid, next to the table.
        buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));

        // Button "Browse"
        final Button btnBrowse = new Button(buttonBar, SWT.PUSH);
        btnBrowse.setText("Browse");
        btnBrowse.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
        // Stays disabled until exactly one row is selected, so the handler below can rely on
        // getSelectionIndex naming a real row.
        btnBrowse.setEnabled(false);

        // Taken once, when the page is built, and reused as the parent of every file dialog opened
        // later.
        final Shell shell = UiUtil.getActiveWindowShell();
        btnBrowse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                TableItem item = table.getItem(table.getSelectionIndex());
                String configFilePath = item.getText(1);

                FileDialog fileDialog = new OSFileDialog(shell, SWT.OPEN);
                // Opens the dialog at the current file only when column 1 holds an existing path;
                // the placeholder text for missing files is skipped here.
                if (FileUtil.absolutelyExists(configFilePath)) {
                    fileDialog.setFilterPath(FileUtil.getPathStem(configFilePath));
                    fileDialog.setFileName(FileUtil.getFileName(configFilePath));
                }
                configFilePath = fileDialog.open();
                // Anything that does not name an existing regular file leaves the row unchanged.
                if (!FileUtil.absolutelyExists(configFilePath) || !new File(configFilePath).isFile()) {
                    return;
                }

                item.setText(1, configFilePath);
                // Rechecks the newly chosen file, so the row's check box shows whether that file
                // is already configured, not what the user ticked before.
                item.setChecked(integrator.isConfiguredWithDW(Scm.values()[table.getSelectionIndex()], new File(configFilePath)));
            }
        });

        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                btnBrowse.setEnabled(table.getSelectionCount() == 1);
            }
        });

        return buttonBar;
    }

    @Override
    protected Control createContents(final Composite parent) {
        UiUtil.setHelpContextId(parent, ContextId.SCM_PREF_PAGE);

        Composite contents = DialogUtil.createPageComposite(parent);

        GridLayout layout = (GridLayout) contents.getLayout();
        // Column one holds the table and column two the button bar.
        layout.numColumns = 2;

        createTable(contents);
        createButtonBar(contents);

        return contents;
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        // Runs after super.createControl, which creates the Restore Defaults button; this page
        // defines no defaults, so the button is disabled.
        getDefaultsButton().setEnabled(false);
    }

    private void createTable(Composite parent) {
        Composite tblParent = new Composite(parent, SWT.NONE);
        tblParent.setLayout(tcLayout);
        tblParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        table = new Table(tblParent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.CHECK);
        table.setHeaderVisible(true);

        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText("SCM");
        // The SCM and path columns share the table width in a 30:70 ratio.
        tcLayout.setColumnData(column, new ColumnWeightData(30));

        column = new TableColumn(table, SWT.NONE);
        column.setText("Config File Default Location");
        tcLayout.setColumnData(column, new ColumnWeightData(70));

        for (final Scm scm : Scm.values()) {
            final TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, scm.displayName());

            final String configFileDefLocation = ScmIntegrator.getConfigFileDefaultLocation(scm);
            // Only an existing regular file at the default location gets a path and a real check
            // state; otherwise the row shows instructions instead of a path.
            if (FileUtil.absolutelyExists(configFileDefLocation) && new File(configFileDefLocation).isFile()) {
                item.setText(1, configFileDefLocation);
                item.setChecked(integrator.isConfiguredWithDW(scm, new File(configFileDefLocation)));

            } else {
                item.setText(1, "No config file in default location. Click 'Browse' to locate.");
                item.setChecked(false);
            }

            // One listener is added per row, and each runs on every table selection event,
            // including check box clicks. A row whose column 1 is not an existing file is
            // unchecked again, so ticking a placeholder row is undone.
            table.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    final String configFilePath = item.getText(1);
                    if (!FileUtil.absolutelyExists(configFilePath) || !new File(configFilePath).isFile()) {
                        item.setChecked(false);
                    }
                }
            });
        }

        // Shrinks the SCM column to fit its names after all rows exist.
        table.getColumn(0).pack();
    }

    @Override
    public void init(final IWorkbench workbench) {
    }

    @Override
    public void performHelp() {
        UiUtil.showHelp("general-scm-integration", UiUtil.HelpContext.PREF_PAGE);
    }

    @Override
    public boolean performOk() {
        for (final Scm scm2check : Scm.values()) {
            // Row index equals the enum ordinal because createTable adds rows in Scm.values()
            // order.
            final TableItem item = table.getItem(scm2check.ordinal());
            final String configFilePath = item.getText(1);
            final File configFile = new File(configFilePath);

            // Rows without a real file are skipped. Every valid row is configured or unconfigured
            // to match its check box, whether or not the user changed it.
            if (FileUtil.absolutelyExists(configFilePath) && configFile.isFile()) {
                if (item.getChecked()) {
                    integrator.configureWithDW(scm2check, configFile);

                } else {
                    integrator.unconfigureDW(scm2check, configFile);
                }
            }
        }

        // Always true, so the dialog is allowed to close.
        return true;
    }

}
