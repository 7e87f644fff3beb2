package com.norvabex.ui;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The operating system's own file dialog.
 */
public class OSFileDialog extends FileDialog {
  public OSFileDialog(Shell parent, int style) {
    super(parent, style);
  }

  @Override
  protected void checkSubclass() {
    // Subclassing only names the dialog; its behaviour is SWT's.
  }
}
