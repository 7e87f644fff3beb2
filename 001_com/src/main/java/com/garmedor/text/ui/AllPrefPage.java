package com.garmedor.text.ui;

import com.garmedor.Msg;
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
 * The comparison settings that text and folder comparisons share; its copy under a comparison changes that comparison only.
 */
public class AllPrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {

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
    controls.addCheck( cmp, PrefKey.C_IGNORE_WHITESPACE, Msg.TextPrefPage_ignoreWhitespace );
    controls.addCheck( cmp, PrefKey.C_IGNORE_LINE_ENDINGS, Msg.TextPrefPage_ignoreLineEndings );
    controls.addCheck( cmp, PrefKey.C_IGNORE_CHAR_CASE, Msg.TextPrefPage_ignoreCharCase );
    controls.addCheck( cmp, PrefKey.C_USE_OPTIMAL_DIFFERENCER, UIMsg.AllPrefPage_useOptimalDifferencer );
    controls.addCheck( cmp, PrefKey.C_FOLLOW_SYMLINKS, UIMsg.AllPrefPage_followSymlinks );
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
