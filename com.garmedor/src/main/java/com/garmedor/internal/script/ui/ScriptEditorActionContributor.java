/*
 * Contributes the standard Eclipse text-editor actions to script editors without adding behavior
 * of its own.
 */
package com.garmedor.internal.script.ui;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditorActionContributor;

public class ScriptEditorActionContributor extends TextEditorActionContributor {

  @Override
  public void setActiveEditor(IEditorPart part) {
    // The superclass retargets its shared text actions to the newly activated editor.
    super.setActiveEditor(part);
  }

}
