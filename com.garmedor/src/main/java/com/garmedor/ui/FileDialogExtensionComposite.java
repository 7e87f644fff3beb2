package com.garmedor.ui;

import com.garmedor.PrefKey;
import com.garmedor.ui.dialogs.AlertComposite;
import com.norvabex.io.TextEncoding;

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
 * <p>Extra controls for file dialogs: text encoding, line ending and whether to open the result in a browser.</p>
 * */
public class FileDialogExtensionComposite extends AlertComposite
{
    /**
     * Fields are set once in createControls and are non-null after construction.
     */
    private Button chbOpenInBrowser;

    private EncodingChooser encodingChooser;

    private LineEndingChooser endingChooser;

    private Label labelAfter;

    private Label lblEncoding;

    private Label lblEnding;

    /** the x position of the native combo, used to size the first column, or -1 */
    private final int nativeComboX;

    private IPreferenceStore prefs;

    /** the vertical spacing between the rows to match the native file dialog, or -1 */
    private final int vComboSpacing;

    /**
     * @param parent the parent
     * @param style the SWT style
     * @param hint the layout hint for native file dialog extension or null
     * @param preferences the preference store
     */
    public FileDialogExtensionComposite(final Composite parent, final int style, final Object hint,
            final IPreferenceStore preferences)
    {
        super(parent, style);

        this.prefs = preferences;
        
        // The hint must be an int array of at least two values: vertical row spacing, then the x
        // position of the native combo.
        if (hint != null)
        {
            final int[] hints = (int[]) hint;
            vComboSpacing = hints[0];
            nativeComboX = hints[1];
        }
        else
        {
            vComboSpacing = -1;
            nativeComboX = -1;
        }

        createControls(this);
    }

    private void createControls(final Composite parent)
    {
        assert lblEncoding == null : FileDialogExtensionComposite.class.getName()
                + ": are you calling initialize twice?";

        final GridLayout parentLayout = new GridLayout();
        parentLayout.marginHeight = 0;
        parentLayout.marginWidth = 0;
        parentLayout.numColumns = 2;

        // a non standard layout to fit into open file dialog
        if (vComboSpacing != -1)
        {
            parentLayout.verticalSpacing = vComboSpacing;
        }
        parent.setLayout(parentLayout);

        // With no hint this is negative, so the width hints below are skipped and the labels take
        // their natural width; for example a combo at x 120 with 5 pixels of spacing gives a first
        // column of 115.
        int firstColumnWidth = nativeComboX - parentLayout.horizontalSpacing;
        
        createEncodingControls(parent, firstColumnWidth);
        createDelimiterControls(parent, firstColumnWidth);
        createOpenInBrowserControls(parent, firstColumnWidth);
    }

    private void createDelimiterControls(final Composite parent, int firstColumnWidth)
    {
        final GridData labelGridData = new GridData();
        labelGridData.verticalAlignment = SWT.TOP;
        if (firstColumnWidth > 0)
        {
            labelGridData.widthHint = firstColumnWidth;
        }
        lblEnding = new Label(parent, SWT.NONE);
        lblEnding.setLayoutData(labelGridData);
        lblEnding.setText(UIMsg.FileDlg_lineEnding);

        // Line ending and encoding choosers get canEditPrefs false, so these dialogs never
        // overwrite the stored defaults.
        endingChooser = new LineEndingChooser(parent, SWT.READ_ONLY | SWT.DROP_DOWN, false, true, this.prefs);
        endingChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    }

    private void createEncodingControls(final Composite parent, int firstColumnWidth)
    {
        final GridData labelGridData = new GridData();
        labelGridData.verticalAlignment = SWT.TOP;
        if (firstColumnWidth > 0)
        {
            labelGridData.widthHint = firstColumnWidth;
        }
        lblEncoding = new Label(parent, SWT.NONE);
        lblEncoding.setLayoutData(labelGridData);
        lblEncoding.setText(UIMsg.FileDlg_encoding);

        // style bit 0x1000 requests 'auto detect' in the encoding chooser
        final boolean autoDetect = (getStyle() & 0x1000) == 0x1000;
        encodingChooser = new EncodingChooser(parent, SWT.READ_ONLY | SWT.DROP_DOWN, false, autoDetect, this.prefs);
        encodingChooser.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
    }

