package com.garmedor.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A factory for viewers and viewer inputs.
 */
public interface IViewerFactory {
	
	/** Id used by the FolderMergeViewerFactory extension point. */
	public static final String FOLDER_MERGE_VIEWER_FACTORY_ID = "com.garmedor.structure.folderMergeViewerFactory"; //$NON-NLS-1$
	
	/** Id used by the HtmlMergeViewerFactory extension point. */
	public static final String HTML_MERGE_VIEWER_FACTORY_ID = "com.garmedor.html.htmlMergeViewerFactory"; //$NON-NLS-1$
	
	/** Id used by the TextMergeViewerFactory extension point. */
	public static final String TEXT_MERGE_VIEWER_FACTORY_ID = "com.garmedor.text.textMergeViewerFactory"; //$NON-NLS-1$
	
	/** Extension point used to register a viewer factory. */
	public static final String VIEWER_FACTORY_EXTENSION_POINT_ID = "com.garmedor.viewerFactories"; //$NON-NLS-1$
	
	/** Id used by the XmlMergeViewerFactory extension point. */
	public static final String XML_MERGE_VIEWER_FACTORY_ID = "com.garmedor.xml.xmlMergeViewerFactory"; //$NON-NLS-1$
	
	/**
	 * Creates a viewer for the given parent control.
	 *
	 * @param parent Control to place the viewer into
	 * @return A new viewer.
	 */
	Viewer createViewer(Composite parent);
}
