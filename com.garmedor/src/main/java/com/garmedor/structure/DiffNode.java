/*
 * Builds and evaluates a folder comparison as a tree of nodes. Calling compare on a folder node
 * runs scan, which pairs the children of every role's folder into new child nodes and compares
 * each one at once. Each folder's own kinds are then derived from its children's kinds, while a
 * file node gets its kinds from the model's differencer. All nodes share one StructDeltaModel,
 * which supplies the three-way flag, the filters, the sorter and the flat node list used by next
 * and previous. The sync and remove methods change elements through the parent node's folder and
 * keep the role map in step.
 */
package com.garmedor.structure;

import com.garmedor.Delta;
import com.garmedor.DeltaNodeDetail;
import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.ResourceDelta;
import com.garmedor.StructException;
import com.garmedor.SyncOpInfo;
import com.garmedor.interfaces.IDeltaModelVisitor;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IEditableStruct;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/**
 * A node of a folder comparison tree: the elements of all roles that share one name, and the
 * kinds of their differences per relation.
 */
public class DiffNode extends Delta implements IDiffNode {

    private final StructDeltaModel model;
    /**
     * An EnumMap, so iteration follows Role's declaration order; getName relies on that to decide
     * whose name wins.
     */
    private final Map<Role, IStructElement> elements = new EnumMap<Role, IStructElement>(Role.class);
    /**
     * Stays null until scan runs; until then getChildren is empty, and folderKind, sort and
     * hasChildren treat the node as childless.
     */
    private List<IDiffNode> children;
    /**
     * Immutable empty map until a file comparison stores the differencer's details, so detail()
     * returns null for folders.
     */
    private Map<Relation, DeltaNodeDetail> details = Collections.emptyMap();
    private boolean selected, expanded, excluded, trueConflicts, disposed;
    private boolean updateEnabled = true;

    public DiffNode(StructDeltaModel model, DiffNode parent, Map<Role, IStructElement> elements) {
        // Every node starts as SAME; compare sets the real kinds later.
        super(Kind.SAME);
        this.model = model;
        this.parent = parent;
        this.elements.putAll(elements);
        // One excluded IStruct element is enough to mark the whole node excluded, for example a
        // folder that is excluded on one side only.
        for (IStructElement element : elements.values()) {
            if (element instanceof IStruct && ((IStruct) element).isExcluded()) {
                excluded = true;
            }
        }
    }

    @Override
    public void accept(IDeltaModelVisitor visitor) {
        // Pre-order walk: a visitor that returns false skips this node's subtree but not its
        // siblings.
        if (visitor.visit(this)) {
            for (IDiffNode child : getChildren()) {
                child.accept(visitor);
            }
        }
    }

    /**
     * Compares the elements of this node and, for folders, of all nodes below it.
     */
    @Override
    public void compare(IProgressMonitor monitor) throws IOException, StructException {
        boolean threeWay = model.isThreeWay();
        if (isStructure() || elements.isEmpty()) { // an empty document's root is an empty folder
            // scan builds and compares every child first, so folderKind below reads children whose
            // kinds are already set.
            scan(monitor);
            Map<Relation, Kind> kinds = new EnumMap<Relation, Kind>(Relation.class);
            for (Relation relation : relations(threeWay)) {
                kinds.put(relation, folderKind(relation));
            }
            setKinds(kinds);
        } else {
            // monitor may be null, as in the recompare run from syncElements.
            if (monitor != null) {
                monitor.subTask(getName());
            }
            // In two-way mode the TWO comparator is passed as null; any role with no element also
            // yields null.
            ResourceDelta rDelta = model.differencer().compare(threeWay, comparator(Role.REF),
                comparator(Role.ONE), threeWay ? comparator(Role.TWO) : null, monitor);
            setKinds(rDelta.getKinds());
            // details and trueConflicts are set only on this file branch; folder nodes keep the
            // values they already had.
            details = rDelta.details;
            trueConflicts = rDelta.hasTrueConflicts;
        }
    }

