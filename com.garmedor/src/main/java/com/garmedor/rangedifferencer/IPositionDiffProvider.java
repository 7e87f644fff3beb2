/*
 * Gives the diffs between documents and, for each Role, its document, last-modified date and name,
 * plus each diff's inline diffs and a test of whether it is a change.
 */
package com.garmedor.rangedifferencer;

import com.garmedor.Role;

import java.util.Collection;
import java.util.Date;

import org.eclipse.jface.text.IDocument;

public interface IPositionDiffProvider {

	PositionDiff[] getDiffs();
	
	IDocument getDocument(Role role);
	
	Collection getInlineDiffs(PositionDiff difference);

	Date getLastModified(Role role);

	String getName(Role role);

	boolean isChange(PositionDiff difference);
	
}
