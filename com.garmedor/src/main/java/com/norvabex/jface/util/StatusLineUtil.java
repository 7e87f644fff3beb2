/*
 * Static helpers for status line messages. Two of them redraw a shell or control and dispatch
 * pending display events so that the change shows before long-running work. The timed form
 * schedules a display timer that clears the message later.
 */
package com.norvabex.jface.util;

import com.garmedor.ui.UiUtil;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public final class StatusLineUtil {

  /**
   * Milliseconds, so the default timed message lasts 30 seconds.
   */
  public static final int DEFAULT_DURATION = 30000;

  public static void clear( final IStatusLineManager statusLine ) {
    statusLine.setMessage( "" );
  }

  public static void setMessage( final IStatusLineManager statusLine, final String message ) {
    // Uses the active workbench window's shell, not the status line's own control. It redraws and
    // dispatches one event before setting the message, the reverse of the order in the overload
    // below.
    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    shell.redraw();
    shell.getDisplay().readAndDispatch();
    statusLine.setMessage( message );
  }

  /**
   * Sets the status line message and makes the given control repaint right away by dispatching
   * pending events on its display.
   */
  public static void setMessage( final IStatusLineManager statusLine,
                                 final String message,
                                 final Control control )
  {
    statusLine.setMessage( message );
    control.redraw();
    Display display = control.getDisplay();
    // Theoretically, the 1st always works - but just in case.
    display.readAndDispatch();
    display.readAndDispatch();
  }

  public static void setTimedMessage( final IStatusLineManager statusLine, final String message ) {
    setTimedMessage( statusLine, message, DEFAULT_DURATION );
  }

  public static void setTimedMessage( final IStatusLineManager statusLine,
                                      final String message,
                                      int millis )
  {
    statusLine.setMessage( message );
    // The timer clears the status line unconditionally, so a message set by someone else before it
    // fires is wiped as well. The timer and the clearing run on the UI thread.
    UiUtil.display().timerExec( millis, new Runnable() {

      @Override
      public void run() {
        statusLine.setMessage( "" );
      }
    } );
  }

  private StatusLineUtil() {
  }

}
