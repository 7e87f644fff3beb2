/*
 * Serves as the base for pages that can be bound to a DeltaView. A binding counts only when
 * canBeSessionPage() is overridden to return true. Such a session page uses the view's
 * preferences, and other pages use the global preferences. The constructor hides only the Apply
 * button by setting PreferencePage's private createApplyButton field through reflection; if that
 * fails, it falls back to hiding both Defaults and Apply.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.DocType;
import com.garmedor.PrefUtil;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.lang.reflect.Field;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;

public abstract class PrefProviderPage extends PreferencePage {

  protected static final Logger LOG = LoggerFactory.getLogger( PrefProviderPage.class );

  private IPreferenceStore prefs;
  private DeltaView sessionView;

  public PrefProviderPage() {
    try {
      Field createApplyButton = PreferencePage.class.getDeclaredField("createApplyButton");
      createApplyButton.setAccessible(true);
      createApplyButton.set(this, Boolean.FALSE);
    } catch (Exception e) {
      if (LOG.isErrorEnabled()) LOG.error("Couldn't access PreferencePage.createApplyButton", e);
      noDefaultAndApplyButton();
    }
  }

  protected final DeltaView sessionView() {
    return canBeSessionPage() ? sessionView : null;
  }

  public final void setSessionView( DeltaView view ) {
    this.sessionView = view;
  }

  protected boolean canBeSessionPage() {
    return false;
  }

  @Override
  public void dispose() {
    // Cleared so that a disposed page no longer refers to the store or the view.
    prefs = null;
    sessionView = null;
    super.dispose();
  }

  protected DocType docType() {
    return DocType.UNKNOWN;
  }

  @Override
  protected IPreferenceStore doGetPreferenceStore() {
    // A session page re-reads the view's store on every call and throws when it is null; other
    // pages fetch the global store once and keep it in prefs.
    DeltaView view = sessionView();
    if( view != null ) {
      prefs = view.preferences();
      if( prefs == null ) {
        LOG.warn( "view.preferences() returned null" );
        throw new IllegalStateException( "view.preferences() returned null" );
      }
    }
    if( prefs == null ) {
      prefs = PrefUtil.getGlobalPrefs();
    }
    return prefs;
  }

  protected final boolean isSessionPage() {
    return sessionView() != null;
  }

}
