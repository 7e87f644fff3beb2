/*
 * Declares the line-based comparison model for text. Deltas are computed, also asynchronously
 * through the begin methods that return an IAsyncResult. They are exposed as DiffRange objects
 * that can be selected, navigated, merged between roles or deleted.
 */
package com.garmedor.interfaces;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.text.MergeOp;
import com.norvabex.IAsyncResult;
import com.norvabex.eclipse.util.Goto;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;

public interface ITextDeltaModel extends IDeltaModel
{
	public IAsyncResult beginGetDeltas();
	public IAsyncResult beginGetInlineDeltas(DiffRange btwLinesDiff);
	public void computeDeltas();
	public boolean hasTrueDiffs();
	public List<DiffRange> getTrueDiffs();
	/**
	 * Narrows deltaDoc to ITextDeltaDoc so callers reach the per-role documents without a cast.
	 */
	@Override
	public ITextDeltaDoc deltaDoc();
	public boolean shouldShowPseudoConflicts();
	public DiffRange getSelected();
	public void selectDelta(DiffRange btwLinesDiff, boolean controlOrMetaIsPressed, boolean shiftIsPressed);
	public boolean gotoDelta(Goto next, boolean jumpBetweenLeftAndRightWhileSelecting, Set<com.garmedor.Delta> deltaKindSet, DiffRange selectedBtwLinesDiff);
	public Collection<DiffRange> computeInlineDeltas(DiffRange btwLinesDiff);
	/**
	 * Both merge and deleteText declare the JFace BadLocationException, raised when an offset
	 * falls outside a document.
	 */
	public void merge(MergeOp mergeOp, List<DiffRange> selectedBtwLinesDiffs, Role sourceRole, Role targetRole, IProgressMonitor monitor) throws BadLocationException;
	public void deleteText(List<DiffRange> selectedBtwLinesDiffs, Set<Role> roles, IProgressMonitor monitor) throws BadLocationException;
	/**
	 * Narrowed to Set<DiffRange> for the same reason.
	 */
	@Override
	public Set<DiffRange> getDeltasOfKind(Delta.Kind kind);
	
	public List<DiffRange> getDeltas(boolean includeSubDeltas);
	public List<DiffRange> getDeltas();
}
