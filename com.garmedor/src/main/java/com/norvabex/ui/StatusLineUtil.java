package com.norvabex.ui;

import com.garmedor.ui.UiUtil;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class StatusLineUtil {
  /**
   * The default lifetime of a timed message, in milliseconds (30 seconds).
   */
  public static final int DEFAULT_DURATION = 30000;

  public static void clear(IStatusLineManager mgr) {
    mgr.setMessage("");
  }

  /**
   * Redraws the active window and runs one pending UI event before setting the message. This needs
   * an active workbench window, or it throws NullPointerException.
   */
  public static void setMessage(IStatusLineManager mgr_, String msg_) {
    IWorkbenchWindow window = PlatformUI.getWorkbench()
        .getActiveWorkbenchWindow();
    Shell shell = window.getShell();
    shell.redraw();
    shell.getDisplay().readAndDispatch();
    mgr_.setMessage(msg_);
  }

  /**
   * Sets the given message on the given mgr_. This method ensures the status
   * gets flushed into the status line.
   * 
   * @param mgr_
   * @param msg_
   *          the status line message to display.
   * @param control_
   *          a control that is affected by the given status update.
   */
  public static void setMessage(IStatusLineManager mgr_, String msg_,
      Control control_) {
    mgr_.setMessage(msg_);
    control_.redraw();
    Display display = control_.getDisplay();
    // Two dispatch passes let the status line both update and repaint before a long-running caller
    // keeps the UI thread busy.
    display.readAndDispatch();
    display.readAndDispatch();
  }

  public static void setTimedMessage(final IStatusLineManager mgr_,
      String msg_) {
    setTimedMessage(mgr_, msg_, DEFAULT_DURATION);
  }

  public static void setTimedMessage(final IStatusLineManager statusLine,
      String msg_, int duration_) {
    statusLine.setMessage(msg_);
    // The timer clears the status line unconditionally, so a newer message set in the meantime is
    // wiped when the earlier timer fires.
    UiUtil.display().timerExec(duration_, new Runnable() {
      @Override
      public void run() {
        statusLine.setMessage("");
      }
    });
  }

  private StatusLineUtil() {
    // Do not use me.
  }
}
