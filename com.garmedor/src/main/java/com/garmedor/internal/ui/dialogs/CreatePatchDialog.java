/*
 * Builds the save dialog that picks where a patch file goes and how it is written: its format,
 * charset, line ending and context line count. The constructor seeds the selected format and both
 * per-format context counts from a fresh PatchConfig. createDialogArea puts a format combo and a
 * count spinner above the inherited area, and one listener keeps the combo, the spinner and those
 * fields in step. open() stores the file name, charset and line delimiter in the config, and
 * getPatchConfiguration then writes in the format and the matching count.
 */
package com.garmedor.internal.ui.dialogs;

import com.garmedor.LineEndingUtil;
import com.garmedor.internal.ContextId;
import com.garmedor.internal.PatchConfig;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.DWFileDialog;

import java.util.ResourceBundle;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for writing a patch file. Lets the user specify the text encoding and
 * line ending used by the patch file.
 * <p>
 * There are a variety of formats available and each formats have to be
 * configured with some parameters, implemented by this class.
 *
 */
public class CreatePatchDialog extends DWFileDialog {
  /**
   * Key under which the combo stores its array of format ids, so that combo index i maps to format
   * id availableFormats[i].
   */
  private static final String AVAILABLE_FORMATS = "AVAILABLE_FORMATS";

  private final PatchConfig patchConfig;
  private int format;
  /**
   * Context line counts are kept apart for format 1 (context) and format 4 (unified), each in a
   * one-element array, so the listener can pick either as litem and write through it.
   */
  private final int[] contextContextLineCount;
  private final int[] unifiedContextLineCount;

  public CreatePatchDialog(Shell parent, int style,
      IPreferenceStore preferenceStore) {
    // Clears the SWT.OPEN bit and forces SWT.SAVE, whatever style the caller passes.
    super(parent, (style & ~SWT.OPEN) | SWT.SAVE, preferenceStore);
    this.patchConfig = new PatchConfig();
    this.contextContextLineCount = new int[1];
    this.unifiedContextLineCount = new int[1];

    this.setTitle(UIMsg.CreatePatchDlg_title);
    this.setUseExtensionDialog(true);
    this.format = patchConfig.getFormat();
    // Both formats start from the same count taken from the config.
    contextContextLineCount[0] = unifiedContextLineCount[0] = patchConfig
        .getContextLineCount();
  }

  /* (non-Javadoc)
   * @see com.garmedor.ui.dialogs.DWFileDialog#configureButton(int,
   * org.eclipse.swt.widgets.Button)
   */
  @Override
  protected void configureButton(int index, Button button) {
    super.configureButton(index, button);
    // Only the button at index 0 is relabelled; all other buttons keep the labels set by the
    // superclass.
    if (index == 0) {
      button.setText(UIMsg.CreatePatchDlg_okButton_label);
    }
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);

