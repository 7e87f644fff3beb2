package com.garmedor.ui.actions;

import com.garmedor.ui.UIMsg;
import com.norvabex.Distribution;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.program.Program;

/**
 * Action to trigger the download of the free GarmeDor Classic edition.
 */
public class GetClassicFreeAction extends Action {

   public GetClassicFreeAction() {
      setId( "get.classic.free" );
      setText( UIMsg.GetClassicFreeAction_text );
   }

   @Override
   public void run() {
      // Does nothing when licensing is disabled, so builds without licensing never open the
      // download page.
      if( !Distribution.isLicensingEnabled() ) {
         return;
      }
      Program.launch( UIMsg.AddonInfoUtil_getFreeURL );
   }
}
