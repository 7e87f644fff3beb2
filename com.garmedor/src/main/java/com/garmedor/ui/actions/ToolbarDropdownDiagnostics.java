/*
 * Static logging helpers for toolbar dropdowns, with every line prefixed by the same tag. The
 * switches are read once from system properties when the class loads, so changing a property later
 * has no effect. logToolbarDropdown records simple events, the logLifecycle overloads add thread
 * and widget context built by contextSuffix, and presenter exceptions are logged at error level
 * with their stack trace.
 */
package com.garmedor.ui.actions;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

/**
 * Shared {@code [toolbar-dd]} logging for toolbar dropdowns.
 *
 * <p>Dropdown lines are enabled with {@code -Ddw.debugToolbarDropdown=true} or
 * {@code -Ddw.debugWorkflows=true}; lifecycle lines (which also enable dropdown lines) with
 * {@code -Ddw.debugToolbarDropdownLifecycle=true}. Presenter exceptions are always logged.</p>
 */
public final class ToolbarDropdownDiagnostics {

  private static final Logger LOG = LoggerFactory.getLogger(ToolbarDropdownDiagnostics.class);

  private static final String PREFIX = "[toolbar-dd] ";

  /**
   * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case; any
   * other value or no value counts as false.
   */
  static final boolean DEBUG = Boolean.getBoolean("dw.debugToolbarDropdown")
    || Boolean.getBoolean("dw.debugWorkflows");

  static final boolean DEBUG_LIFECYCLE = Boolean.getBoolean("dw.debugToolbarDropdownLifecycle");

  private ToolbarDropdownDiagnostics() {
    /* static utility */
  }

  public static void logToolbarDropdown(final String source, final String phase) {
    if (DEBUG || DEBUG_LIFECYCLE) {
      LOG.info(PREFIX + source + " " + phase);
    }
  }

  public static void logLifecycle(final String source, final String phase) {
    if (DEBUG_LIFECYCLE) {
      // The shorter overloads pass null for widgets they lack, and contextSuffix then leaves those
      // fields out.
      LOG.info(PREFIX + source + " " + phase + contextSuffix(null, null));
    }
  }

  public static void logLifecycle(final String source, final String phase, final Control anchor) {
    if (DEBUG_LIFECYCLE) {
      LOG.info(PREFIX + source + " " + phase + contextSuffix(anchor, null));
    }
  }

  public static void logLifecycle(final String source, final String phase, final Control anchor, final Menu menu) {
    if (DEBUG_LIFECYCLE) {
      LOG.info(PREFIX + source + " " + phase + contextSuffix(anchor, menu));
    }
  }

  public static void logPresenterException(final String source, final String phase, final Throwable t) {
    // The throwable is passed to the logger for its stack trace; t must not be null, and a null
    // message prints as "null".
    LOG.error(PREFIX + source + " PRESENTER exception \u2014 " + phase + ": " + t.getMessage(), t);
  }

  /**
   * Widgets are identified by identity hash code instead of toString, giving e.g. " — thread=main,
   * anchor=12345, anchorDisposed=false, shell=678, shellDisposed=false".
   */
  private static String contextSuffix(final Control anchor, final Menu menu) {
    final StringBuilder sb = new StringBuilder(" \u2014 thread=")
      .append(Thread.currentThread().getName());
    if (anchor != null) {
      sb.append(", anchor=").append(System.identityHashCode(anchor));
      sb.append(", anchorDisposed=").append(anchor.isDisposed());
      // getShell is called only on a live anchor from the display's own thread, because SWT throws
      // on widget access from other threads; isDisposed is safe to call from any thread, and the
      // disposed check comes first so getDisplay never meets a disposed widget.
      final Shell shell = !anchor.isDisposed() && anchor.getDisplay().getThread() == Thread.currentThread()
        ? anchor.getShell() : null;
      if (shell != null) {
        sb.append(", shell=").append(System.identityHashCode(shell));
        sb.append(", shellDisposed=").append(shell.isDisposed());
      }
    }
    if (menu != null) {
      sb.append(", menu=").append(System.identityHashCode(menu));
      sb.append(", menuDisposed=").append(menu.isDisposed());
    }
    return sb.toString();
  }
}
