package com.garmedor.structure;

import com.garmedor.IStructElement;
import com.garmedor.IStructPropertyProvider;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/** 
 * A simple interface for synchronized comparison structure elements.
 * 
 */
public interface IStructComparator extends IStructPropertyProvider {

	/**
	 * This is redeclared so that implementations must think about equality, because comparators
	 * are matched by equals().
	 */
	@Override
	boolean equals(Object obj);

	/**
	 * Returns all children of this comparator.
	 * 
	 * @return all children of this comparator
	 * @throws IOException can be thrown if reading folder contents causes an I/O error
	 */
	IStructComparator[] getChildren(IProgressMonitor pm) throws IOException;

	/**
	 * Returns the structure element associated with this comparator.
	 */
	IStructElement getElement();

}// interface
