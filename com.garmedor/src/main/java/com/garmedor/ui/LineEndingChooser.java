/*
 * Provides a composite holding one combo from which a line ending name is picked, optionally
 * headed by a "leave as is" entry. The constructor builds the combo, loads the current name, fills
 * and marks the combo, then starts listening for selections. The chosen name lives in endingName,
 * which selection events, performDefaults and setSelectedDelimiter overwrite before re-running
 * initializeControlState. An empty name stands for the leave-as-is entry, or for the OS ending
 * when that entry is absent. saveToPreferences writes the name back only when preferences may be
 * edited.
 */
package com.garmedor.ui;

import com.garmedor.LineEndingUtil;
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

/** Widget that allows a line ending to be chosen. */
public class LineEndingChooser extends Composite {

    private final boolean canEditPrefs;
    private Combo combo;
    private boolean leaveAsIs;
    private final String[] endingNames;
    private String endingName;
    private final IPreferenceStore prefs;

    /** Create a line ending chooser. */
    public LineEndingChooser(final Composite parent,
            final int style,
            final boolean canEditPrefs,
            final boolean leaveAsIs,
            final IPreferenceStore prefs) {

        super(parent, style);
        this.canEditPrefs = canEditPrefs;
        this.leaveAsIs = leaveAsIs;
        // With leaveAsIs the leave-as-is label is placed first, at index 0, ahead of the names
        // from LineEndingUtil.endingNames().
        this.endingNames = leaveAsIs ? ArrayUtil.join(String.class, new String[] { UIMsg.FileDlg_leaveAsIs },
                LineEndingUtil.endingNames())
                                     : LineEndingUtil.endingNames();
        this.prefs = prefs;

        // The combo must exist and endingName must be loaded before initializeControlState runs,
        // since it reads both.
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

        // The combo takes the composite's own style bits, so a style such as SWT.READ_ONLY passed
        // to the constructor applies to it.
        combo = new Combo(parent, getStyle());
        combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    public String getSelectedLineEnding() {
        return endingName;
    }

    private void handleEvent(final Event event) {
        switch (event.type) {
        case SWT.Selection:
            // Strips the "* " marker that initializeControlState puts on the current item, so
            // picking "* X" stores "X".
            final String newSelectedLineDelimiter = StringUtil.replace(combo.getText(), "* ", "");
            if (newSelectedLineDelimiter.equals(UIMsg.FileDlg_leaveAsIs)) {
                // Leave-as-is is stored as the empty string, which initializeControlState maps
                // back to the leave-as-is entry.
                endingName = "";
            }
            else {
                endingName = newSelectedLineDelimiter;
            }
            initializeControlState();
            // Re-fires the same Selection event from this composite, after endingName is updated,
            // so the chooser's own listeners see the new value.
            notifyListeners(event.type, event);
            break;
        default:
            throw new IllegalArgumentException("event.type");
        }
    }

    /** Fills the combo and marks and selects the current line ending. */
    private void initializeControlState() {
        // Resetting all items each time drops the "* " marker left by an earlier call, so only one
        // item is ever marked.
        combo.setItems(endingNames);

        String selectedLineDelimiter = endingName;

        if (StringUtil.isEmpty(selectedLineDelimiter)) {
            selectedLineDelimiter = leaveAsIs ? UIMsg.FileDlg_leaveAsIs : LineEndingUtil.OS_ENDING_NAME;
        }

        // A name that is not among the items gives -1, and then nothing is marked or selected.
        final int selectionIndex = combo.indexOf(selectedLineDelimiter);
        if (selectionIndex != -1) {
            if (OS.WIN || selectionIndex != combo.getSelectionIndex()) {
                combo.setItem(selectionIndex, "* " + selectedLineDelimiter);
                combo.select(selectionIndex);
            }
        }
    }

    private void installListeners(final boolean addListeners) {
        final Listener listener = new Listener() {
            @Override
            public void handleEvent(final Event event) {
                LineEndingChooser.this.handleEvent(event);
            }
        };
        if (addListeners) {
            combo.addListener(SWT.Selection, listener);
        }
    }

    private void loadFromPreferences(final boolean leaveAsIs) {
        // With leave-as-is and no right to edit preferences, the chooser starts on the leave-as-is
        // entry whatever the store holds.
        if (leaveAsIs && !canEditPrefs) {
            this.endingName = "";
        }
        else {
            this.endingName = prefs.getString(PrefKey.T_LINE_ENDING.toString());
        }
    }

    /** Restore to system default. */
    public void performDefaults() {
        this.endingName = prefs.getDefaultString(PrefKey.T_LINE_ENDING.toString());
        initializeControlState();
    }

    /** Write state to preference store. */
    public void saveToPreferences() {

        if (canEditPrefs) {
            // The name is stored unchanged and may be the empty string when leave-as-is was
            // chosen.
            prefs.setValue(PrefKey.T_LINE_ENDING.toString(), this.endingName);
        }
    }

    /** Set the selected Delimiter. */
    public void setSelectedDelimiter(final String delimiter) {
        // Any string is accepted; one not in the list is still returned by getSelectedLineEnding,
        // but the combo shows no marked selection.
        this.endingName = delimiter;
        initializeControlState();
    }

}
