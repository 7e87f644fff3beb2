/*
 * Presents the PreferenceManager's node tree through a filter predicate. The constructor walks the
 * full tree once, building a map from each node to its parent. roots and children then build
 * filtered lists on every call, replacing an excluded node with its included descendants, and
 * parent walks up past excluded ancestors. A new filter set through setIncluded takes effect on
 * the next call, but the parent map covers only nodes present at construction.
 */
package com.garmedor.ui.dialogs;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;

/** Tree shape indexed from JFace nodes with an injectable page-set filter. */
final class SettingsTreeModel {

    private final PreferenceManager manager;
    /**
     * Keys are compared by reference, and top-level nodes map to null.
     */
    private final Map<IPreferenceNode, IPreferenceNode> parents = new IdentityHashMap<>();
    private Predicate<IPreferenceNode> included = node -> true;

    SettingsTreeModel(PreferenceManager manager) {
        this.manager = manager;
        for (IPreferenceNode root : manager.getRootSubNodes()) {
            index(root, null);
        }
    }

    private void index(IPreferenceNode node, IPreferenceNode parent) {
        parents.put(node, parent);
        for (IPreferenceNode child : node.getSubNodes()) {
            index(child, node);
        }
    }

    void setIncluded(Predicate<IPreferenceNode> included) {
        this.included = included;
    }

    boolean isIncluded(IPreferenceNode node) {
        return included.test(node);
    }

    List<IPreferenceNode> roots() {
        List<IPreferenceNode> roots = new ArrayList<>();
        for (IPreferenceNode root : manager.getRootSubNodes()) {
            collect(root, roots);
        }
        return roots;
    }

    List<IPreferenceNode> children(IPreferenceNode node) {
        List<IPreferenceNode> children = new ArrayList<>();
        for (IPreferenceNode child : node.getSubNodes()) {
            collect(child, children);
        }
        return children;
    }

    /**
     * Returns null for a top-level node, or when no ancestor passes the filter.
     */
    IPreferenceNode parent(IPreferenceNode node) {
        IPreferenceNode parent = parents.get(node);
        while (parent != null && !included.test(parent)) {
            parent = parents.get(parent);
        }
        return parent;
    }

    /**
     * Example: if excluded node A has an included child B and an excluded child C whose child D is
     * included, this adds B and then D at A's level.
     */
    private void collect(IPreferenceNode node, List<IPreferenceNode> into) {
        if (included.test(node)) {
            into.add(node);
        } else {
            for (IPreferenceNode child : node.getSubNodes()) {
                collect(child, into);
            }
        }
    }
}
