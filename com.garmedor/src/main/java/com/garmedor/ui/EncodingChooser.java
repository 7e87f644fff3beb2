package com.garmedor.ui;

import com.garmedor.EncodingUtil;
import com.garmedor.LocaleUtil;
import com.garmedor.PrefKey;
import com.garmedor.interfaces.IPrefSerializer;
import com.norvabex.StringUtil;
import com.norvabex.io.TextEncoding;
import com.norvabex.util.ArrayUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;

/**
 * A composite with two radio buttons (charsets or languages) above either a drop-down or a list of
 * matching items; the current choice is held in useLocale, charset and dispLocale, and the widgets
 * are rebuilt from those fields.
 */
public class EncodingChooser extends Composite implements IPrefSerializer
{
    private static final Logger LOG = LoggerFactory.getLogger(EncodingChooser.class);
    
    private static final int COMBO_VISIBLE_ITEM_COUNT = 30;
    private static final String ITEMS = "items";
    
    /**
     * Cache of display name to locale shared by all instances; only successful lookups are stored,
     * so a name that matched nothing is searched again on every call.
     */
    private final static Map<String, Locale> langToLocale = new HashMap<String, Locale>();

    /** height hint for the list */
    private static final int LIST_HEIGHT = 200; 

    /**
     * @param language the localized name of the language
     * @return the locale with that display name or null
     * */
    private static Locale getLocale(final String language)
    {
        if (StringUtil.isEmpty(language))
        {
            return null;
        }

        final Locale locale0 = langToLocale.get(language);
        if (locale0 != null)
        {
            return locale0;
        }

        // The default locale is tried first so the common case skips the scan over all available
        // locales.
        Locale locale = Locale.getDefault();
        if (!language.equals(locale.getDisplayName()))
        {
            locale = null;
            final Locale[] locales = Locale.getAvailableLocales();
            for (final Locale l : locales)
            {
                if (language.equals(l.getDisplayName()))
                {
                    locale = l;
                    break;
                }
            }
        }

        if (locale != null)
        {
            langToLocale.put(language, locale);
        }

        return locale;
    }

    private final boolean autoDetect;

    private final boolean canEditPrefs;

    private String charset;

    private Control ctlCustom;

    private String dispLocale;

    private final IPreferenceStore prefs;

    private Button rdbCharset;

    private Button rdbLocale;

    /** whether the language or charset is used for preselecting an encoding */
    private boolean useLocale;

    /**
     * <p>
     * Creates a chooser for text encodings.
     * </p>
     * 
     * <p>
     * Both, language names and charsets can be chosen.<br/>
     * The style parameter determines whether an editable drop down or a list box is used
     * </p>
     * 
     * @param parent the parent
     * @param style SWT style parameters e.g. {@link SWT#DROP_DOWN}
     * @param canEditPrefs whether to save the selection internally for initialization of future instances
     * @param autoDetect whether 'auto detect' is to be prepended to the items
     * @param prefs the object containing the preferences
     */
    public EncodingChooser(final Composite parent, final int style, final boolean canEditPrefs,
            final boolean autoDetect, final IPreferenceStore prefs)
    {
        super(parent, style);
        this.canEditPrefs = canEditPrefs;
        this.autoDetect = autoDetect;
        this.prefs = prefs;

        createControls(this);

        // With auto detect the preferences are not read, so the chooser starts on the auto detect
        // item unless a setter is called afterwards.
        if (!this.autoDetect)
        {
            fromPrefs();
        }

        initializeControls(true);
        installListeners(true);
    }

    /**
     * <p>
     * Saves the current selection.
     * </p>
     */
    private void cacheSelection()
    {
        // A combo already updates the fields in handleCombo on every selection, but a list only
        // does so through handleList, so the list's current selection is read here before saving.
        if (ctlCustom instanceof List)
        {
            final String selection = getSelection();
            if (useLocale)
            {
                dispLocale = selection;
            }
            else
            {
                charset = selection;
            }
        }
    }

