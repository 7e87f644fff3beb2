/*
 * Extends the platform file dialog with a composite for choosing charset, locale and line ending.
 * Settings made before the composite exists are kept in fields and pushed into it when
 * createDialogArea builds it. The getters read from the composite once it exists and fall back to
 * those fields before then. When standalone mode is requested and the platform dialog cannot host
 * the composite, open() first shows a separate options dialog, whose OK button then opens the real
 * file dialog.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;
import com.garmedor.ui.FileDialogExtensionComposite;
import com.norvabex.StringUtil;
import com.norvabex.io.TextEncoding;
import com.norvabex.ui.swt.DefaultFileDialog;
import com.norvabex.util.Checker;

import java.io.File;
import java.util.Locale;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Provides an extended file selection dialog. It adds charset selection and line ending
 * selection to the standard file selection dialog.
 *
 */
@SuppressWarnings("restriction")
public class FileDialogEx extends DefaultFileDialog {

  /**
   * Hosts the extension composite in its own dialog so options can be set before the platform file
   * dialog appears.
   */
  private class FileDialogExtensionDialog extends TrayDialog {

    private String fileName;

    public FileDialogExtensionDialog( final Shell parentShell ) {
      super( parentShell );
    }

    @Override
    protected void configureShell( final Shell newShell ) {
      super.configureShell( newShell );
      // Gives this dialog's shell the title set through setTitle as well.
      FileDialogEx.this.configureShell( newShell );
      setHelpAvailable( false );
    }

    @Override
    protected Button createButton( final Composite parent,
                                   final int id,
                                   final String label,
                                   final boolean defaultButton )
    {
      Button btn = super.createButton( parent, id, label, defaultButton );
      if( btn != null ) {
        // Each button passes through the outer configureButton hook before getting standard layout
        // data.
        FileDialogEx.this.configureButton( id, btn );
        setButtonLayoutData( btn );
      }
      return btn;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
      Composite composite = ( Composite )super.createDialogArea(parent);
      // Style 0 and a null hint are passed; the returned composite is made to fill the dialog
      // area.
      Control control = FileDialogEx.this.createDialogArea( composite, 0, null );
      if( control != null ) {
        control.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
      }
      return composite;
    }

    public String getFileName() {
      // Returns the chosen name only when the dialog closed with OK, so cancelling at either step
      // gives null.
      return getReturnCode() == OK ? fileName : null;
    }

    @Override
    protected int getShellStyle() {
      return super.getShellStyle() | SWT.RESIZE;
    }

    @Override
    protected void okPressed() {
      // dlgExtension is still set at this point, so the outer open() skips the standalone branch
      // and shows the platform dialog. If no file is chosen there, this dialog closes as
      // cancelled.
      String fileName = FileDialogEx.this.open();
      if( fileName != null ) {
        super.okPressed();
      } else {
        cancelPressed();
      }
      this.fileName = fileName;
    }

  }

  /**
   * Picks the folder to start the dialog in. A non-empty uriInfo returns its URI unchanged.
   * Otherwise the parent of that URI is tried; if that is empty, the value stored under the role's
   * MRU key is read. Its parent is returned when that value is non-empty, and the stored value
   * itself otherwise.
   */
  public static String chooseFilterPath(UriInfo uriInfo, String role, IPreferenceStore prefs) {
    String filterPath = uriInfo.uri();
    if (!uriInfo.isEmpty()) return filterPath;
    filterPath = new Path(filterPath).removeLastSegments(1).toOSString();
    if (StringUtil.isEmpty(filterPath)) {
      filterPath = prefs.getString(UriInfo.constructMruName(role));
      uriInfo = new UriInfo(filterPath);
      if (!uriInfo.isEmpty()) {
        filterPath = new Path(filterPath).removeLastSegments(1).toOSString();
      }
    }
    return filterPath;
  }

  private final IPreferenceStore prefs;

  /**
   * Null until createDialogArea runs; until then the settings fields below supply what the getters
   * return.
   */
  private FileDialogExtensionComposite cmpExtension;
  private TextEncoding encoding;
  private Locale locale;
  private String ending;
  private boolean showEnding = true;
  private boolean showOpenInBrowser = false;
  private String title;
  private boolean useStandaloneExtension;
  private FileDialogExtensionDialog dlgExtension;

  public FileDialogEx( final Shell parent, final int style, final IPreferenceStore prefs ) {
    super( parent, style );
    this.prefs = prefs;
  }

  /**
   * Configures a button of the standalone extension dialog. This method may be overridden in
   * subclasses.
   *
   * @param id
   *         the dialog button ID
   * @param button
   *         the button to configure
   */
  protected void configureButton( final int id, final Button button ) {
    // may be overridden by subclasses
  }

