package com.garmedor.text.ui;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.ControlsProviderPrefPage;

import org.eclipse.swt.widgets.Composite;

/**
 * The comparison settings that text and folder comparisons share; its copy under a comparison changes that comparison only.
 */
public class AllPrefPage extends ControlsProviderPrefPage {

  @Override
  protected void addControls( final Composite cmp ) {
    controls.addCheck( cmp, PrefKey.C_IGNORE_WHITESPACE, Msg.TextPrefPage_ignoreWhitespace );
    controls.addCheck( cmp, PrefKey.C_IGNORE_LINE_ENDINGS, Msg.TextPrefPage_ignoreLineEndings );
    controls.addCheck( cmp, PrefKey.C_IGNORE_CHAR_CASE, Msg.TextPrefPage_ignoreCharCase );
    controls.addCheck( cmp, PrefKey.C_USE_OPTIMAL_DIFFERENCER, UIMsg.AllPrefPage_useOptimalDifferencer );
    controls.addCheck( cmp, PrefKey.C_FOLLOW_SYMLINKS, UIMsg.AllPrefPage_followSymlinks );
  }
}
