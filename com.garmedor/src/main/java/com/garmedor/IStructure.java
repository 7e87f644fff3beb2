/*
 * Declares a node whose children are fetched under a progress monitor, with a filter list and
 * exclusion flag.
 */
package com.garmedor;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IStructure extends IStructureElement {
  IStructureElement[] getChildren(IProgressMonitor aMonitor);

  List getFilters();

  boolean isExcluded();

  void setExcluded(boolean aFlag);

  void setFilters(List someFilters);
}
