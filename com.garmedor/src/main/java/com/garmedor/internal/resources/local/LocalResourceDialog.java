/*
 * Adapts the extended file dialog for choosing a local file or folder to open or save. Filter,
 * encoding, locale and line-ending setters pass straight through to the dialog. show() opens it
 * and turns the chosen path into a UriInfo. For files it attaches either the chosen charset or a
 * locale, plus the line ending. When the result carries no error, the path is stored in the
 * preferences as the most recent one for the role.
 */
package com.garmedor.internal.resources.local;

import com.garmedor.LocaleUtil;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.FileDialogEx;
import com.garmedor.ui.dialogs.ILocalResourceDialog;
import com.norvabex.StringUtil;
import com.norvabex.io.FileType;
import com.norvabex.io.TextEncoding;
import com.norvabex.util.OS;

import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;

/**
 * Implements the ILocalResourceDialog
 * 
 *
 */
public class LocalResourceDialog implements ILocalResourceDialog {
    final FileDialogEx dlgFile;
    private final boolean fileDialog;
    private final IPreferenceStore prefs;
    private final Role role;
    private final String title;

    public LocalResourceDialog(Role role, boolean fileDialog, boolean open, String roleName, IPreferenceStore prefs, UriInfo mruUriInfo) {
        this.role = role;
        this.fileDialog = fileDialog;
        this.prefs = prefs;
        dlgFile = new FileDialogEx(UiUtil.getActiveWindowShell(), 8192, prefs);
        // The role name is bound into a select title when opening and a save title otherwise.
        title = open ? NLS.bind(UIMsg.FileDialogEx_selectTitle, roleName) : NLS.bind(UIMsg.FileDialogEx_saveTitle, roleName);
        dlgFile.setTitle(title);
        // mruUriInfo is required; its URI becomes the path the dialog starts at.
        if (mruUriInfo == null) {
            throw new NullPointerException("mruUriInfo");
        }
        dlgFile.setFilePath(mruUriInfo.uri());
        if (!open) {
            // Only save dialogs get this, and the standalone extension dialog is used on every
            // platform except Windows.
            dlgFile.setUseStandaloneExtensionDialog(!OS.WIN);
        }
    }

    @Override
    public String[] getFilterExtensions() {
        return dlgFile.getFilterExtensions();
    }

    @Override
    public String[] getFilterNames() {
        return dlgFile.getFilterNames();
    }

    @Override
    public String getFilterPath() {
        return dlgFile.getFilterPath();
    }

    @Override
    public void setFilterExtensions(String[] extensions) {
        dlgFile.setFilterExtensions(extensions);
    }

    @Override
    public void setFilterNames(String[] names) {
        dlgFile.setFilterNames(names);
    }

    @Override
    public void setFilterPath(String filterPath) {
        dlgFile.setFilterPath(filterPath);
    }

    @Override
    public void setSelectedEncoding(TextEncoding encoding) {
        dlgFile.setSelectedEncoding(encoding);
    }

    @Override
    public void setSelectedLineEnding(String ending) {
        dlgFile.setSelectedLineEnding(ending);
    }

    @Override
    public void setSelectedLocale(Locale locale) {
        dlgFile.setSelectedLocale(locale);
    }

    @Override
    public void setShowLineEnding(boolean showEnding) {
        dlgFile.setShowLineEnding(showEnding);
    }

    @Override
    public UriInfo show() {
        String path = dlgFile.open();
        // Cancelling or an empty path returns null and leaves the preferences unchanged.
        if (StringUtil.isEmpty(path)) {
            return null;
        }
        // The type comes from how the dialog was built, not from what exists at the path.
        UriInfo uriInfo = new UriInfo(path, fileDialog ? FileType.FILE : FileType.FOLDER);

        if (fileDialog) {
            Locale locale = null;
            // Get the selected encoding or locale
            if (dlgFile.isCharsetSelected()) {
                TextEncoding encoding = dlgFile.getSelectedEncoding(false);
                uriInfo = uriInfo.cloneUpdateEncoding(encoding);
            } else {
                locale = dlgFile.getSelectedLocale();
                if (locale == null) {
                    locale = LocaleUtil.getLocale(prefs);
                }
                uriInfo = uriInfo.cloneUpdateLocale(locale);
            }
            // Each cloneUpdate call returns a new UriInfo, so the result must be reassigned; the
            // line ending is applied in both branches.
            uriInfo = uriInfo.cloneUpdateLineEnding(dlgFile.getSelectedLineEnding());
        }

        Throwable ex = uriInfo.error();
        // The key is built from the role's text, or from empty text when there is no role, so all
        // role-less dialogs share one remembered path.
        if (ex == null) {
            String key = UriInfo.constructMruName((role != null ? role.toString() : ""));
            prefs.setValue(key, path);
        }

        return uriInfo;
    }
}
