/*
 * Contract for a control holding indexed JFace viewers with one active at a time, where the create
 * flags ask for viewers to be built on demand.
 */
package com.norvabex.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorSite;

public interface IMultiViewer extends IActiveViewerChangeNotifier
{
	/**
	 * MultiViewer stores itself under this key in each bound viewer's data.
	 */
	static final String MULTI_VIEWER_KEY = "MULTI_VIEWER_KEY";

	void activateViewer(int index);
	int addViewer(Viewer viewer);
	void createViewers(Object viewedObject, IEditorSite site);
	Viewer getActiveViewer();
	Control getControl();
	Viewer getViewer(int index, boolean create);
	int getViewerCount(boolean created);
	Viewer[] getViewers(boolean create);
	int indexOf(Viewer viewer);
	void removeViewer(int index);
}