    private void createControls(final Composite parent)
    {
        final GridLayout parentLayout = new GridLayout();
        parentLayout.marginHeight = 0;
        parentLayout.marginWidth = 0;
        parent.setLayout(parentLayout);

        final Control radioBar = createRadioBar(parent);
        radioBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        final Control customControl = createCustomControl(parent);
        customControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    private Control createCustomControl(final Composite parent)
    {
        final GridLayout customControlAreaLayout = new GridLayout();
        customControlAreaLayout.marginHeight = 0;
        customControlAreaLayout.marginWidth = 0;
        final Composite customControlArea = new Composite(parent, SWT.NONE);
        customControlArea.setLayout(customControlAreaLayout);

        // DROP_DOWN in the style picks a combo that is created with the chooser's own style bits,
        // for example READ_ONLY; any other style gives a bordered, scrolling list.
        if ((getStyle() & SWT.DROP_DOWN) == SWT.DROP_DOWN)
        {
            // Combo
            final Combo combo = new Combo(customControlArea, getStyle());
            combo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            combo.setVisibleItemCount(COMBO_VISIBLE_ITEM_COUNT);

            ctlCustom = combo;
        }
        else
        {
            // List
            final GridData listLayoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
            listLayoutData.heightHint = LIST_HEIGHT;

            final List list = new List(customControlArea, SWT.BORDER | SWT.V_SCROLL);
            list.setLayoutData(listLayoutData);

            ctlCustom = list;
        }

        return customControlArea;
    }

    private Control createRadioBar(final Composite parent)
    {
        final GridLayout radioBarLayout = new GridLayout(2, false); // GridLayout(numColumns, makeColumnsEqualWidth)
        radioBarLayout.marginHeight= 0;
        radioBarLayout.marginWidth = 0;
        final Composite radioBar = new Composite(parent, SWT.NONE);
        radioBar.setLayout(radioBarLayout);

        rdbCharset = new Button(radioBar, SWT.RADIO);
        rdbCharset.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        rdbCharset.setText(UIMsg.SelectEncodingDlg_encodings);

        rdbLocale = new Button(radioBar, SWT.RADIO);
        rdbLocale.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        rdbLocale.setText(UIMsg.SelectEncodingDlg_languages);

        return radioBar;
    }

    /**
     * Read last selection from the preferences.
     */
    @Override
    public void fromPrefs()
    {
        useLocale = this.prefs
                .getBoolean(PrefKey.T_USE_LOCALE.toString());
        charset = this.prefs.getString(
                PrefKey.T_ENCODING_CHARSET.toString());

        // Without a stored locale the language mode cannot be restored, so the charset mode is
        // forced.
        Locale locale = LocaleUtil.getLocale(this.prefs);
        if (locale == null)
        {
            useLocale = false;
            dispLocale = "";
        }
        else
        {
            dispLocale = locale.getDisplayName();
        }
    }

    private String[] getItems()
    {
        return useLocale ? LocaleUtil.getDisplayLocaleNames() : EncodingUtil.getCharsets();
    }

    /**
     * <p>Returns the selected {@link TextEncoding}.</p> 
     * 
     * @param tryLang2Encoding  whether, if a language is selected, a {@link TextEncoding} matching that language should be provided 
     * */
    public TextEncoding getSelectedEncoding(final boolean tryLang2Encoding)
    {
        String charset = null;

        // Try to select matching charset
        if (tryLang2Encoding && useLocale)
        {
            // An empty language name is passed through unchanged, so the non-null empty string
            // blocks the fallback below and the method returns null, which callers read as auto
            // detect.
            charset = StringUtil.isEmpty(dispLocale) ? dispLocale : EncodingUtil.getEncoding(getLocale(dispLocale));
        }

        // Fall back on charset
        if (charset == null)
        {
            charset = this.charset;
        }

        // Return the selected TextEncoding
        TextEncoding encoding = null;
        // An empty or null charset, as with auto detect, yields a null encoding.
        if (!StringUtil.isEmpty(charset))
        {
            // Create encoding
            encoding = TextEncoding.fromUiCharset(charset);

            // Log
            if (LOG.isInfoEnabled())
            {
                LOG.info("Get text encoding " + encoding + " from charset=" + charset);
            }
        }

        return encoding;
    }

    /**
     * Picks the item to show after the radio mode changes: in language mode the chosen language or
     * else the default locale's name; in charset mode the charset of the chosen language, or else
     * the stored charset.
     */
    private String getSelectedItem()
    {
        String selItem = null;
        if (useLocale)
        {
            selItem = dispLocale;
            if (StringUtil.isEmpty(selItem))
            {
                selItem = Locale.getDefault().getDisplayName();
            }
        }
        else
        {
            if (!StringUtil.isEmpty(dispLocale))
            {
                selItem = EncodingUtil.getEncoding(getLocale(dispLocale));
            }
            if (StringUtil.isEmpty(selItem))
            {
                selItem = charset;
            }
        }
        return selItem;
    }

    /**
     * @return the {@link Locale} if a language is selected, otherwise null
     * */
    public Locale getSelectedLocale()
    {
        return useLocale ? getLocale(dispLocale) : null;
    }

    private String getSelection()
    {
        String selection;
        if (ctlCustom instanceof List)
        {
            // Assumes the list has a selection; with none this throws
            // ArrayIndexOutOfBoundsException.
            selection = ((List) ctlCustom).getSelection()[0];
        }
        else
        {
            final Combo combo = (Combo) ctlCustom;
            // Assumes the combo has a selection; an index of -1 makes getItem throw.
            selection = combo.getItem(combo.getSelectionIndex());
        }
        // Removes the "* " marker that populateEncodingControl puts in front of the current item.
        selection = StringUtil.replace(selection, "* ", "");
        return (this.autoDetect && selection
                .equals(UIMsg.EncodingChooser_autoDetect)) ? "" : selection;
    }

    /**
     * @return the index or -1
     * */
    public int getSelectionIndex()
    {
        if (ctlCustom instanceof List)
        {
            return ((List) ctlCustom).getSelectionIndex();
        }
        return ((Combo) ctlCustom).getSelectionIndex();
    }

    private void handleCombo(final Event event)
    {
        final Combo combo = (Combo) ctlCustom;
        // The combo's text is used rather than its index so the value matches what the user sees,
        // with the marker removed.
        String selection = StringUtil.replace(combo.getText(), "* ", "");

        if (this.autoDetect
                && selection.equals(UIMsg.EncodingChooser_autoDetect))
        {
            selection = "";
        }

        if (useLocale)
        {
            dispLocale = selection;
            populateEncodingControl(dispLocale, LocaleUtil.getDisplayLocaleNames());
        }
        else
        {
            charset = selection;
            populateEncodingControl(charset, EncodingUtil.getCharsets());
        }
    }

    /**
     * Handles selection events of the chooser's controls.
     * */
    private void handleEvent(final Event event)
    {
        switch (event.type)
        {
            case SWT.DefaultSelection:
            case SWT.Selection:
            {
                if (event.widget == ctlCustom)
                {
                    if (ctlCustom instanceof List)
                    {
                        handleList(event);
                    }
                    else if (ctlCustom instanceof Combo)
                    {
                        handleCombo(event);
                    }
                    else
                    {
                        throw new IllegalArgumentException();
                    }
                }
                else if (event.widget == rdbCharset || event.widget == rdbLocale)
                {
                    handleRadio(event);
                }
                
                // The event is passed on so listeners of the chooser itself learn of every change.
                notifyListeners(event.type, event);

                break;
            }
            default:
            {
                // Only selection events are registered in installListeners, so any other type
                // means a wrong registration.
                throw new IllegalArgumentException();
            }
        }
    }

    private void handleList(final Event event)
    {
        if (useLocale)
        {
            dispLocale = getSelection();
        }
        else
        {
            charset = getSelection();
        }
    }

    private void handleRadio(final Event event)
    {
        this.useLocale = this.rdbLocale.getSelection();
        populateEncodingControl(getSelectedItem(), getItems());
    }

    /**
     * @param item the item (name) to be checked. May be null or empty if auto detect is allowed
     * @return the index of the encoding or -1
     * */
    public int indexOf(final String item)
    {
        // An empty item stands for the auto detect entry, which is the first item whenever
        // autoDetect is true.
        String name = item;
        if (autoDetect)
        {
            if (StringUtil.isEmpty(item))
            {
                name = UIMsg.EncodingChooser_autoDetect;
            }
            else if ("* ".equals(item))
            {
                name = "* " + UIMsg.EncodingChooser_autoDetect;
            }
        }

        if (ctlCustom instanceof List)
        {
            return ((List) ctlCustom).indexOf(name);
        }
        return ((Combo) ctlCustom).indexOf(name);
    }

    /**
     * Initializes the controls from the current state.
     * 
     * @param fromPrefs whether to initialize from preference store or with current selection
     * */
    private void initializeControls(final boolean fromPrefs)
    {
        this.rdbCharset.setSelection(!this.useLocale);
        this.rdbLocale.setSelection(this.useLocale);

        // Fires Selection on both radios so listeners registered on them, including this chooser's
        // own on rdbCharset, run for the new state.
        this.rdbCharset.notifyListeners(SWT.Selection, null);
        this.rdbLocale.notifyListeners(SWT.Selection, null);

        final String selectedItem;
        if (fromPrefs)
        {
            // Get from preferences
            selectedItem = this.useLocale ? this.dispLocale : this.charset;
        }
        else
        {
            // Get from API user
            selectedItem = getSelectedItem();
        }

        populateEncodingControl(selectedItem, getItems());

        if (ctlCustom instanceof List)
        {
            final List list = (List) ctlCustom;
            final int selIx = list.getSelectionIndex();
            if (selIx != -1)
            {
                // Scrolls the list so the preselected item is visible.
                list.setTopIndex(selIx);
            }
        }
    }

    private void installListeners(final boolean install)
    {
        final Listener listener = new Listener()
        {
            @Override
            public void handleEvent(final Event event)
            {
                EncodingChooser.this.handleEvent(event);
            }
        };

        if (install)
        {
            ctlCustom.addListener(SWT.DefaultSelection, listener);
            ctlCustom.addListener(SWT.Selection, listener);
            // Only rdbCharset is listened to; with two radio buttons a click on either changes
            // rdbCharset's state and fires its Selection event.
            rdbCharset.addListener(SWT.Selection, listener);
        }
    }

    /**
     * @return whether the charset radio button is selected
     * */
    public boolean isCharsetSelected()
    {
        return !this.useLocale;
    }

    /**
     * <p>
     * Returns whether the selected item is valid.
     * </p>
     * 
     * @param selectionIndex the selectionIndex as a result of a combo's or list's selection event
     * @return whether the current item is valid
     */
    public boolean isValidSelection(final int selectionIndex)
    {
        // -1 means nothing is selected.
        if (selectionIndex == -1)
        {
            return false;
        }

        String selection = getSelection();
        if (this.autoDetect && StringUtil.isEmpty(selection))
        {
            selection = UIMsg.EncodingChooser_autoDetect;
        }
        // The selection only counts as a change when it is not the item that already carries the
        // current-item marker.
        final String selectedItem = "* " + selection;

        if (indexOf(selectedItem) != selectionIndex)
        {
            return true;
        }
        return false;
    }

    public void performDefaults()
    {
        useLocale = prefs.getDefaultBoolean(PrefKey.T_USE_LOCALE.toString());
        // The charset default comes from EncodingUtil and not from the preference store.
        charset = EncodingUtil.DEFAULT_ENCODING.name();
        final Locale defLocale = LocaleUtil.getLocale(prefs.getDefaultString(PrefKey.T_ENCODING_LOCALE.toString()));
        dispLocale = (defLocale != null) ? defLocale.getDisplayName() : "";

        initializeControls(true);
    }

    private void populateEncodingControl(String selItem, String[] items)
    {
        if (this.autoDetect)
        {
            // Auto detect is always put at index 0, and an empty selection maps to it.
            items = ArrayUtil.join(String.class, new String[] { UIMsg.EncodingChooser_autoDetect }, items);
            if (StringUtil.isEmpty(selItem))
            {
                selItem = UIMsg.EncodingChooser_autoDetect;
            }
        }

        if (ctlCustom instanceof Combo)
        {
            final Combo combo = (Combo) ctlCustom;

            // The item array is cached as widget data so setItems, which resets the combo, runs
            // only when a different array is passed; equals on arrays compares identity, so a
            // freshly built array always resets.
            final Object data = combo.getData(ITEMS);
            if (data == null || !data.equals(items))
            {
                combo.setItems(items);
                combo.setData(ITEMS, items);
            }

            if (!combo.getText().equals(selItem))
            {
                combo.setText(selItem);
            }

            final int selIx = indexOf(selItem);
            if (selIx != -1)
            {
                // Windows always marks and reselects the item, possibly because setText there does
                // not select it; elsewhere this is skipped when the index is already selected to
                // avoid marking it twice.
                if (OS.WIN || selIx != combo.getSelectionIndex())
                {
                    combo.setItem(selIx, "* " + selItem);
                    combo.select(selIx);
                }
            }
        }
        else
        {
            final List list = (List) ctlCustom;
            list.setItems(items);
            // mark current selection
            final int selIx = indexOf(selItem);
            if (selIx != -1)
            {
                list.setSelection(selIx);
                if (OS.WIN)
                {
                    list.setTopIndex(selIx);
                }
                // Marking the item changes its text, which getSelection and handleCombo later
                // strip again.
                list.setItem(selIx, "* " + selItem);
            }
        }
    }

    /**
     * reloads the available items taking into account the current selection
     */
    public void reload()
    {
        final String selItem = useLocale ? dispLocale : charset;
        populateEncodingControl(selItem, useLocale ? LocaleUtil.getDisplayLocaleNames() : EncodingUtil.getCharsets());
    }

    /**
     * Set focus to the control which responds to hotkeys / is able to consume selection to change.
     * */
    @Override
    public boolean setFocus()
    {
        return ctlCustom.setFocus();
    }

    /**
     * <p>
     * Select a specific encoding.
     * </p>
     * 
     * @param encoding the text encoding to select
     */
    public void setSelectedEncoding(TextEncoding encoding)
    {
        // Check arguments
        Checker.notNull(encoding, "encoding");

        // Setup for selected encoding
        useLocale = false;
        // Clearing dispLocale makes getSelectedItem fall through to this charset rather than a
        // language's charset.
        charset = encoding.uiCharset();
        dispLocale = "";

        // Select encoding
        initializeControls(false);
    }

    /**
     * <p>
     * Setup this chooser to search for a locale's encoding.
     * </p>
     * 
     * <p>
     * If the locale is <code>null</code>, the locale radio button is selected and no
     * language is selected.
     * </p>
     * 
     * @param locale  the locale to select or <code>null</code>
     */
    public void setSelectedLocale(Locale locale)
    {
        // The locale radio button is to be selected
        useLocale = true;

        // Unless there is no locale, update language
        if (locale != null)
        {
            dispLocale = locale.getDisplayName();
            // Clearing charset makes getSelectedEncoding with tryLang2Encoding false return null
            // for a language selection.
            charset = "";
        }
        else
        {
            dispLocale = "";
        }

        // Setup UI
        initializeControls(false);
    }

    @Override
    public void toPrefs()
    {
        cacheSelection();

        // Without canEditPrefs the selection is still cached but nothing is written, so other
        // instances are not affected.
        if (this.canEditPrefs)
        {
            this.prefs.setValue(PrefKey.T_USE_LOCALE.toString(), useLocale);
            this.prefs.setValue(PrefKey.T_ENCODING_CHARSET.toString(), charset);

            final Locale locale = LocaleUtil.getLocaleFromDisplayName(dispLocale);
            // The locale is stored under its toString form, or empty when the display name matches
            // no locale.
            this.prefs.setValue(PrefKey.T_ENCODING_LOCALE.toString(), locale != null ? locale.toString() : "");
        }
    }

}
