package com.garmedor.text.ui;

import com.garmedor.Msg;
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
 * How text comparisons are shown.
 */
public class TextDisplayPrefPage extends SessionPrefPage implements IWorkbenchPreferencePage {

  private final PrefControls controls = new PrefControls( this::getPreferenceStore );

  public TextDisplayPrefPage() {
    super( PrefUtil.getGlobalPrefs() );
  }

  @Override
  public void init( final IWorkbench workbench ) {
    // nothing to do
  }

  @Override
  protected Control createContents( final Composite parent ) {
    final Composite cmp = DialogUtil.createPageComposite( parent );
    controls.addCheck( cmp, PrefKey.T_SHOW_LINE_NUMBERS, UIMsg.TextDisplayPrefPage_showLineNumbers );
    controls.addCheck( cmp, PrefKey.T_DO_INLINE_DELTAS, Msg.TextPrefPage_showInlineDiffs );
    controls.addCheck( cmp, PrefKey.T_SHOW_PSEUDO_CONFLICTS, Msg.TextPrefPage_showPseudoConflicts );
    controls.addCheck( cmp, PrefKey.T_FOLD_UNCHANGED_REGIONS, Msg.TextPrefPage_foldUnchangedRegions );
    controls.addCheck( cmp, PrefKey.T_WRAP_LINES, Msg.TextPrefPage_wrapLines );
    controls.addCheck( cmp, PrefKey.T_HILIGHT_CURRENT_LINE, UIMsg.TextDisplayPrefPage_highlightCurrentLine );
    controls.addCheck( cmp, PrefKey.T_USE_SINGLE_LINE, UIMsg.TextDisplayPrefPage_useSingleLine );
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
