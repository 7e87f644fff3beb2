/*
 * Keeps the result of a folder comparison as a tree of nodes and runs the selection, navigation,
 * sorting and file operations on it. compareRoots builds a new root node from each role's root
 * element; root.compare fills the tree, and the summary is rebuilt from it. Copy, delete, rename,
 * sync and merge change files through the nodes and then call recompare on the touched nodes.
 * Recompare compares those nodes again, updates the kinds of their parents, refreshes the summary
 * and fires one CHILDREN_CHANGED event. The root, the lazily built differencer, the selection
 * anchor and the search text are shared state read by most methods.
 */
package com.garmedor.structure;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.DeltaModel;
import com.garmedor.DeltaModelEvent;
import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.ScriptBoss;
import com.garmedor.StructException;
import com.garmedor.SyncOpInfo;
import com.garmedor.UriInfo;
import com.garmedor.differencer.Differencer;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDiffNode.SyncAction;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.interfaces.SyncBatchResult;
import com.garmedor.resources.IResource;
import com.garmedor.script.Comparison.Method;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.script.SortBy;
import com.garmedor.script.SortDirection;
import com.garmedor.script.SyncOp;
import com.garmedor.structure.ui.StructDeltaSummary;
import com.garmedor.text.Filters;
import com.garmedor.ui.IDeltaSummary;
import com.garmedor.ui.UiUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.FileType;
import com.norvabex.io.NullSyncProgressMonitor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

/**
 * Model of a folder comparison: a tree of {@link DiffNode}s, one per name, built by comparing the
 * root folders of the document's roles.
 */
public class StructDeltaModel extends DeltaModel implements IStructDeltaModel {

    private static final Logger LOG = LoggerFactory.getLogger(StructDeltaModel.class);

    /** Folders first where the setting asks for it, then names without regard to case. */
    private final Comparator<IDiffNode> byName = (a, b) -> {
        // The preference is read on each comparison, so a change to it takes effect at the next
        // sort without a new comparator. Boolean.compare(b, a) puts the folder first: a folder a
        // against a file b gives compare(false, true) = -1.
        int byType = deltaDoc().preferences().getBoolean(PrefKey.D_LIST_FOLDERS_FIRST.toString())
            ? Boolean.compare(b.isStructure(), a.isStructure()) : 0;
        return byType != 0 ? byType
            : ((DiffNode) a).getName().compareToIgnoreCase(((DiffNode) b).getName());
    };

    /**
     * Null until the first compareRoots; most methods check for null and then act on an empty
     * tree.
     */
    private DiffNode root;
    private Comparator<IDiffNode> sorter = byName;
    /**
     * Built on first use by differencer() and cleared by each compareRoots, so a new comparison
     * picks up changed settings and filters.
     */
    private Differencer differencer;
    /**
     * Anchor for gotoDelta; it is set when a node is selected through select or gotoDelta, and by
     * setOldSelected.
     */
    private IDiffNode oldSelected;
    private boolean bulkUpdate;
    /**
     * Always held trimmed and lower-cased, so shows and setSearchText only need to lower-case the
     * node names.
     */
    private String searchText = "";

    public StructDeltaModel(IDeltaDoc dDoc) {
        super(dDoc);
    }

    /**
     * Builds the tree anew from the root resources of the document's roles.
     */
    public void compareRoots(IProgressMonitor monitor) {
        // Roles with no document or no resource get no entry, so DiffNode receives only the sides
        // that exist.
        Map<Role, IStructElement> roots = new EnumMap<Role, IStructElement>(Role.class);
        List<IFolderFilter> folderFilters = new ArrayList<IFolderFilter>();
        // Only folder filters are handed to the root folders; the file filters are applied later
        // through runByFilter and the differencer.
        if (filters() != null) {
            for (IFilter filter : filters().getAllAsList()) {
                if (filter instanceof IFolderFilter) {
                    folderFilters.add((IFolderFilter) filter);
                }
            }
        }
        for (Role role : Relation.roles(isThreeWay())) {
            IDoc doc = deltaDoc().doc(0, role);
            IResource resource = doc != null ? doc.resource() : null;
            if (resource != null) {
                if (resource instanceof IStruct) {
                    ((IStruct) resource).setFilters(folderFilters);
                }
                roots.put(role, resource);
            }
        }
        compareRoots(roots, monitor);
    }

