package com.garmedor.internal.script.ui;

import com.garmedor.internal.script.ScriptMetadata;
import com.garmedor.internal.script.WorkflowConfigField;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * SWT dialog for editing the {@link WorkflowConfigField} values declared in a
 * script's metadata.
 *
 * <p>Editor mapping is driven by the field's kind:
 * <ul>
 *   <li>plain field → single-line text editor</li>
 *   <li>folder field → text editor with a {@link DirectoryDialog}
 *       browse button</li>
 *   <li>file field → text editor with a {@link FileDialog}
 *       browse button</li>
 *   <li>checkbox field → button-style checkbox</li>
 *   <li>choice field (the {@code options} array) → read-only combo,
 *       the default selected if present, else the first option</li>
 * </ul>
 */
public final class WorkflowConfigDialog extends Dialog {
	private final ScriptMetadata metadata;
	private final Map<String, String> defaults;
	private final Map<String, Control> editors = new LinkedHashMap<>();
	/**
	 * Stays null until OK is pressed, so a cancelled dialog returns null from open.
	 */
	private Map<String, String> result;

	private WorkflowConfigDialog(Shell parent, ScriptMetadata metadata, Map<String, String> defaults) {
		super(parent);
		this.metadata = metadata;
		this.defaults = defaults;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Opens the dialog and returns the collected values, or {@code null} if
	 * the user cancelled. Returns only the field ids declared in the metadata
	 * — extras from the {@code defaults} map are not echoed back.
	 */
	public static Map<String, String> open(Shell parent, ScriptMetadata metadata, Map<String, String> defaults) {
		WorkflowConfigDialog dlg = new WorkflowConfigDialog(parent, metadata, defaults);
		if (dlg.open() != Window.OK)
			return null;
		return dlg.result;
	}

	@Override
	protected void okPressed() {
		// Collect while the editors still exist; closing disposes them.
		result = collectValues();
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Falls back to a fixed title when the metadata has none.
		shell.setText(metadata.title != null ? metadata.title : "Configure Workflow"); //$NON-NLS-1$
		shell.setMinimumSize(420, 200);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 14;
		layout.marginHeight = 12;
		layout.verticalSpacing = 8;
		layout.horizontalSpacing = 8;
		area.setLayout(layout);

		// Header — description and safety note.
		if (metadata.description != null && !metadata.description.isEmpty()) {
			Label desc = new Label(area, SWT.WRAP);
			desc.setText(metadata.description);
			GridData descGd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
			descGd.widthHint = 380;
			desc.setLayoutData(descGd);
		}
		if (metadata.safetyNote != null && !metadata.safetyNote.isEmpty()) {
			Label safety = new Label(area, SWT.WRAP);
			safety.setText("ⓘ " + metadata.safetyNote); //$NON-NLS-1$
			safety.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
			GridData safetyGd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
			safetyGd.widthHint = 380;
			safety.setLayoutData(safetyGd);
		}

		for (WorkflowConfigField field : metadata.configureFields()) {
			addField(area, field);
		}
		return area;
	}

	private void addField(Composite parent, WorkflowConfigField field) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(field.displayLabel() + ":"); //$NON-NLS-1$
		label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		if (field.isCheckbox()) {
			Button check = new Button(parent, SWT.CHECK);
			// Only a case-insensitive "true" checks the box; a missing, empty or other value
			// leaves it unchecked.
			check.setSelection("true".equalsIgnoreCase(defaults.get(field.id))); //$NON-NLS-1$
			check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			editors.put(field.id, check);
			return;
		}
		if (field.isChoice()) {
			Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
			if (field.options != null) {
				combo.setItems(field.options);
				String def = defaults.get(field.id);
				if (def != null) {
					// An unknown default falls back to the first option. If options is null the
					// combo stays empty and collects as an empty string.
					int ix = combo.indexOf(def);
					if (ix >= 0)
						combo.select(ix);
					else
						combo.select(0);
				} else if (combo.getItemCount() > 0) {
					combo.select(0);
				}
			}
			combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			editors.put(field.id, combo);
			return;
		}
		// Text family. folder/file variants add a Browse button beside the text.
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Two columns only for folder and file fields, leaving room for the Browse button next to
		// the text.
		GridLayout rowLayout = new GridLayout(field.isFolder() || field.isFile() ? 2 : 1, false);
		rowLayout.marginWidth = 0;
		rowLayout.marginHeight = 0;
		rowLayout.horizontalSpacing = 6;
		row.setLayout(rowLayout);

		Text text = new Text(row, SWT.BORDER);
		text.setText(defaults.getOrDefault(field.id, "")); //$NON-NLS-1$
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		editors.put(field.id, text);

		if (field.isFolder() || field.isFile()) {
			Button browse = new Button(row, SWT.PUSH);
			browse.setText("Browse…"); //$NON-NLS-1$
			browse.addListener(SWT.Selection, e -> browse(field, text));
		}
	}

	private void browse(WorkflowConfigField field, Text text) {
		Shell shell = getShell();
		if (field.isFolder()) {
			DirectoryDialog dlg = new DirectoryDialog(shell, SWT.OPEN);
			// An existing path becomes the dialog's starting folder; an empty text keeps the
			// platform default location.
			if (!text.getText().isEmpty())
				dlg.setFilterPath(text.getText());
			String path = dlg.open();
			if (path != null)
				text.setText(path);
		} else {
			// For a file field the current text is passed only as the filter path, so the dialog
			// opens in that location.
			FileDialog dlg = new FileDialog(shell, SWT.OPEN);
			if (!text.getText().isEmpty())
				dlg.setFilterPath(text.getText());
			String path = dlg.open();
			if (path != null)
				text.setText(path);
		}
	}

	private Map<String, String> collectValues() {
		Map<String, String> values = new LinkedHashMap<>();
		for (WorkflowConfigField field : metadata.configureFields()) {
			Control ctrl = editors.get(field.id);
			// Fields with no editor are left out of the result instead of being given an empty
			// value.
			if (ctrl == null)
				continue;
			if (ctrl instanceof Button) {
				// Checkbox values always come back as lowercase "true" or "false", whatever case
				// the default used.
				values.put(field.id, ((Button) ctrl).getSelection() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (ctrl instanceof Combo) {
				values.put(field.id, ((Combo) ctrl).getText());
			} else if (ctrl instanceof Text) {
				// Only text values are trimmed; combo values are returned exactly as the option
				// strings.
				values.put(field.id, ((Text) ctrl).getText().trim());
			}
		}
		return values;
	}
}
