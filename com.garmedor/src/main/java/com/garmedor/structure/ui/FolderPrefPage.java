/*
 * Builds the folder comparison preferences. It adds one bit box for each of four comparison
 * methods, all bound to the single D_COMP_METHOD key, then three plain checks for comparing by
 * content and for ignoring daylight and time zone differences.
 */
package com.garmedor.structure.ui;

import com.garmedor.PrefKey;
import com.garmedor.script.Comparison;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.ControlsProviderPrefPage;

import org.eclipse.swt.widgets.Composite;

/**
 * How folder comparisons compare files; its copy under a comparison changes that comparison only.
 */
public class FolderPrefPage extends ControlsProviderPrefPage {

  @Override
  protected void addControls( final Composite cmp ) {
    for( final Comparison.Method method : new Comparison.Method[] { Comparison.Method.DATE_MODIFIED,
        Comparison.Method.SIZE, Comparison.Method.BYTE_BY_BYTE, Comparison.Method.ATTRIBUTES } ) {
      // Each box is bound to the bit value that toInt gives its method within that one key, and it
      // carries the method's own tool tip.
      controls.addBit( cmp, PrefKey.D_COMP_METHOD, method.toInt(), method.toDisplayString() )
          .setToolTipText( method.toToolTipString() );
    }
    controls.addCheck( cmp, PrefKey.D_COMP_BY_CONTENT, UIMsg.FolderPrefPage_byContent );
    controls.addCheck( cmp, PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS, UIMsg.FolderPrefPage_ignoreDaylight );
    controls.addCheck( cmp, PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS, UIMsg.FolderPrefPage_ignoreTimezone );
  }
}