    // The differencer reads the elements through their comparators, as the resources adapt to them.
    private IStructComparator comparator(Role role) {
        IStructElement element = getElement(role);
        return element == null ? null : StructComparator.staticCreate(null, element);
    }

    /** Sets the kinds of this folder and of the folders above it from their children as they stand. */
    void updateKinds() {
        // Walks from this node up to the root in that order, because each folder's kinds come from
        // its children's current kinds, so a parent must be recomputed after the node below it.
        for (DiffNode node = this; node != null; node = (DiffNode) node.parent) {
            Map<Relation, Kind> kinds = new EnumMap<Relation, Kind>(Relation.class);
            for (Relation relation : relations(model.isThreeWay())) {
                kinds.put(relation, node.folderKind(relation));
            }
            node.setKinds(kinds);
        }
    }

    static List<Relation> relations(boolean threeWay) {
        // Three-way compares all three pairs of roles; two-way compares only REF_ONE, so no kinds
        // are set for the other two relations.
        return threeWay ? List.of(Relation.REF_ONE, Relation.REF_TWO, Relation.ONE_TWO)
            : List.of(Relation.REF_ONE);
    }

    // A folder present on both sides of a relation is changed when any node below differs there.
    // As the differencer has it for files, between the two sides of a 3-way comparison the
    // ancestor tells a deletion from an addition.
    private Kind folderKind(Relation relation) {
        boolean first = getElement(relation.firstRole()) != null;
        boolean last = getElement(relation.lastRole()) != null;
        if (first != last) {
            // Example: in ONE_TWO with the folder on one side only, a REF folder means the other
            // side deleted it (DELETED), and no REF folder means one side added it (ADDED). In the
            // other relations, presence only in the first role gives DELETED and only in the last
            // role gives ADDED.
            boolean deleted = relation == Relation.ONE_TWO ? getElement(Role.REF) != null : first;
            return deleted ? Kind.DELETED : Kind.ADDED;
        }
        // Reached when the folder is on both sides or on neither. Excluded children do not count,
        // and with no children (for example before scan) the result is SAME.
        for (IDiffNode child : getChildren()) {
            if (!child.isExcluded() && ((Delta) child).getKind(relation) != Kind.SAME) {
                return Kind.CHANGED;
            }
        }
        return Kind.SAME;
    }

    @Override
    public ITextDeltaModel createTextDiffModel() throws IOException, StructException {
        return model.createTextDiffModel(this);
    }

    @Override
    public void deepEnableUpdate(boolean enableUpdate) {
        enableUpdate(enableUpdate);
        for (IDiffNode child : getChildren()) {
            child.deepEnableUpdate(enableUpdate);
        }
    }

    @Override
    public int depth() {
        return parent == null ? 0 : ((DiffNode) parent).depth() + 1;
    }

    @Override
    public DeltaNodeDetail detail(Relation relation) {
        return details.get(relation);
    }

    @Override
    public void dispose() {
        // Children are disposed depth first before this node, and the list is dropped, so
        // getChildren is empty afterwards.
        if (children != null) {
            for (IDiffNode child : children) {
                child.dispose();
            }
            children = null;
        }
        elements.clear();
        disposed = true;
        super.dispose();
    }

    @Override
    public boolean enableUpdate(boolean enableUpdate) {
        // Returns the previous flag so that a caller can restore it afterwards.
        boolean old = updateEnabled;
        updateEnabled = enableUpdate;
        return old;
    }

    @Override
    public IDiffNode[] getChildren() {
        // Returns a snapshot array, so removing children while looping over the result does not
        // disturb the loop.
        return children == null ? NO_CHILDREN : children.toArray(NO_CHILDREN);
    }

    @Override
    public IDiffNode[] getChildren(boolean filtered) {
        if (!filtered) {
            return getChildren();
        }
        List<IDiffNode> shown = new ArrayList<IDiffNode>();
        for (IDiffNode child : getChildren()) {
            if (!child.isFilteredOut()) {
                shown.add(child);
            }
        }
        return shown.toArray(NO_CHILDREN);
    }

