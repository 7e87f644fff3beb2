package com.garmedor.text.ui;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.PrefControls;
import com.garmedor.ui.dialogs.SessionPrefPage;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Appearance of all comparisons; Colors and Fonts sits below it.
 */
public class AllDisplayPrefPage extends SessionPrefPage implements IWorkbenchPreferencePage {

  private final PrefControls controls = new PrefControls( this::getPreferenceStore );

  public AllDisplayPrefPage() {
    super( PrefUtil.getGlobalPrefs() );
  }

  @Override
  public void init( final IWorkbench workbench ) {
    // nothing to do
  }

  @Override
  protected Control createContents( final Composite parent ) {
    final Composite cmp = DialogUtil.createPageComposite( parent );
    controls.addCheck( cmp, PrefKey.C_SYNC_V_SCROLL, UIMsg.AllDisplayPrefPage_syncVScroll );
    controls.addCheck( cmp, PrefKey.C_SYNC_H_SCROLL, UIMsg.AllDisplayPrefPage_syncHScroll );
    controls.addCheck( cmp, PrefKey.C_USE_COMMON_SCROLLBAR, UIMsg.AllDisplayPrefPage_commonScrollbar );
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
