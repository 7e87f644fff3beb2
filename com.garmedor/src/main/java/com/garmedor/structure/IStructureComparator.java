/*
 * Declares a tree node for structure comparison that offers its own equality test, its structure
 * element and its child nodes, which are built with a progress monitor.
 */
package com.garmedor.structure;

import com.garmedor.IStructureElement;
import com.garmedor.IStructurePropertyProvider;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IStructureComparator extends IStructurePropertyProvider {

	public boolean equals(Object obj);

	public IStructureComparator[] getChildren(IProgressMonitor pm);

	public IStructureElement getElement();

}
