package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.ScriptBoss;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.internal.TagReportConfig.Format;
import com.garmedor.internal.reports.FolderHtmlReporter;
import com.garmedor.internal.reports.JsonReporter;
import com.garmedor.internal.reports.Linked;
import com.garmedor.internal.reports.Reporter;
import com.garmedor.internal.reports.TextHtmlReporter;
import com.garmedor.internal.reports.XmlReporter;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.StatusLineProgressMonitor;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.FileDialogEx;
import com.norvabex.io.TextEncoding;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * <code>ReportAction</code> is an action which creates to a file a report from
 * a given DeltaDoc that uses tags to cover each line of content in it.
 */
public class ReportAction extends LicensedAction implements IUpdate {

	private static final Logger LOG = LoggerFactory.getLogger(ReportAction.class);

	// Whether to place the report options on tab pages.
	private static final boolean USE_TABS = false;

	private DeltaView dView; // ReportAction is DeltaView specific
	private final Format format;
    private Linked linked;
	private IPreferenceStore prefs;
	private Thread thread;

	/**
	 * Default constructor.
	 *
	 * @param bundle The resource bundle where find icons, etc.
	 * @param format See {@link Format}.
	 * @param dView  DeltaDoc view.
	 */
	public ReportAction(ResourceBundle bundle, Format format, DeltaView dView) {
		// Resource keys for label, tooltip, description and icons are looked up under the
		// "ReportAction." prefix, for example "ReportAction.label".
		super(GarmeDorPlugin.getPluginId(), bundle, "ReportAction.", Action.AS_PUSH_BUTTON);

		// Only HTML, JSON and XML are accepted. Each gets its own id and command id so the three
		// instances can be bound separately; any other format is rejected here, before any field
		// is set.
		switch (format) {
		case HTML:
			setId("createReportHtml");
			setActionDefinitionId("com.garmedor.ui.file.createReportHtml");
			break;
		case JSON:
			setId("createReportJson");
			setActionDefinitionId("com.garmedor.ui.file.createReportJson");
			break;
		case XML:
			setId("createReportXml");
			setActionDefinitionId("com.garmedor.ui.file.createReportXml");
			break;
		default:
			throw new IllegalArgumentException("format");
		}

		// Other initialization.
		this.dView = dView;
		this.format = format;
		// Starts from the stored linking choice; the dialog combo or a report() argument may
		// replace it later.
		linked = Linked.fromPrefs();
	}

