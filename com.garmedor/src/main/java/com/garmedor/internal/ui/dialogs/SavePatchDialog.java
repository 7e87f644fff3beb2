package com.garmedor.internal.ui.dialogs;

import com.garmedor.LineEndingUtil;
import com.garmedor.Msg;
import com.garmedor.internal.PatchConfig;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.FileDialogEx;
import com.norvabex.io.TextEncoding;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.IDialogConstants;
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

/**
 * Patch saving options dialog.
 */
public class SavePatchDialog extends FileDialogEx
{
	// Combo data key for the available format numbers
	private static final String AVAILABLE_FORMATS = "AVAILABLE_FORMATS";
	/**
	 * Context line count for the "context" format, wrapped in a single element
	 * array so the format listener can update it
	 */
	private final int[] contextContextLineCount = new int[1];
	/** Patch generation format */
	private int format;
	private final PatchConfig patchConfig = new PatchConfig();
	/**
	 * Context line count for the "unified" format, wrapped in a single element
	 * array so the format listener can update it
	 */
	private final int[] unifiedContextLineCount = new int[1];

	/**
	 * Constructor.
	 * 
	 * @param parent where to attach this dialog
	 * @param style the style of dialog to construct
	 * @param prefs the preference store for persisting the dialog's setting
	 */
	public SavePatchDialog(Shell parent, int style, IPreferenceStore prefs)
	{
		// SAVE is forced and OPEN cleared whatever the caller passes, because this dialog only
		// ever writes a patch file.
		super(parent, style & ~SWT.OPEN | SWT.SAVE, prefs); // enforce SAVE
		setTitle(UIMsg.CreatePatchDlg_title);
		setUseStandaloneExtensionDialog(true);
		format = patchConfig.getFormat();
		int contextLineCount = patchConfig.getContextLineCount();
		// Both formats start from the same stored count but are edited separately after that, so
		// switching format shows the count last set for that format.
		contextContextLineCount[0] = unifiedContextLineCount[0] = contextLineCount;
	}

	@Override
	protected void configureButton(int id, Button button)
	{
		super.configureButton(id, button);
		if (id == IDialogConstants.OK_ID) {
			button.setText(Msg.Common_create);
		}
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
	}

