/*
 * Adds three checkboxes to this settings page for synchronized vertical scrolling, synchronized
 * horizontal scrolling and a common scrollbar, each tied to its own preference key and label.
 */
package com.garmedor.text.ui;

import com.garmedor.PrefKey;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.ControlsSessionPrefPage;

import org.eclipse.swt.widgets.Composite;

/**
 * Appearance of all comparisons; Colors and Fonts sits below it.
 */
public class AllDisplayPrefPage extends ControlsSessionPrefPage {

  @Override
  protected void addControls( final Composite cmp ) {
    controls.addCheck( cmp, PrefKey.C_SYNC_V_SCROLL, UIMsg.AllDisplayPrefPage_syncVScroll );
    controls.addCheck( cmp, PrefKey.C_SYNC_H_SCROLL, UIMsg.AllDisplayPrefPage_syncHScroll );
    controls.addCheck( cmp, PrefKey.C_USE_COMMON_SCROLLBAR, UIMsg.AllDisplayPrefPage_commonScrollbar );
  }
}
