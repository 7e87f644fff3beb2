package com.garmedor.ui.dialogs;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A settings page whose controls are all {@link PrefControls}; its copy under a comparison changes
 * that comparison only.
 */
public abstract class ControlsProviderPrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {

  protected final PrefControls controls = new PrefControls( this::getPreferenceStore );

  /** Adds the page's controls to {@code cmp}. */
  protected abstract void addControls( Composite cmp );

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
