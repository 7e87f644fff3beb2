/*
 * Declares an indexed, named collection of filters tied to one document type and id. It extends
 * the script-level Filters with lookup by name or index, insertion, replacement, enable toggling,
 * cloning, comparison and change listeners.
 */
package com.garmedor.interfaces;

import com.garmedor.DocType;
import com.garmedor.script.Filter;
import com.garmedor.script.Filters;
import com.norvabex.io.IFile;

import java.util.List;
import java.util.UUID;

public interface IFilters extends Filters
{
	public void updateAllOfType(List<? extends IFilter> filters, DocType diffDocType);
	public boolean matches(IFile file);
	public void setDocId(UUID docId);
	public IFilter get(String filterName);
	@Override
	public IFilter get(int index);
	public List<IFilter> getAllAsList();
	@Override
	public IFilters clone();
	public boolean replace(IFilter oldFilter, IFilter newFilter, boolean ifExists);
	public void add(Filter filter, int index);
	public void add(Filter filter);
	public void addAll(List<? extends IFilter> filters);
	public boolean updateEnabled(IFilter filter, boolean enabled);
	public DocType docType();
	public UUID id();
	/**
	 * Equality overload whose includeEnabled flag decides whether each filter's enabled state
	 * takes part in the comparison.
	 */
	public boolean equals(Object obj, boolean includeEnabled);
	public int find(IFilter filterToFind);	
	public boolean makeSame(IFilters sourceFilters);	
	public void addFilterListener(IFiltersListener filterListener);	
	public void removeFilterListener(IFiltersListener filterListener);	
}
