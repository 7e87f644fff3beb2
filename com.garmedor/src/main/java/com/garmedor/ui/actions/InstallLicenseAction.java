/*
 * Workbench action that opens the add-on dialog for the current add-on info on its window's shell,
 * and does nothing when licensing is disabled in this distribution.
 */
package com.garmedor.ui.actions;

import com.garmedor.AddonInfoUtil;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.ui.UIMsg;
import com.norvabex.Distribution;
import com.norvabex.util.OS;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

public class InstallLicenseAction extends Action implements ActionFactory.IWorkbenchAction {

   private IWorkbenchWindow wbWindow;

   public InstallLicenseAction( IWorkbenchWindow window ) {
      // A null window is rejected at once, so wbWindow becomes null only after dispose().
      if( window == null ) {
         throw new IllegalArgumentException();
      }
      wbWindow = window;

      setId( "installLicense" );
      setActionDefinitionId( "com.garmedor.ui.help.installLicense" );
      setText( UIMsg.InstallLicenseAction_text );
      setToolTipText( UIMsg.InstallLicenseAction_toolTip );
      if( !OS.OSX ) {
         setImageDescriptor( ImageCache.getImageDescriptor( ImageConst.UNLOCK() ) );
      }
   }

   @Override
   public void dispose() {
      wbWindow = null;
   }

   @Override
   public void run() {
      if( !Distribution.isLicensingEnabled() ) {
         return;
      }
      // Keeps run() from acting after dispose() has cleared the window.
      if( wbWindow != null ) {
         AddonInfoUtil.showAddonDialog( wbWindow.getShell(), AddonInfoUtil.addonInfo() );
      }
   }

}
