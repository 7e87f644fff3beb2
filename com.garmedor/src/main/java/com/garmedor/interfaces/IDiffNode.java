/*
 * Declares a node of a structural comparison tree. Each node holds one element per role, its
 * parent and children, and UI state such as selection, expansion and exclusion. Nodes scan and
 * compare their children, create a text model, and sync or remove elements between roles. They
 * also accept visitors for traversal.
 */
package com.garmedor.interfaces;

import com.garmedor.DeltaNodeDetail;
import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.StructException;
import com.garmedor.SyncOpInfo;
import com.garmedor.script.DeltaNode;
import com.garmedor.script.Role;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

public interface IDiffNode extends DeltaNode
{
	public static final String KEY_CHILDREN  = "CHILDREN";
	
	public boolean isSelected();
	public void setSelected(boolean selected);
	
	public boolean isExpanded();
	public void setExpanded(boolean expanded);
	
	public boolean isExcluded();
	public void setExcluded(boolean excluded);
	
	public boolean isFilteredOut();
	
	public int depth();
	public boolean isStructure();
	
	public ITextDeltaModel createTextDiffModel() throws IOException, StructException;
	
	public DeltaNodeDetail detail(Relation relation);
	
	public boolean hasChildren(boolean ignoreFilters) throws IOException, StructException;
	public void setSelected(boolean selected, boolean deep);
	public IDiffNode[] scan(IProgressMonitor monitor) throws IOException, StructException;
	public void setElement(Role role, IStructElement element);
	public IStructElement getElement(Role role);
	public void renameElement(Role role, String newName) throws IOException;
	public boolean removeElement(IStructElement element, boolean stayInSync, boolean update, ISyncProgressMonitor monitor) throws IOException;
	public SyncOpInfo syncElements(Role source, Role target, Set<SyncAction> syncActions, ISyncProgressMonitor monitor, IExceptionHandler exceptionHandler) throws IOException;
	
	public IDiffNode[] getChildren(boolean filtered);
	
	public IDiffNode getParent();
	public Map<Role, IStructElement> getElements();
	public boolean hasElements();
	
	public boolean isSourceNewer(Role source, Role target);
	
	public Image image(Role role);
	
	public IStructDeltaModel model();
	
	/**
	 * Passes this node to the visitor; IDeltaModelVisitor.visit returns whether the node's
	 * children should be visited as well.
	 */
	public void accept(IDeltaModelVisitor visitor);
	
	public boolean isDisposed();
	
	public void dispose();

	public void compare(IProgressMonitor monitor) throws IOException, StructException;
	public boolean removeChild(IDiffNode node, boolean disposeIfEmpty);
	public IDiffNode previous(boolean selectedOnly);
	public IDiffNode next(boolean selectedOnly);
	
	public boolean enableUpdate(boolean enableUpdate);
	public void deepEnableUpdate(boolean enableUpdate);
	public void update(IStructElement element, boolean remove);
	public void update(Set<IStructElement> elements, boolean remove);
	
	/**
	 * Defaults to -1 for nodes without a position in the view.
	 */
	public default int getViewIndex()
	{
		return -1;
	}
	
	/**
	 * Defaults to 0 when an implementation tracks no visible descendants.
	 */
	public default int getViewableSubtreeSpan()
	{
		return 0;
	}

	public boolean hasTrueConflicts();
	
	/**
	 * Shared empty array; being zero length it cannot change, so implementations can return it
	 * instead of allocating a new empty array.
	 */
	public IDiffNode[] NO_CHILDREN = new IDiffNode[0];
	public IDiffNode[] getChildren();	
	
	public void sort();
	
	/**
	 * Actions are passed as a Set to syncElements and IStructDeltaModel.sync, so one call can
	 * combine several, for example COPY together with RECOMPARE.
	 */
	public enum SyncAction
	{
		COPY,
		DELETE,
		DRY_RUN,
		MOVE,
		RECOMPARE
	}
}
