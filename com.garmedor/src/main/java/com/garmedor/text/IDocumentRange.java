/*
 * Pairs a JFace document with one position in it, plus a shared position-category name.
 */
package com.garmedor.text;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

public interface IDocumentRange
{
  String RANGE_CATEGORY = "DocumentRangeCategory"; //$NON-NLS-1$
  
  IDocument getDocument();
    
  Position getRange();
}