    /**
     * Builds the tree anew from the given root elements of the roles, such as parsed documents.
     */
    public void compareRoots(Map<Role, IStructElement> roots, IProgressMonitor monitor) {
        // Cleared before the tree is built so the new comparison builds its differencer from the
        // current preferences and filters.
        differencer = null;
        root = new DiffNode(this, null, roots);
        try {
            root.compare(monitor);
        } catch (IOException | StructException ex) {
            LOG.error("Structure comparison failed", ex);
            // The error dialog is queued on the display thread with asyncExec, so this method may
            // run on a worker thread; the summary below is still rebuilt from the partial tree.
            Display.getDefault().asyncExec(() -> MessageDialog.openError(UiUtil.getActiveWindowShell(),
                "Comparison Incomplete", "The comparison could not be completed: " + ex.getMessage()));
        }
        refreshSummary();
    }

    Differencer differencer() {
        if (differencer == null) {
            IPreferenceStore prefs = deltaDoc().preferences();
            // The preference is a bit mask: each Method whose toInt bit is set is used, so a mask
            // of a.toInt() | b.toInt() yields both a and b, and 0 yields an empty set.
            int mask = prefs.getInt(PrefKey.D_COMP_METHOD.toString());
            Set<Method> methods = EnumSet.noneOf(Method.class);
            for (Method method : Method.values()) {
                if ((mask & method.toInt()) != 0) {
                    methods.add(method);
                }
            }
            differencer = new Differencer(methods, prefs, filters());
        }
        return differencer;
    }

    /** @return Whether the node passes the search text; a folder passes if a node below does. */
    boolean shows(IDiffNode node) {
        // An empty search text shows every node; otherwise a node whose name does not match is
        // shown only if some node below it matches, checked by walking its whole subtree.
        if (searchText.isEmpty()
                || ((DiffNode) node).getName().toLowerCase().contains(searchText)) {
            return true;
        }
        for (IDiffNode child : node.getChildren()) {
            if (shows(child)) {
                return true;
            }
        }
        return false;
    }

    /** Sets the text that node names must hold to be shown, and selects the nodes whose names hold it; empty shows all. */
    public void setSearchText(String text) {
        // Null counts as empty. An empty text leaves the current selection unchanged; any other
        // text selects exactly the matching nodes and clears all others, and the root is never
        // selected.
        searchText = text == null ? "" : text.trim().toLowerCase();
        if (!searchText.isEmpty() && root != null) {
            root.accept(node -> {
                node.setSelected(node != root && ((DiffNode) node).getName().toLowerCase().contains(searchText));
                return true;
            });
        }
    }

    List<IDiffNode> getAllNodes() {
        List<IDiffNode> all = new ArrayList<IDiffNode>();
        if (root != null) {
            // List.add returns true for an ArrayList, so this visitor also returns true and the
            // whole tree is walked, root included, in the order accept visits it.
            root.accept(node -> all.add(node));
        }
        return all;
    }

    /** @return The files of a node as a text comparison linked to this one; null for a folder or XML node. */
    ITextDeltaModel createTextDiffModel(DiffNode node) {
        if (node.isStructure()) {
            return null;
        }
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        for (Role role : Relation.roles(isThreeWay())) {
            IStructElement element = node.getElement(role);
            // Each side must be a resource with a URI; a side that is missing becomes an empty
            // URI, but any element that is not a resource stops the text comparison.
            if (element != null && !(element instanceof IResource)) {
                return null;
            }
            uriInfos.put(role, new UriInfo(element != null ? ((IResource) element).getUri() : "", FileType.FILE));
        }
        // The linked document is opened with one UriInfo per role, and its first comparison model
        // is returned only when it is a text model.
        IDeltaModel tdModel = App.instance().docBoss().createLinkedDoc(deltaDoc(), uriInfos).diffModel(0);
        return tdModel instanceof ITextDeltaModel ? (ITextDeltaModel) tdModel : null;
    }

    @Override
    public void beginBulkChildrenUpdate() {
        bulkUpdate = true;
    }

    @Override
    public boolean canMergeNonConflicts() {
        // Merging one-sided changes needs a reference side, so it is offered only for three-way
        // comparisons that have some difference.
        return isThreeWay() && !isEmpty();
    }