  /**
   * Configures the shell of the standalone extension dialog by setting the title, if one is set.
   * This method may be overridden in subclasses.
   *
   * @param shell
   *         the dialog shell to configure
   */
  protected void configureShell( final Shell shell ) {
    if( title != null ) {
      shell.setText( title );
    }
  }

  protected Control createDialogArea( final Composite parent, final int style, final Object hint ) {
    cmpExtension = new FileDialogExtensionComposite(parent, style, hint, prefs);
    cmpExtension.setShowLineEnding(showEnding);
    cmpExtension.setShowOpenInBrowser(showOpenInBrowser);

    // Encoding and locale are applied only when set, and the ending only when non-empty; otherwise
    // the composite keeps its own defaults.
    if (encoding != null) {
      cmpExtension.setSelectedEncoding(encoding);
    }
    if (locale != null) {
      cmpExtension.setSelectedLocale(locale);
    }
    if (!StringUtil.isEmpty(ending)) {
      cmpExtension.setSelectedLineEnding(ending);
    }

    return cmpExtension;
  }

  /**
   * Falls back to the stored encoding before the composite exists; returnLang2ActualEncoding only
   * reaches the composite.
   */
  public TextEncoding getSelectedEncoding(boolean returnLang2ActualEncoding) {
    return cmpExtension == null
        ? encoding
        : cmpExtension.getSelectedEncoding( returnLang2ActualEncoding );
  }

  public String getSelectedLineEnding() {
    return cmpExtension == null ? ending : cmpExtension.getSelectedLineEnding();
  }

  public Locale getSelectedLocale() {
    return cmpExtension == null ? locale : cmpExtension.getSelectedLocale();
  }

  public boolean isCharsetSelected() {
    // Reports true while no composite has been built.
    return cmpExtension == null ? true: cmpExtension.isCharsetSelected();
  }

  @Override
  public String open() {
    // The standalone dialog is used only when requested, when the platform dialog cannot host the
    // extension, and when no standalone dialog is already open. The field is cleared in finally so
    // that the next call can show it again.
    if( useStandaloneExtension && !isExtensible() && dlgExtension == null ) {
      dlgExtension = new FileDialogExtensionDialog( getParentShell() );
      try {
        dlgExtension.open();
        return dlgExtension.getFileName();
      } finally {
        dlgExtension = null;
      }
    }
    return super.open();
  }

  @Override
  public void setFilePath( final String filePath ) {
    // Only the name part is passed on; an empty name leaves the dialog's file path as it was.
    String fileName = new File( filePath ).getName();
    if( !StringUtil.isEmpty( fileName ) ) {
      super.setFilePath( fileName );
    }
  }

  @Override
  public void setFilterPath( final String filePath ) {
    // An existing file yields its parent folder and an existing directory yields itself; any other
    // path leaves the filter path untouched.
    File file = new File( filePath );
    String filterPath = null;
    if( file.isFile() ) {
      filterPath = file.getParent();
    } else if( file.isDirectory() ) {
      filterPath = file.getPath();
    }
    if( !StringUtil.isEmpty( filterPath )  ) {
      super.setFilterPath( filterPath );
    }
  }

  public void setSelectedEncoding( final TextEncoding encoding ) {
    // Goes through Checker.notNull, unlike the locale and line ending setters, which accept any
    // value.
    this.encoding = Checker.notNull( encoding, "encoding" );
  }

  public void setSelectedLineEnding( final String ending ) {
    this.ending = ending;
  }

  public void setSelectedLocale(Locale locale) {
    this.locale = locale;
  }

  public void setShowLineEnding(boolean showEnding) {
    // Updates a composite that is already built and keeps the field, so a composite built later
    // starts with the same setting.
    if (cmpExtension != null) cmpExtension.setShowLineEnding(showEnding);
    this.showEnding = showEnding;
  }

  public void setShowOpenInBrowser(boolean show) {
    if (cmpExtension != null) cmpExtension.setShowOpenInBrowser(show);
    this.showOpenInBrowser = show;
  }

  @Override
  public void setTitle( final String title ) {
    super.setTitle( title );
    // Kept so that configureShell can also title the standalone dialog.
    this.title = title;
  }

  /**
   * When set to <code>true</code> and the platform does not provide an extended file dialog, the
   * {@link FileDialogExtensionDialog} is used to be able to set the options <em>before</em> the
   * file dialog appears.
   *
   * @param useStandaloneDialog
   *         whether to use the standalone extension dialog
   */
  public void setUseStandaloneExtensionDialog( final boolean useStandaloneDialog ) {
    // Read only in open(), so a change takes effect at the next call.
    useStandaloneExtension = useStandaloneDialog;
  }

}
