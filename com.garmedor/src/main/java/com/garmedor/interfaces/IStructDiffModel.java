package com.garmedor.interfaces;

import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.StructException;
import com.garmedor.SyncOpInfo;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.script.SortBy;
import com.garmedor.script.SortDirection;
import com.garmedor.script.SyncOp;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Represents structure delta model.
 *
 */
public interface IStructDiffModel extends IDiffModel {
    /**
     * Returns whether the given role-to-element mapping is let through by the active filter.
     */
    boolean runByFilter(Map<Role, IStructElement> roleElements);

    List<IDiffNode> getAllDeltas();

    List<IDiffNode> getChildren(IDiffNode parent);

    /**
     * When filtered is true only children that pass the filter are returned, as an array rather
     * than a list.
     */
    IDiffNode[] getChildren(IDiffNode parent, boolean filtered);

    Set<IDiffNode> getDeltasOfKind(final Delta.Kind kind);

    /**
     * Narrows an existing node set to the given kind instead of searching the whole model.
     */
    Set<IDiffNode> getDeltasOfKind(Set<IDiffNode> newer,final Delta.Kind deltaKind);

    Set<IDiffNode> getDeltasOfOverallKind(final com.garmedor.Delta kind);

    Set<IDiffNode> getDeltasOfKindsForRelation(Set<IDiffNode> newer, Set<Delta.Kind> kinds,
                                               final Relation relation);

    IDiffNode getRoot();

    @SuppressWarnings("rawtypes")
    Map<Role, IStructElement> getRootElements();

    /**
     * The prepend flag controls whether the node is added before the current selection; unselect
     * removes it instead of adding.
     */
    void select(final IDiffNode node,final Delta.Kind kind,final boolean prepend,final boolean unselect);

    void select(final List<IDiffNode> nodes,final boolean unselect);

    /**
     * Retry asks the selection to be attempted again if it does not succeed at first.
     */
    void select(final IDiffNode diffNode,boolean retry,boolean prepend,boolean unselect);

    List<IDiffNode> getSelected();

    /**
     * Returns the selected elements of the specified relation side.
     */
    List<IStructElement> getSelectedElements(final Role relationSide);

    /**
     * Sorting applies to the side given by role, by the chosen key and direction.
     */
    void sort(Role role, SortBy sortBy, SortDirection direction);

    /**
     * Returns the sorter.
     *
     * @return the sorter
     */
    Comparator<IDiffNode> getSorter();

    /**
     * Sets the sorter.
     *
     * @param sorter
     *            the sorter
     */
    void setSorter(Comparator<IDiffNode> sorter);

    Set<IDiffNode> getNewer(Set<IDiffNode> nodes, Role right, Role lastRole);

    /**
     * Nodes in skip are left out of the sync; the returned set holds the nodes the sync touched,
     * and failures go to excHandler.
     */
    Set<IDiffNode> sync(Set<IDiffNode> skip,Role sourceRole,
                        Role targetRole, Set<IDiffNode.SyncAction> actions, ISyncProgressMonitor monitor, IExceptionHandler excHandler) throws IOException;

    /**
     * Synchronizes the specified elements according to the given sync operation.
     *
     * @param op
     *            sync operation
     * @param nodes
     *            elements to sync
     * @param sourceRole
     *            the source
     * @param targetRole
     *            the target
     * @param monitor
     *            the monitor for cancellation and reporting
     */
    void synchronize(final SyncOp op, final Set<IDiffNode> nodes, final Role sourceRole,
                     final Role targetRole,
                     final ISyncProgressMonitor monitor);

    /**
     * Deletes the nodes only on the target roles given; errors go to the exception handler.
     */
    void delete(Set<IDiffNode> nodes, Set<Role> targets, ISyncProgressMonitor monitor, IExceptionHandler exceptionHandler) throws IOException;

    /**
     * When async is true the recompare may return before the new deltas are ready.
     */
    void recompare(final Set<IDiffNode> diffs, boolean async);

    /**
     * Merges the node's non-conflicting deltas, and its subtree when recursive is true.
     */
    SyncOpInfo mergeNonConflicts(IDiffNode node, boolean recursive, ISyncProgressMonitor monitor,
                                 IPreferenceStore prefs) throws IOException, StructException;

    /**
     * Sync the non-conflicts in the selected subtrees.
     */
    boolean syncNonConflicts(final List<SyncOpInfo> syncs, final ISyncProgressMonitor monitor)
            throws StructException, IOException;

    IDiffNode getOldSelected();

    void setOldSelected(IDiffNode oldSelected);

    /**
     * This is a gotoDelta method specifically for structure viewers' delta goto.
     * <b>This is not the gotoDelta method for text viewers' delta goto.</b>
     */
    boolean gotoDelta(Goto goal, boolean cycle, Set<com.garmedor.Delta> kinds);

    /**
     * Diff nodes currently being viewed.
     *
     * @return viewable diff nodes
     */
    List<IDiffNode> getViewable();

    int getViewableCount();

    /**
     * Returns a snapshot of viewable diff nodes at the instance this is called.
     */
    List<IDiffNode> getViewableSnapshot();

    /**
     * Swaps selected and unselected nodes among the viewable nodes under the given node.
     */
    void invertSelected(final IDiffNode invertViewable);

    void removeDescendants(Set<IDiffNode> nodes);

    /**
     * Begin and end must be paired; while active, child change notices can be batched.
     */
    void beginBulkChildrenUpdate();

    void endBulkChildrenUpdate();

    boolean isBulkChildrenUpdateActive();

    void enableUpdate(boolean enable);

    /**
     * Notifies that the children of the given node have changed, for example, the children of a directory.
     */
    void notifyStructureChildrenChanged(IDiffNode parent);

    /**
     * Notifies that children of the given node affected by the filter have changed.
     *
     * <P>See {@link #notifyStructureChildrenChanged}.</P>
     *
     */
    void notifyFilterAffectingChildrenChanged(IDiffNode node);
}
