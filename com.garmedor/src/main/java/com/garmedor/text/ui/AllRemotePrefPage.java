package com.garmedor.text.ui;

import com.garmedor.PrefKey;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.ControlsProviderPrefPage;

import org.eclipse.swt.widgets.Composite;

/**
 * The settings of remote (FTP) connections; its copy under a comparison changes that comparison only.
 */
public class AllRemotePrefPage extends ControlsProviderPrefPage {

  @Override
  protected void addControls( final Composite cmp ) {
    controls.addCheck( cmp, PrefKey.R_PASSIVE_MODE, UIMsg.GeneralPrefPage_passiveMode );
    controls.addCheck( cmp, PrefKey.R_EXPLICIT_MODE, UIMsg.GeneralPrefPage_explicitMode );
    controls.addCheck( cmp, PrefKey.R_USER_DIR_IS_ROOT, UIMsg.GeneralPrefPage_userDirIsRoot );
  }
}
