/*
 * Defines a container that holds MVC views addressed by integer index and tracks one active view.
 * It exposes one SWT control for the whole container and inherits listener registration for
 * active-view changes.
 */
package com.norvabex.jface.util;

import com.norvabex.interfaces.IMvcView;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorSite;

public interface IViewHolder extends IActiveViewNotifier {

	String VIEW_HOLDER_KEY = "VIEW_HOLDER_KEY";

	IMvcView activeView();

	/**
	 * The boolean flags here and below choose between created views and all added views.
	 */
	IMvcView view(int index, boolean create);

	int add(IMvcView viewProxy);

	void remove(int index);

	int viewCount(boolean onlyCreated);

	int indexOf(IMvcView viewProxy);

	void activate(int index);

	void createViews(Object input, IEditorSite site);

	Control getControl();

	IMvcView[] views(boolean onlyCreated);

}