	/**
	 * <p>Creates the {@link Linked} option widgets in front of the standard
	 * dialog controls. Nothing is created unless a folder is compared.</p>
	 *
	 * @param dlgArea  Dialog area.
	 * @param hSpacing Horizontal spacing of the grid layout.
	 * @param posX     X position of the combo column, or -1 to compute it
	 *                 from the label.
	 * @param folder   Is either compared object a folder?
	 * @return X position of the combo column.
	 */
	private int createDialogArea(Composite dlgArea, int hSpacing, int posX, boolean folder) {

		// Linking only applies to folder comparisons, so for text nothing is created and posX
		// comes back unchanged.
		if (!folder)
			return posX;

		// When posX is -1 this is negative, so no width hint is set and the label takes its
		// natural width.
		final int colAWidth = posX - hSpacing; // Width of the label column

		// 1st column
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.CENTER;
		if (colAWidth > 0)
			gd.widthHint = colAWidth;

		final Label lblLinked = new Label(dlgArea, SWT.NONE);
		lblLinked.setLayoutData(gd);
		lblLinked.setText(UIMsg.ReportAction_linkedLabel);

		// 2nd column
		if (-1 == posX)
			posX = lblLinked.getLocation().x +
					lblLinked.computeSize(-1, -1).x +
					hSpacing;

		final Combo cbLinked = new Combo(dlgArea, SWT.READ_ONLY);
		cbLinked.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		fillLinkedCombo(cbLinked);
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				Combo combo = (Combo)event.widget;
				linked = Linked.fromInt(combo.getSelectionIndex());
				linked.toPrefs();
			}
		};
		cbLinked.addListener(SWT.Selection, listener);
		// Selecting and then firing Selection runs the listener once, so the stored preference is
		// written even if the user never touches the combo.
		cbLinked.select(linked.toInt());
		cbLinked.notifyListeners(SWT.Selection, null);

		return posX;
	}

	/**
	 * Creates the file dialog appropiate for the report.
	 *
	 * @param dModels IDeltaModels from a given IDeltaDoc.
     * @return File dialog.
	 */
	private FileDialogEx createFileDialog(List<IDeltaModel> dModels) {
		// A one-element array lets the anonymous dialog subclass read a value that the loop below
		// assigns.
		final boolean[] folder = new boolean[1];

		// See if either compared object is a folder.
		for (IDeltaModel dModel : dModels) {
			IDeltaDoc doc = dModel.deltaDoc();
			// Preferences come from the first model's document and are fetched only once per
			// action.
			if (prefs == null)
				prefs = doc.preferences();
			// Only side 0's document type decides whether this counts as a folder report.
			if (doc.docType(0) == DocType.FOLDER) {
				folder[0] = true; // Same results for FileDialogEx callback
				break;
			}
		}

		FileDialogEx dlg = new FileDialogEx(UiUtil.getActiveWindowShell(), SWT.SAVE, prefs) {

			protected void configureButton(int id, Button btn) {
				super.configureButton(id, btn);

				switch (id) {
				case IDialogConstants.OK_ID:
					btn.setText(UIMsg.ReportAction_okButton_label);
					break;
				}
			}

			protected Control createDialogArea(Composite parent, int style, Object rawPos) {

				// Find control positions.
				int cbPosX;
				// rawPos is expected to be an int[] whose index 1 holds the combo column X; null
				// means it is still unknown (-1).
				if (rawPos != null) {
					int[] ctrlPos = (int[])rawPos;
                    cbPosX = ctrlPos[1];
				} else
					cbPosX = -1;

				SashForm pgHtml = null;
				TabFolder tabFolder = null;
				TabItem tabHtml = null;

				// Common for all controls.
				GridLayout layout = new GridLayout();
				layout.marginHeight = 0;
				layout.marginWidth = 0;
				layout.numColumns = 2;

				// Container for all controls.
				Composite cmp = new Composite(parent, style);
				cmp.setLayout(layout);

				// Pages' controls.
				cbPosX = ReportAction.this.createDialogArea(cmp, layout.horizontalSpacing, cbPosX, folder[0]);
				Control dlgArea = super.createDialogArea(cmp, style,
						new int[] {layout.verticalSpacing, cbPosX});

				if (dlgArea != null) {
					GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
					// The base dialog area spans both grid columns, below the linking row.
					gd.horizontalSpan = layout.numColumns;
					dlgArea.setLayoutData(gd);
				}

				return cmp;
			}
		};

		// A folder comparison gives an "F" prefix and text gives "T", followed by "Report." and
		// the format's string form.
		String strPath = (folder[0] ? "F" : "T") + "Report." + format.toString();
		if (LOG.isInfoEnabled())
			LOG.info("Use filePath: '" + strPath + "' extension='html'");
		dlg.setFilePath(strPath);
		dlg.setShowLineEnding(false);
		dlg.setShowOpenInBrowser(true);

		// Other dialog customization.
		dlg.setTitle(UIMsg.ReportAction_dialogTitle);
		dlg.setFilterExtensions(new String[] { format.toString(), Msg.Common_allFiles_extension });
		dlg.setFilterNames(new String[] { format == Format.HTML ? UIMsg.CompareSummaryDlg_htmlFiles_name : format.toString(), Msg.Common_allFiles_name });

		dlg.setUseStandaloneExtensionDialog(true);

		return dlg;
	}

	@Override
	public void dispose() {
		dView = null;
	}

    /**
     * Fills the combo with linking options.
     *
     * @param combo Combo reference.
     */
	private void fillLinkedCombo(Combo combo) {

		// The combo index matches the Linked.fromInt index, so getSelectionIndex() maps straight
		// back to a Linked value.
		int linkedCount = Linked.values().length;
		for (int linkedIx = 0; linkedIx < linkedCount; linkedIx++)
			combo.add(Linked.fromInt(linkedIx).toString());
		combo.select(linked.toInt());
	}

    /**
     * Creates the actual report.
     *
     * @param filename Report file name.
     */
    public void report(String filename, TextEncoding encoding, String lineEnding, Linked linked) {

	    if (LOG.isInfoEnabled())
	        LOG.info("filename: '" + filename + "', encoding: " + encoding + ", lineEnding: '" + lineEnding +
                    "', linked: " + linked);

        // A null argument falls back to the stored preference.
        this.linked    = linked != null ? linked : Linked.fromPrefs();
	    // A null encoding falls back to UTF-8.
	    final String charset = encoding != null ? encoding.charset() : "UTF-8";

		IDeltaDoc doc = dView.getInput();
		if (prefs == null) {
			prefs = dView.getInput().preferences();
		}

		List<IDeltaModel> models = doc.diffModels();
		// With no diff models, no progress monitor or thread is created.
		if (models.isEmpty())
			return;

		// The progress monitor is created in the UI thread.
		final IProgressMonitor pm = UiExecutor.instance().call(() ->
							StatusLineProgressMonitor.createInstance(dView));

		Set<Role> roles = Relation.roles(doc.isThreeWay());
		TagReportConfig config = new TagReportConfig(doc.docType(0),
				format,
				roles,
				this.linked,
				charset,
				prefs.getBoolean(PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString()),
				pm);

		// Carries a failure from the try block to the finally block, where it is reported.
		final Throwable[] ex = new Throwable[1];
		// The field stays non-null while the report runs, which keeps update() from enabling the
		// action. report() returns before the file is written.
		thread = new Thread() {
			public void run() {
				try {

					long startTime = LOG.isInfoEnabled()? System.nanoTime() : 0;
					pm.beginTask(UIMsg.ReportAction_performingTotalWork, IProgressMonitor.UNKNOWN);
					final Reporter reporter;
					switch (format) {
					case HTML:
						// HTML supports only folder (archives are compared as folders) and text
						// documents. Any other type throws, and the throw is handled like any report
						// failure.
						switch (config.docType) {
						case ARCHIVE:
						case FOLDER:
							reporter = new FolderHtmlReporter(config, models, filename, true);
							break;
						case TEXT:
                            reporter = new TextHtmlReporter(config, models, filename);
							break;
						default:
							throw new IllegalArgumentException("config.docType");
						}
						break;
					case JSON:
						reporter = new JsonReporter(config, models, filename);
						break;
					case XML:
						reporter = new XmlReporter(config, models, filename);
						break;
					default:
						throw new IllegalStateException(); // Shouldn't reach
					}

					// This is fired only after a reporter was built, so a failed construction
					// still fires REPORT_ENDED but never REPORT_STARTED.
					App.instance().scriptBoss().fireEvent(ScriptBoss.Event.REPORT_STARTED,
							null,
							dView.getInput());

					reporter.generateReport();

					if (LOG.isInfoEnabled())
						LOG.info("Report finished for " + (System.nanoTime() - startTime) / 1000000.0 + " ms");
				} catch (Throwable t) {
					ex[0] = t;
				} finally {
					// REPORT_ENDED is fired on both success and failure.
					App.instance().scriptBoss().fireEvent(ScriptBoss.Event.REPORT_ENDED,
							null,
							dView.getInput());

					// Cleared before the user is notified, and update() queued on the UI thread to
					// enable the action again.
					thread = null;
					UiExecutor.instance().asyncExec(null, ReportAction.this::update);
					if (pm != null) {
						pm.done();
					}

					if (ex[0] != null) {
						String errMsg = "Couldn't create a report: {0}";
						errMsg = NLS.bind(errMsg, ex[0].getLocalizedMessage());
						UiUtil.showError(errMsg, ex[0]);
						LOG.warn(errMsg, ex[0]);
					} else {
						// The browser opens only after a successful report, and only if the
						// preference asks for it.
						if (prefs.getBoolean(PrefKey.C_OPEN_REPORT_IN_BROWSER.toString()))
							Program.launch(filename);
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs the action, creating the actual report.
	 */
	@Override
	public void run() {

		// With nothing compared, the file dialog is not shown.
		List<IDeltaModel> dModels = dView.getInput().diffModels();
		if (dModels.isEmpty())
			return;

		final FileDialogEx dlgOpen = createFileDialog(dModels);
		String filename = dlgOpen.open();
		// A null filename means the dialog was cancelled.
		if (filename == null)
			return;

		TextEncoding encoding = dlgOpen.getSelectedEncoding(true);
		String lineEnding     = dlgOpen.getSelectedLineEnding();

		// Do the actual report.
        report(filename, encoding, lineEnding, null);
	}

	@Override
	public void update() {
		// Disabled while a report thread is running.
		setEnabled(thread == null);
	}
}
