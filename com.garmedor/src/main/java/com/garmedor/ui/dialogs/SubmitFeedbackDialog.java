/*
 * A feedback dialog collects the user's name, e-mail and comment, an optional system-information
 * section, and a checkable list of attachment files. When its area is built, the table gets the
 * log files and a copy of the application state; the state is saved first, then copied into a
 * temporary directory by FeedbackStateFile. Every button reports to one Handler, which picks the
 * action from a command string stored on the button. Attach adds chosen files, and Preview shows
 * the composed message plus the contents of the checked log and state files. okPressed copies the
 * fields and message so callers can read them through the getters after the dialog closes.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.AddonInfo;
import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.ProductVersion;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.ui.CheckboxTable;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.Distribution;
import com.norvabex.StringUtil;
import com.norvabex.eclipse.util.SizeFormatter;
import com.norvabex.io.FileUtil;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.io.StreamUtil;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.ui.OSFileDialog;
import com.norvabex.util.Const;
import com.norvabex.util.logging.LogUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class SubmitFeedbackDialog extends UserInfoDialog {
	/**
	 * Table row that pairs a file with where it came from; the row's second label is the path
	 * string, or null when there is no path. The type decides whether the file's content goes into
	 * the combined preview.
	 */
	private static final class AttachItem extends CheckboxTable.Item {
		enum Type {
			LogFile, StateFile, Custom;

			/**
			 * Only files the user picked (Custom) are left out of the combined preview; log and
			 * state files are read into it.
			 */
			boolean includeInPreview() {
				return this != Custom;
			}
		}

		private AttachItem(Type type, String name, File path) {
			super(name, path!=null? path.toString() : null);

			// The type is required because getCheckedFiles calls includeInPreview on it; the path
			// may be null.
			if (type == null) {
				throw new NullPointerException("type");
			}

			this.path = path;
			this.type = type;
		}

		private final File path;
		private final Type type;
	}

	private static final String DNL = Const.LINE_ENDING + Const.LINE_ENDING;
	private static final Logger LOG = LoggerFactory.getLogger(SubmitFeedbackDialog.class);
	private static final String NL = Const.LINE_ENDING;
	/**
	 * Section header made of three line endings, a starred title and two more line endings;
	 * NLS.bind fills {0} with the section name or the file.
	 */
	private static final String SEC_TITLE = DNL + NL + "***** {0} *****" + DNL;
	private static final String PREFIX = "SubmitFeedbackDialog.";

	/**
	 * Key under which addButton stores each button's command, read back by Handler to choose the
	 * action.
	 */
	private static final String KEY_CMD = "com.garmedor.cmd";

	private static final String CMD_SYSTEM_INFO = "SystemInfo";
	private static final String CMD_ATTACH_FILES = "AttachFiles";
	private static final String CMD_PREVIEW = "Preview";

	/**
	 * Lower-case extensions whose files are previewed as text when no thumbnail is available.
	 */
	private static final Set<String> LIST_TEXT_EXT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"txt", "log", "properties", "css", "java", "js", "log", "mf", "jsp",
		"dws")));

	/**
	 * Character budget for previews: the combined preview splits it evenly among the included
	 * files, and a single-file preview gets all of it.
	 */
	private static final int MAX_PREVIEW_CHARS = 256000;
	/**
	 * Width hint, in average characters, for the wrapping description and confirmation labels.
	 */
	private static int textLength = 30;

	public SubmitFeedbackDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public boolean close() {
		boolean retVal = super.close();

		// The color is released only after the dialog itself has closed, and the field is cleared
		// so a second close does nothing more.
		if (clrRequired != null && !clrRequired.isDisposed()) {
			clrRequired.dispose();
			clrRequired = null;
		}

		return retVal;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(UIMsg.SubmitFeedbackAction_toolTip);
		setHelpAvailable(false);
	}

	/**
	 * Builds plain text: name, e-mail and comment, each followed by a blank line, then the
	 * version, product and build lines, then the runtime and system-property sections when the
	 * checkbox is set. For the preview it also appends the content of each checked log and state
	 * file; the submitted message leaves files out because they are sent as attachments.
	 */
	private String constructSubmitMessage(boolean forPreview) {
		StringBuilder sb = new StringBuilder();
		sb.append(txtName.getText()).append(DNL);
		sb.append(txtEmail.getText()).append(DNL);
		sb.append(txtComment.getText()).append(DNL);

		sb.append(NLS.bind("App version: {0}", ProductVersion.diagnosticVersion())).append(NL);
		sb.append("Product: " + ProductVersion.displayName() + " (edition " +
			AddonInfoUtil.addonInfo().edition().constName() + "; "
			+ Distribution.describe() + ")").append(NL);

		// No line ending follows; the next section title or file header starts with its own line
		// endings.
		sb.append("MAS build: ").append("No");

		if (chbSysInfo.getSelection()) {
			sb.append(getRuntimeInfo());
			sb.append(getSystemProperties());
		}

		if (!forPreview) {
			return sb.toString();
		}

		Set<File> files = table.getCheckedFiles(true);
		// With no included files, the preview holds only the text sections.
		if (files.size() > 0) {
			// Example: with two included files the budget is 256000 / 2 = 128000 characters each;
			// integer division drops any remainder.
			int maxCharCount = MAX_PREVIEW_CHARS / files.size();

			for (File file : files) {
				appendFileContent(sb, file, maxCharCount);
			}
		}

		return sb.toString();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The superclass creates the OK button, so relabelling it as Submit must come after the
		// super call.
		getButton(OK).setText(getString("Submit.label"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dlgArea = (Composite)super.createDialogArea(parent);
		// The handler must exist before addButton registers it on the buttons below.
		handler = new Handler();
		setTitle(getString("title"));
		setMessage(getString("message"));
		charWidth = UiUtil.getAverageCharWidth(dlgArea);

		// Personal info description
		Label label = new Label(dlgArea, SWT.WRAP);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.horizontalSpan = 2;
		// The width comes from the font; for example, an average character width of 7.0 pixels
		// times 30 gives a 210-pixel hint.
		gridData.widthHint = (int)Math.round(charWidth*textLength);
		label.setLayoutData(gridData);
		label.setText(getString("Personal.description"));

		// Name
		txtName = createTextControl(dlgArea, AddonInfo.Param.NAME, SWT.FILL);

		// E-mail
		txtEmail = createTextControl(dlgArea, AddonInfo.Param.EMAIL, SWT.FILL);

		// Comment
		textHeight = 5;
		txtComment = createTextControl(dlgArea, getString("Comment.label"), "",
			null, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP, null);

		// Separator
		Composite separator = DialogUtil.insertLabelSeparator(dlgArea,
			getString("FileList.label"));
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		separator.setLayoutData(gridData);

		// Buttons for checkboxes
		Composite cmpButtons = new Composite(dlgArea, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Three columns place the system-info checkbox, the attach button and the preview button
		// in one row.
		layout.numColumns = 3;
		layout.marginWidth = 0;
		layout.marginLeft = 5;
		cmpButtons.setLayout(layout);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 3;
		cmpButtons.setLayoutData(gridData);

		// Checkbox for systems information
		chbSysInfo = addButton(cmpButtons, CMD_SYSTEM_INFO,
			SWT.CHECK, SWT.LEFT | SWT.FILL);
		// System information is included by default.
		chbSysInfo.setSelection(true);

		// Button to add files
		addButton(cmpButtons, CMD_ATTACH_FILES, SWT.PUSH, SWT.LEFT);

		// Button to preview all of them
		addButton(cmpButtons, CMD_PREVIEW, SWT.PUSH, SWT.RIGHT);

		table = new FilesTable(dlgArea);
		table.addFiles(AttachItem.Type.LogFile, LogUtil.getLogFiles());
		IStateBoss stateBoss = App.instance().stateBoss();
		// The state is written to its file before the copy is made, so the attached copy reflects
		// the current state.
		stateBoss.saveState(stateBoss.stateFile(), true);
		File stateFile = stateFileForFeedback(stateBoss.stateFile());
		// If the copy failed, no state row is added and the dialog still opens.
		if (stateFile != null) {
			table.addFile(AttachItem.Type.StateFile, stateFile);
		}

		table.packTable();

		// Confirm
		label = new Label(dlgArea, SWT.WRAP);
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.horizontalSpan = 3;
		gridData.widthHint = (int)(Math.round(charWidth*textLength));
		label.setLayoutData(gridData);
		label.setText(getString("Confirm.label"));

		return dlgArea;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Copies the state file into a new temporary directory with
	 * FeedbackStateFile.copyWithoutTrustedPaths. Both the directory and the copy are marked for
	 * deletion at JVM exit. Because deleteOnExit deletes in reverse order of registration, the
	 * copy goes first and the directory is then empty and can be removed. On IOException it logs a
	 * warning and returns null.
	 */
	private static File stateFileForFeedback(File stateFile) {
		try {
			Path dir = Files.createTempDirectory("dw-feedback-");
			dir.toFile().deleteOnExit();
			File copy = FeedbackStateFile.copyWithoutTrustedPaths(stateFile, dir);
			copy.deleteOnExit();
			return copy;
		} catch (IOException e) {
			LOG.warn("State file not attached: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Lists the processor count and the JVM's free, maximum and total memory. It then gives the
	 * total, free and usable space of each file-system root, with every size passed through
	 * SizeFormatter.
	 */
	private String getRuntimeInfo() {
		final StringBuilder sb = new StringBuilder();

		final Runtime runtime = Runtime.getRuntime();

		sb.append(NLS.bind(SEC_TITLE, "Runtime Info"));
		sb.append("Available processors (cores): ").append(runtime.availableProcessors()).append(NL);
		sb.append("Free memory: ").append(SizeFormatter.format(runtime.freeMemory(), 2)).append(NL);

		final long maxMemory = runtime.maxMemory();
		// Runtime.maxMemory returns Long.MAX_VALUE when there is no limit, and that case is
		// written in words instead of as a size.
		sb.append("Maximum memory: ").append((maxMemory == Long.MAX_VALUE ?
			"no limit" : SizeFormatter.format(maxMemory, 2))).append(NL);
		// No line ending here; the next section title starts with its own.
		sb.append("Total memory (bytes): ").append(SizeFormatter.format(
			Runtime.getRuntime().totalMemory(), 2));

		sb.append(NLS.bind(SEC_TITLE, "File System Info"));
		for (File root : File.listRoots()) {
			sb.append("File system root: ").append(root.getAbsolutePath()).append(NL);
			sb.append("Total space: ").append(SizeFormatter.format(root.getTotalSpace(), 2)).append(NL);
			sb.append("Free space: ").append(SizeFormatter.format(root.getFreeSpace(), 2)).append(NL);
			sb.append("Usable space: ").append(SizeFormatter.format(root.getUsableSpace(), 2)).append(NL);
		}

		return sb.toString();
	}

	@Override
	protected int getShellStyle() {
		// Resizable, and shown as a sheet attached to the parent where the platform supports it.
		return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
	}

	public Set<File> getSubmitFiles() {
		// Attachments include every checked row, including the files the user picked, which the
		// preview leaves out.
		return table.getCheckedFiles(false);
	}

	public String getSubmitMessage() {
		return submitMsg;
	}

	/**
	 * Writes each JVM system property as key=value in the Properties map's iteration order, which
	 * is not sorted.
	 */
	private String getSystemProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append(NLS.bind(SEC_TITLE, "System Properties"));

		Map<Object, Object> props = System.getProperties();

		for(Map.Entry<Object, Object> prop : props.entrySet()) {
			sb.append(prop.getKey()).append("=").append(prop.getValue()).append(NL);
		}

		return sb.toString();
	}

	@Override
	protected void okPressed() {
		// Values are copied before super.okPressed closes the dialog and disposes the widgets;
		// after that the text fields can no longer be read.
		submitName = txtName.getText();
		submitComment = txtComment.getText();

		if (chbSysInfo.getSelection()) {
			// The system-info sections are kept as a separate body for callers, in addition to
			// appearing in the message built below.
			submitSystemInfoAttachmentBody = getRuntimeInfo() + getSystemProperties();
		} else {
			// Null tells callers that system information was unchecked.
			submitSystemInfoAttachmentBody = null;
		}

		submitMsg = constructSubmitMessage(false);
		email = txtEmail.getText();
		super.okPressed();
	}

	// ****************************************************************************
	// *** Private Data
	// ****************************************************************************
	private double charWidth;
	private Button chbSysInfo;
	private Color clrRequired;
	private String email;
	private String submitName;
	private String submitComment;
	private String submitSystemInfoAttachmentBody;
	private String submitMsg;
	private Text txtComment;
	private FilesTable table;

	private Handler handler;

	public String getSubmitterName() {
		// Empty rather than null when OK was never pressed.
		return submitName != null ? submitName : "";
	}

	public String getSubmitterComment() {
		return submitComment != null ? submitComment : "";
	}

	public String getSystemInfoAttachmentBody() {
		// Null when OK was not pressed or system information was unchecked.
		return submitSystemInfoAttachmentBody;
	}

	// ****************************************************************************
	// *** Helper Methods
	// ****************************************************************************
	public final String getString(String strId, Object ... args) {
		// Keys are looked up as PREFIX plus id, so "title" becomes "SubmitFeedbackDialog.title";
		// any arguments are filled in with NLS.bind. ResourceBundle throws
		// MissingResourceException for an absent key.
		ResourceBundle bundle = UIMsg.constructedKeyBundle();
		String text = bundle.getString(PREFIX + strId);

		if (args != null && args.length > 0) {
			text = NLS.bind(text, args);
		}

		return text;
	}

	private Button addButton(Composite parent, String cmd, int style, int align) {
		// The label key is the command plus ".label", for example "Preview.label".
		String text = getString(cmd + ".label");
		// The style argument decides whether this becomes a checkbox or a push button.
		Button button = createCheckbox(parent, text, style, align);
		button.setData(KEY_CMD, cmd);
		button.addSelectionListener(handler);
		return button;
	}

	/**
	 * Appends a section header for the file and then up to maxCharCount characters of its content;
	 * the single-file preview passes null here, so a new builder is created. Read failures are
	 * logged and written into the text instead of thrown, so a file that cannot be read does not
	 * stop the preview.
	 */
	private StringBuilder appendFileContent(StringBuilder sb, File file, int maxCharCount) {
		if (sb == null) {
			sb = new StringBuilder();
		}

		sb.append(NLS.bind(SEC_TITLE, file));

		try {
			boolean realWhole = StreamUtil.readFromFile(file, maxCharCount, sb);

			// False from readFromFile means the file was not read whole, so a note tells the user
			// the text is cut short.
			if (!realWhole) {
				sb.append(NL);
				sb.append(NLS.bind("The file {0} is too big to be displayed here in " +
					"its entirety. You can review the original file prior to " +
					"submitting it.", file));
			}

		} catch (FileNotFoundException e) {
			LOG.error("Cannot find file " + file);
			sb.append("Cannot find file ").append(file);
		} catch (IOException ex) {
			LOG.error("Cannot load file " + file, ex);
			sb.append("Cannot load file ").append(file).append(": ").append(
				ex.getMessage());
		}

		return sb;
	}

	/**
	 * One selection listener serves all three buttons and picks the action from the command string
	 * stored under KEY_CMD; the table's double-click also calls its single-file preview.
	 */
	private class Handler extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			Widget widget = e.widget;

			if (widget instanceof Button) {
				Button item = (Button)e.widget;
				Object data = item.getData(KEY_CMD);

				if (data instanceof String) {
					String cmd = (String)data;

					switch (cmd) {
						case CMD_ATTACH_FILES:
							onAttachFiles();
							break;
						case CMD_PREVIEW:
							onPreview();
							break;
						case CMD_SYSTEM_INFO:
							// Nothing to do
							break;
						default:
							LOG.warn("Unknown action: " + cmd);
					}

				} else {
					LOG.warn("Invalid data: " + data);
				}
			}
		}

		/**
		 * Opens a multi-select file dialog, where a null result means it was cancelled. Each
		 * chosen name is joined to the dialog's filter path, and a LinkedHashSet keeps their order
		 * while dropping duplicates. The files are then added as Custom rows.
		 */
		private void onAttachFiles() {
			FileDialog dlg = new OSFileDialog(getShell(), SWT.OPEN | SWT.MULTI);
			String result = dlg.open();

			if (result != null) {
				String parent = dlg.getFilterPath();
				String[] names = dlg.getFileNames();

				if (names.length > 0) {
					Set<File> attached = new LinkedHashSet<>(names.length);
					for (String name : names) {
						File path = new File(parent, name);
						attached.add(path);
					}

					if (LOG.isInfoEnabled()) {
						LOG.info("Attached files: " + attached);
					}

					table.addFiles(AttachItem.Type.Custom, attached);
					return;
				}
			}
		}

		/**
		 * Shows the message as it would be submitted, plus the checked log and state file
		 * contents, reading the current field values each time.
		 */
		private void onPreview() {
			TextPreviewDialog dlg = new TextPreviewDialog(getShell());
			dlg.setTitle(getString("CombinedPreview.title"));
			dlg.setText(constructSubmitMessage(true));
			dlg.open();
		}

		/**
		 * Previews only the first selected row. It tries a thumbnail from the file system first,
		 * then text for known text extensions, and otherwise the preview dialog's native file
		 * view.
		 */
		private void onPreviewSelectedItem() {
			Set<AttachItem> selected = table.getSelectedItems();
			if (selected.size() > 0) {
				AttachItem item = selected.iterator().next();
				File file = item.path;
				Shell shell = getShell();
				TextPreviewDialog dlg = new TextPreviewDialog(shell);
				dlg.setTitle(getString("FilePreview.title", item.path));

				IFileSystem fileSystem = IO.fileSystem();
				Display display = shell.getDisplay();
				Point size = UiUtil.getPrefPreviewSize(display);
				Image thumbnail = fileSystem.getThumbnail(display, file, size.x, size.y);

				if (thumbnail != null) {
					if (LOG.isInfoEnabled()) {
						LOG.info("Preview as thumbnail " + thumbnail.getBounds() +
							", preferred: " + size);
					}
					dlg.setImage(thumbnail);
				} else {
					String extension = FileUtil.getExtension(file.getName());
					// Extensions are compared in lower case, so "LOG" matches "log".
					extension = extension.toLowerCase();

					if (!StringUtil.isEmpty(extension) && LIST_TEXT_EXT.contains(
					extension)) {
						if (LOG.isInfoEnabled()) {
							LOG.info("Preview as text " + file);
						}

						// Passing a null builder makes appendFileContent create one, and this
						// single file gets the whole MAX_PREVIEW_CHARS budget.
						String text = appendFileContent(null, file,
							MAX_PREVIEW_CHARS).toString();
						dlg.setText(text);
					} else {
						if (LOG.isInfoEnabled()) {
							LOG.info("Preview with native: " + file);
						}
						dlg.setFile(file);
					}
				}

				dlg.open();
			} else {
				LOG.warn("No selected items in table");
			}
		}
	}

	/**
	 * Checkbox table of attachment rows that also listens for mouse double-clicks so it can
	 * preview a row.
	 */
	private final class FilesTable extends CheckboxTable<AttachItem> implements MouseListener {
		FilesTable(Composite parent) {
			super(parent, SWT.NONE, PREFIX, 30);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			gridData.horizontalSpan = 2;
			// Width is 72 average characters of the dialog font.
			gridData.widthHint = convertWidthInCharsToPixels(72);
			tblParent.setLayoutData(gridData);
			packTable();
			table.addMouseListener(this);
		}

		void addFile(AttachItem.Type type, File file) {
			// The row name is looked up by type; for example, LogFile reads the key
			// "SubmitFeedbackDialog.LogFile.name".
			String name = getString(type + ".name");
			addItem(new AttachItem(type, name, file), true);
		}

		void addFiles(AttachItem.Type type, Set<File> files) {
			for (File file : files) {
				addFile(type, file);
			}
		}

		/**
		 * Returns the paths of checked rows in iteration order. With forPreview set, Custom rows
		 * are skipped so that only log and state files are read into the preview.
		 */
		Set<File> getCheckedFiles(boolean forPreview) {
			Set<AttachItem> checkedItems = super.getCheckedItems();
			Set<File> out = new LinkedHashSet<>(checkedItems.size());
			for (AttachItem item : checkedItems) {
				if (forPreview && !item.type.includeInPreview()) {
					continue;
				}

				out.add(item.path);
			}
			return out;
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			// Only double-clicks on the inner table open a preview.
			if (e.widget == table) {
				handler.onPreviewSelectedItem();
			} else {
				LOG.warn("Unknown widget: " + e.widget);
			}
		}

		@Override
		public void mouseDown(MouseEvent e) {
		}

		@Override
		public void mouseUp(MouseEvent e) {
		}
	}
}
