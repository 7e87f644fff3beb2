/*
 * Workbench action bound to the standard preferences command that opens the application's settings
 * dialog at the page shown last.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.ui.dialogs.SettingsDialog;
import com.norvabex.util.OS;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.WorkbenchMessages;

public class OpenPrefsAction extends Action implements ActionFactory.IWorkbenchAction {
    private IWorkbenchWindow wbWindow;
    
    
    public OpenPrefsAction() {
        // Uses the active workbench window; if there is none, the other constructor throws
        // IllegalArgumentException.
        this(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
    }

    public OpenPrefsAction(IWorkbenchWindow wbWindow) {
        super(WorkbenchMessages.OpenPreferences_text);
        if (wbWindow == null)
            throw new IllegalArgumentException();
        this.wbWindow = wbWindow;
        setId("openPrefs");
        setActionDefinitionId("org.eclipse.ui.window.preferences");
        setToolTipText(WorkbenchMessages.OpenPreferences_toolTip);
        // No image on Cocoa.
        if (!OS.COCOA) {
            setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREFS()));
        }
    }
    
    @Override
    public void dispose() {
        wbWindow = null;
    }
    
    @Override
    public void run() {
        // After dispose, running this does nothing.
        if (wbWindow == null)
            return;
        
        SettingsDialog.openLastShown();
    }
    
}