    private void createOpenInBrowserControls(final Composite parent, int firstColumnWidth)
    {
        final GridData gridData = new GridData();
        gridData.verticalAlignment = SWT.TOP;
        if (firstColumnWidth > 0)
        {
            gridData.widthHint = firstColumnWidth;
        }
        labelAfter = new Label(parent, SWT.NONE);
        labelAfter.setLayoutData(gridData);
        labelAfter.setText(UIMsg.FileDlg_after);

        chbOpenInBrowser = new Button(parent, SWT.CHECK);
        chbOpenInBrowser.setText(UIMsg.FileDlg_openInBrowser);
        chbOpenInBrowser
                .setSelection(prefs.getBoolean(PrefKey.C_OPEN_REPORT_IN_BROWSER.toString()));
        chbOpenInBrowser.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(final SelectionEvent event)
            {
                // This checkbox writes its preference as soon as it is toggled, unlike the
                // choosers.
                prefs.setValue(
                        PrefKey.C_OPEN_REPORT_IN_BROWSER.toString(),
                        chbOpenInBrowser.getSelection());
            }
        });
        chbOpenInBrowser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    }

    /**
     * @return null if auto detection should be used
     * */
    public TextEncoding getSelectedEncoding(final boolean tryLang2Encoding)
    {
        return this.encodingChooser.getSelectedEncoding(tryLang2Encoding);
    }

    /**
     * @return the selected line ending
     * */
    public String getSelectedLineEnding()
    {
        return this.endingChooser.getSelectedLineEnding();
    }

    /**
     * @return the locale if a language is selected, otherwise null
     * */
    public Locale getSelectedLocale()
    {
        return this.encodingChooser.getSelectedLocale();
    }

    /**
     * @return whether the charset radio button is selected
     * */
    public boolean isCharsetSelected()
    {
        return this.encodingChooser.isCharsetSelected();
    }

    /**
     * <p>Selects the specified text encoding</p>
     * 
     * @param encoding the encoding to select
     * */
    public void setSelectedEncoding(final TextEncoding encoding)
    {
        encodingChooser.setSelectedEncoding(encoding);
    }

    /**
     * <p>Selects the specified line ending</p>
     * 
     * @param lineEnding the line ending to select
     * */
    public void setSelectedLineEnding(final String lineEnding)
    {
        endingChooser.setSelectedDelimiter(lineEnding);
    }

    /**
     * <p>Selects the specified locale</p>
     * 
     * @param locale the locale to select
     * */
    public void setSelectedLocale(final Locale locale)
    {
        encodingChooser.setSelectedLocale(locale);
    }

    /**
     * Show or hide the line ending controls.
     * */
    public void setShowLineEnding(final boolean showEnding)
    {
        // The exclude flag only takes effect on the next layout, which the caller has to trigger.
        final boolean exclude = !showEnding;

        ((GridData) this.lblEnding.getLayoutData()).exclude = exclude;
        ((GridData) this.endingChooser.getLayoutData()).exclude = exclude;
        this.lblEnding.setVisible(showEnding);
        this.endingChooser.setVisible(showEnding);
    }

    /**
     * Show or hide the open in browser controls.
     * */
    public void setShowOpenInBrowser(final boolean show)
    {
        final boolean exclude = !show;

        ((GridData) this.labelAfter.getLayoutData()).exclude = exclude;
        ((GridData) this.chbOpenInBrowser.getLayoutData()).exclude = exclude;
        this.labelAfter.setVisible(show);
        this.chbOpenInBrowser.setVisible(show);
    }

}