    /**
     * Copies the selected nodes from one role to the other.
     */
    @Override
    public void copy(Role srcRole, Role dstRole, boolean move, IReplaceable repl) {
        // The confirmation is asked only when repl requests it and some selected node has a
        // different element already in the target role; declining leaves all files untouched.
        Set<IDiffNode> nodes = new LinkedHashSet<IDiffNode>(getSelected());
        if (repl != null && repl.shouldConfirm() && nodes.stream().anyMatch(
                node -> node.getElement(dstRole) != null && !node.isSame())
                && !MessageDialog.openConfirm(UiUtil.getActiveWindowShell(), "Replace Files",
                    "Replace the changed files and folders of " + dstRole.getDisplayName(isThreeWay())
                    + " with those of " + srcRole.getDisplayName(isThreeWay()) + "?")) {
            return;
        }
        Set<SyncAction> actions = EnumSet.of(SyncAction.COPY, SyncAction.RECOMPARE);
        if (move) {
            actions.add(SyncAction.MOVE);
        }
        try {
            // RECOMPARE is always requested and MOVE is added when moving; a null exception
            // handler is passed, so a failure ends in the IOException handled below.
            sync(nodes, srcRole, dstRole, actions, new NullSyncProgressMonitor(), null);
        } catch (IOException ex) {
            LOG.error("Copy failed", ex);
            MessageDialog.openError(UiUtil.getActiveWindowShell(), "Copy Failed",
                "The files could not be copied: " + ex.getMessage());
        }
    }

    @Override
    public IDeltaSummary createSummary() {
        return new StructDeltaSummary(this);
    }

    @Override
    public void delete(Set<IDiffNode> subjectNodes, Set<Role> roles, ISyncProgressMonitor syncMonitor,
                       IExceptionHandler exceptionHandler) throws IOException {
        // The capability is checked before any node is touched, so a failed check changes nothing.
        Capability.FOLDER_FILE_OPS.checkExecutableIO();
        Set<IDiffNode> nodes = new LinkedHashSet<IDiffNode>(subjectNodes);
        // Dropping nodes that lie under another chosen node stops a folder's files from being
        // removed a second time after the folder is gone.
        removeDescendants(nodes);
        for (IDiffNode node : nodes) {
            DiffNode parent = (DiffNode) node.getParent(); // a node left with no element is disposed
            for (Role role : roles) {
                IStructElement element = node.getElement(role);
                if (element != null) {
                    node.removeElement(element, true, true, syncMonitor);
                }
            }
            if (parent != null) {
                // The parent's kinds are updated after each node, since removing a side can turn a
                // differing folder into a one-sided or equal one.
                parent.updateKinds();
            }
        }
        recompare(nodes, true);
    }

    /**
     * Renames the element of a node in one role, then lists its folder again: the new name pairs
     * with the other roles' elements of that name.
     */
    public void rename(IDiffNode node, Role role, String newName) throws IOException {
        node.renameElement(role, newName);
        // The parent is compared again, not the node, because the new name must be paired with the
        // other roles' elements listed in that folder.
        recompare(Collections.singleton(node.getParent()), false);
    }

    @Override
    public void enableUpdate(boolean enableUpdate) {
        if (root != null) {
            root.deepEnableUpdate(enableUpdate);
        }
    }

    @Override
    public void endBulkChildrenUpdate() {
        bulkUpdate = false;
    }

    @Override
    public List<IDiffNode> getAllDeltas() {
        List<IDiffNode> deltas = new ArrayList<IDiffNode>();
        for (IDiffNode node : getAllNodes()) {
            // The root is left out, as are equal and excluded nodes; the order follows
            // getAllNodes, so navigation goes through the tree in walk order.
            if (node != root && !node.isSame() && !node.isExcluded()) {
                deltas.add(node);
            }
        }
        return deltas;
    }

    @Override
    public List<IDiffNode> getChildren(IDiffNode node) {
        return Arrays.asList(node.getChildren());
    }

    @Override
    public IDiffNode[] getChildren(IDiffNode node, boolean viewableOnly) {
        return node.getChildren(viewableOnly);
    }

