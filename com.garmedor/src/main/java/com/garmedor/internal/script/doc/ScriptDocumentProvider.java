/*
 * Editor documents for script docs come from each ScriptDoc's own document, which gets a
 * JavaScript block partitioner, so the editor shares the text the doc loads, saves and runs.
 */
package com.garmedor.internal.script.doc;

import com.garmedor.text.source.SourceConfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.editors.text.FileDocumentProvider;

public class ScriptDocumentProvider extends FileDocumentProvider {
	@Override
	protected IDocument createDocument(Object element) throws CoreException {
		// The element must be a ScriptDoc, and the first document() call creates and loads the
		// text.
		IDocument document = ((ScriptDoc) element).document();
		if (document != null) {
			IDocumentPartitioner partitioner = new FastPartitioner(
					SourceConfig.blockScanner("js"),
					SourceConfig.blockIds("js"));

			document.setDocumentPartitioner(partitioner);
			// Connecting makes the partitioner split the current text and follow later edits.
			partitioner.connect(document);
		}
		// document() returns the same cached instance that was just partitioned.
		return ((ScriptDoc) element).document();			
	}

    /** Holds the debugger's breakpoint and current-line marks. */
    @Override
    protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
    	return new AnnotationModel();
    }

    /**
     * Editing is always allowed here, whatever the resource's writability.
     */
    public boolean isModifiable(Object element) {
    	return true;
    }
    
    public boolean isReadOnly(Object element) {    
    	return false;    	
    }
}