    @Override
    public IStructElement getElement(Role role) {
        return elements.get(role);
    }

    @Override
    public Map<Role, IStructElement> getElements() {
        return Collections.unmodifiableMap(elements);
    }

    /** @return The name of the first element present, in role order REF, ONE, TWO. */
    public String getName() {
        for (IStructElement element : elements.values()) {
            if (element != null && element.getName() != null) {
                return element.getName();
            }
        }
        // The root of an empty document has no elements and so gets an empty name.
        return "";
    }

    @Override
    public IDiffNode getParent() {
        return (IDiffNode) parent;
    }

    /** @return The path of this node below the compared roots, "/" separated. */
    public String getPath() {
        // Example: the root, then folder a, then file b.txt gives "/a/b.txt". The root's own name
        // is left out, and the root itself gives "".
        return parent == null ? "" : ((DiffNode) parent).getPath() + "/" + getName();
    }

    @Override
    public boolean hasChildren(boolean ignoreFilters) throws IOException, StructException {
        // ignoreFilters is inverted into getChildren's filtered flag; before scan there are no
        // children, so the result is false.
        return getChildren(!ignoreFilters).length > 0;
    }

    @Override
    public boolean hasElements() {
        return !elements.isEmpty();
    }

    @Override
    public boolean hasTrueConflicts() {
        return trueConflicts;
    }

