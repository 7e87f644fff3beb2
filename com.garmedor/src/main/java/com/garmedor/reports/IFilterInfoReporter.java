/*
 * Declares one callback method that receives a DOM Node argument.
 */
package com.garmedor.reports;

import org.w3c.dom.Node;

public interface IFilterInfoReporter {

	public void reportFilterInfo(Node infoNode);

}
