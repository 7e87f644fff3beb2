/*
 * Declares the comparison model shared by structure and text comparisons, since both
 * IStructDeltaModel and ITextDeltaModel extend it. It exposes deltas grouped by kind and the
 * active filters. It also copies between roles, merges non-conflicting changes and notifies
 * registered IDeltaModelListener instances.
 */
package com.garmedor.interfaces;

import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaSummaryProvider;
import com.norvabex.interfaces.IMvcModel;

import java.util.Set;

public interface IDeltaModel extends IMvcModel, IDeltaSummaryProvider
{
	public void copy(Role sourceRole, Role targetRole, boolean duplicate, IReplaceable replaceDelegate); 
	public Set<? extends Delta> getDeltasOfOverallKind(com.garmedor.Delta overallKind);
	public Set<? extends Delta> getDeltasOfKind(Delta.Kind kind);	
	public IFilters filters();
	public boolean canMergeNonConflicts();
	public void mergeNonConflicts();
	public boolean isEmpty();
	public IDeltaDoc deltaDoc();
	
	public void addModelListener(IDeltaModelListener modelListener);
	public void removeModelListener(IDeltaModelListener modelListener);
	
	public boolean isThreeWay();
	
	/**
	 * Number of roles being compared, alongside isThreeWay for the three-role case.
	 */
	public int roleCount();
}
