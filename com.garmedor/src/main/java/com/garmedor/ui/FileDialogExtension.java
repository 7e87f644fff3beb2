package com.garmedor.ui;

import com.garmedor.PrefKey;

import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A composite with extra controls for the file open/save dialogs like file character set selection
 * and file line delimiter selection.
 */
public class FileDialogExtension extends Composite {

  /** combo character set selector for the edited file */
  private CharsetChooser charsetChooser;

  /** combo line delimiter selector for the edited file */
  private DelimiterChooser delimiterChooser;

  /** label for the delimiter combo */
  private Label labelDelimiter;

  /** label for the charset combo */
  private Label labelEncoding;
  private final int nativeComboPositionX;

  private final int verticalComboSpacing;

  // preferences for delimiter & encoding
  private IPreferenceStore prefs;
  // open result in browser
  private Button checkOpenInBrowser;
  private Label labelAfter;

  public FileDialogExtension(Composite parent, int style, Object spacing, IPreferenceStore prefs) {
    super(parent, style);

    this.prefs = prefs;

    if (spacing != null) {
      // A non-null spacing must be an int[] with at least two entries: vertical combo spacing
      // first, then the x position of the native combos.
      int[] coords = (int[]) spacing;
      verticalComboSpacing = coords[0];
      nativeComboPositionX = coords[1];
    } else {
      // -1 marks both values as unknown; the layout then keeps its default spacing and labels get
      // no width hint.
      verticalComboSpacing = -1;
      nativeComboPositionX = -1;
    }

    createControls(this);
  }

  /**
   * Creates the extra dialog controls.
   */
  private void createControls(Composite parent) {
    // Guards against building the controls twice, which would add a second set of widgets to the
    // same layout.
    assert labelEncoding == null : FileDialogExtension.class.getName()
        + ": are you calling initialize twice?";

    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.numColumns = 2;

    if (verticalComboSpacing != -1) {
      layout.verticalSpacing = verticalComboSpacing;
    }

    parent.setLayout(layout);

    // Labels are sized so the combos start at the native dialog's combo column; with -1 the result
    // is negative and no hint is applied.
    int maxTextWidth = nativeComboPositionX - layout.horizontalSpacing;
    // Call order fixes the row order, as each label and its control fill one row of the two-column
    // grid.
    createEncodingControls(parent, maxTextWidth);
    createDelimiterControls(parent, maxTextWidth);
    createOpenInBrowserControls(parent, maxTextWidth);
  }

  /**
   * Creates the widgets for choosing the line delimiter.
   */
  private void createDelimiterControls(Composite parent, int maxTextWidth) {
    GridData data = new GridData();
    data.verticalAlignment = SWT.TOP;
    if (maxTextWidth > 0) {
      data.widthHint = maxTextWidth;
    }
    labelDelimiter = new Label(parent, SWT.NONE);
    labelDelimiter.setLayoutData(data);
    labelDelimiter.setText(UIMsg.FileDialog_delimiter);

    delimiterChooser = new DelimiterChooser(parent, SWT.DROP_DOWN | SWT.READ_ONLY, false, true, prefs);
    delimiterChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
  }

  /**
   * Creates the widgets for choosing the character set.
   */
  private void createEncodingControls(Composite parent, int maxTextWidth) {
    GridData data = new GridData();
    data.verticalAlignment = SWT.TOP;
    if (maxTextWidth > 0) {
      data.widthHint = maxTextWidth;
    }
    labelEncoding = new Label(parent, SWT.NONE);
    labelEncoding.setLayoutData(data);
    labelEncoding.setText(UIMsg.FileDialog_encoding);

    // fourth argument depends on the OPEN style bit of this composite
    charsetChooser = new CharsetChooser(
      parent,
      SWT.DROP_DOWN | SWT.READ_ONLY,
      false,
      (getStyle() & SWT.OPEN) == SWT.OPEN,
      prefs
    );
    charsetChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
  }

  /**
   * Creates the widgets for choosing whether to open the report in a browser.
   */
  private void createOpenInBrowserControls(Composite parent, int maxTextWidth) {
    GridData data = new GridData();
    data.verticalAlignment = SWT.TOP;
    if (maxTextWidth > 0) {
      data.widthHint = maxTextWidth;
    }
    labelAfter = new Label(parent, SWT.NONE);
    labelAfter.setLayoutData(data);
    labelAfter.setText(UIMsg.FileDialog_after);

    checkOpenInBrowser = new Button(parent, SWT.CHECK);
    checkOpenInBrowser.setText(UIMsg.FileDialog_openInBrowser);
    // The check box starts from the stored preference and writes every change straight back to it.
    checkOpenInBrowser.setSelection(prefs.getBoolean(PrefKey.C_OPEN_REPORT_IN_BROWSER.toString()));
    checkOpenInBrowser.addSelectionListener(
      new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          prefs.setValue(PrefKey.C_OPEN_REPORT_IN_BROWSER.toString(), checkOpenInBrowser.getSelection());
        }
      }
    );

    checkOpenInBrowser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
  }

  /**
   * Returns the selected character set.
   */
  public String getSelectedCharset(boolean canonical) {
    return charsetChooser.getSelectedCharset(canonical);
  }

  /**
   * Returns the selected line delimiter.
   */
  public String getSelectedLineDelimiter() {
    return delimiterChooser.getSelectedLineDelimiter();
  }

  /**
   * Returns the selected locale.
   */
  public Locale getSelectedLocale() {
    return charsetChooser.getSelectedLocale();
  }

  /**
   * Returns whether a character set is selected.
   */
  public boolean isCharsetSelected() {
    return charsetChooser.isCharsetSelected();
  }

  /**
   * Selects a character set, like <code>UTF-8</code> for example.
   */
  public void setSelectedCharset(String name) {
    charsetChooser.setSelectedCharset(name);
  }

  /**
   * Selects a line delimiter.
   */
  public void setSelectedLineDelimiter(String delimiter) {
    delimiterChooser.setSelectedDelimiter(delimiter);
  }

  /**
   * Selects a locale.
   */
  public void setSelectedLocale(Locale locale) {
    charsetChooser.setSelectedLocale(locale);
  }

  /**
   * Shows or hides the delimiter controls.
   */
  public void setShowLineDelimiter(boolean visible) {
    // Excluded controls take no room in the grid; the parent must be laid out again for the change
    // to show.
    boolean skipSize = !visible;
    ((GridData)labelDelimiter.getLayoutData()).exclude = skipSize;
    ((GridData)delimiterChooser.getLayoutData()).exclude = skipSize;
  }

  /**
   * Shows or hides the open in browser controls.
   */
  public void setShowOpenInBrowser(boolean visible) {
    boolean skipSize = !visible;
    ((GridData)labelAfter.getLayoutData()).exclude = skipSize;
    ((GridData)checkOpenInBrowser.getLayoutData()).exclude = skipSize;
  }

}
