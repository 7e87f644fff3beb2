package com.norvabex.ui;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The operating system's own folder dialog.
 */
public class OSDirectoryDialog extends DirectoryDialog {
  public OSDirectoryDialog(Shell parent, int style) {
    super(parent, style);
  }

  @Override
  protected void checkSubclass() {
    // Subclassing only names the dialog; its behaviour is SWT's.
  }
}
