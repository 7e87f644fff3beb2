/*
 * Declares the tree-shaped comparison model behind structure comparisons. It owns a root
 * IDiffNode, a sorter, the list of viewable nodes and the selection. It carries out merges, syncs,
 * deletes and recompares over sets of nodes between a source and a target role.
 * beginBulkChildrenUpdate and endBulkChildrenUpdate mark a span that isBulkChildrenUpdateActive
 * reports. Node changes come back through the notify methods.
 */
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

public interface IStructDeltaModel extends IDeltaModel
{
	public List<IDiffNode> getChildren(IDiffNode node);
	public IDiffNode[] getChildren(IDiffNode node, boolean viewableOnly);
	public Comparator<IDiffNode> getSorter();
	public void setSorter(Comparator<IDiffNode> sorter);
	public void beginBulkChildrenUpdate();
	public void endBulkChildrenUpdate();
	public boolean isBulkChildrenUpdateActive();
	public void notifyStructureChildrenChanged(IDiffNode diffNode);
	public void notifyFilterAffectingChildrenChanged(IDiffNode diffNode);
	public int getViewableCount();
	public List<IDiffNode> getViewable();
	public List<IDiffNode> getViewableSnapshot();
	public List<IDiffNode> getSelected();
	public IDiffNode getRoot();
	public boolean gotoDelta(Goto gotoDirection, boolean includeOutOfFocus, Set<com.garmedor.Delta> deltas);
	
	public SyncOpInfo mergeNonConflicts(IDiffNode diffNodeRoot, boolean mergeMax, ISyncProgressMonitor syncMonitor, IPreferenceStore preferenceStore) throws IOException, StructException;
	public boolean syncNonConflicts(List<SyncOpInfo> syncOpInfos, ISyncProgressMonitor syncMonitor) throws IOException, StructException;
	public List<IDiffNode> getAllDeltas();

	public void synchronize(SyncOp syncOp,  Set<IDiffNode> subjectNodes, Role sourceRole, Role targetRole, ISyncProgressMonitor syncMonitor);
	public void delete(Set<IDiffNode> subjectNodes, Set<Role> roles, ISyncProgressMonitor syncMonitor, IExceptionHandler exceptionHandler) throws IOException;
	
	/**
	 * Batch form of IDiffNode.syncElements over several nodes, taking the same roles, action set,
	 * monitor and handler but returning a SyncBatchResult.
	 */
	public SyncBatchResult sync(Set<IDiffNode> nodesToSync, Role sourceRole, Role targetRole, Set<IDiffNode.SyncAction> syncActions, ISyncProgressMonitor monitor, IExceptionHandler exceptionHandler) throws IOException;
	
	/**
	 * getOldSelected and setOldSelected store a single previously selected node.
	 */
	public IDiffNode getOldSelected();
	public void setOldSelected(IDiffNode nodeToSetAsOldSelected);
	
	public Set<IDiffNode> getNewer(Set<IDiffNode> selectedNodes, Role sourceRole, Role targetRole);
	public void select(IDiffNode diffNode, boolean selected, boolean deep, boolean selectParents);
	
	public void select(IDiffNode subjectNode,	Delta.Kind overallKind, boolean exclude, boolean add);
	
	/**
	 * Narrows the inherited return type to Set<IDiffNode>, so callers get tree nodes directly.
	 */
	@Override
	public Set<IDiffNode> getDeltasOfKind(Delta.Kind kind);	
	public Set<IDiffNode> getDeltasOfKindsForRelation(Set<IDiffNode> selectedDeltas,	Set<Delta.Kind> kindsForRelation, Relation selectedRelation);
	public Set<IDiffNode> getDeltasOfKind(Set<IDiffNode> selectedDeltas,	Delta.Kind kind);
	/**
	 * Narrowed to Set<IDiffNode> in the same way for overall kinds.
	 */
	@Override
	public Set<IDiffNode> getDeltasOfOverallKind(com.garmedor.Delta overallKind);
	
	public void invertSelected(IDiffNode diffNode);
	
	public void removeDescendants(Set<IDiffNode> diffNodes);
	
	public void select(List<IDiffNode> childNodes,	boolean shouldBeSelected);
	
	public Map<Role, IStructElement> getRootElements();
	public List<IStructElement> getSelectedElements(Role role);
	
	public void sort(Role role, SortBy sortBy, SortDirection sortDirection);
	public boolean runByFilter(Map<Role, IStructElement> elements);
	public void recompare(Set<IDiffNode> nodesToRecompare, boolean selectParent);
	/**
	 * Model-wide counterpart of IDiffNode.enableUpdate and deepEnableUpdate; unlike the node form
	 * it returns nothing.
	 */
	public void enableUpdate(boolean enableUpdate);
}
