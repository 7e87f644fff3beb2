package com.garmedor.ui.dialogs;

import com.garmedor.PrefUtil;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A settings page on the global preferences whose controls are all {@link PrefControls}.
 */
public abstract class ControlsSessionPrefPage extends SessionPrefPage implements IWorkbenchPreferencePage {

  protected final PrefControls controls = new PrefControls( this::getPreferenceStore );

  protected ControlsSessionPrefPage() {
    super( PrefUtil.getGlobalPrefs() );
  }

  /** Adds the page's controls to {@code cmp}. */
  protected abstract void addControls( Composite cmp );

  @Override
  public void init( final IWorkbench workbench ) {
    // nothing to do
  }

  @Override
  protected Control createContents( final Composite parent ) {
    return controls.createPage( parent, this::addControls );
  }

  @Override
  public void performDefaults() {
    controls.loadDefaults();
    super.performDefaults();
  }

  @Override
  public boolean performOk() {
    controls.store();
    return true;
  }
}
