package com.norvabex.ui.swt;

import org.eclipse.swt.events.FocusListener;

/**
 * Something that reports focus changes of the control(s) it is made of.
 */
public interface IFocusNotifier {
  void addFocusListener(FocusListener listener);

  void removeFocusListener(FocusListener listener);
}
