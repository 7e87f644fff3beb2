/*
 * Extends the script filter with cloning, a doc type, a JSON id, UUID-aware equality and DOM
 * reporting.
 */
package com.garmedor.interfaces;

import com.garmedor.DocType;
import com.garmedor.script.Filter;

import org.w3c.dom.Element;

public interface IFilter extends Filter {
	
	IFilter clone(boolean addToSession);
	DocType docType();
	String jsonId();
	
	boolean equals(Filter other, boolean includeUUID);
	
	Element report(Element root);
	String[] toStringArray(boolean includeUUID);
}
