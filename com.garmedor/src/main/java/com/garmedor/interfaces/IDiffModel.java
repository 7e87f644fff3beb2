package com.garmedor.interfaces;

import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.ui.IDiffSummaryProvider;
import com.norvabex.interfaces.IMvcModel;

import java.util.Set;

/**
 * Model of one comparison inside a diff doc, with listeners for model events.
 */
public interface IDiffModel extends IMvcModel, IDiffSummaryProvider {
	public void addModelListener(IDiffModelListener diffModelListener);
	
	/**
	 * Is it possible to merge non conflicts, which is possible if there are only
	 * new nodes.
	 * 
	 * @return true if possible else false
	 */
	public boolean canMergeNonConflicts();
	
	/**
	 * Copies source content to target; with whereNewer set, only where the source is newer.
	 */
	public void copy(Role source, Role target, boolean whereNewer, IReplaceable replaceable);
	
	/**
	 * The diff doc that owns this model.
	 */
	public IDiffDoc deltaDoc();
	
	/**
	 * Filters of underlying delta doc.
	 */
	public IFilters filters();
	
	/**
	 * Deltas of the given script-level kind.
	 */
	public Set<? extends Delta> getDeltasOfKind(Delta.Kind kind);
	
	/**
	 * Deltas grouped by overall delta kind, not by script kind.
	 */
	public Set<? extends Delta> getDeltasOfOverallKind(com.garmedor.Delta kind);
	
	/**
	 * Matches roleCount() == 3.
	 */
	public boolean isThreeWay();
	
	public boolean isEmpty();
	
	/**
	 * 
	 * @return 2 or 3.
	 */
	public int roleCount();
	
	/**
	 * Use only after canMergeNonConflicts returns true.
	 */
	public void mergeNonConflicts();
	
	public void removeModelListener(IDiffModelListener diffModelListener);
}
