/*
 * Implements the page setup dialog: one tab for orientation, margins, margin units and a page
 * preview, and one for header and footer text with live previews. Each widget edit writes straight
 * into the PageSetup returned by the print boss. A listener on the global preferences calls
 * handlePropertyChange, which reads values back from that PageSetup into the widgets, so the
 * PageSetup stays the single source of state. Static maps convert between stored templates, which
 * contain tags, and the short display texts shown in the entries. The listener is registered in
 * the constructor and removed in close, and the selected tab index is kept in the global
 * preferences.
 */
package com.garmedor.internal.ui.printing.dialogs;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IPrintBoss;
import com.garmedor.internal.ContextId;
import com.garmedor.internal.ui.TagEntry;
import com.garmedor.script.MarginUnit;
import com.garmedor.script.Role;
import com.garmedor.ui.ButtonFactory;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.TrayDialogEx;
import com.garmedor.ui.printing.PageSetup;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Widget;

public class PageSetupDialog extends TrayDialogEx {
	/**
	 * Prefix for this dialog's own preference keys, such as TAB_SELECTION.
	 */
	public static final String _PREFIX = PageSetupDialog.class.getName(); //$NON-NLS-1$

	/**
	 * Hint shown in an empty, unfocused header or footer entry. The listeners also treat it as a
	 * marker for "no text", so it is never stored as real content.
	 */
	private static final String HDR_FTR_COMBO_HINT =
		UIMsg.PageSetupDlg_typeText;
	/**
	 * Maps each role to its file-name tag. It is filled in the static block and is read by no code
	 * in this class.
	 */
	public static final Map<Role, String> NAME_TAGS =
		new EnumMap<Role, String>(Role.class);
	public static final Map<Role, String> PATH_TAGS =
		new EnumMap<Role, String>(Role.class);
	/**
	 * With two digits, a spinner's integer selection is the margin times 100. A maximum of 1000
	 * therefore limits margins to 10.00 in the current unit.
	 */
	private static final int SPINNER_DIGITS = 2;
	private static final int SPINNER_MAXIMUM = 1000;

	/**
	 * Preference key that stores the index of the last selected tab. It is restored and updated in
	 * createDialogArea.
	 */
	public static final String TAB_SELECTION = _PREFIX + ".tabSelection"; //$NON-NLS-1$
	/**
	 * A tag that is replaced by the current date and time.
	 */
	public static final String TAG_DATE_TIME = "<DateTime/>"; //$NON-NLS-1$
	/**
	 * A tag that is replaced by the name of the ancestor file.
	 */
	public static final String TAG_NAME_0 = "<AncestorFile/>"; //$NON-NLS-1$
	/**
	 * A tag that is replaced by the name of the first file.
	 */
	public static final String TAG_NAME_1 = "<FirstFile/>"; //$NON-NLS-1$
	/**
	 * A tag that is replaced by the name of the second file.
	 */
	public static final String TAG_NAME_2 = "<SecondFile/>"; //$NON-NLS-1$
	/**
	 * A tag that is replaced by the actual page count.
	 */
	public static final String TAG_PAGE_COUNT = "<PageCount/>"; //$NON-NLS-1$
	/**
	 * A tag that is replaced by the actual page number.
	 */
	public static final String TAG_PAGE_NUM = "<PageNumber/>"; //$NON-NLS-1$
	/**
	 * A tag that is replaced by the path of the ancestor file.
	 */
	public static final String TAG_PATH_0 = "<AncestorPath/>"; //$NON-NLS-1$
	/**
	 * A tag that is replaced by the path of the first file.
	 */
	public static final String TAG_PATH_1 = "<FirstPath/>"; //$NON-NLS-1$
	/**
	 * A tag that is replaced by the path of the second file.
	 */
	public static final String TAG_PATH_2 = "<SecondPath/>"; //$NON-NLS-1$
	/**
	 * Filled in the static block. TAGS_HDR holds the six name and path tags, TAGS_FTR the three
	 * date, page and count tags, and TAGS_ALL the header tags followed by the footer tags.
	 */
	public static final List<String> TAGS_ALL = new LinkedList<String>();
	public static final List<String> TAGS_FTR = new LinkedList<String>();
	public static final List<String> TAGS_HDR = new LinkedList<String>();

	/**
	 * Maps a stored template to its display text. LinkedHashMap keeps insertion order, so lookups
	 * scan entries in the order the static block adds them.
	 */
	private static Map<String, String> TEMPL_2_TEXT_FTR =
		new LinkedHashMap<String, String>();
	private static Map<String, String> TEMPL_2_TEXT_HDR =
			new LinkedHashMap<String, String>();
	/**
	 * There is one map per header position because all three positions use the same display texts.
	 * Only a map for a single position can turn display text back into the right file's tag.
	 */
	private static Map<String, String> TEMPL_2_TEXT_HDR_0 =
			new LinkedHashMap<String, String>();
	private static Map<String, String> TEMPL_2_TEXT_HDR_1 =
			new LinkedHashMap<String, String>();
	private static Map<String, String> TEMPL_2_TEXT_HDR_2 =
			new LinkedHashMap<String, String>();
	/**
	 * Footer templates. TEMPL_PG_NUM and TEMPL_PG_NUM_OF_COUNT insert the page tags into localized
	 * messages, so the stored template holds both the tags and the surrounding message text.
	 */
	public static final String TEMPL_DATE_TIME = TAG_DATE_TIME;
	public static final String TEMPL_PG_NUM =
		NLS.bind(UIMsg.PageSetupDlg_pgNum, TAG_PAGE_NUM);
	public static final String TEMPL_PG_NUM_OF_COUNT =
		NLS.bind(Msg.Common_pageNumberOf, TAG_PAGE_NUM, TAG_PAGE_COUNT);