    @Override
    public Set<IDiffNode> getDeltasOfKind(Delta.Kind kind) {
        Set<IDiffNode> nodes = new LinkedHashSet<IDiffNode>();
        for (IDiffNode node : getAllDeltas()) {
            if (node.isOverallKind(kind)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public Set<IDiffNode> getDeltasOfKind(Set<IDiffNode> selectedDeltas, Delta.Kind kind) {
        Set<IDiffNode> nodes = new LinkedHashSet<IDiffNode>();
        for (IDiffNode node : selectedDeltas) {
            if (node.isOverallKind(kind)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public Set<IDiffNode> getDeltasOfKindsForRelation(Set<IDiffNode> selectedDeltas,
            Set<Delta.Kind> kindsForRelation, Relation selectedRelation) {
        Set<IDiffNode> nodes = new LinkedHashSet<IDiffNode>();
        for (IDiffNode node : selectedDeltas) {
            // The nodes are also com.garmedor.Delta objects, which give the kind per relation; a
            // node is kept when its kind for the chosen relation is one of the given kinds.
            if (kindsForRelation.contains(((com.garmedor.Delta) node).getKind(selectedRelation))) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public Set<IDiffNode> getDeltasOfOverallKind(com.garmedor.Delta overallKind) {
        Set<IDiffNode> nodes = new LinkedHashSet<IDiffNode>();
        for (IDiffNode node : getAllDeltas()) {
            if (((com.garmedor.Delta) node).isOverallKind(overallKind)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Files newer at the source than at the target, and files missing at the target.
     */
    @Override
    public Set<IDiffNode> getNewer(Set<IDiffNode> selectedNodes, Role sourceRole, Role targetRole) {
        Set<IDiffNode> newer = new LinkedHashSet<IDiffNode>();
        for (IDiffNode node : selectedNodes) {
            // Folders and equal files are skipped; whether the source is newer is decided by the
            // node itself.
            if (!node.isStructure() && !node.isSame() && node.isSourceNewer(sourceRole, targetRole)) {
                newer.add(node);
            }
        }
        return newer;
    }

    @Override
    public IDiffNode getOldSelected() {
        return oldSelected;
    }

    @Override
    public IDiffNode getRoot() {
        return root;
    }

    @Override
    public Map<Role, IStructElement> getRootElements() {
        // Before any comparison an empty map is returned rather than null.
        return root != null ? root.getElements() : Collections.<Role, IStructElement>emptyMap();
    }

    @Override
    public List<IDiffNode> getSelected() {
        List<IDiffNode> selected = new ArrayList<IDiffNode>();
        for (IDiffNode node : getAllNodes()) {
            // The whole tree is walked, so the list follows tree order and includes the root if it
            // is selected.
            if (node.isSelected()) {
                selected.add(node);
            }
        }
        return selected;
    }

    @Override
    public List<IStructElement> getSelectedElements(Role role) {
        List<IStructElement> elements = new ArrayList<IStructElement>();
        for (IDiffNode node : getSelected()) {
            if (node.getElement(role) != null) {
                elements.add(node.getElement(role));
            }
        }
        return elements;
    }

    @Override
    public String getName() {
        return deltaDoc().getName();
    }

    @Override
    public Comparator<IDiffNode> getSorter() {
        return sorter;
    }

    @Override
    public List<IDiffNode> getViewable() {
        List<IDiffNode> viewable = new ArrayList<IDiffNode>();
        if (root != null) {
            addViewable(root, viewable);
        }
        return viewable;
    }

    private void addViewable(IDiffNode node, List<IDiffNode> viewable) {
        // Only children that pass the view filter are listed, and a child's own children are added
        // right after it when it is expanded, giving the rows in display order without the root.
        for (IDiffNode child : node.getChildren(true)) {
            viewable.add(child);
            if (child.isExpanded()) {
                addViewable(child, viewable);
            }
        }
    }

    @Override
    public int getViewableCount() {
        // The list is rebuilt on each call, so the count costs a walk of the visible tree.
        return getViewable().size();
    }

    @Override
    public List<IDiffNode> getViewableSnapshot() {
        return new ArrayList<IDiffNode>(getViewable());
    }

    /**
     * Selects the next or previous node whose kind is one of the given ones.
     */
    @Override
    public boolean gotoDelta(Goto gotoDirection, boolean includeOutOfFocus,
                             Set<com.garmedor.Delta> deltas) {
        List<IDiffNode> all = getAllDeltas();
        IDiffNode current = oldSelected;
        // With no anchor, or one that is no longer a delta, going forward starts at index 0 and
        // going back starts at the last index: for 5 deltas, ix becomes 5 and the first step gives
        // 4.
        int ix = current == null ? -1 : all.indexOf(current);
        int step = gotoDirection == Goto.PREVIOUS ? -1 : 1;
        if (ix < 0 && step < 0) {
            ix = all.size();
        }
        // There is no wrap-around: from index 2 of 5 going back, indexes 1 and 0 are tried and
        // then false is returned.
        for (ix += step; ix >= 0 && ix < all.size(); ix += step) {
            IDiffNode node = all.get(ix);
            // A null or empty set matches every kind; otherwise a node matches if its overall kind
            // is any of the given ones.
            boolean matches = deltas == null || deltas.isEmpty();
            for (com.garmedor.Delta delta : deltas == null ? Set.<com.garmedor.Delta>of() : deltas) {
                matches |= ((com.garmedor.Delta) node).isOverallKind(delta);
            }
            if (matches && !node.isStructure()) {
                // The whole tree is deselected before the found file is selected, so navigation
                // leaves a single selected node, which also becomes the new anchor.
                select(root, false, true, false);
                node.setSelected(true);
                oldSelected = node;
                return true;
            }
        }
        return false;
    }

    @Override
    public void invertSelected(IDiffNode diffNode) {
        // Every descendant is flipped on its own, so a folder and its files can end up in opposite
        // states; the given node itself is not changed.
        for (IDiffNode child : diffNode.getChildren()) {
            child.setSelected(!child.isSelected());
            invertSelected(child);
        }
    }

    @Override
    public boolean isBulkChildrenUpdateActive() {
        return bulkUpdate;
    }

    @Override
    public boolean isEmpty() {
        // A tree not yet built counts as empty, just like a tree whose root shows no difference.
        return root == null || root.isSame();
    }

    /**
     * Copies the one-sided changes of a 3-way comparison onto the side that lacks them.
     */
    @Override
    public SyncOpInfo mergeNonConflicts(IDiffNode diffNodeRoot, boolean mergeMax,
            ISyncProgressMonitor syncMonitor, IPreferenceStore preferenceStore)
            throws IOException, StructException {
        List<SyncOpInfo> infos = new ArrayList<SyncOpInfo>();
        diffNodeRoot.accept(node -> {
            com.garmedor.Delta delta = (com.garmedor.Delta) node;
            // Folders, conflicts and equal nodes are passed over; the walk still descends into
            // folders so their files are reached.
            if (node.isStructure() || delta.isConflict() || node.isSame()) {
                return true;
            }
            // When side ONE equals the reference, the change was made on side TWO, so TWO is
            // copied onto REF; otherwise ONE holds the change and is copied.
            Role src = delta.isSame(Relation.REF_ONE) ? Role.TWO : Role.ONE;
            infos.add(new SyncOpInfo(node, SyncOpInfo.Type.MERGE, src, Role.REF));
            return true;
        });
        syncNonConflicts(infos, syncMonitor);
        // The first operation is returned as a sample of what was merged; null means nothing was
        // merged.
        return infos.isEmpty() ? null : infos.get(0);
    }

    @Override
    public void notifyFilterAffectingChildrenChanged(IDiffNode diffNode) {
        refreshSummary();
    }

    @Override
    public void notifyStructureChildrenChanged(IDiffNode diffNode) {
        refreshSummary();
    }

    /**
     * Compares the given nodes again, and then the folders above them.
     */
    @Override
    public void recompare(Set<IDiffNode> nodesToRecompare, boolean selectParent) {
        for (IDiffNode node : nodesToRecompare) {
            try {
                // A disposed node is not compared again, but its parent's kinds are still updated
                // so the folder reflects the removal.
                if (!node.isDisposed()) {
                    node.compare(null);
                }
                if (node.getParent() != null) {
                    // the folders above keep their listings: listed again, they would bring back moved files
                    ((DiffNode) node.getParent()).updateKinds();
                }
            } catch (IOException | StructException ex) {
                // A failure is logged and the loop goes on with the next node, so one unreadable
                // folder does not stop the rest.
                LOG.error("Recompare failed", ex);
            }
        }
        refreshSummary();
        fireUiEvent(DeltaModelEvent.Type.CHILDREN_CHANGED, null); // the view shows the new tree
    }

    @Override
    public void refreshSummary() {
        setSummary(createSummary());
    }

    @Override
    public void removeDescendants(Set<IDiffNode> diffNodes) {
        // A node is dropped when any node above it is in the set; the full walk up the parents
        // still finds a grandparent after the parent was dropped, so {folder, folder/sub,
        // folder/sub/a.txt, other} ends as {folder, other}.
        diffNodes.removeIf(node -> {
            for (IDiffNode up = node.getParent(); up != null; up = up.getParent()) {
                if (diffNodes.contains(up)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * @return Whether the elements of one name pass the folder filters: a folder always (its parent
     *         marks it excluded as it lists it), files when one of them is included.
     */
    @Override
    public boolean runByFilter(Map<Role, IStructElement> elements) {
        for (IStructElement element : elements.values()) {
            // One passing element is enough: any folder or non-resource element passes at once,
            // and files pass when the filters match; an empty map returns false.
            if (element instanceof IStruct || !(element instanceof IResource)
                    || Filters.matches(filters().getAllAsList(), ((IResource) element).file(), false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void select(IDiffNode diffNode, boolean selected, boolean deep, boolean selectParents) {
        diffNode.setSelected(selected, deep);
        if (selectParents) {
            // With selectParents, every node up to the root gets the same value, so deselecting a
            // file also deselects all its parent folders.
            for (IDiffNode up = diffNode.getParent(); up != null; up = up.getParent()) {
                up.setSelected(selected);
            }
        }
        // Only selecting moves the navigation anchor; deselecting leaves it where it was.
        if (selected) {
            oldSelected = diffNode;
        }
    }

    @Override
    public void select(IDiffNode subjectNode, Delta.Kind overallKind, boolean exclude, boolean add) {
        subjectNode.accept(node -> {
            // Folders never match. With exclude the matching files are deselected, otherwise
            // selected; without add every other node is deselected, so only matches remain.
            boolean matches = node.isOverallKind(overallKind) && !node.isStructure();
            if (matches) {
                node.setSelected(!exclude);
            } else if (!add) {
                node.setSelected(false);
            }
            return true;
        });
    }

    @Override
    public void select(List<IDiffNode> childNodes, boolean shouldBeSelected) {
        for (IDiffNode node : childNodes) {
            node.setSelected(shouldBeSelected);
        }
    }

    @Override
    public void setOldSelected(IDiffNode nodeToSetAsOldSelected) {
        oldSelected = nodeToSetAsOldSelected;
    }

    @Override
    public void setSorter(Comparator<IDiffNode> sorter) {
        // The comparator is stored first, and then every node of the tree is asked to sort again.
        this.sorter = sorter;
        if (root != null) {
            root.accept(node -> {
                node.sort();
                return true;
            });
        }
    }

    @Override
    public void sort(Role role, SortBy sortBy, SortDirection sortDirection) {
        Comparator<IDiffNode> cmp = byName;
        if (sortBy == SortBy.SIZE || sortBy == SortBy.DATE) {
            // Size or date is read from the given role's element; a missing element or one that is
            // not a resource sorts as Long.MIN_VALUE, first when ascending and last when
            // descending.
            cmp = Comparator.comparingLong(node -> {
                IStructElement element = node.getElement(role);
                if (!(element instanceof IResource)) {
                    return Long.MIN_VALUE;
                }
                IResource res = (IResource) element;
                return sortBy == SortBy.SIZE ? res.file().getSize() : res.getLastModifiedTime();
            });
        }
        // Descending reverses the whole comparator, so with name sorting folders listed first then
        // come last.
        setSorter(sortDirection == SortDirection.DESCENDING ? cmp.reversed() : cmp);
    }

    /**
     * Copies, moves or deletes the given nodes from the source role to the target role.
     */
    @Override
    public SyncBatchResult sync(Set<IDiffNode> nodesToSync, Role sourceRole, Role targetRole,
            Set<SyncAction> syncActions, ISyncProgressMonitor monitor,
            IExceptionHandler exceptionHandler) throws IOException {
        // Checked before any node is copied; the failure is thrown to the caller.
        Capability.FOLDER_FILE_OPS.checkExecutableIO();
        Set<IDiffNode> nodes = new LinkedHashSet<IDiffNode>(nodesToSync);
        // Only the topmost chosen nodes are synced, since a folder's sync already covers what lies
        // under it.
        removeDescendants(nodes);
        Set<IDiffNode> affected = new LinkedHashSet<IDiffNode>();
        for (IDiffNode node : nodes) {
            // Cancellation is checked only between nodes; a node already being synced finishes
            // first.
            if (monitor != null && monitor.isCanceled()) {
                break;
            }
            // A non-null result from syncElements counts as a change, and only those nodes are
            // compared again and reported.
            if (node.syncElements(sourceRole, targetRole, syncActions, monitor,
                    exceptionHandler) != null) {
                affected.add(node);
            }
        }
        // A dry run changes no files, so the tree is not compared again.
        if (!syncActions.contains(SyncAction.DRY_RUN)) {
            recompare(affected, false);
        }
        return SyncBatchResult.of(affected);
    }

    @Override
    public boolean syncNonConflicts(List<SyncOpInfo> syncOpInfos, ISyncProgressMonitor syncMonitor)
            throws IOException, StructException {
        Set<IDiffNode> done = new LinkedHashSet<IDiffNode>();
        for (SyncOpInfo info : syncOpInfos) {
            // Each entry is copied from its source to its destination role with a null exception
            // handler, so a failure is thrown to the caller.
            info.node().syncElements(info.source(), info.destination(),
                EnumSet.of(SyncAction.COPY), syncMonitor, null);
            done.add(info.node());
        }
        recompare(done, false);
        // True when at least one operation was run, even if its copy changed nothing.
        return !done.isEmpty();
    }

    /**
     * Runs a mirror or update operation on the given nodes, after the capability check.
     */
    @Override
    public void synchronize(SyncOp syncOp, Set<IDiffNode> subjectNodes, Role sourceRole,
                            Role targetRole, ISyncProgressMonitor syncMonitor) {
        // as the merge of DeltaModel tells the scripts: a waiting sync of a script ends on SYNC_ENDED
        App.instance().scriptBoss().fireEvent(ScriptBoss.Event.SYNC_STARTED, null, deltaDoc());
        // SYNC_ENDED is fired in the finally block, so each SYNC_STARTED fired above is matched by
        // exactly one SYNC_ENDED, also when the capability check or a copy fails.
        try {
            Capability.FOLDER_SYNC.checkExecutableIO();
            Set<IDiffNode> files = new LinkedHashSet<IDiffNode>();
            for (IDiffNode node : subjectNodes) {
                node.accept(n -> {
                    // Differing files are taken, and folders only when one of the two roles lacks
                    // them, so a whole missing folder is handled as one item; removeDescendants
                    // then drops its files.
                    if (!n.isSame() && (!n.isStructure()
                            || n.getElement(sourceRole) == null || n.getElement(targetRole) == null)) {
                        files.add(n);
                    }
                    return true;
                });
            }
            removeDescendants(files);
            syncFiles(syncOp, files, sourceRole, targetRole, syncMonitor);
        } catch (IOException ex) {
            LOG.error("Synchronize failed", ex);
            if (syncMonitor != null) {
                // An I/O failure is reported to the caller by marking the monitor canceled, after
                // logging.
                syncMonitor.setCanceled(true);
            }
        } finally {
            App.instance().scriptBoss().fireEvent(ScriptBoss.Event.SYNC_ENDED, null, deltaDoc());
        }
    }

    private void syncFiles(SyncOp syncOp, Set<IDiffNode> files, Role src, Role dst,
                           ISyncProgressMonitor monitor) throws IOException {
        Set<SyncAction> copy = EnumSet.of(SyncAction.COPY);
        switch (syncOp) {
            case MIRROR:
                // the target becomes a copy of the source: extra target files are deleted
                sync(files, src, dst, copy, monitor, null);
                break;
            case UPDATE:
                Set<IDiffNode> newer = new LinkedHashSet<IDiffNode>();
                for (IDiffNode node : files) {
                    // Only files that exist at the source and are newer there are copied; files
                    // present only at the target are left alone.
                    if (node.getElement(src) != null && node.isSourceNewer(src, dst)) {
                        newer.add(node);
                    }
                }
                sync(newer, src, dst, copy, monitor, null);
                break;
            default: // UPDATE_BOTH, SYNC
                // both directions: each side receives what it lacks or has older
                syncFiles(SyncOp.UPDATE, files, src, dst, monitor);
                syncFiles(SyncOp.UPDATE, files, dst, src, monitor);
                break;
        }
    }
}
