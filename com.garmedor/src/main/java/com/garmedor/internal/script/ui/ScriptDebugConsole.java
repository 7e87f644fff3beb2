package com.garmedor.internal.script.ui;

import com.garmedor.script.ScriptDebugFrame;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.actions.ShowConsoleAction;

import java.io.IOException;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * A console log that records the debug session — script start, pauses, resumes,
 * breakpoint hits, the local variables shown at each pause, and cancellations.
 * Pause messages are prefixed with {@code [debug] } so they're easy to spot.
 * <p>
 * Each write is handed to the SWT display thread when a display is available, and
 * a new message stream is opened per message.
 */
public final class ScriptDebugConsole {

  private static final String PREFIX = "[debug] ";

  private ScriptDebugConsole() {
  }

  public static void scriptStarted( final String scriptName ) {
    log( "Running script: " + scriptName );
  }

  /** A breakpoint suspended the run; logs the line, script and variable count. */
  public static void paused( final ScriptDebugFrame frame ) {
    StringBuilder sb = new StringBuilder( PREFIX );
    sb.append( "Paused at line " ).append( frame.lineNumber );
    sb.append( " in " ).append( frame.scriptName );
    if( !frame.variables.isEmpty() ) {
      sb.append( " (" ).append( frame.variables.size() ).append( " variable" );
      // Plural unless exactly one: "(1 variable)", "(3 variables)". An empty map omits the suffix
      // entirely.
      if( frame.variables.size() != 1 ) {
        sb.append( 's' );
      }
      sb.append( ')' );
    }
    log( sb.toString() );
  }

  public static void resumed() {
    log( "Resumed" );
  }

  public static void stepOver() {
    log( "Step over" );
  }

  public static void cancelled( final String reason ) {
    // A null reason logs just "Cancelled".
    log( "Cancelled" + ( reason != null ? ": " + reason : "" ) );
  }

  public static void breakpointHit( final String scriptName,
                                    final int line ) {
    log( "Breakpoint hit at line " + line + " in " + scriptName );
  }

  /** Logs the captured local variables, one per line. */
  public static void variables( final ScriptDebugFrame frame ) {
    if( frame.variables.isEmpty() ) {
      log( "  (no local variables)" );
      return;
    }
    for( Map.Entry<String, String> entry : frame.variables.entrySet() ) {
      log( "  " + entry.getKey() + " = " + entry.getValue() );
    }
  }

  /////////////////
  // Implementation

  private static void log( final String message ) {
    Runnable write = () -> {
      MessageConsole console = ShowConsoleAction.createMessageConsole();
      // With no console the message is dropped.
      if( console == null ) {
        return;
      }
      // Each message opens its own stream and sets its colour on it.
      try( MessageConsoleStream stream = console.newMessageStream() ) {
        stream.setColor( UiUtil.display().getSystemColor( SWT.COLOR_DARK_GREEN ) );
        stream.println( message );
      } catch( final IOException ignored ) {
        // the message is already written; a failed close is not reported
      }
    };
    // Writes are posted asynchronously, so they may appear after the caller returns. Without a
    // usable display, or if getting one throws, the write runs on the calling thread.
    try {
      Display display = Display.getDefault();
      if( display != null && !display.isDisposed() ) {
        display.asyncExec( write );
        return;
      }
    } catch( final Exception keep ) {
      // fall through and write directly
    }
    write.run();
  }
}
