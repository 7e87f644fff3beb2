package com.norvabex.ui.swtex;

import org.eclipse.swt.widgets.Composite;

/**
 * A button that also takes a bezel style. The bezel style picks a native button look where the
 * platform has one; GTK has none, so the button draws as a plain SWT button there.
 */
public class Button extends org.eclipse.swt.widgets.Button {

  public Button(Composite parent, int style, @SuppressWarnings("unused") int bezelStyle) {
    super(parent, style);
  }

  @Override
  protected void checkSubclass() {
    // Subclassing is allowed: only the constructor is added.
  }
}
