/*
 * A composite that lets the user choose a text encoding either by charset name or by language,
 * shown as a locale display name, through two radio buttons and either a Combo or a List. The
 * choice lives in useLocale, charset and dispLocale. Control events update these fields, and
 * populateEncodingControl refills the control, prefixing the current item with "* "; getSelection
 * strips that prefix again. In auto-detect mode an extra first item stands for auto-detection and
 * maps to an empty string. Preferences are loaded in the constructor unless auto-detecting, and
 * are written only when canEditPrefs is set.
 */
package com.garmedor.ui;

import com.garmedor.CharsetUtil;
import com.garmedor.LocaleHelper;
import com.garmedor.PrefKey;
import com.norvabex.StringUtil;
import com.norvabex.util.ArrayUtil;
import com.norvabex.util.OS;

import java.nio.charset.Charset;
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

public class CharsetChooser extends Composite {

	private static final int COMBO_VISIBLE_ITEM_COUNT = 30;

	private static final String ITEMS = "items"; // data

	/**
	 * Maps display names to locales and is shared by all choosers; names that match no locale are
	 * never stored, so their lookup repeats.
	 */
	private static final Map<String, Locale> langToLocale = new HashMap<String, Locale>();

	private static final int LIST_HEIGHT = 200;

	/**
	 * Tries the cache first, then the default locale, then every available locale, comparing
	 * display names; an empty name gives null.
	 */
	private static Locale getLocale(final String loc) {
		if (StringUtil.isEmpty(loc)) {
			return null;
		}

		Locale ret = langToLocale.get(loc);
		if (ret != null) {
			return ret;
		}

		ret = Locale.getDefault();

		if (!loc.equals(ret.getDisplayName())) {
			ret = null;

			for (Locale l : Locale.getAvailableLocales()) {
				if (loc.equals(l.getDisplayName())) {
					ret = l;
					break;
				}
			}
		}

		if (ret != null) {
			langToLocale.put(loc, ret);
		}

		return ret;
	}

	private final boolean canEditPrefs;
	private final boolean autoDetect;

	private Button rdbLocale;
	private Button rdbCharset;

	private Control ctlCustom;

	private final IPreferenceStore prefs;

	private String charset;
	private String dispLocale;
	private boolean useLocale;

	public CharsetChooser(final Composite parent, final int style, final boolean canEditPrefs, final boolean autoDetect,
			final IPreferenceStore prefs) {
		super(parent, style);
		this.canEditPrefs = canEditPrefs;
		this.autoDetect = autoDetect;
		this.prefs = prefs;

		createControls(this);

		if (!this.autoDetect) {
			// display the user's settings
			loadFromPreferences();
		}

		// This runs before the listeners are installed, so its radio notifications do not reach
		// handleEvent during construction.
		initializeControlState(true);

		installListeners(true);
	}

	private void cacheSelection() {
		// Only a List needs this; a Combo stores its text into the fields on every event through
		// handleCombo.
		if (ctlCustom instanceof List && getSelectionIndex() != -1) {
			String s = getSelection();

			if (useLocale) {
				dispLocale = s;
			} else {
				charset = s;
			}
		}
	}

	private void createControls(final Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);

		Control c = createRadioBar(parent);
		c.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		c = createCustomControl(parent);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	private Control createCustomControl(final Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		Composite ret = new Composite(parent, SWT.NONE);
		ret.setLayout(layout);

		// The chooser's own DROP_DOWN style bit picks a Combo; otherwise a bordered, scrolling
		// List with a 200-pixel height hint is used.
		if ((getStyle() & SWT.DROP_DOWN) == SWT.DROP_DOWN) {
			GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);

			Combo ctl = new Combo(ret, getStyle());
			ctl.setLayoutData(gd);
			ctl.setVisibleItemCount(COMBO_VISIBLE_ITEM_COUNT);

			ctlCustom = ctl;

		} else {
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.heightHint = LIST_HEIGHT;

			List ctl = new List(ret, SWT.BORDER | SWT.V_SCROLL);
			ctl.setLayoutData(gd);

			ctlCustom = ctl;
		}

