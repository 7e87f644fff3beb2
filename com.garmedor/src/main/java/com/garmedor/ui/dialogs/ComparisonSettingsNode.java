package com.garmedor.ui.dialogs;

import com.garmedor.ui.DeltaView;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.ui.internal.dialogs.WorkbenchPreferenceNode;
import org.eclipse.ui.internal.preferences.WorkbenchPreferenceExtensionNode;

/**
 * Preference node for the comparison settings dialog. It takes its ID from
 * {@link SettingsPageSets#comparisonId(String)} so that it stays apart from the node of the general
 * settings dialog, and binds the pages it creates to the given view.
 */
@SuppressWarnings( "restriction" )
final class ComparisonSettingsNode extends WorkbenchPreferenceNode {

  private final DeltaView view;

  /**
   * The node ID comes from SettingsPageSets.comparisonId, so it doesn't clash with the node of the
   * general settings dialog for the same page.
   */
  ComparisonSettingsNode(
      final String pageId,
      final WorkbenchPreferenceExtensionNode original,
      final DeltaView view )
  {
    super( SettingsPageSets.comparisonId( pageId ), original.getConfigurationElement() );
    this.view = view;
  }

  @Override
  public void createPage() {
    // Binding happens after the page exists, so every page this node creates uses the view's
    // preferences.
    super.createPage();
    IPreferencePage page = getPage();
    if( page instanceof PrefProviderPage ) {
      ( ( PrefProviderPage )page ).setSessionView( view );
    }
  }

}
