/*
 * Builds the text-editing preference page with checkboxes for read-only editing and for change and
 * delete alerts, plus a break-at-position switch followed by its number field.
 */
package com.garmedor.text.ui;

import com.garmedor.PrefKey;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.ControlsSessionPrefPage;

import org.eclipse.swt.widgets.Composite;

/**
 * Text editing; the text editor pages sit below it.
 */
public class TextPrefPage extends ControlsSessionPrefPage {

  @Override
  protected void addControls( final Composite cmp ) {
    controls.addCheck( cmp, PrefKey.F_ALLOW_READONLY_EDIT, UIMsg.TextPrefPage_allowReadonlyEdit );
    controls.addCheck( cmp, PrefKey.F_ENABLE_CHANGE_ALERTS, UIMsg.TextPrefPage_changeAlerts );
    controls.addCheck( cmp, PrefKey.F_ENABLE_DELETE_ALERTS, UIMsg.TextPrefPage_deleteAlerts );
    controls.addCheck( cmp, PrefKey.T_BREAK_AT_POSITION_ON, UIMsg.TextPrefPage_breakAtPositionOn );
    // The number field is given the bounds 1 and 9999 and sits directly after the checkbox that
    // switches it on.
    controls.addNumber( cmp, PrefKey.T_BREAK_AT_POSITION, UIMsg.TextPrefPage_breakAtPosition, 1, 9999 );
  }
}
