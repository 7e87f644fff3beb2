/*
 * Builds a labeled read-only combo box of theme choices in a two-column row and keeps it tied to a
 * ThemeComboModel. The static factory creates the model from the application's theme manager and
 * passes the label text to the private constructor. The constructor fills the combo from the
 * model's entry list and preselects the model's current theme by matching entry IDs. Package
 * callers then read the chosen entry and reach the model through the two accessors.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.App;
import com.garmedor.interfaces.IThemeBoss;
import com.garmedor.ui.UIMsg;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class ThemeCombo
{
    private static final Logger LOG = LoggerFactory.getLogger(ThemeCombo.class);
    private final ThemeComboModel model;
    private final ComboViewer combo;

    private ThemeCombo(Composite parent, ThemeComboModel model, String strLabel)
    {
        Checker.notNull(parent, "parent");
        this.model = Checker.notNull(model, "model");
        Checker.notEmpty(strLabel, "strLabel");

        final Composite composite = DialogUtil.createPageComposite(parent);
        ((GridLayout) composite.getLayout()).numColumns = 2;
        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        label.setText(strLabel);
        this.combo = new ComboViewer(composite, SWT.READ_ONLY);
        combo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // The cast assumes every input element is a ThemeEntry, which holds because the input is
        // the model's entry list.
        combo.setLabelProvider(new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                return ((ThemeEntry) element).getLabel();
            }
        });

        combo.setContentProvider(ArrayContentProvider.getInstance());
        combo.setInput(model.getThemeEntries());
        combo.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // This must run after setInput, since selectTheme walks the combo's current input to find
        // the entry.
        ThemeEntry initialTheme = model.getCurrentTheme();
        if (initialTheme != null)
            selectTheme(initialTheme.getId());
    }

    final ThemeComboModel getModel()
    {
        return model;
    }

    /**
     * Returns null when nothing is selected, because the first element of an empty structured
     * selection is null.
     */
    final ThemeEntry getSelectedTheme()
    {
        return (ThemeEntry) combo.getStructuredSelection().getFirstElement();
    }

    /**
     * Matching by ID rather than by identity lets a freshly built entry select the equal entry in
     * the list. If no entry matches, only a warning is logged and the selection stays as it was.
     */
    private void selectTheme(String themeId)
    {
        Checker.notEmpty(themeId, "themeId");
        @SuppressWarnings("unchecked")
        List<ThemeEntry> themes = (List<ThemeEntry>) combo.getInput();
        for (ThemeEntry theme : themes)
        {
            if (theme.getId().equals(themeId))
            {
                final ISelection selection = new StructuredSelection(theme);
                combo.setSelection(selection);
                if (LOG.isInfoEnabled())
                    LOG.info("Select theme: " + themeId);
                return;
            }
        }
        LOG.warn("Unknown theme to select: " + themeId);
    }

    static final ThemeCombo createCombo(Composite composite)
    {
        Checker.notNull(composite, "composite");
        String strLabel = UIMsg.GeneralPrefPage_themeLabel;

        IThemeBoss themeBoss = App.instance().themeBoss();
        return new ThemeCombo(composite, new ThemeComboModel(themeBoss), strLabel);
    }
}
