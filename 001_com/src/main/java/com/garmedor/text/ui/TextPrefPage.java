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
 * Text editing; the text editor pages sit below it.
 */
public class TextPrefPage extends SessionPrefPage implements IWorkbenchPreferencePage {

  private final PrefControls controls = new PrefControls( this::getPreferenceStore );

  public TextPrefPage() {
    super( PrefUtil.getGlobalPrefs() );
  }

  @Override
  public void init( final IWorkbench workbench ) {
    // nothing to do
  }

  @Override
  protected Control createContents( final Composite parent ) {
    final Composite cmp = DialogUtil.createPageComposite( parent );
    controls.addCheck( cmp, PrefKey.F_ALLOW_READONLY_EDIT, UIMsg.TextPrefPage_allowReadonlyEdit );
    controls.addCheck( cmp, PrefKey.F_ENABLE_CHANGE_ALERTS, UIMsg.TextPrefPage_changeAlerts );
    controls.addCheck( cmp, PrefKey.F_ENABLE_DELETE_ALERTS, UIMsg.TextPrefPage_deleteAlerts );
    controls.addCheck( cmp, PrefKey.T_BREAK_AT_POSITION_ON, UIMsg.TextPrefPage_breakAtPositionOn );
    controls.addNumber( cmp, PrefKey.T_BREAK_AT_POSITION, UIMsg.TextPrefPage_breakAtPosition, 1, 9999 );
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
