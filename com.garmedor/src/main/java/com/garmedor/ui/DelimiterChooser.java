package com.garmedor.ui;

import com.garmedor.DelimiterHelper;
import com.garmedor.PrefKey;
import com.norvabex.StringUtil;
import com.norvabex.util.ArrayUtil;
import com.norvabex.util.OS;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * DelimiterChooser is a drop-down list that shows all the available text line
 * delimiter strings. The actual list and the list of delimiters that it displays
 * are determined by the client.
 * 
 * @see DelimiterHelper#delimiterNames()
 */
public class DelimiterChooser extends Composite {
	/**
	 * Controls whether this chooser may read or write the delimiter preference; without it, the
	 * leave-as-is option always starts empty.
	 */
	private final boolean	canEditPrefs;
	private Combo			combo;
	/**
	 * An empty value stands for "leave as-is" and is what the combo treats as no explicit choice.
	 */
	private String			delimiterName;
	private final String[]	delimiterNames;
	private boolean			leaveAsIs;
	private final IPreferenceStore prefs;

	/**
	 * @param canEditPrefs
	 *            if true, the dialog is allowed to manipulate the underlying
	 *            preferences as required to support the functionality requested
	 *            through the 'leaveAsIs' parameter.
	 * @param leaveAsIs
	 *            if true, an option labeled "Leave as-is" will be displayed as
	 *            the first entry in the list of text line delimiter strings.
	 */
	public DelimiterChooser(final Composite parent, final int style, final boolean canEditPrefs,
			final boolean leaveAsIs, final IPreferenceStore prefs) {
		super(parent, style);

		this.canEditPrefs = canEditPrefs;
		this.leaveAsIs = leaveAsIs;

		// With leaveAsIs the "Leave as-is" label is placed at index 0, ahead of the helper's
		// names.
		delimiterNames =
			leaveAsIs
				? (String[]) ArrayUtil.newInstanceFromAppend(String.class, new String[] { UIMsg.FileDialog_leaveAsIs }, DelimiterHelper.delimiterNames())
				: DelimiterHelper.delimiterNames();

		this.prefs = prefs;

		// Controls must exist before state is loaded into them, and listeners are attached last so
		// the initial selection fires no event.
		createControls(this);
		loadFromPreferences(leaveAsIs);
		initializeControlState();
		installListeners(true);
	}

	private void createControls(final Composite parent) {
		final GridLayout parentLayout = new GridLayout();
		parentLayout.makeColumnsEqualWidth = true;
		parentLayout.marginHeight = 0;
		parentLayout.marginWidth = 0;
		parent.setLayout(parentLayout);

		combo = new Combo(parent, getStyle());
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	public String getSelectedLineDelimiter() {
		return delimiterName;
	}

	private void handleEvent(final Event event) {
		switch (event.type) {
		case SWT.Selection:
			// Strips the "* " marker added to the current row so the bare name is stored.
			final String newSelectedLineDelimiter = StringUtil.replace(combo.getText(), "* ", "");
			if (newSelectedLineDelimiter.equals(UIMsg.FileDialog_leaveAsIs))
				delimiterName = "";
			else
				delimiterName = newSelectedLineDelimiter;

			initializeControlState();

			notifyListeners(event.type, event);
			break;

		default:
			throw new IllegalArgumentException("event.type");
		}
	}

	private void initializeControlState() {
		// Resetting the items clears any earlier "* " marker before the current row is marked
		// again.
		combo.setItems(delimiterNames);
		String selectedLineDelimiter = delimiterName;
		// An empty choice shows "Leave as-is" when offered, otherwise the OS delimiter name.
		if (StringUtil.isEmpty(selectedLineDelimiter))
			selectedLineDelimiter = leaveAsIs ? UIMsg.FileDialog_leaveAsIs : DelimiterHelper.OS_DELIMITER_NAME;

		// Mark the current row.
		final int selectionIndex = combo.indexOf(selectedLineDelimiter);
		if (selectionIndex != -1) {
			// Windows always re-marks the row; elsewhere this is skipped when the row is already
			// selected.
			if (OS.WIN || (selectionIndex != combo.getSelectionIndex())) {
				combo.setItem(selectionIndex, "* " + selectedLineDelimiter);
				combo.select(selectionIndex);
			}
		}
	}

	private void installListeners(final boolean install) {
		final Listener listener = new Listener() {
			@Override
			public void handleEvent(final Event event) {
				DelimiterChooser.this.handleEvent(event);
			}
		};

		if (install)
			combo.addListener(SWT.Selection, listener);
	}

	private void loadFromPreferences(final boolean leaveAsIs) {
		// Without permission to edit preferences, a leave-as-is chooser starts on that option
		// rather than the stored value.
		if (leaveAsIs && !canEditPrefs)
			delimiterName = "";
		else
			delimiterName = prefs.getString(PrefKey.T_LINE_DELIMITER.toString());
	}

	/** Loads the default values of the control data from the preference store */
	public void performDefaults() {
		delimiterName = prefs.getDefaultString(PrefKey.T_LINE_DELIMITER.toString());
		initializeControlState();
	}

	/**
	 * Stores the preference values of controls.
	 */
	public void saveToPreferences() {
		// Nothing is written when editing preferences is not allowed, so the choice lives only in
		// this control.
		if (canEditPrefs)
			prefs.setValue(PrefKey.T_LINE_DELIMITER.toString(), delimiterName);
	}

	public void setSelectedDelimiter(final String delimiter) {
		delimiterName = delimiter;
		initializeControlState();
	}
}
