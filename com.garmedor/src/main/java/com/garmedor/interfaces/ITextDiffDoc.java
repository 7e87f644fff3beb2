/*
 * Declares a diff document that exposes one JFace IDocument per Role and turns a text position
 * into a line range held in an SWT Point.
 */
package com.garmedor.interfaces;

import com.garmedor.script.Role;

import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Point;

public interface ITextDiffDoc extends IDiffDoc {
	public IDocument document(Role role);
	public Map<Role, IDocument> documents();
	public Point lineRangeFromPosition(Role role, Position pos);
}
