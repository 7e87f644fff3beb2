package com.norvabex.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * On Windows a mouse wheel event goes to the focus control; this filter hands it to the control
 * under the pointer instead, as other platforms do. Installed only on Windows.
 */
public class Win32MouseWheelFilter implements Listener {
  private final Display display;

  public Win32MouseWheelFilter(Display display) {
    this.display = display;
    display.addFilter(SWT.MouseVerticalWheel, this);
    display.addListener(SWT.Dispose, e -> display.removeFilter(SWT.MouseVerticalWheel, this));
  }

  @Override
  public void handleEvent(Event event) {
    Control target = display.getCursorControl();
    if (target == null || target == event.widget || !(event.widget instanceof Control source))
      return;
    event.doit = false;
    Event copy = new Event();
    copy.count = event.count;
    copy.stateMask = event.stateMask;
    copy.detail = event.detail;
    copy.doit = true;
    var pt = target.toControl(source.toDisplay(event.x, event.y));
    copy.x = pt.x;
    copy.y = pt.y;
    target.notifyListeners(SWT.MouseVerticalWheel, copy);
  }
}
