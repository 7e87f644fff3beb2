package com.garmedor.text.ui;

import com.garmedor.ui.ViewFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * Creates text comparison views; registered as com.garmedor.text.textViewFactory.
 */
public class TextViewFactory extends ViewFactory {

  @Override
  public TextDeltaView createDiffView(Composite parent, int viewIx) {
    return new TextDeltaView(parent, viewIx);
  }
}
