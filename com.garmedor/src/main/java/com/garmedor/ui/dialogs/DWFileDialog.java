/*
 * File dialog that also collects a charset, a locale and a line ending through a
 * FileDialogExtensionComposite. Choices set before opening are held in fields and copied into the
 * composite when createDialogArea builds it. Once the composite exists, the getters read it;
 * before that, they return the fields. When the extension dialog is requested and
 * supportsCustomizations() is false, open() shows a TrayDialog that hosts the composite. That
 * dialog's OK button calls open() again, which then goes to the base dialog because dlgExtension
 * is still set.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;
import com.garmedor.ui.FileDialogExtensionComposite;
import com.norvabex.StringUtil;
import com.norvabex.swt.FileDialog;

import java.io.File;
import java.util.Locale;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * File dialog that allows to choose the charset and language
 * 
 */
public class DWFileDialog extends FileDialog {

    /**
     * Charset to preselect; createDialogArea ignores it when it is empty.
     */
    private String charset;
    private FileDialogExtensionComposite cmpExtension;
    private String lineEnding;
    private boolean showLineEnding = true;
    private boolean showOpenInBrowser = false;
    private String title;
    private boolean useExtensionDialog;
    private Locale locale;
    private final IPreferenceStore prefs;
    /**
     * Set only while the extension dialog is open; open() uses it to tell its first call from the
     * nested call that OK makes.
     */
    private FileDialogExtensionDialog dlgExtension;

    /**
     * When info is empty, returns the parent of its uri in OS form, so "/docs/a.txt" gives
     * "/docs". If that result is empty, it reads the most recently used path stored under
     * constructMruName(keyPrefix) and strips that path's last segment only when the UriInfo built
     * from it is not empty. Otherwise it returns info's uri unchanged.
     */
    public static String chooseFilterPath(UriInfo info, String keyPrefix,
            IPreferenceStore prefs) {
        String filterPath = info.uri();
        if (info.isEmpty()) {
            filterPath = new Path(filterPath).removeLastSegments(1)
                    .toOSString();
            if (StringUtil.isEmpty(filterPath)) {
                filterPath = prefs.getString(UriInfo.constructMruName(keyPrefix));
                UriInfo uriInfo = new UriInfo(filterPath);
                if (! uriInfo.isEmpty()) {
                    filterPath = new Path(filterPath).removeLastSegments(1).toOSString();
                }
            }
        }
        return filterPath;
    }

    public DWFileDialog(Shell shell, int style, IPreferenceStore prefs) {
        super(shell, style);
        this.prefs = prefs;
    }

    /**
     * Hook applied to each button the extension dialog creates; it does nothing here.
     */
    protected void configureButton(int selectedShellButtonID, Button button) {}

    /**
     * The extension dialog also calls this, so both shells show the title given to setTitle.
     */
    protected void configureShell(Shell shell) {
        if (title != null) {
            shell.setText(title);
        }
    }

    protected Control createDialogArea(Composite parent, int creationFlags,
            Object initialSelection) {
        // Each call builds a new composite that replaces the previous one, then pushes the stored
        // flags and choices into it.
        cmpExtension = new FileDialogExtensionComposite(parent, creationFlags,
                initialSelection, prefs);
        cmpExtension.setShowLineDelimiter(showLineEnding);
        cmpExtension.setShowOpenInBrowser(showOpenInBrowser);
        if (!StringUtil.isEmpty(charset)) {
            cmpExtension.setSelectedCharset(charset);
        }
        if (locale != null) {
            cmpExtension.setSelectedLocale(locale);
        }
        if (!StringUtil.isEmpty(lineEnding)) {
            cmpExtension.setSelectedLineDelimiter(lineEnding);
        }
        return cmpExtension;
    }

    /**
     * Before the dialog area exists, returns the value handed to setSelectedCharset and ignores
     * setDefault.
     */
    public String getSelectedCharset(boolean setDefault) {
        return cmpExtension == null
                ? charset
                : cmpExtension.getSelectedCharset(setDefault);
    }

    public String getSelectedLineEnding() {
        return cmpExtension == null ? lineEnding : cmpExtension
                .getSelectedLineDelimiter();
    }

    /**
     * Before the dialog area exists, returns the value handed to setSelectedLocale.
     */
    public Locale getSelectedLocale() {
        return cmpExtension == null ? locale : cmpExtension.getSelectedLocale();
    }

