/*
 * Supplies an array of difference ranges, plus a document, modification time and name for each
 * role.
 */
package com.garmedor.differencer.range;

import com.garmedor.script.Role;

import java.util.Date;
import java.util.Map;

import org.eclipse.jface.text.IDocument;

public interface ITextDeltaProvider {

	DiffRange[] deltas();
	IDocument document(Role role);
	Map<Role, IDocument> documents();
	Date lastModifiedTime(Role role);
	String name(Role role);
	
}