	/**
	 * Reverse lookup that returns the key of the first entry whose display text equals text, or
	 * defaultText if none does. Callers pass the entered text as the default, so free text is
	 * stored as typed. Example: for the left header, the name display text maps to TAG_NAME_1,
	 * while "Draft" stays "Draft".
	 */
	public static String templateFromText(Map<String, String> templs, String text,
		String defaultText, boolean header) {
		for (Map.Entry<String, String> templ : templs.entrySet()) {
			if (templ.getValue().equals(text)) {
				return templ.getKey();
			}
		}
		return defaultText;
	}

	// Left header shows the first file, center the ancestor, right the second file.
	private static Map<String, String> templates(PrefKey key) {
		switch (key) {
		case P_FOOTER_CENTER:
		case P_FOOTER_LEFT:
		case P_FOOTER_RIGHT:
			return TEMPL_2_TEXT_FTR;
		case P_HEADER_CENTER:
			return TEMPL_2_TEXT_HDR_0;
		case P_HEADER_LEFT:
			return TEMPL_2_TEXT_HDR_1;
		case P_HEADER_RIGHT:
			return TEMPL_2_TEXT_HDR_2;
		default:
			throw new IllegalArgumentException("prefKey"); //$NON-NLS-1$
		}
	}

	static {
		TAGS_HDR.add(TAG_NAME_0);
		TAGS_HDR.add(TAG_NAME_1);
		TAGS_HDR.add(TAG_NAME_2);
		TAGS_HDR.add(TAG_PATH_0);
		TAGS_HDR.add(TAG_PATH_1);
		TAGS_HDR.add(TAG_PATH_2);
		TAGS_FTR.add(TAG_DATE_TIME);
		TAGS_FTR.add(TAG_PAGE_NUM);
		TAGS_FTR.add(TAG_PAGE_COUNT);
		TAGS_ALL.addAll(TAGS_HDR);
		TAGS_ALL.addAll(TAGS_FTR);
		NAME_TAGS.put(Role.REF, TAG_NAME_0);
		NAME_TAGS.put(Role.ONE, TAG_NAME_1);
		NAME_TAGS.put(Role.TWO, TAG_NAME_2);
		PATH_TAGS.put(Role.REF, TAG_PATH_0);
		PATH_TAGS.put(Role.ONE, TAG_PATH_1);
		PATH_TAGS.put(Role.TWO, TAG_PATH_2);

		// Each per-position header map offers that position's name and path tag under the same two
		// display texts.
		TEMPL_2_TEXT_HDR_0.put(TAG_NAME_0, UIMsg.PageSetupDlg_tagName);
		TEMPL_2_TEXT_HDR_0.put(TAG_PATH_0, UIMsg.PageSetupDlg_tagPath);
		TEMPL_2_TEXT_HDR_1.put(TAG_NAME_1, UIMsg.PageSetupDlg_tagName);
		TEMPL_2_TEXT_HDR_1.put(TAG_PATH_1, UIMsg.PageSetupDlg_tagPath);
		TEMPL_2_TEXT_HDR_2.put(TAG_NAME_2, UIMsg.PageSetupDlg_tagName);
		TEMPL_2_TEXT_HDR_2.put(TAG_PATH_2, UIMsg.PageSetupDlg_tagPath);

		TEMPL_2_TEXT_HDR.putAll(TEMPL_2_TEXT_HDR_0);
		TEMPL_2_TEXT_HDR.putAll(TEMPL_2_TEXT_HDR_1);
		TEMPL_2_TEXT_HDR.putAll(TEMPL_2_TEXT_HDR_2);
		TEMPL_2_TEXT_FTR.put(TEMPL_DATE_TIME, UIMsg.PageSetupDlg_tagDateTime);
		TEMPL_2_TEXT_FTR.put(TEMPL_PG_NUM, UIMsg.PageSetupDlg_tagPgNum);
		TEMPL_2_TEXT_FTR.put(
			TEMPL_PG_NUM_OF_COUNT, UIMsg.PageSetupDlg_tagPgNumOfCount);
	}

	/**
	 * Forward lookup from a stored template to its display text. The header case uses the combined
	 * map; its keys are distinct tags, so merging it loses nothing. A template with no entry, such
	 * as free text or null, yields defaultText.
	 */
	public static String textFromTemplate(String template, String defaultText,
		boolean header) {
		final Map<String, String> templs = header ? TEMPL_2_TEXT_HDR :
			TEMPL_2_TEXT_FTR;
		for (Map.Entry<String, String> templ : templs.entrySet()) {
			if (templ.getKey().equals(template)) {
				return templ.getValue();
			}
		}
		return defaultText;
	}

