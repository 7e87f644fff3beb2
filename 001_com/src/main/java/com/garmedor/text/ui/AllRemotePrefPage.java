package com.garmedor.text.ui;

import com.garmedor.PrefKey;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.PrefControls;
import com.garmedor.ui.dialogs.PrefProviderPage;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The settings of remote (FTP) connections; its copy under a comparison changes that comparison only.
 */
public class AllRemotePrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {

  private final PrefControls controls = new PrefControls( this::getPreferenceStore );

  @Override
  public void init( final IWorkbench workbench ) {
    // nothing to do
  }

  @Override
  protected boolean canBeSessionPage() {
    return true;
  }

  @Override
  protected Control createContents( final Composite parent ) {
    final Composite cmp = DialogUtil.createPageComposite( parent );
    controls.addCheck( cmp, PrefKey.R_PASSIVE_MODE, UIMsg.GeneralPrefPage_passiveMode );
    controls.addCheck( cmp, PrefKey.R_EXPLICIT_MODE, UIMsg.GeneralPrefPage_explicitMode );
    controls.addCheck( cmp, PrefKey.R_USER_DIR_IS_ROOT, UIMsg.GeneralPrefPage_userDirIsRoot );
    controls.load();
    applyDialogFont( cmp );
    return cmp;
  }

  @Override
  protected void performDefaults() {
    controls.loadDefaults();
    super.performDefaults();
  }

  @Override
  public boolean performOk() {
    controls.store();
    return true;
  }
}
