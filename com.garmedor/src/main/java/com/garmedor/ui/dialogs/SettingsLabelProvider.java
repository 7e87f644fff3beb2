/*
 * Returns the bold dialog font for preference-tree nodes that match the current search, and null
 * (the viewer's default font) when the query is empty or the node does not match. Every element
 * given to getFont must be an IPreferenceNode.
 */
package com.garmedor.ui.dialogs;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceLabelProvider;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.swt.graphics.Font;

/** Bolds tree labels when the current search term matches them. */
final class SettingsLabelProvider extends PreferenceLabelProvider implements IFontProvider {

    private final SettingsSearchFilter filter;

    SettingsLabelProvider(SettingsSearchFilter filter) {
        this.filter = filter;
    }

    @Override
    public Font getFont(Object element) {
        if (filter.query().isEmpty() || !filter.matches((IPreferenceNode) element)) {
            return null;
        }
        // The font comes from the shared JFace registry, so this provider does not dispose it.
        return JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT);
    }
}