    PlatformUI.getWorkbench().getHelpSystem()
        .setHelp(newShell, ContextId.CREATE_PATCH_DIALOG);
  }

  @Override
  protected Control createDialogArea(Composite parent, int style,
      Object extension) {
    int minimumAboveLabelWidth;
    if (extension != null) {
      // The extension is read as an int array whose element 1 is the minimum width of the label
      // column.
      int[] extensionData = (int[]) extension;
      minimumAboveLabelWidth = extensionData[1];
    } else {
      minimumAboveLabelWidth = -1;
    }
    GridLayout compositeLayout;
    Composite subComposite;

    // Create a sub composite holding the format controls and the rest of the dialog area.
    compositeLayout = new GridLayout();
    compositeLayout.marginHeight = 0;
    compositeLayout.marginWidth = 0;
    compositeLayout.numColumns = 2;
    subComposite = new Composite(parent, style);
    subComposite.setLayout(compositeLayout);

    // The label width hint leaves room for the column spacing; for example, a minimum of 120 with
    // spacing 5 gives 115. With no extension the minimum is -1, the result is negative and no hint
    // is set.
    int labelStopX = minimumAboveLabelWidth
        - compositeLayout.horizontalSpacing;
    GridData laydat = new GridData();
    laydat.verticalAlignment = SWT.TOP;
    if (labelStopX > 0) {
      laydat.widthHint = labelStopX;
    }
    Label formatLabel = new Label(subComposite, SWT.NULL);
    formatLabel.setLayoutData(laydat);
    formatLabel.setText(UIMsg.CreatePatchDlg_format);

    if (-1 == minimumAboveLabelWidth) {
      // With no width given, the minimum is measured from the label's x position plus its
      // preferred width plus the spacing, so the inherited area below lines up with this row.
      minimumAboveLabelWidth = formatLabel.getLocation().x
          + formatLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + compositeLayout.horizontalSpacing;
    }

    // Create sub-sub widgets
    GridLayout subCompositeLayout = new GridLayout();
    subCompositeLayout.horizontalSpacing = compositeLayout.horizontalSpacing;
    subCompositeLayout.marginHeight = 0;
    subCompositeLayout.marginWidth = 0;
    subCompositeLayout.numColumns = 4;
    subCompositeLayout.verticalSpacing = compositeLayout.verticalSpacing;
    Composite subComposite2 = new Composite(subComposite, SWT.NULL);
    subComposite2.setLayout(subCompositeLayout);
    subComposite2
        .setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    final Combo cbFormat = new Combo(subComposite2, SWT.READ_ONLY);
    cbFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    fillFormatCombo(cbFormat);

    Label lblContextLineCount = new Label(subComposite2, SWT.NONE);
    lblContextLineCount
        .setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    lblContextLineCount.setText(UIMsg.CreatePatchDlg_preContextLineCount);
    final Spinner contextLineCountSpinner = new Spinner(subComposite2,
        SWT.BORDER);
    contextLineCountSpinner
        .setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    // Caps the spinner at 32767.
    contextLineCountSpinner.setMaximum(Short.MAX_VALUE);
    Label lblSpace = new Label(subComposite2, SWT.NONE);
    lblSpace.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    lblSpace.setText(UIMsg.CreatePatchDlg_postContextLineCount);

    Listener formatListener = new Listener() {
      @Override
      public void handleEvent(Event e) {
        Widget source = e.widget;
        // The value is a format id taken from AVAILABLE_FORMATS, not a combo index; it is -1 when
        // nothing is selected.
        int index = getSelectedFormat(cbFormat);
        int[] litem;
        switch (index) {
        case 1: // context format
          litem = contextContextLineCount;
          break;
        case 4: // unified format
          litem = unifiedContextLineCount;
          break;
        default:
          litem = null;
        }

        // Choosing a format records it and loads that format's stored count into the spinner.
        // Formats without a count disable the spinner and show 0.
        if (source == cbFormat) {
          setFormat(index);
          if (litem == null) {
            contextLineCountSpinner.setEnabled(false);
            contextLineCountSpinner.setSelection(0);
          } else {
            contextLineCountSpinner.setEnabled(true);
            contextLineCountSpinner.setSelection(litem[0]);
          }
        } else if (source == contextLineCountSpinner) {
          // A spinner change is kept only while format 1 or 4 is selected; for other formats the
          // value is dropped.
          if (litem != null) {
            litem[0] = contextLineCountSpinner.getSelection();
          }
        }
      }
    };
    cbFormat.addListener(SWT.Selection, formatListener);
    contextLineCountSpinner.addListener(SWT.Selection, formatListener);

    // Runs after the listener is attached, so the initial format also sets the spinner's enabled
    // state and value.
    setSelectedFormat(cbFormat, format);

    // The inherited area is nested in the two-column composite and gets the vertical spacing and
    // the label width, in the same order as the extension read above.
    Control dlgArea = super.createDialogArea(subComposite, style,
        new int[] { compositeLayout.verticalSpacing, minimumAboveLabelWidth });

    if (dlgArea != null) {
      GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
      // Spans both columns so the inherited area lies under the label and the controls.
      data.horizontalSpan = compositeLayout.numColumns;
      dlgArea.setLayoutData(data);
    }

    return subComposite;
  }

  /**
   * Adds one label per available format from the constructed-key bundle, using the key prefix plus
   * the id (id 4 gives "CreatePatchDialog.format.4"). It then stores the id array so that combo
   * positions map back to ids.
   */
  private void fillFormatCombo(Combo combo) {
    int[] availableFormats = PatchConfig.getAvailableFormats();
    ResourceBundle bundle = UIMsg.constructedKeyBundle();
    String keyPrefix = "CreatePatchDialog.format.";

    for (int i = 0; i < availableFormats.length; i++) {
      int f = availableFormats[i];
      String key = keyPrefix + f;
      combo.add(bundle.getString(key));
    }
    combo.setData(AVAILABLE_FORMATS, availableFormats);
  }

  /**
   * Returns null until open() has stored a file name. Only formats 1 and 4 overwrite the context
   * line count; for other formats the config keeps its count.
   */
  public PatchConfig getPatchConfiguration() {
    if (patchConfig.getFileName() == null) {
      return null;
    }
    // Update config object.

    patchConfig.setFormat(format);
    switch (format) {
    case 1: // context format
      patchConfig.setContextLineCount(contextContextLineCount[0]);
      break;
    case 4: // unified format
      patchConfig.setContextLineCount(unifiedContextLineCount[0]);
      break;
    }

    return patchConfig;
  }

  private int getSelectedFormat(Combo combo) {
    int[] formatIds = (int[]) combo.getData(AVAILABLE_FORMATS);
    // getSelectionIndex returns -1 when nothing is selected; -1 is then returned as no format.
    int selectionIndex = combo.getSelectionIndex();
    if (selectionIndex < 0) {
      return -1;
    }
    return formatIds[selectionIndex];
  }

  @Override
  public String open() {
    // The file name returned by the superclass is stored together with the charset and line ending
    // chosen in the dialog. getPatchConfiguration depends on this step having run.
    String fileName = super.open();
    // Update config object.

    patchConfig.setCharset(getSelectedCharset(true));
    patchConfig.setFileName(fileName);
    patchConfig
        .setLineDelimiter(LineEndingUtil.fromName(getSelectedLineEnding()));

    return fileName;
  }

  public void setFormat(int format) {
    // Changes only the stored format; the combo selection is not updated.
    this.format = format;
  }

  private void setSelectedFormat(Combo combo, int format) {
    int[] formatIds = (int[]) combo.getData(AVAILABLE_FORMATS);
    // Selects the combo entry whose id equals format and fires a Selection event. SWT sets the
    // event's widget to the combo, so the listener takes its combo branch. If no id matches,
    // nothing is selected and the listener does not run.
    for (int i = 0; i < formatIds.length; i++) {
      int f = formatIds[i];
      if (f == format) {
        combo.select(i);
        combo.notifyListeners(SWT.Selection, null);
        break;
      }
    }
  }

}
