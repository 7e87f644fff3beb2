/*
 * Builds a preference page of on/off switches for how text comparisons are displayed, such as line
 * numbers, inline deltas, unchanged-region folding and line wrapping; the inherited controls
 * helper ties each checkbox to one preference key.
 */
package com.garmedor.text.ui;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.ControlsSessionPrefPage;

import org.eclipse.swt.widgets.Composite;

/**
 * How text comparisons are shown.
 */
public class TextDisplayPrefPage extends ControlsSessionPrefPage {

  @Override
  protected void addControls( final Composite cmp ) {
    // Each call adds one checkbox to cmp in turn, so the order of these lines is the order the
    // boxes are created on the page.
    controls.addCheck( cmp, PrefKey.T_SHOW_LINE_NUMBERS, UIMsg.TextDisplayPrefPage_showLineNumbers );
    controls.addCheck( cmp, PrefKey.T_DO_INLINE_DELTAS, Msg.TextPrefPage_showInlineDiffs );
    controls.addCheck( cmp, PrefKey.T_SHOW_PSEUDO_CONFLICTS, Msg.TextPrefPage_showPseudoConflicts );
    controls.addCheck( cmp, PrefKey.T_FOLD_UNCHANGED_REGIONS, Msg.TextPrefPage_foldUnchangedRegions );
    controls.addCheck( cmp, PrefKey.T_WRAP_LINES, Msg.TextPrefPage_wrapLines );
    controls.addCheck( cmp, PrefKey.T_HILIGHT_CURRENT_LINE, UIMsg.TextDisplayPrefPage_highlightCurrentLine );
    controls.addCheck( cmp, PrefKey.T_USE_SINGLE_LINE, UIMsg.TextDisplayPrefPage_useSingleLine );
  }
}
