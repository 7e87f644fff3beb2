package com.garmedor.structure.ui;

import com.garmedor.PrefKey;
import com.garmedor.script.Comparison;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.PrefControls;
import com.garmedor.ui.dialogs.PrefProviderPage;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * How folder comparisons compare files; its copy under a comparison changes that comparison only.
 */
public class FolderPrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {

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
    for( final Comparison.Method method : new Comparison.Method[] { Comparison.Method.DATE_MODIFIED,
        Comparison.Method.SIZE, Comparison.Method.BYTE_BY_BYTE, Comparison.Method.ATTRIBUTES } ) {
      controls.addBit( cmp, PrefKey.D_COMP_METHOD, method.toInt(), method.toDisplayString() )
          .setToolTipText( method.toToolTipString() );
    }
    controls.addCheck( cmp, PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS, UIMsg.FolderPrefPage_ignoreDaylight );
    controls.addCheck( cmp, PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS, UIMsg.FolderPrefPage_ignoreTimezone );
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