	private Button btnFooter;
	private Button btnHeader;
	private Button btnLandscape;
	private Button btnPortrait;
	private Button btnUnitCm;
	private Button btnUnitInch;
	/**
	 * Creates the print and print preview buttons and supplies the action for each one.
	 */
	private final ButtonFactory buttonFactory;
	private Composite cmpFooter;
	private Composite cmpHeader;
	/**
	 * Font created and owned by this dialog for both previews. It is disposed in close and stays
	 * null if the editor font cannot be found.
	 */
	private Font fontPreview;
	private HeaderFooterPreview ftrPreview;
	private HeaderFooterPreview hdrPreview;
	private PageMiniPreview miniPreview;
	/**
	 * Shows the hint while an entry is empty and unfocused. Gaining focus clears the hint so the
	 * user types into an empty field, and losing focus with empty text puts the hint back.
	 */
	private final FocusListener onFocus = new FocusListener() {
		@Override
		public void focusGained(FocusEvent e) {
			TagEntry combo = ((TagEntry) e.widget);

			if (combo.getText().equals(HDR_FTR_COMBO_HINT)) {
				combo.setText("");
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			TagEntry combo = ((TagEntry) e.widget);

			if (StringUtil.isEmpty(combo.getText())) {
				combo.setText(HDR_FTR_COMBO_HINT);
			}
		}
	};
	/**
	 * Passes every global preference change to handlePropertyChange, which refreshes the matching
	 * widget from the PageSetup.
	 */
	private final IPropertyChangeListener onProp = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			handlePropertyChange(event.getProperty());
		}
	};
	/**
	 * Looked up once when the dialog is created. Every read and write of page settings goes
	 * through this object's PageSetup.
	 */
	private IPrintBoss printBoss = App.instance().printBoss();
	private Spinner spnBottom;
	private Spinner spnLeft;
	private Spinner spnRight;
	private Spinner spnTop;
	private TabFolder tabFolder;

	private TagEntry teFtrCenter;
	private TagEntry teFtrLeft;
	private TagEntry teFtrRight;
	private TagEntry teHdrCenter;
	private TagEntry teHdrLeft;
	private TagEntry teHdrRight;

	/**
	 * The factory maps button id 4 to the print action and id 8 to the preview action, and throws
	 * for any other id. The preference listener added here is removed only when close succeeds.
	 */
	public PageSetupDialog(IShellProvider parentShell, final IAction actPrint,
		final IAction actPrintPreview) {
		super(parentShell);
		this.buttonFactory = new ButtonFactory() {
			@Override
			protected IAction createButtonAction(int buttonId) {
				switch (buttonId) {
				case 4: // print button
					return actPrint;
				case 8: // print preview button
					return actPrintPreview;
				default:
					throw new IllegalArgumentException("id"); //$NON-NLS-1$
				}
			}
		};
		PrefUtil.getGlobalPrefs().addPropertyChangeListener(this.onProp);
	}

	@Override
	public boolean close() {
		// Cleanup runs only if the close actually happened, because a vetoed close leaves the
		// dialog open and still in need of the listener and font.
		final boolean closed = super.close();

		if (closed) {
			PrefUtil.getGlobalPrefs().removePropertyChangeListener(this.onProp);
			if (this.fontPreview != null) {
				this.fontPreview.dispose();
				this.fontPreview = null;
			}
		}

		return closed;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		UiUtil.setHelpContextId(newShell, ContextId.PAGE_SETUP_DIALOG);
		newShell.setText(Msg.Common_pageSetup);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Lets the button bar span the full width so the spacer added below can push the standard
		// buttons to the right.
		parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Listener buttonSelectionListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleButtonSelection(event);
			}
		};
		// The factory may return null, in which case that button is simply left out.
		final Button btnPreview = this.buttonFactory.createButton(parent,
			8, UIMsg.PageSetupDlg_printPreview, false);
		if (btnPreview != null) {
			setButtonLayoutData(btnPreview);
			btnPreview.addListener(SWT.Selection, buttonSelectionListener);
		}
		final Button btnPrint = this.buttonFactory.createButton(parent,
			4, Msg.Common_print, false);
		if (btnPrint != null) {
			setButtonLayoutData(btnPrint);
			btnPrint.addListener(SWT.Selection, buttonSelectionListener);
		}
		// The spacer needs its own grid column. makeColumnsEqualWidth is turned off so only the
		// spacer stretches, and the default buttons come after it.
		Label spacerLabel = new Label(parent, SWT.NONE);
		spacerLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout parentLayout = (GridLayout) parent.getLayout();
		parentLayout.numColumns++;
		parentLayout.makeColumnsEqualWidth = false;
		super.createButtonsForButtonBar(parent); // Add buttons
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Both tabs must exist before the saved tab index is applied, and before initialize fills
		// their widgets from the PageSetup.
		final Composite dialogArea = (Composite) super.createDialogArea(parent);

		this.tabFolder = new TabFolder(dialogArea, SWT.NONE);
		this.tabFolder.setLayoutData(
			new GridData(SWT.FILL, SWT.FILL, true, true));
		createPageTabItem(this.tabFolder);
		createHeaderFooterTabItem(this.tabFolder);
		// Restores the tab the user last had open. The selection listener below records each
		// change.
		this.tabFolder
		.setSelection(PrefUtil.getGlobalPrefs().getInt(TAB_SELECTION));
		this.tabFolder.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				PrefUtil.getGlobalPrefs()
					.setValue(TAB_SELECTION, PageSetupDialog.this.tabFolder
					.getSelectionIndex());
			}
		});

		// initialize runs here because the widgets exist only now. The call in open comes before
		// they are created.
		initialize();
		applyDialogFont(dialogArea);
		attachWebHelpToTabs(this.tabFolder, UiUtil.HelpContext.DIALOG,
			"page-setup-margins", "page-setup-header-footer"); //$NON-NLS-1$ //$NON-NLS-2$

		return dialogArea;
	}

	/**
	 * Builds the header/footer tab. Each half has a check button beside a separator, then a
	 * composite whose content handlePropertyChange enables or disables as a whole, holding three
	 * labeled tag entries and a preview.
	 */
	private void createHeaderFooterTabItem(TabFolder parent) {
		Layout layout;
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Flips the stored flag instead of reading the check button. The button's state is then
		// synced back from the PageSetup through handlePropertyChange.
		Listener onHeaderFooter = new Listener() {
			@Override
			public void handleEvent(Event event) {
				PageSetup pageSetup = PageSetupDialog.this.printBoss.getPageSetup();

				if (event.widget == PageSetupDialog.this.btnHeader) {
					pageSetup.setPrintHeader(!pageSetup.getPrintHeader());
				}
				else if (event.widget == PageSetupDialog.this.btnFooter) {
					pageSetup.setPrintFooter(!pageSetup.getPrintFooter());
				}
			}
		};

		layout = new GridLayout();
		((GridLayout) layout).marginHeight = 0;
		((GridLayout) layout).marginWidth = 0;
		((GridLayout) layout).numColumns = 1;
		Composite headerComposite = new Composite(composite, SWT.NONE);
		{
			headerComposite.setLayout(layout);
			headerComposite.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

			layout = new GridLayout();
			((GridLayout) layout).marginHeight = 0;
			((GridLayout) layout).marginWidth = 0;
			((GridLayout) layout).numColumns = 2;
			Composite headerButtonComposite = new Composite(headerComposite, SWT.NONE);
			{
				headerButtonComposite.setLayout(layout);
				headerButtonComposite.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, false));
				this.btnHeader = new Button(headerButtonComposite, SWT.CHECK);
				this.btnHeader
					.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
				this.btnHeader.setSelection(true);
				this.btnHeader.setText(UIMsg.PageSetupDlg_header);
				this.btnHeader.addListener(SWT.Selection, onHeaderFooter);
				Control headerSeparator = new Label(headerButtonComposite, SWT.SEPARATOR
					| SWT.HORIZONTAL);
				{
					headerSeparator.setLayoutData(
						new GridData(SWT.FILL, SWT.CENTER, true, false));
				}
			}

			layout = new GridLayout();
			((GridLayout) layout).marginHeight = 0;
			((GridLayout) layout).marginWidth = 0;
			((GridLayout) layout).numColumns = 1;
			this.cmpHeader = new Composite(headerComposite, SWT.NONE);
			{
				this.cmpHeader.setLayout(layout);
				this.cmpHeader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

				// Three equal columns, left, center and right, with the dialog's horizontal
				// spacing doubled between them.
				layout = new GridLayout();
				((GridLayout) layout).horizontalSpacing =
					2 * convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
				((GridLayout) layout).makeColumnsEqualWidth = true;
				((GridLayout) layout).marginHeight = 0;
				((GridLayout) layout).marginWidth = 0;
				((GridLayout) layout).numColumns = 3;

				Composite cmpHdrCombo = new Composite(this.cmpHeader, SWT.NONE);
				{
					cmpHdrCombo.setLayout(layout);
					cmpHdrCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

					{
						Label label = new Label(cmpHdrCombo, SWT.NONE);
						label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
						label.setText(UIMsg.PageSetupDlg_left);
					}
					{
						Label label = new Label(cmpHdrCombo, SWT.NONE);
						label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
						label.setText(UIMsg.PageSetupDlg_center);
					}
					{
						Label label = new Label(cmpHdrCombo, SWT.NONE);
						label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
						label.setText(UIMsg.PageSetupDlg_right);
					}
					// Writes a header entry into the PageSetup. The hint is stored as null, and
					// any other text is mapped back to a template through the map for that entry's
					// position. The PrefKey set as widget data in createTagEntry picks both the
					// map and the setting name.
					Listener onHeader = new Listener() {
						@Override
						public void handleEvent(Event event) {
							String text = ((TagEntry) event.widget).getText();
							PrefKey prefKey = (PrefKey) event.widget.getData();

							if (text.equals(HDR_FTR_COMBO_HINT)) {
								text = null;
							}
							else {
								text = templateFromText(templates(prefKey), text, text, true);
							}
							String header = ((PrefKey) event.widget.getData()).toString();
							PageSetupDialog.this.printBoss.getPageSetup().setHeader(header, text);
						}
					};
					this.teHdrLeft = createTagEntry(cmpHdrCombo, PrefKey.P_HEADER_LEFT, onHeader);
					this.teHdrCenter = createTagEntry(cmpHdrCombo, PrefKey.P_HEADER_CENTER, onHeader);
					this.teHdrRight = createTagEntry(cmpHdrCombo, PrefKey.P_HEADER_RIGHT, onHeader);
					// Only the three header entries are told about each other as siblings. The
					// footer entries get no siblings.
					List<TagEntry> siblings = Arrays.asList(
						this.teHdrLeft, this.teHdrCenter, this.teHdrRight);
					this.teHdrLeft.setSiblings(siblings);
					this.teHdrCenter.setSiblings(siblings);
					this.teHdrRight.setSiblings(siblings);
				}

				// The preview uses the editor font one point smaller.
				final Font font = JFaceResources.getFont("com.garmedor.ui.editorFont"); //$NON-NLS-1$
				// If the font is missing, fontPreview stays null and the preview gets a null font.
				if (font != null) {
					FontData fontData = font.getFontData()[0];
					this.fontPreview = new Font(composite.getDisplay(), fontData.getName(),
						fontData.getHeight() - 1, fontData.getStyle());
				}
				this.hdrPreview = new HeaderFooterPreview(this.cmpHeader, SWT.NONE, 4);
				{
					this.hdrPreview.setFont(this.fontPreview);
					this.hdrPreview
						.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				}
			}
		}

		layout = new GridLayout();
		((GridLayout) layout).marginHeight = 0;
		((GridLayout) layout).marginWidth = 0;
		((GridLayout) layout).numColumns = 1;
		Composite footerComposite = new Composite(composite, SWT.NONE);
		{
			footerComposite.setLayout(layout);
			footerComposite.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

			layout = new GridLayout();
			((GridLayout) layout).marginHeight = 0;
			((GridLayout) layout).marginWidth = 0;
			((GridLayout) layout).numColumns = 2;
			Composite footerButtonComposite = new Composite(footerComposite, SWT.NONE);
			{
				footerButtonComposite.setLayout(layout);
				footerButtonComposite.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, false));
				this.btnFooter = new Button(footerButtonComposite, SWT.CHECK);
				this.btnFooter
					.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
				this.btnFooter.setSelection(true);
				this.btnFooter.setText(UIMsg.PageSetupDlg_footer);
				this.btnFooter.addListener(SWT.Selection, onHeaderFooter);
				Control footerSeparator = new Label(footerButtonComposite, SWT.SEPARATOR
					| SWT.HORIZONTAL);
				{
					footerSeparator.setLayoutData(
						new GridData(SWT.FILL, SWT.CENTER, true, false));
				}
			}

			layout = new GridLayout();
			((GridLayout) layout).marginHeight = 0;
			((GridLayout) layout).marginWidth = 0;
			((GridLayout) layout).numColumns = 1;
			this.cmpFooter = new Composite(footerComposite, SWT.NONE);
			{
				this.cmpFooter.setLayout(layout);
				this.cmpFooter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

				layout = new GridLayout();
				((GridLayout) layout).horizontalSpacing =
					2 * convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
				((GridLayout) layout).makeColumnsEqualWidth = true;
				((GridLayout) layout).marginHeight = 0;
				((GridLayout) layout).marginWidth = 0;
				((GridLayout) layout).numColumns = 3;
				Composite cmpFtrCombo = new Composite(this.cmpFooter, SWT.NONE);
				{
					cmpFtrCombo.setLayout(layout);
					cmpFtrCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

					{
						Label label = new Label(cmpFtrCombo, SWT.NONE);
						label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
						label.setText(UIMsg.PageSetupDlg_left);
					}
					{
						Label label = new Label(cmpFtrCombo, SWT.NONE);
						label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
						label.setText(UIMsg.PageSetupDlg_center);
					}
					{
						Label label = new Label(cmpFtrCombo, SWT.NONE);
						label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
						label.setText(UIMsg.PageSetupDlg_right);
					}
					// Footer counterpart of onHeader. The hint is stored as an empty string rather
					// than null, and all positions share the single footer map.
					Listener onFooter = new Listener() {
						@Override
						public void handleEvent(Event event) {
							String text = ((TagEntry) event.widget).getText();

							if (text.equals(HDR_FTR_COMBO_HINT)) {
								text = "";
							}
							else {
								text =
									templateFromText(TEMPL_2_TEXT_FTR, text, text, false);
							}
							String footer = ((PrefKey) event.widget.getData()).toString();
							PageSetupDialog.this.printBoss.getPageSetup().setFooter(footer, text);
						}
					};
					this.teFtrLeft = createTagEntry(cmpFtrCombo, PrefKey.P_FOOTER_LEFT, onFooter);
					this.teFtrCenter = createTagEntry(cmpFtrCombo, PrefKey.P_FOOTER_CENTER, onFooter);
					this.teFtrRight = createTagEntry(cmpFtrCombo, PrefKey.P_FOOTER_RIGHT, onFooter);
				}

				// Copies the header preview's font, so the header preview must be created first.
				this.ftrPreview = new HeaderFooterPreview(this.cmpFooter, SWT.NONE, 2);
				{
					this.ftrPreview.setFont(this.hdrPreview.getFont());
					this.ftrPreview
						.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				}
			}
		}

		TabItem tabItem = new TabItem(parent, SWT.NONE);
		tabItem.setControl(composite);
		tabItem.setText(UIMsg.PageSetupDlg_headerFooter);
	}

	/**
	 * Builds the page tab on a four-column grid: orientation takes one column, the page preview
	 * two, and margins one. Every control sends its events to handlePageTabItemEvent.
	 */
	private void createPageTabItem(TabFolder parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(4, true));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Listener onSelect = new Listener() {
			@Override
			public void handleEvent(Event event) {
				handlePageTabItemEvent(event);
			}
		};
		Group orientationGroup = new Group(composite, SWT.NONE);
		{
			orientationGroup.setLayout(new GridLayout(1, false));
			orientationGroup.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
			orientationGroup.setText(UIMsg.PageSetupDlg_orientation);
			this.btnPortrait = new Button(orientationGroup, SWT.RADIO);
			{
				this.btnPortrait.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, false));
				this.btnPortrait.setText(UIMsg.PageSetupDlg_portrait);
				this.btnPortrait.addListener(SWT.Selection, onSelect);
			}
			this.btnLandscape = new Button(orientationGroup, SWT.RADIO);
			{
				this.btnLandscape.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, false));
				this.btnLandscape.setText(UIMsg.PageSetupDlg_landscape);
				this.btnLandscape.addListener(SWT.Selection, onSelect);
			}
		}

		GridData previewGroupLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		previewGroupLayout.horizontalSpan = 2;
		Group previewGroup = new Group(composite, SWT.NONE);
		{
			previewGroup.setLayout(new GridLayout(1, false));
			previewGroup.setLayoutData(previewGroupLayout);
			previewGroup.setText(UIMsg.PageSetupDlg_preview);
			this.miniPreview = new PageMiniPreview(previewGroup, SWT.NONE);
			{
				this.miniPreview.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, true));
			}
		}
		Group marginGroup = new Group(composite, SWT.NONE);
		{
			marginGroup.setLayout(new GridLayout(1, false));
			marginGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			marginGroup.setText(UIMsg.PageSetupDlg_margins);
			Composite marginComposite = new Composite(marginGroup, SWT.NONE);
			{
				marginComposite.setLayout(new GridLayout(2, false));
				marginComposite.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, false, false));
				{
					Label leftLabel = new Label(marginComposite, SWT.NONE);
					// Each spinner carries its margin's PrefKey name as widget data.
					// handlePageTabItemEvent passes that name to PageSetup.setMargin.
					this.spnLeft = new Spinner(marginComposite, SWT.BORDER);
					initializeMarginWidget(leftLabel, UIMsg.PageSetupDlg_left,
						this.spnLeft, PrefKey.P_MARGIN_LEFT.toString(), onSelect);
				}
				{
					Label rightLabel = new Label(marginComposite, SWT.NONE);
					this.spnRight = new Spinner(marginComposite, SWT.BORDER);
					initializeMarginWidget(rightLabel, UIMsg.PageSetupDlg_right,
						this.spnRight, PrefKey.P_MARGIN_RIGHT.toString(), onSelect);
				}
				{
					Label topLabel = new Label(marginComposite, SWT.NONE);
					this.spnTop = new Spinner(marginComposite, SWT.BORDER);
					initializeMarginWidget(topLabel, UIMsg.PageSetupDlg_top, this.spnTop,
						PrefKey.P_MARGIN_TOP.toString(), onSelect);
				}
				{
					Label bottomLabel = new Label(marginComposite, SWT.NONE);
					this.spnBottom = new Spinner(marginComposite, SWT.BORDER);
					initializeMarginWidget(bottomLabel, UIMsg.PageSetupDlg_bottom,
						this.spnBottom, PrefKey.P_MARGIN_BOTTOM.toString(), onSelect);
				}
			}
			Composite marginUnitComposite = new Composite(marginGroup, SWT.NONE);
			{
				marginUnitComposite.setLayout(new GridLayout(1, false));
				marginUnitComposite.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, false, false));
				this.btnUnitInch = new Button(marginUnitComposite, SWT.RADIO);
				{
					this.btnUnitInch.setLayoutData(
						new GridData(SWT.FILL, SWT.FILL, true, false));
					// This initial choice is only a placeholder. initialize sets both unit buttons
					// from the PageSetup.
					this.btnUnitInch.setSelection(true);
					this.btnUnitInch.setText(UIMsg.PageSetupDlg_inches);
					this.btnUnitInch.addListener(SWT.Selection, onSelect);
				}
				this.btnUnitCm = new Button(marginUnitComposite, SWT.RADIO);
				{
					this.btnUnitCm.setLayoutData(
						new GridData(SWT.FILL, SWT.FILL, true, false));
					this.btnUnitCm.setText(UIMsg.PageSetupDlg_centimeters);
					this.btnUnitCm.addListener(SWT.Selection, onSelect);
				}
			}
		}

		TabItem tabItem = new TabItem(parent, SWT.NONE);
		tabItem.setControl(composite);
		tabItem.setText(Msg.Common_page);
	}

	/**
	 * The PrefKey stored as widget data is read back by the Modify listener and decides whether
	 * the entry gets header or footer tags and templates. Each Modify event writes to the
	 * PageSetup immediately.
	 */
	private TagEntry createTagEntry(Composite cmpHdrCombo, PrefKey key, Listener onHeader) {
		final boolean header = isHeaderKey(key);
		TagEntry combo = new TagEntry(cmpHdrCombo, SWT.BORDER, header);
		combo.setData(key);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		List<String> tags = header ? TAGS_HDR : TAGS_FTR;
		combo.setTags(tags);
		Collection<String> templs = templates(key).values();
		combo.setTemplates(templs);
		combo.addListener(SWT.Modify, onHeader);
		combo.addFocusListener(this.onFocus);
		return combo;
	}

	/**
	 * Converts the spinner's integer selection to a float by dividing by 10 raised to the
	 * spinner's digits. Example: 2 digits and a selection of 125 give 125 / 100 = 1.25.
	 */
	private float getSelection(Spinner spinner) {
		int divide = 1;

		for (int digitIx = spinner.getDigits() - 1; digitIx >= 0; digitIx--) {
			divide *= 10;
		}

		return spinner.getSelection() / ((float) divide);
	}

	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}

	/**
	 * Fires the OK button's selection listeners first, so the dialog's OK handling runs before the
	 * print or preview action. A missing or disabled action is skipped.
	 */
	protected void handleButtonSelection(Event event) {
		Button button = (Button) event.widget;
		IAction action = this.buttonFactory.getButtonAction(button);
		Button btnOk = getButton(IDialogConstants.OK_ID);

		if (btnOk != null) {
			btnOk.notifyListeners(SWT.Selection, null);
		}
		if ((action != null) && action.isEnabled()) {
			action.run();
		}
	}

	/**
	 * Applies a page-tab edit to the PageSetup. Events from disposed widgets are ignored. A radio
	 * group sends selection events to the button losing selection as well, so a change is applied
	 * only when the button that sent the event is now selected.
	 */
	private void handlePageTabItemEvent(Event event) {
		Widget widget = event.widget;

		if ((widget != null) && !widget.isDisposed()) {
			PageSetup pageSetup = this.printBoss.getPageSetup();

			if ((widget == this.btnLandscape) || (widget == this.btnPortrait)) {
				Button btn = (Button) widget;

				if (btn.getSelection()) {
					// Orientation is taken from the landscape button's state, whichever radio
					// button sent the event.
					pageSetup.setOrientation(this.btnLandscape.getSelection() ?
						PrinterData.LANDSCAPE : PrinterData.PORTRAIT);
				}
			}
			else if ((widget == this.spnBottom) || (widget == this.spnLeft) ||
				(widget == this.spnRight) || (widget == this.spnTop)) {
				Spinner spinner = (Spinner) widget;
				// The margin is stored in whichever unit is currently selected, with no
				// conversion.
				pageSetup.setMargin((String) spinner.getData(), getSelection(spinner));
			}
			else if ((widget == this.btnUnitCm) || (widget == this.btnUnitInch)) {
				Button button = (Button) event.widget;
				if (button.getSelection()) {
					pageSetup.setMarginUnits(button == this.btnUnitCm ?
						MarginUnit.CENTIMETER : MarginUnit.INCH);
				}
			}
		}
	}

	/**
	 * Copies PageSetup values into the matching widgets. A null key refreshes everything, as
	 * initialize does, and any other key refreshes only its own widget. Each widget is checked for
	 * null and disposal because this can run when the dialog has no live widgets.
	 */
	private void handlePropertyChange(String key) {
		final Shell shell = getShell();

		if ((shell != null) && !shell.isDisposed()) {
			PageSetup pgSetup = this.printBoss.getPageSetup();

			if ((key == null) ||
				(key.equals(PrefKey.P_ORIENTATION.toString()))) {
				boolean landscape = (PrinterData.LANDSCAPE == pgSetup
					.getOrientation());
				if ((this.btnPortrait != null) && !this.btnPortrait.isDisposed()) {
					this.btnPortrait.setSelection(!landscape);
				}
				if ((this.btnLandscape != null) && !this.btnLandscape.isDisposed()) {
					this.btnLandscape.setSelection(landscape);
				}
			}
			if ((key == null) || key.equals(PrefKey.P_MARGIN_TOP.toString())) {
				setSelection(this.spnTop, pgSetup.getMarginTop());
			}
			if ((key == null) || key.equals(PrefKey.P_MARGIN_LEFT.toString())) {
				setSelection(this.spnLeft, pgSetup.getMarginLeft());
			}
			if ((key == null) || key.equals(PrefKey.P_MARGIN_BOTTOM.toString())) {
				setSelection(this.spnBottom, pgSetup.getMarginBottom());
			}
			if ((key == null) || key.equals(PrefKey.P_MARGIN_RIGHT.toString())) {
				setSelection(this.spnRight, pgSetup.getMarginRight());
			}
			if ((key == null) || key.equals(PrefKey.P_MARGIN_UNIT.toString())) {
				boolean cmSelected = (pgSetup.getMarginUnits() == MarginUnit.CENTIMETER);
				if ((this.btnUnitInch != null) && !this.btnUnitInch.isDisposed()) {
					this.btnUnitInch.setSelection(!cmSelected);
				}
				if ((this.btnUnitCm != null) && !this.btnUnitCm.isDisposed()) {
					this.btnUnitCm.setSelection(cmSelected);
				}
			}
			if ((key == null) || key.equals(PrefKey.P_PRINT_HEADER.toString())) {
				boolean showHeader = pgSetup.getPrintHeader();
				if ((this.btnHeader != null) && !this.btnHeader.isDisposed()) {
					this.btnHeader.setSelection(showHeader);
				}
				// Disables the whole header editing area, entries and preview included, while the
				// header is not printed. The footer block below does the same for the footer.
				setEnabled(this.cmpHeader, showHeader);
			}
			if ((key == null) || key.equals(PrefKey.P_PRINT_FOOTER.toString())) {
				boolean printFooter = pgSetup.getPrintFooter();
				if ((this.btnFooter != null) && !this.btnFooter.isDisposed()) {
					this.btnFooter.setSelection(printFooter);
				}
				setEnabled(this.cmpFooter, printFooter);
			}
			if ((key == null) || key.equals(PrefKey.P_HEADER_LEFT.toString())) {
				setText(this.teHdrLeft, pgSetup.getHeaderLeft(), true);
			}
			if ((key == null) || key.equals(PrefKey.P_HEADER_CENTER.toString())) {
				setText(this.teHdrCenter, pgSetup.getHeaderCenter(), true);
			}
			if ((key == null) || key.equals(PrefKey.P_HEADER_RIGHT.toString())) {
				setText(this.teHdrRight, pgSetup.getHeaderRight(), true);
			}
			if ((key == null) || key.equals(PrefKey.P_FOOTER_LEFT.toString())) {
				setText(this.teFtrLeft, pgSetup.getFooterLeft(), false);
			}
			if ((key == null) || key.equals(PrefKey.P_FOOTER_CENTER.toString())) {
				setText(this.teFtrCenter, pgSetup.getFooterCenter(), false);
			}
			if ((key == null) || key.equals(PrefKey.P_FOOTER_RIGHT.toString())) {
				setText(this.teFtrRight, pgSetup.getFooterRight(), false);
			}
		}
	}

	/**
	 * Connects the three previews to the PageSetup and fills every widget from it. The null and
	 * disposed checks here and in handlePropertyChange make it harmless to call before the widgets
	 * exist.
	 */
	private void initialize() {
		PageSetup pageSetup = this.printBoss.getPageSetup();

		if ((this.miniPreview != null) && !this.miniPreview.isDisposed()) {
			this.miniPreview.setPageSetup(pageSetup);
		}
		if ((this.hdrPreview != null) && !this.hdrPreview.isDisposed()) {
			this.hdrPreview.setPageSetup(pageSetup);
		}
		if ((this.ftrPreview != null) && !this.ftrPreview.isDisposed()) {
			this.ftrPreview.setPageSetup(pageSetup);
		}
		handlePropertyChange(null);
	}

	/**
	 * The digits are set before the maximum, so the maximum of 1000 means 10.00. The data string
	 * is the margin's name for PageSetup.setMargin.
	 */
	private void initializeMarginWidget(final Label label, final String text,
		final Spinner spinner, String data, Listener onSelect) {
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		label.setText(text);
		spinner.setData(data);
		spinner.setDigits(SPINNER_DIGITS);
		spinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		spinner.setMaximum(SPINNER_MAXIMUM);
		spinner.addListener(SWT.Selection, onSelect);
	}

	/**
	 * Any key other than the six header and footer keys fails the assertion when assertions are
	 * enabled, and otherwise counts as a footer.
	 */
	private boolean isHeaderKey(PrefKey key) {
		if ((key == PrefKey.P_HEADER_LEFT) || (key == PrefKey.P_HEADER_CENTER) ||
			(key == PrefKey.P_HEADER_RIGHT)) {
			return true;
		}
		else if ((key == PrefKey.P_FOOTER_LEFT) || (key == PrefKey.P_FOOTER_CENTER) ||
			(key == PrefKey.P_FOOTER_RIGHT)) {
			return false;
		}
		else {
			assert false;
			return false;
		}
	}

	@Override
	public int open() {
		// initialize is called before super.open creates the widgets, so on the first opening it
		// changes nothing visible.
		setShellStyle(getShellStyle());
		initialize();

		return super.open();
	}

	/**
	 * Recurses so every descendant control gets the same enabled state as the given control. Null
	 * or disposed children are skipped.
	 */
	private void setEnabled(Control control, boolean enabled) {
		if ((control != null) && !control.isDisposed()) {
			control.setEnabled(enabled);

			if (control instanceof Composite) {
				Control[] children = ((Composite) control).getChildren();

				for (int i = children.length - 1; i >= 0; i--) {
					Control child = children[i];

					if ((child != null) && !child.isDisposed()) {
						setEnabled(child, enabled);
					}
				}
			}
		}
	}

	/**
	 * Inverse of getSelection: the value is multiplied by 10 once per digit. Example: 1.25 with 2
	 * digits becomes 125. Rounding instead of truncating keeps float error from dropping a value
	 * by one step.
	 */
	private void setSelection(Spinner spinner, float value) {
		if ((spinner != null) && !spinner.isDisposed()) {
			for (int digitIx = spinner.getDigits() - 1; digitIx >= 0; digitIx--) {
				value *= 10f;
			}
			spinner.setSelection(Math.round(value));
		}
	}

	/**
	 * Shows a stored template as display text, or the text itself if it is not a known template.
	 * An empty value shows the hint unless the entry has focus, so the hint never appears under
	 * the cursor. The text is set only when it differs from what the entry already shows, which
	 * leaves text being edited alone.
	 */
	private void setText(TagEntry combo, String text, boolean header) {
		if ((combo != null) && !combo.isDisposed()) {
			text = textFromTemplate(text, text, header);

			if (StringUtil.isEmpty(text) && !combo.isFocusControl()) {
				text = HDR_FTR_COMBO_HINT;
			}

			if (!ObjectUtil.areEqual(text, combo.getText())) {
				combo.setText(StringUtil.makeSafe(text));
			}
		}
	}
}
