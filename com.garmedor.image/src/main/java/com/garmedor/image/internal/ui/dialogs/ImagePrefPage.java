/*
 * Shows a preference page with one checkbox and keeps its values in an overlay store built over
 * the page's preference store. Each control carries its preference key as widget data. A shared
 * listener writes every selection change into the overlay, and initializeFromPrefs copies overlay
 * values back into the controls. The overlay is loaded and started in createContents, propagated
 * in performOk and stopped in dispose. Both performOk and performDefaults also save application
 * state unless the page is a session page.
 */
package com.garmedor.image.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.image.internal.ui.ImageContextId;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.PrefProviderPage;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Preference pages is for allowing users to set default view settings.
 */
public class ImagePrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {
    /**
     * Keys and value types that the overlay store is built with in createContents.
     */
    private static final OverlayPrefStore.OverlayKey[] OVERLAY_KEYS = {
            new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.I_EXPAND_INFO.toString()),
            new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.I_SHOW_SINGLE_PANNER.toString())
    };

    /**
     * Data key for the integer value a button stands for.
     */
    private static final String VALUE_DATA = "VALUE";
    /**
     * Single listener for all controls in the page.
     */
    private final Listener listener = new Listener() {
        @Override
        public void handleEvent(final Event event) {
            final Widget widget = event.widget;
            // The key comes from the widget's default data, which createBooleanButton sets, so any
            // widget reaching this listener must carry a String there.
            final String key = (String) widget.getData();

            if (widget instanceof Button) {
                final Object value;

                // A button tagged with an Integer acts as one choice in a radio group. It writes
                // its value only when it becomes selected, so the button being deselected cannot
                // overwrite the value just written by the newly selected one.
                if ((value = widget.getData(VALUE_DATA)) instanceof Integer) {
                    if (((Button) widget).getSelection()) {
                        overlayPrefs.setValue(key, ((Integer) value).intValue());
                    }
                } else {
                    // An untagged checkbox stores its checked state as a boolean, whether it is
                    // being checked or cleared.
                    overlayPrefs.setValue(key, ((Button) widget).getSelection());
                }
            }
        }
    };

    /**
     * Main preference store for the page.
     */
    private OverlayPrefStore overlayPrefs;

    /**
     * Create a button and add it to a shared listener.
     *
     * @param parent <code>!= null</code>
     * @param style  button style
     * @param key    <code>!= null</code>, non-empty
     * @return new button where {@link PrefKey key} and simple listener are hooked up.
     */
    private Button createBooleanButton(final Composite parent, final int style, final String key) {
        final Button button = new Button(parent, style);
        // The key is kept as the widget's own data so the listener and initializeFromPrefs can
        // find the preference from the widget alone.
        button.setData(key);
        button.addListener(SWT.Selection, listener);

        return button;
    }

    @Override
    protected Control createContents(final Composite parent) {
        UiUtil.setHelpContextId(parent, ImageContextId.IMAGE_PREF_PAGE);

        // Load Overlay Store

        overlayPrefs = new OverlayPrefStore(getPreferenceStore(), OVERLAY_KEYS);
        // Values must be loaded before initializeFromPrefs reads them below.
        overlayPrefs.load();
        overlayPrefs.start();

        // Create UI
        final Composite pageComposite = DialogUtil.createPageComposite(parent);

        createControls(pageComposite);

        Dialog.applyDialogFont(pageComposite);

        // This runs after the controls are created so that it can find them and set their initial
        // state.
        initializeFromPrefs();

        return pageComposite;
    }

    /**
     * Create all controls for the page.
     *
     * @param parent <code>!= null</code>
     */
    private void createControls(final Composite parent) {
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        parent.setLayout(layout);

        createDisplayControls(parent);

        DialogUtil.insertSpace(parent);

        // Links to the workbench Colors and Fonts page. The cast assumes the page is hosted in a
        // workbench preference container.
        new PreferenceLinkArea(parent, 0,
                "org.eclipse.ui.preferencePages.ColorsAndFonts",
                "'<a>Checkered Background Colors</a>'",
                (IWorkbenchPreferenceContainer) getContainer(), null);
    }

    /**
     * Create display-modifiers controls.
     *
     * @param parent <code>!= null</code>
     */
    private void createDisplayControls(final Composite parent) {
        Button cbShow1Panner;

        Composite cmp = DialogUtil.createPageComposite(parent);
        ((GridLayout) cmp.getLayout()).numColumns = 3;

        cbShow1Panner = createBooleanButton(cmp, SWT.CHECK, PrefKey.I_SHOW_SINGLE_PANNER.toString());
        cbShow1Panner.setText("Show single panner");

        GridData data = new GridData();
        // Spanning all three columns lets the checkbox fill a whole row of the three-column grid.
        data.horizontalSpan = 3;
        cbShow1Panner.setLayoutData(data);
    }

    @Override
    public void dispose() {
        try {
            // The finally block makes sure super.dispose runs even if stopping the overlay throws.
            overlayPrefs.stop();
        } finally {
            super.dispose();
        }
    }

    @Override
    public void init(final IWorkbench workbench) {
    }

    /**
     * Restore preference values.
     */
    private void initializeFromPrefs() {
        Spinner spinner;

        for (Control control : ControlUtil.getChildren(getControl(), Button.class)) {
            Button button = (Button) control;
            final int style = button.getStyle();

            // The style masks let only checkboxes and radio buttons through, so push buttons are
            // skipped.
            if (SWT.CHECK == (style & SWT.CHECK) || SWT.RADIO == (style & SWT.RADIO)) {
                final String key = (String) button.getData();
                final Object value = button.getData(VALUE_DATA);

                if (value instanceof Integer) {
                    // A radio button is selected only when the stored int equals the value it
                    // stands for.
                    button.setSelection(((Integer) value).intValue() == overlayPrefs.getInt(key));
                }
                else {
                    button.setSelection(overlayPrefs.getBoolean(key));
                }

                // Firing Selection runs the shared listener, which writes the shown state back
                // into the overlay. It also runs any other listeners tied to the control.
                button.notifyListeners(SWT.Selection, null);
            }
        }

        for (Control control : ControlUtil.getChildren(getControl(), Spinner.class)) {
            spinner = (Spinner) control;
            String key = (String) spinner.getData();

            spinner.setSelection(overlayPrefs.getInt(key));

            spinner.notifyListeners(SWT.Selection, null);
        }
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();

        // The overlay is reset to default values first, and the controls are then refreshed from
        // it.
        overlayPrefs.loadDefaults();
        initializeFromPrefs();

        // Session pages skip saving application state, both here and in performOk.
        if (!isSessionPage()) {
            App.instance().stateBoss().saveState();
        }
    }

    @Override
    public void performHelp() {
        UiUtil.showHelp("image-comparisons", UiUtil.HelpContext.PREF_PAGE);
    }

    @Override
    public boolean performOk() {
        // The edited overlay values are propagated before state is saved. Returning true lets the
        // dialog accept OK.
        overlayPrefs.propagate();

        if (!isSessionPage()) {
            App.instance().stateBoss().saveState();
        }

        return true;
    }
}
