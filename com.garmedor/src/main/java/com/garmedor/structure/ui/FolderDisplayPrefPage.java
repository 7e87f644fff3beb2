/*
 * Builds a page of check boxes, each bound to one preference key. The boxes set whether folders
 * are listed first, whether times show as absolute, and which of the seven property columns (size,
 * three dates, attributes, owner and group) the folder view shows.
 */
package com.garmedor.structure.ui;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.ControlsSessionPrefPage;

import org.eclipse.swt.widgets.Composite;

/**
 * How folder comparisons are shown: order, times and the columns.
 */
public class FolderDisplayPrefPage extends ControlsSessionPrefPage {

  @Override
  protected void addControls( final Composite cmp ) {
    controls.addCheck( cmp, PrefKey.D_LIST_FOLDERS_FIRST, UIMsg.FolderDisplayPrefPage_listFoldersFirst );
    controls.addCheck( cmp, PrefKey.D_USE_ABSOLUTE_TIME, UIMsg.FolderDisplayPrefPage_absoluteTime );
    // The column boxes are labelled with the property names from Msg rather than with texts of
    // this page, so each one reads like the property it turns on.
    controls.addCheck( cmp, PrefKey.D_SHOW_SIZE_COLUMN, Msg.StructProp_size );
    controls.addCheck( cmp, PrefKey.D_SHOW_DATE_MODIFIED_COLUMN, Msg.StructProp_dateModified );
    controls.addCheck( cmp, PrefKey.D_SHOW_DATE_CREATED_COLUMN, Msg.StructProp_dateCreated );
    controls.addCheck( cmp, PrefKey.D_SHOW_DATE_OPENED_COLUMN, Msg.StructProp_dateOpened );
    controls.addCheck( cmp, PrefKey.D_SHOW_ATTRIBUTES_COLUMN, Msg.StructProp_attributes );
    controls.addCheck( cmp, PrefKey.D_SHOW_OWNER_COLUMN, Msg.StructProp_owner );
    controls.addCheck( cmp, PrefKey.D_SHOW_GROUP_COLUMN, Msg.StructProp_group );
  }
}
