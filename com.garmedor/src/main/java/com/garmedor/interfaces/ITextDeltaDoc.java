/*
 * Declares a text comparison document giving a JFace IDocument per role and mapping a role's
 * Position to a line range returned as a Point.
 */
package com.garmedor.interfaces;

import com.garmedor.script.Role;

import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Point;

public interface ITextDeltaDoc extends IDeltaDoc
{
	public IDocument document(Role role);
	public Map<Role, IDocument> documents();
	public Point lineRangeFromPosition(Role role, Position position);
}
