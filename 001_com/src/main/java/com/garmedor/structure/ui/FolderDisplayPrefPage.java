package com.garmedor.structure.ui;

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
 * How folder comparisons are shown: order, times and the columns.
 */
public class FolderDisplayPrefPage extends SessionPrefPage implements IWorkbenchPreferencePage {

  private final PrefControls controls = new PrefControls( this::getPreferenceStore );

  public FolderDisplayPrefPage() {
    super( PrefUtil.getGlobalPrefs() );
  }

  @Override
  public void init( final IWorkbench workbench ) {
    // nothing to do
  }

  @Override
  protected Control createContents( final Composite parent ) {
    final Composite cmp = DialogUtil.createPageComposite( parent );
    controls.addCheck( cmp, PrefKey.D_LIST_FOLDERS_FIRST, UIMsg.FolderDisplayPrefPage_listFoldersFirst );
    controls.addCheck( cmp, PrefKey.D_USE_ABSOLUTE_TIME, UIMsg.FolderDisplayPrefPage_absoluteTime );
    controls.addCheck( cmp, PrefKey.D_SHOW_SIZE_COLUMN, Msg.StructProp_size );
    controls.addCheck( cmp, PrefKey.D_SHOW_DATE_MODIFIED_COLUMN, Msg.StructProp_dateModified );
    controls.addCheck( cmp, PrefKey.D_SHOW_DATE_CREATED_COLUMN, Msg.StructProp_dateCreated );
    controls.addCheck( cmp, PrefKey.D_SHOW_DATE_OPENED_COLUMN, Msg.StructProp_dateOpened );
    controls.addCheck( cmp, PrefKey.D_SHOW_ATTRIBUTES_COLUMN, Msg.StructProp_attributes );
    controls.addCheck( cmp, PrefKey.D_SHOW_OWNER_COLUMN, Msg.StructProp_owner );
    controls.addCheck( cmp, PrefKey.D_SHOW_GROUP_COLUMN, Msg.StructProp_group );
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
