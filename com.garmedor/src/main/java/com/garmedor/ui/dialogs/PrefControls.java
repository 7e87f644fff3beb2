package com.garmedor.ui.dialogs;

import com.garmedor.PrefKey;
import com.norvabex.jface.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * The controls of a settings page, each bound to one preference of the page's store: check boxes for
 * boolean keys, check boxes for the bits of an int key, and spinners for int keys. {@link #load}
 * shows the stored values, {@link #loadDefaults} the defaults, {@link #store} writes them back.
 */
public final class PrefControls {

    private interface Binding {
        void load(IPreferenceStore prefs, boolean defaults);

        void store(IPreferenceStore prefs);
    }

    private final Supplier<IPreferenceStore> prefs;
    private final List<Binding> bindings = new ArrayList<>();

    /** @param prefs the page's store, asked each time, since a page may be bound to a comparison later */
    public PrefControls(Supplier<IPreferenceStore> prefs) {
        this.prefs = prefs;
    }

    public Button addCheck(Composite parent, PrefKey key, String text) {
        final Button button = newCheck(parent, text);
        final String name = key.toString();
        bindings.add(new Binding() {
            public void load(IPreferenceStore store, boolean defaults) {
                button.setSelection(defaults ? store.getDefaultBoolean(name) : store.getBoolean(name));
            }

            public void store(IPreferenceStore store) {
                store.setValue(name, button.getSelection());
            }
        });
        return button;
    }

    /** A check box that sets or clears {@code bit} of the int preference {@code key}. */
    public Button addBit(Composite parent, PrefKey key, int bit, String text) {
        final Button button = newCheck(parent, text);
        final String name = key.toString();
        bindings.add(new Binding() {
            public void load(IPreferenceStore store, boolean defaults) {
                int value = defaults ? store.getDefaultInt(name) : store.getInt(name);
                button.setSelection((value & bit) != 0);
            }

            public void store(IPreferenceStore store) {
                int value = store.getInt(name);
                store.setValue(name, button.getSelection() ? value | bit : value & ~bit);
            }
        });
        return button;
    }

    public Spinner addNumber(Composite parent, PrefKey key, String text, int min, int max) {
        Composite row = new Composite(parent, SWT.NONE);
        org.eclipse.swt.layout.GridLayout layout = new org.eclipse.swt.layout.GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        row.setLayout(layout);
        row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        new Label(row, SWT.NONE).setText(text);
        final Spinner spinner = new Spinner(row, SWT.BORDER);
        spinner.setValues(min, min, max, 0, 1, 10);
        final String name = key.toString();
        bindings.add(new Binding() {
            public void load(IPreferenceStore store, boolean defaults) {
                spinner.setSelection(defaults ? store.getDefaultInt(name) : store.getInt(name));
            }

            public void store(IPreferenceStore store) {
                store.setValue(name, spinner.getSelection());
            }
        });
        return spinner;
    }

    private static Button newCheck(Composite parent, String text) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        return button;
    }

    /** A page's contents: {@code fill} adds the controls, which then show the stored values. */
    public Control createPage(Composite parent, Consumer<Composite> fill) {
        Composite cmp = DialogUtil.createPageComposite(parent);
        fill.accept(cmp);
        load();
        Dialog.applyDialogFont(cmp);
        return cmp;
    }

    public void load() {
        for (Binding binding : bindings) {
            binding.load(prefs.get(), false);
        }
    }

    public void loadDefaults() {
        for (Binding binding : bindings) {
            binding.load(prefs.get(), true);
        }
    }

    public void store() {
        for (Binding binding : bindings) {
            binding.store(prefs.get());
        }
    }
}
