package com.garmedor.ui.dialogs;

import com.garmedor.ui.DeltaColor;
import com.norvabex.util.OS;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Applies the theme's list colours from {@link DeltaColor} to the Settings dialog and every control
 * in it.
 *
 * <ul>
 *   <li>Every control gets the list background and foreground.</li>
 *   <li>A control carrying a colour under {@link SettingsMatchHighlighter#KEY} uses that colour as
 *       its background instead.</li>
 *   <li>A {@code Link} keeps its own foreground.</li>
 *   <li>On macOS, push buttons and search fields keep their native look
 *       ({@link #keepsNativeLook}).</li>
 * </ul>
 *
 * The colours are applied when the dialog is themed and again whenever the page changes, each time
 * once right away, once asynchronously and once after a short delay.
 */
public final class PrefDialogThemer {

  /** Delay before the last of the repeated passes. */
  private static final int REAPPLY_DELAY_MS = 100;

  private PrefDialogThemer() {
    // static helper, not instantiable
  }

  public static void apply( PreferenceDialog dialog ) {
    if( dialog == null ) {
      return;
    }
    Shell shell = dialog.getShell();
    if( shell == null || shell.isDisposed() ) {
      return;
    }
    // The colours are applied several times (now, after queued work, and after a delay) so that
    // controls created or restyled later get them too.
    reapply( shell );
    // also after the user switches the page and new controls are built
    dialog.addPageChangedListener( event -> reapply( shell ) );
  }

  /** Applies the theme now, once more after queued work runs, and once more after a short delay. */
  private static void reapply( Shell shell ) {
    // The async and timer passes check disposal again in applyDeep, since the shell may close in
    // between.
    if( shell == null || shell.isDisposed() ) {
      return;
    }
    applyDeep( shell );
    Display display = shell.getDisplay();
    display.asyncExec( () -> applyDeep( shell ) );
    display.timerExec( REAPPLY_DELAY_MS, () -> applyDeep( shell ) );
  }

  /** Repaints {@code control} and, if it's a composite, all of its descendants. */
  private static void applyDeep( Control control ) {
    if( control == null || control.isDisposed() ) {
      return;
    }
    Color bg = DeltaColor.getListBackgroundSystemColor();
    Color fg = DeltaColor.getListForegroundSystemColor();
    // visit this control then recurse
    applyDeep( control, bg, fg );
  }

  // style checks on Button.getStyle() and Text.getStyle() respectively
  static boolean isPushButton( int buttonStyle ) {
    // Tested as a bit flag, because styles combine several bits.
    return ( buttonStyle & SWT.PUSH ) != 0;
  }

  static boolean isSearchField( int textStyle ) {
    return ( textStyle & SWT.SEARCH ) != 0;
  }

  /**
   * True if {@code control} keeps its native look: a push button or a search field on macOS.
   * These are left unpainted entirely, foreground included.
   */
  private static boolean keepsNativeLook( Control control ) {
    // Native look applies only on macOS. Other platforms paint every control.
    if( !OS.COCOA ) {
      return false;
    }
    // 'instanceof &&' short-circuits on control being null
    return ( control instanceof Button && isPushButton( control.getStyle() ) )
        || ( control instanceof Text && isSearchField( control.getStyle() ) );
  }

  /**
   * Paints a single control with the theme colours, unless it keeps its native look.
   */
  static void paint( Control control ) {
    paint( control, DeltaColor.getListBackgroundSystemColor(), DeltaColor.getListForegroundSystemColor() );
  }

  /**
   * A control carrying a colour under {@link SettingsMatchHighlighter#KEY} keeps that colour as its
   * background rather than taking {@code bg}.
   */
  private static void paint( Control control, Color bg, Color fg ) {
    if( keepsNativeLook( control ) ) {
      return;
    }
    // A highlight colour that has been disposed falls back to the theme background.
    Object match = control.getData( SettingsMatchHighlighter.KEY );
    Color background = match instanceof Color && !( ( Color )match ).isDisposed()
        ? ( Color )match : bg;
    if( background != null && !background.isDisposed() ) {
      control.setBackground( background );
    }
    // a Link keeps its own foreground
    if( fg != null && !fg.isDisposed() && !( control instanceof Link ) ) {
      control.setForeground( fg );
    }
  }

  // paints a composite before its children
  private static void applyDeep( Control control, Color bg, Color fg ) {
    if( control == null || control.isDisposed() ) {
      return;
    }
    paint( control, bg, fg );

    // recurse into container children
    if( control instanceof Composite composite ) {
      for( Control child : composite.getChildren() ) {
        applyDeep( child, bg, fg );
      }
    }
  }
}