	@Override
	protected Control createDialogArea(Composite parent, int style, Object nativeCreationResult)
	{
		int nativeComboPositionX;
		if (nativeCreationResult != null) {
			int[] nativeComboBounds = (int[])nativeCreationResult;
			// Element 1 of the native result is the x position of the native combo, used to line
			// up this dialog's combo with it; element 0 is not read here.
			nativeComboPositionX = nativeComboBounds[1];
		}
		else {
			nativeComboPositionX = -1;
		}

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;

		Composite cmp = new Composite(parent, style);
		cmp.setLayout(layout);
		// When no native position is known this is negative, and the label width is then left to
		// the layout.
		int firstColumnWidth = nativeComboPositionX - layout.horizontalSpacing;

		GridData formatLabelLayoutData = new GridData();
		formatLabelLayoutData.verticalAlignment = SWT.TOP;
		if (firstColumnWidth > 0) {
			formatLabelLayoutData.widthHint = firstColumnWidth;
		}
		Label formatLabel = new Label(cmp, SWT.NONE);
		formatLabel.setLayoutData(formatLabelLayoutData);
		formatLabel.setText(UIMsg.CreatePatchDlg_format);
		
		// The estimate is taken from the label's current location. That location may still be 0
		// before the first layout, so only the label widths and the spacing are certain to
		// count.
		if (-1 == nativeComboPositionX) {
			// No native combo position given: estimate it from the widest label of the first
			// column, the base class's encoding and line ending labels included (they get the
			// estimate as their width), and give this label that width too so the combos line up
			for (String text : new String[]{ UIMsg.FileDlg_encoding, UIMsg.FileDlg_lineEnding,
				UIMsg.CreatePatchDlg_format }) {
				formatLabel.setText(text);
				formatLabelLayoutData.widthHint =
					Math.max(formatLabelLayoutData.widthHint, formatLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
			}
			nativeComboPositionX =
				formatLabel.getLocation().x +
				formatLabelLayoutData.widthHint +
				layout.horizontalSpacing;
		}

		GridLayout layoutFormat = new GridLayout();
		layoutFormat.horizontalSpacing = layout.horizontalSpacing;
		layoutFormat.marginHeight = 0;
		layoutFormat.marginWidth = 0;
		layoutFormat.numColumns = 4;
		layoutFormat.verticalSpacing = layout.verticalSpacing;

		Composite cmpFormat = new Composite(cmp, SWT.NONE);
		cmpFormat.setLayout(layoutFormat);
		cmpFormat.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		final Combo cbFormat = new Combo(cmpFormat, SWT.READ_ONLY);
		cbFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fillFormatCombo(cbFormat);

		Label preContextLineCountLabel = new Label(cmpFormat, SWT.NONE);
		preContextLineCountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		preContextLineCountLabel.setText(UIMsg.CreatePatchDlg_preContextLineCount);

		final Spinner contextLineCountSpinner = new Spinner(cmpFormat, SWT.BORDER);
		contextLineCountSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		// The spinner's default maximum of 100 would cap the context line count, so the upper
		// bound is raised to Short.MAX_VALUE.
		contextLineCountSpinner.setMaximum(Short.MAX_VALUE);

		Label postContextLineCountLabel = new Label(cmpFormat, SWT.NONE);
		postContextLineCountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		postContextLineCountLabel.setText(UIMsg.CreatePatchDlg_postContextLineCount);

		Listener listener = new Listener()
		{
			public void handleEvent(Event event)
			{
				Widget widget = event.widget;
				int format = getSelectedFormat(cbFormat);
				int[] ctxLnCount;
				// Formats 1 and 4 are the only ones with an editable context line count; for any
				// other format the spinner is disabled and shows 0.
				switch (format) {
				case 1:
					ctxLnCount = contextContextLineCount;
					break;
				case 4:
					ctxLnCount = unifiedContextLineCount;
					break;
				default:
					ctxLnCount = null;
					break;
				}
				if (widget == cbFormat) {
					setFormat(format);
					// Zeroing the spinner here leaves both stored counts unchanged, because the
					// value is written back only from spinner events.
					if (ctxLnCount == null) {
						contextLineCountSpinner.setEnabled(false);
						contextLineCountSpinner.setSelection(0);
					}
					else {
						contextLineCountSpinner.setEnabled(true);
						contextLineCountSpinner.setSelection(ctxLnCount[0]);
					}
				}
				else if (widget == contextLineCountSpinner) {
					if (ctxLnCount != null) {
						ctxLnCount[0] = contextLineCountSpinner.getSelection();
					}
				}
			}
		};
		cbFormat.addListener(SWT.Selection, listener);
		contextLineCountSpinner.addListener(SWT.Selection, listener);

		// The format is selected before the base class builds its area. setSelectedFormat fires
		// the listener, so the spinner state matches the initial format.
		setSelectedFormat(cbFormat, format);
		Control superDialogArea = super.createDialogArea(cmp, style,
			new int[]{ layout.verticalSpacing, nativeComboPositionX });
		if (superDialogArea != null) {
			GridData superLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
			superLayoutData.horizontalSpan = layout.numColumns;
			superDialogArea.setLayoutData(superLayoutData);
		}

		return cmp;
	}

	private void fillFormatCombo(Combo formatCombo)
	{
		int[] formats = PatchConfig.getAvailableFormats();
		ResourceBundle bundle = UIMsg.constructedKeyBundle();
		String prefix = "CreatePatchDialog.format.";
		for (int formatIx = 0; formatIx < formats.length; formatIx++) {
			int format = formats[formatIx];
			formatCombo.add(bundle.getString(prefix + format));
		}
		formatCombo.setData(AVAILABLE_FORMATS, formats);
	}

	/**
	 * Returns a prepared patch configuration object.
	 * 
	 * @return the patch configuration or null if the user cancelled the dialog.
	 */
	public PatchConfig getPatchConfiguration()
	{
		// The file name is set only in open() when a path is returned, so a null name means the
		// dialog was cancelled or never opened.
		if (patchConfig.getFileName() == null) {
			// Cancelled
			return null;
		}
		
		patchConfig.setFormat(format);
		// The context line count is copied only for formats that use it; for other formats the
		// count from construction is kept.
		switch (format) {
		case 1:
			patchConfig.setContextLineCount(contextContextLineCount[0]);
			break;
		case 4:
			patchConfig.setContextLineCount(unifiedContextLineCount[0]);
			break;
		default:
			break;
		}
		return patchConfig;
	}

	private int getSelectedFormat(Combo formatCombo)
	{
		// The index comes from the format array stored by fillFormatCombo, so the combo items and
		// the array must stay in the same order. With no selection the index is -1, which throws.
		int[] formats = (int[])formatCombo.getData(AVAILABLE_FORMATS);
		int formatIx = formatCombo.getSelectionIndex();
		return formats[formatIx];
	}

	@Override
	public String open()
	{
		String path = super.open();
		if (path != null) {
			TextEncoding encoding = getSelectedEncoding(true);
			patchConfig.setCharset(encoding != null ? encoding.charset() : null);
			patchConfig.setFileName(path);
			// The charset, file name and line delimiter are filled in only after a path is chosen;
			// a cancelled dialog leaves the config unchanged.
			patchConfig.setLineDelimiter(LineEndingUtil.fromName(getSelectedLineEnding()));
		}
		return path;
	}

	public void setFormat(int format)
	{
		this.format = format;
	}

	private void setSelectedFormat(Combo formatCombo, int format)
	{
		int[] formats = (int[])formatCombo.getData(AVAILABLE_FORMATS);
		for (int formatIx = 0; formatIx < formats.length; formatIx++) {
			if (formats[formatIx] == format) {
				formatCombo.select(formatIx);
				// select() does not fire Selection events, so the listener is notified by hand. If
				// the format is not in the list, nothing is selected and the listener does not
				// run.
				formatCombo.notifyListeners(SWT.Selection, null);
				break;
			}
		}
	}
}