    @Override
    public Image image(Role role) {
        IStructElement element = getElement(role);
        return element != null ? element.getImage() : null;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean isExcluded() {
        return excluded;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public boolean isFilteredOut() {
        return !model.shows(this);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isSourceNewer(Role source, Role target) {
        IStructElement src = getElement(source), dst = getElement(target);
        // Only IResource elements carry a time. A non-resource source is never newer, a missing or
        // non-resource target makes any resource source newer, and equal times do not count as
        // newer.
        if (!(src instanceof IResource)) {
            return false;
        }
        return !(dst instanceof IResource)
            || ((IResource) src).getLastModifiedTime() > ((IResource) dst).getLastModifiedTime();
    }

    @Override
    public boolean isStructure() {
        // One folder side is enough: a name that is a folder in REF and a file in ONE counts as a
        // structure, so compare scans it.
        for (IStructElement element : elements.values()) {
            if (element instanceof IStruct) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IStructDeltaModel model() {
        return model;
    }

    @Override
    public IDiffNode next(boolean selectedOnly) {
        // Linear search in the model's flat node list. If this node is not in it, indexOf gives
        // -1, so next starts at the first node while previous starts at -2 and returns null.
        List<IDiffNode> all = model.getAllNodes();
        for (int ix = all.indexOf(this) + 1; ix < all.size(); ix++) {
            if (!selectedOnly || all.get(ix).isSelected()) {
                return all.get(ix);
            }
        }
        return null;
    }

    @Override
    public IDiffNode previous(boolean selectedOnly) {
        List<IDiffNode> all = model.getAllNodes();
        for (int ix = all.indexOf(this) - 1; ix >= 0; ix--) {
            if (!selectedOnly || all.get(ix).isSelected()) {
                return all.get(ix);
            }
        }
        return null;
    }

    @Override
    public boolean removeChild(IDiffNode node, boolean disposeIfEmpty) {
        // Returns false when children was never built or does not hold node; only a node that was
        // actually removed gets disposed.
        boolean removed = children != null && children.remove(node);
        if (removed && disposeIfEmpty) {
            node.dispose();
        }
        return removed;
    }

    @Override
    public boolean removeElement(IStructElement element, boolean stayInSync, boolean update,
                                 ISyncProgressMonitor monitor) throws IOException {
        // Matches by identity, not equals. The root cannot remove elements, because it has no
        // parent folder to delete from.
        for (Map.Entry<Role, IStructElement> entry : elements.entrySet()) {
            if (entry.getValue() == element) {
                IStructElement parentElem = parent == null ? null
                    : ((DiffNode) parent).getElement(entry.getKey());
                if (!(parentElem instanceof IEditableStruct)) {
                    return false;
                }
                ((IEditableStruct) parentElem).deleteChild(element, update, monitor);
                // The return right after this removal keeps the loop from iterating further over
                // the changed map.
                elements.remove(entry.getKey());
                // A node left with no element on any side is removed from its parent and disposed,
                // which also clears its map.
                if (elements.isEmpty() && parent != null) {
                    ((DiffNode) parent).removeChild(this, true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void renameElement(Role role, String newName) throws IOException {
        IStructElement element = getElement(role);
        // Only IResource elements are renamed; other elements are left unchanged and no error is
        // raised.
        if (element instanceof IResource) {
            ((IResource) element).renameTo(newName, Collections.emptyMap(), false); // in its folder
        }
    }

    /**
     * Pairs the children of the elements of all roles by name and makes one node of each pair.
     */
    @Override
    public IDiffNode[] scan(IProgressMonitor monitor) throws IOException, StructException {
        // Keyed by comparator, so children of different roles share one entry when their
        // comparators are equal, and insertion order is kept. Example: REF holding a and b and ONE
        // holding b and c gives a{REF}, b{REF, ONE}, c{ONE}, provided the two b comparators are
        // equal.
        Map<IStructComparator, Map<Role, IStructElement>> pairs =
            new LinkedHashMap<IStructComparator, Map<Role, IStructElement>>();
        for (Map.Entry<Role, IStructElement> entry : elements.entrySet()) {
            IStructElement element = entry.getValue();
            // Files and excluded folders contribute no children, so an excluded side looks empty
            // here.
            if (!(element instanceof IStruct) || ((IStruct) element).isExcluded()) {
                continue;
            }
            IStructComparator[] kids = StructComparator.staticCreate(null, element).getChildren(monitor);
            // A null child array is treated as empty.
            for (IStructComparator kid : kids == null ? StructComparator.EMPTY_ARRAY : kids) {
                pairs.computeIfAbsent(kid, k -> new EnumMap<Role, IStructElement>(Role.class))
                    .put(entry.getKey(), kid.getElement());
            }
        }
        // The list is replaced rather than appended to, so a second scan rebuilds the children
        // from scratch.
        children = new ArrayList<IDiffNode>();
        for (Map<Role, IStructElement> pair : pairs.values()) {
            // On cancel the loop stops and keeps only the children built so far; they are still
            // sorted and returned.
            if (monitor != null && monitor.isCanceled()) {
                break;
            }
            // A pair that the model's filters reject gets no node at all.
            if (!model.runByFilter(pair)) {
                continue;
            }
            DiffNode child = new DiffNode(model, this, pair);
            // Each child is compared at once, and a folder child scans in turn, so a single call
            // on the root builds and compares the whole tree.
            child.compare(monitor);
            children.add(child);
        }
        sort();
        return getChildren();
    }

    @Override
    public void setElement(Role role, IStructElement element) {
        if (element == null) {
            elements.remove(role);
        } else {
            elements.put(role, element);
        }
    }

    @Override
    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setSelected(boolean selected, boolean deep) {
        this.selected = selected;
        if (deep) {
            for (IDiffNode child : getChildren()) {
                child.setSelected(selected, true);
            }
        }
    }

    @Override
    public void sort() {
        // Sorts this level only; each nested level is sorted at the end of its own scan.
        if (children != null && model.getSorter() != null) {
            children.sort(model.getSorter());
        }
    }

    /**
     * Copies, moves or deletes the element of this node between two roles.
     */
    @Override
    public SyncOpInfo syncElements(Role source, Role target, Set<SyncAction> syncActions,
                                   ISyncProgressMonitor monitor, IExceptionHandler exceptionHandler)
            throws IOException {
        boolean dryRun = syncActions.contains(SyncAction.DRY_RUN);
        IStructElement src = getElement(source);
        // The target folder is the parent node's element for the target role; the root has no
        // parent and so no target folder.
        IStructElement dstParent = parent == null ? null : ((DiffNode) parent).getElement(target);
        // A missing source, or an explicit DELETE, turns the sync into removing the target
        // element. An empty target returns null, as does a failed removal; a dry run skips the
        // removal but still reports DELETE.
        if (src == null || syncActions.contains(SyncAction.DELETE)) {
            IStructElement dst = getElement(target);
            if (dst == null) {
                return null;
            }
            if (!dryRun && !removeElement(dst, true, false, monitor)) {
                return null;
            }
            return new SyncOpInfo(this, SyncOpInfo.Type.DELETE, null, target);
        }
        // Missing target folders are created only in a real run below the root; a dry run leaves
        // them missing.
        if (dstParent == null && parent != null && !dryRun) {
            // as the copy action's enable check expects, the folders that the target lacks are made
            dstParent = ((DiffNode) parent).makeFolder(source, target, monitor, exceptionHandler);
        }
        // A dry run may continue without a target folder that a real run would create, but it
        // throws at the root or when the folder is not editable. Example: a dry run of /a/f with
        // TWO lacking a passes, while a real run whose makeFolder returned null throws.
        if (!(dstParent instanceof IEditableStruct) && !(dryRun && dstParent == null && parent != null)) {
            throw new IOException("No folder to copy " + getName() + " into");
        }
        if (!dryRun) {
            boolean move = syncActions.contains(SyncAction.MOVE);
            IStructElement copy = ((IEditableStruct) dstParent).addChild(src, true, true, move,
                monitor, exceptionHandler);
            // A null copy leaves the roles as they were, yet ADD is still returned; on a move, the
            // source role is dropped only after a successful add.
            if (copy != null) {
                setElement(target, copy);
                if (move) {
                    elements.remove(source);
                }
            }
            // Recompares this node alone with no monitor; the parents' kinds are not updated here.
            if (syncActions.contains(SyncAction.RECOMPARE)) {
                try {
                    compare(null);
                } catch (StructException ex) {
                    // StructException is wrapped because this method may only throw IOException.
                    throw new IOException(ex);
                }
            }
        }
        return new SyncOpInfo(this, SyncOpInfo.Type.ADD, source, target);
    }

    /** Makes this folder, without its contents, and those above it where the target lacks them. */
    private IStructElement makeFolder(Role source, Role target, ISyncProgressMonitor monitor,
                                     IExceptionHandler exceptionHandler) throws IOException {
        // Recursion climbs until it reaches a node whose target folder exists, or the root, and
        // folders are added top-down as the calls return. Example: with TWO lacking a and a/b,
        // making b first makes a in the root's TWO folder, then b inside a. The result is null if
        // any level fails, for example when the root has no target folder.
        IStructElement folder = getElement(target);
        if (folder == null && parent != null && getElement(source) != null) {
            IStructElement dstParent = ((DiffNode) parent).makeFolder(source, target, monitor, exceptionHandler);
            if (dstParent instanceof IEditableStruct) {
                folder = ((IEditableStruct) dstParent).addChild(getElement(source), true, false, false,
                    monitor, exceptionHandler);
                if (folder != null) {
                    setElement(target, folder);
                }
            }
        }
        return folder;
    }

    @Override
    public String toString() {
        return getPath() + " " + super.toString();
    }

    @Override
    public void update(IStructElement element, boolean remove) {
        update(Collections.singleton(element), remove);
    }

    @Override
    public void update(Set<IStructElement> elements, boolean remove) {
        if (remove) {
            // Only removal is handled: roles whose element is in the set are dropped, and with
            // remove false nothing changes. The node stays in its parent even if this leaves it
            // empty.
            this.elements.values().removeAll(elements);
        }
    }
}