		return ret;
	}

	private Control createRadioBar(final Composite parent) {
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		Composite ret = new Composite(parent, SWT.NONE);
		ret.setLayout(layout);

		rdbLocale = new Button(ret, SWT.RADIO);
		rdbLocale.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		rdbLocale.setText(UIMsg.CharsetDlg_language_label);

		rdbCharset = new Button(ret, SWT.RADIO);
		rdbCharset.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		rdbCharset.setText(UIMsg.CharsetDlg_characterSet_label);

		return ret;
	}

	private String[] getItems() {
		return useLocale ? LocaleHelper.getDisplayLocales() : CharsetUtil.getCharsets();
	}

	public String getSelectedCharset(final boolean mergeLocale) {
		String ret = null;

		if (mergeLocale && useLocale) {
			// An empty dispLocale stays empty and so falls through to charset below; otherwise the
			// locale's charset is used.
			ret = StringUtil.isEmpty(dispLocale) ? dispLocale : CharsetUtil.getCharset(getLocale(dispLocale));
		}

		ret = StringUtil.isEmpty(ret) ? charset : ret;
		return ret;
	}

	/**
	 * In locale mode an empty locale falls back to the preference locale's display name; in
	 * charset mode a charset derived from dispLocale takes precedence over the charset field.
	 */
	private String getSelectedItem() {
		String ret = null;

		if (useLocale) {
			ret = dispLocale;

			if (StringUtil.isEmpty(ret)) {
				ret = LocaleHelper.getLocale(prefs).getDisplayName();
			}
		} else {
			if (!StringUtil.isEmpty(dispLocale)) {
				ret = CharsetUtil.getCharset(getLocale(dispLocale));
			}

			if (StringUtil.isEmpty(ret)) {
				ret = charset;
			}
		}

		return ret;
	}

	public Locale getSelectedLocale() {
		return useLocale ? getLocale(dispLocale) : null;
	}

	private String getSelection() {
		String sel = null;

		if (ctlCustom instanceof List) {
			// Requires an item to be selected, because an empty selection array would fail here.
			sel = ((List) ctlCustom).getSelection()[0];

		} else {
			final Combo cmb = (Combo) ctlCustom;
			sel = cmb.getItem(cmb.getSelectionIndex());
		}

		sel = StringUtil.replace(sel, "* ", "");

		// The auto-detect label is reported as an empty string, matching how callers store "no
		// charset".
		if (autoDetect && sel.equals(UIMsg.CharsetChooser_autoDetect)) {
			// we mean auto-detect
			sel = "";
		}

		return sel;
	}

	public int getSelectionIndex() {
		if (ctlCustom instanceof List) {
			return ((List) ctlCustom).getSelectionIndex();
		}

		return ((Combo) ctlCustom).getSelectionIndex();
	}

	/**
	 * The Combo's text may be typed or picked; it is stored for the active mode, and the control
	 * is refilled so the "* " marker follows it.
	 */
	private void handleCombo(final Event e) {
		String s = ((Combo) ctlCustom).getText();
		s = StringUtil.replace(s, "* ", "");

		if (autoDetect && s.equals(UIMsg.CharsetChooser_autoDetect)) {
			// we mean auto-detect
			s = "";
		}

		if (useLocale) {
			dispLocale = s;
			populateEncodingControl(dispLocale, LocaleHelper.getDisplayLocales());

		} else {
			charset = s;
			populateEncodingControl(charset, CharsetUtil.getCharsets());
		}
	}

	private void handleEvent(final Event e) {
		switch (e.type) {
			case SWT.Selection:
			case SWT.DefaultSelection: {
				if (e.widget == ctlCustom) {
					if (ctlCustom instanceof List) {
						handleList(e);

					} else if (ctlCustom instanceof Combo) {
						handleCombo(e);
					} else {
						throw new IllegalArgumentException();
					}

				} else if (e.widget == rdbCharset || e.widget == rdbLocale) {
					handleRadio(e);
				}

				// The event is forwarded to this chooser's own listeners after the fields are
				// updated, so they see the new choice.
				notifyListeners(e.type, e);

				break;
			}
			default:
				throw new IllegalArgumentException();
		}
	}

	private void handleList(final Event e) {
		if (useLocale) {
			dispLocale = getSelection();
		} else {
			charset = getSelection();
		}
	}

	private void handleRadio(final Event e) {
		// The locale radio decides the mode; the control is then refilled with that mode's items
		// and current choice.
		useLocale = rdbLocale.getSelection();
		populateEncodingControl(getSelectedItem(), getItems());
	}

	public int indexOf(String item) {
		if (autoDetect) {
			// The control holds the auto-detect label rather than an empty string, so empty and "*
			// " inputs are mapped to that label before lookup.
			if (StringUtil.isEmpty(item)) {
				item = UIMsg.CharsetChooser_autoDetect;
			} else if ("* ".equals(item)) {
				item = "* " + UIMsg.CharsetChooser_autoDetect;
			}
		}
		if (ctlCustom instanceof List) {
			return ((List) ctlCustom).indexOf(item);
		}

		return ((Combo) ctlCustom).indexOf(item);
	}

	private void initializeControlState(boolean loadCached) {
		rdbCharset.setSelection(!useLocale);
		rdbLocale.setSelection(useLocale);

		rdbCharset.notifyListeners(SWT.Selection, null);
		rdbLocale.notifyListeners(SWT.Selection, null);

		String selection = null;

		// Cached mode shows the active field as it is; otherwise getSelectedItem may derive a
		// value, such as a charset from the chosen locale.
		if (loadCached) {
			selection = useLocale ? dispLocale : charset;

		} else {
			selection = getSelectedItem();
		}

		populateEncodingControl(selection, getItems());

		// Scrolls the List so the selected item is visible.
		if (ctlCustom instanceof List) {
			List list = (List) ctlCustom;
			int idx = list.getSelectionIndex();
			if (idx != -1) {
				list.setTopIndex(idx);
			}
		}
	}

	private void installListeners(boolean install) {
		final Listener l = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				CharsetChooser.this.handleEvent(e);
			}
		};

		if (install) {
			ctlCustom.addListener(SWT.DefaultSelection, l);
			ctlCustom.addListener(SWT.Selection, l);

			rdbCharset.addListener(SWT.Selection, l);
		}
	}

	public boolean isCharsetSelected() {
		return !useLocale;
	}

	/**
	 * False for no selection and for the item already marked current: if index 3 shows "* UTF-8",
	 * then selecting 3 gives "UTF-8", indexOf("* UTF-8") is 3, and the result is false.
	 */
	public boolean isValidSelection(int index) {
		if (index == -1) {
			return false;
		}

		String s = getSelection();
		if (autoDetect && StringUtil.isEmpty(s)) {
			s = UIMsg.CharsetChooser_autoDetect;
		}

		if (indexOf("* " + s) != index) {
			return true;
		}

		return false;
	}

	private void loadFromPreferences() {
		useLocale = prefs.getBoolean(PrefKey.T_USE_LOCALE.toString());
		charset = prefs.getString(PrefKey.T_ENCODING_CHARSET.toString());
		// The stored locale string is turned into a display name so it can match the locale items.
		dispLocale = LocaleHelper.getLocale(prefs.getString(PrefKey.T_ENCODING_LOCALE.toString())).getDisplayName();
	}

	/**
	 * Shows the default values without writing them to the preferences.
	 */
	public void performDefaults() {
		useLocale = prefs.getDefaultBoolean(PrefKey.T_USE_LOCALE.toString());
		charset = CharsetUtil.DEFAULT_CHARSET.name();
		dispLocale = LocaleHelper.getDefaultLocale(prefs).getDisplayName();

		initializeControlState(true);
	}

	private void populateEncodingControl(String selection, String[] items) {
		if (autoDetect) {
			// The auto-detect label becomes item 0, and an empty selection selects it.
			items = (String[]) ArrayUtil.newInstanceFromAppend(String.class,
					new String[] { UIMsg.CharsetChooser_autoDetect }, items);

			if (StringUtil.isEmpty(selection)) {
				selection = UIMsg.CharsetChooser_autoDetect;
			}
		}

		if (ctlCustom instanceof Combo) {
			Combo ctl = (Combo) ctlCustom;

			Object val = ctl.getData(ITEMS);
			// if not already set
			if (val == null || !val.equals(items)) {
				ctl.setItems(items);
				ctl.setData(ITEMS, items);
			}

			// set text
			if (!ctl.getText().equals(selection)) {
				ctl.setText(selection);
			}

			int idx = indexOf(selection);

			if (idx != -1) {
				// On Windows the item is always re-marked and re-selected; elsewhere only when the
				// index differs from the Combo's current selection.
				if (OS.WIN || idx != ctl.getSelectionIndex()) {
					ctl.setItem(idx, "* " + selection);
					ctl.select(idx);
				}
			}
		} else {
			List ctl = (List) ctlCustom;
			// Rebuilding the List from fresh items drops the previous "* " marker before the new
			// one is set.
			ctl.setItems(items);

			int idx = indexOf(selection);

			if (idx != -1) {
				ctl.setSelection(idx);

				if (OS.WIN) {
					ctl.setTopIndex(idx);
				}

				ctl.setItem(idx, "* " + selection);
			}
		}
	}

	/**
	 * Refills the control for the current mode from the cached field, without reading the control
	 * first.
	 */
	public void reload() {
		String selection = useLocale ? dispLocale : charset;

		String[] items = useLocale ? LocaleHelper.getDisplayLocales() : CharsetUtil.getCharsets();

		populateEncodingControl(selection, items);
	}

	public void saveToPreferences() {
		// Captures a List selection first, since List events may not have stored it in the fields
		// yet.
		cacheSelection();

		if (canEditPrefs) {
			prefs.setValue(PrefKey.T_USE_LOCALE.toString(), useLocale);
			prefs.setValue(PrefKey.T_ENCODING_CHARSET.toString(), charset);

			Locale l = LocaleHelper.getLocaleFromDisplayLocale(dispLocale);
			// A display name that resolves to no locale is saved as an empty string.
			prefs.setValue(PrefKey.T_ENCODING_LOCALE.toString(), (l != null) ? l.toString() : "");
		}
	}

	@Override
	public boolean setFocus() {
		return ctlCustom.setFocus();
	}

	public void setSelectedCharset(String charset) {
		useLocale = false;

		if (!StringUtil.isEmpty(charset)) {
			// Charset.forName yields the canonical name, so "utf-8" becomes "UTF-8", and throws
			// for unknown or illegal names; clearing dispLocale keeps getSelectedItem from
			// deriving a charset from an old locale.
			charset = Charset.forName(charset).name();
			this.charset = charset;
			dispLocale = "";

		} else {
			this.charset = charset;
		}

		initializeControlState(false);
	}

	public void setSelectedLocale(Locale locale) {
		useLocale = true;

		// A given locale clears charset; a null one leaves charset unchanged and only empties
		// dispLocale.
		if (locale != null) {
			dispLocale = locale.getDisplayName();
			charset = "";

		} else {
			dispLocale = "";
		}

		initializeControlState(false);
	}

}