    /**
     * Reports true before the dialog area exists.
     */
    public boolean isCharsetSelected() {
        return cmpExtension == null ? true : cmpExtension.isCharsetSelected();
    }

    @Override
    public String open() {
        // A non-null dlgExtension marks the nested call from okPressed, which must open the base
        // dialog instead of a second extension dialog.
        if (useExtensionDialog && !supportsCustomizations()
                && dlgExtension == null) {
            dlgExtension = new FileDialogExtensionDialog(getParentShell());
            try {
                dlgExtension.open();
                return dlgExtension.getFileName();
            } finally {
                // Cleared even when an exception is thrown, so the next open() shows the extension
                // dialog again.
                dlgExtension = null;
            }
        }
        return super.open();
    }

    @Override
    public void setFilePath(String filterPath) {
        // Keeps only the name part, so "/tmp/out/report.txt" sets "report.txt". An input with an
        // empty name, such as "", leaves the file path unchanged.
        String fileName = new File(filterPath).getName();
        if (! StringUtil.isEmpty(fileName)) {
            super.setFilePath(fileName);
        }
    }

    @Override
    public void setFilterPath(String filterPath) {
        // Only an existing path changes the filter: a file gives its parent directory, a directory
        // gives itself, and any other path is ignored.
        File file = new File(filterPath);
        String dirPath;
        if (file.isFile()) {
            dirPath = file.getParent();
        } else if (file.isDirectory()) {
            dirPath = file.getPath();
        } else {
            dirPath = null;
        }
        if (! StringUtil.isEmpty(dirPath)) {
            super.setFilterPath(dirPath);
        }
    }

    public void setSelectedCharset(String selectedCharset) {
        this.charset = selectedCharset;
    }

    public void setSelectedLineEnding(String selectedLineEnding) {
        this.lineEnding = selectedLineEnding;
    }

    public void setSelectedLocale(Locale selectedLocale) {
        this.locale = selectedLocale;
    }

    public void setShowLineEnding(boolean showLineEnding) {
        // Also updates a composite that already exists, so the change applies after the area is
        // built.
        if (cmpExtension != null) {
            cmpExtension.setShowLineDelimiter(showLineEnding);
        }
        this.showLineEnding = showLineEnding;
    }

    public void setShowOpenInBrowser(boolean showOpenInBrowser) {
        if (cmpExtension != null) {
            cmpExtension.setShowOpenInBrowser(showOpenInBrowser);
        }
        this.showOpenInBrowser = showOpenInBrowser;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        this.title = title;
    }

    public void setUseExtensionDialog(boolean useExtensionDialog) {
        this.useExtensionDialog = useExtensionDialog;
    }

    /**
     * Dialog that shows the extension composite when customizing is not supported; its OK button
     * opens the base file dialog.
     */
    private class FileDialogExtensionDialog extends TrayDialog {

        private String fileName;

        public FileDialogExtensionDialog(Shell shell) {
            super(shell);
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            DWFileDialog.this.configureShell(shell);
            setHelpAvailable(false);
        }

        @Override
        protected Button createButton(Composite parent, int id, String label,
                boolean defaultButton) {
            Button btn = super.createButton(parent, id, label, defaultButton);
            if (btn != null) {
                // Lets the outer dialog adjust each button before the standard button layout data
                // is applied.
                DWFileDialog.this.configureButton(id, btn);
                setButtonLayoutData(btn);
            }
            return btn;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            // Passes no creation flags and no initial selection; the composite is stretched to
            // fill the area.
            Control control = DWFileDialog.this.createDialogArea(area, 0, null);
            if (control != null) {
                control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                        true));
            }
            return area;
        }

        public String getFileName() {
            // Null after Cancel, or after a base dialog that returned no file.
            return getReturnCode() == OK ? fileName : null;
        }

        @Override
        protected void okPressed() {
            // The outer open() reaches super.open() here because dlgExtension is still set. A null
            // result, such as from a cancelled base dialog, closes this dialog as cancelled.
            String fn = DWFileDialog.this.open();
            if (fn != null) {
                super.okPressed();
            } else {
                cancelPressed();
            }
            // Stored after closing; getFileName returns it only when the return code is OK.
            fileName = fn;
        }
    }
}
