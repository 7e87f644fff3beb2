/*
 * Opens a file dialog for the view's focused role. If a file is chosen, it builds a UriInfo from
 * the path and the dialog's encoding or locale and line ending, then hands it to that role's
 * UriChooser.
 */
package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.UriInfo;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.FileFilterUtil;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.UriChooser;
import com.garmedor.ui.dialogs.FileDialogEx;
import com.norvabex.StringUtil;
import com.norvabex.io.FileType;
import com.norvabex.io.TextEncoding;

import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;

public class OpenLocalFileAction extends OpenLocalAction {

    public OpenLocalFileAction(DeltaView view) {
        super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), "OpenLocalFileAction.", view);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        final IPreferenceStore prefs = view.preferences();
        final FileDialogEx dlgOpen = new FileDialogEx(UiUtil.getActiveWindowShell(), SWT.OPEN, prefs);
        
        final Role role = view.getFocusRole();
        
        // The title names the role, and its display name depends on whether the view is three-way.
        final String title = NLS.bind(UIMsg.FileDialogEx_selectTitle, role.getDisplayName(view.isThreeWay()));
        dlgOpen.setTitle(title);
        
        final UriChooser uriChooser = view.uriChooserBoss().uriChooser(role);
        // The starting folder comes from the role's current UriInfo, the role name and the
        // preferences.
        dlgOpen.setFilterPath(FileDialogEx.chooseFilterPath(uriChooser.uriInfo(), role.toString(), prefs));
        
        dlgOpen.setFilterNames(FileFilterUtil.getDefaultFilterNames());
        dlgOpen.setFilterExtensions(FileFilterUtil.getDefaultFilterExtensions());
        
        final String uri = dlgOpen.open();
        
        // A cancelled dialog yields an empty result, and nothing changes.
        if (!StringUtil.isEmpty(uri)) {
            TextEncoding encoding = null;
            Locale locale = null;
            UriInfo uriInfo = new UriInfo(uri, FileType.FILE);
            // Encoding and locale are exclusive. An explicit charset takes precedence, otherwise
            // the locale is used; a null from either leaves the UriInfo unchanged.
            if (dlgOpen.isCharsetSelected()) {
                encoding = dlgOpen.getSelectedEncoding(false);
                if (encoding != null) {
                    // The cloneUpdate methods return a new UriInfo, so the result must be
                    // reassigned.
                    uriInfo = uriInfo.cloneUpdateEncoding(encoding);
                }
            } else {
                locale = dlgOpen.getSelectedLocale();
                if (locale != null) {
                    uriInfo = uriInfo.cloneUpdateLocale(locale);
                }
            }
            
            // The line ending is applied in every case, whichever of encoding or locale was
            // chosen.
            uriInfo = uriInfo.cloneUpdateLineEnding(dlgOpen.getSelectedLineEnding());
            
            uriChooser.updateUriInfo(uriInfo, false, false, false);
        }
    }
    
    
}
