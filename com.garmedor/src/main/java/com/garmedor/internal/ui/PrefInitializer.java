/*
 * Seeds the plugin's default-scope preferences from every PrefKey default. When the workbench is
 * up, it then copies the line-number and current-line settings into the shared text-editor store
 * and turns off text drag and drop there. It also listens to that store, so later editor changes
 * are written back to the same default-scope node. Without a running workbench only the defaults
 * are written.
 */
package com.garmedor.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;
import org.eclipse.ui.texteditor.AbstractTextEditor;

public class PrefInitializer extends AbstractPreferenceInitializer {
  private final static Logger LOG = LoggerFactory.getLogger(PrefInitializer.class);

  @Override
  public void initializeDefaultPreferences() {
    IEclipsePreferences prefs = DefaultScope.INSTANCE.getNode(GarmeDorPlugin.getPluginId());

    // Each default is stored as a string; typed reads below, such as getBoolean, parse it back.
    for (PrefKey prefKey : PrefKey.values()) {
      prefs.put(prefKey.toString(), prefKey.defaultValue());
    }

    // EditorsUI needs a running workbench, so the mirroring is skipped and only the PrefKey
    // defaults written above stand.
    if (!PlatformUI.isWorkbenchRunning()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("[preferences] Editor preference mirroring skipped: workbench not running");
      }
      return;
    }

    try {
      IPreferenceStore editorPrefs = EditorsUI.getPreferenceStore();

      // mirror line number and current line prefs into the editor store and keep ours in sync with its changes
      final boolean showLineNumbers = prefs.getBoolean(PrefKey.T_SHOW_LINE_NUMBERS.toString(), true);
      editorPrefs.setValue(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_LINE_NUMBER_RULER, showLineNumbers);

      boolean highlightCurrentLine = prefs.getBoolean(PrefKey.T_HILIGHT_CURRENT_LINE.toString(), false);
      editorPrefs.setValue(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE, highlightCurrentLine);

      // disable text drag and drop in editors
      editorPrefs.setValue(AbstractTextEditor.PREFERENCE_TEXT_DRAG_AND_DROP_ENABLED, false);

      // Changes made in the editor store flow back into the default-scope node as the new value's
      // string, keeping the two in step after startup.
      editorPrefs.addPropertyChangeListener(event -> {
        String property = event.getProperty();
        if (property.equals(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE)) {
          prefs.put(PrefKey.T_HILIGHT_CURRENT_LINE.toString(), event.getNewValue().toString());
        } else if (property.equals(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_LINE_NUMBER_RULER)) {
          prefs.put(PrefKey.T_SHOW_LINE_NUMBERS.toString(), event.getNewValue().toString());
        }
      });
    } catch (Exception e) {
      // A failure is only logged; defaults already written are kept and startup continues.
      if (LOG.isWarnEnabled()) {
        LOG.warn("[preferences] Editor preference mirroring failed: " + e.getMessage());
      }
    }
  }
}
