/*
 * Adapts SettingsTreeModel to a JFace tree viewer, so the viewer shows only the nodes the model's
 * filter includes. hasChildren builds the same filtered child list that getChildren returns.
 */
package com.garmedor.ui.dialogs;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.viewers.ITreeContentProvider;

/** Drives the settings tree directly from the model. */
final class SettingsTreeContentProvider implements ITreeContentProvider {

    private final SettingsTreeModel model;

    SettingsTreeContentProvider(SettingsTreeModel model) {
        this.model = model;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        return model.roots().toArray();
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        // Every element must be an IPreferenceNode; any other element would fail this cast.
        return model.children((IPreferenceNode) parentElement).toArray();
    }

    @Override
    public Object getParent(Object element) {
        return model.parent((IPreferenceNode) element);
    }

    @Override
    public boolean hasChildren(Object element) {
        return !model.children((IPreferenceNode) element).isEmpty();
    }
}
