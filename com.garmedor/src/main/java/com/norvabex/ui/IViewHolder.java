package com.norvabex.ui;

import com.norvabex.interfaces.IMvcView;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorSite;

/**
 * Holds several views, of which one is active, and reports changes of the active view.
 */
public interface IViewHolder extends IActiveViewNotifier {
    
    /**
     * Key for storing the holder, e.g. as widget data.
     */
    public static final String VIEW_HOLDER_KEY = "VIEW_HOLDER_KEY";
    
    public void activate(int index);
    
    /**
     * Gets the active view.
     */
    public IMvcView activeView();
    
    /**
     * Adds a view.
     */
    public int add(IMvcView view);
    
    /**
     * Causes construction of additional views by the provided editor input.
     */
    public void createViews(Object input, IEditorSite site);
    
    public Control getControl();
    
    public int indexOf(IMvcView view);
    
    /**
     * Removes <code>index</code> element from views.
     */
    public void remove(int index);
    
    /**
     * excludeHidden decides whether index counts only visible views.
     */
    public IMvcView view(int index, boolean excludeHidden);
    
    /**
     * excludeHidden decides whether hidden views are counted.
     */
    public int viewCount(boolean excludeHidden);
    
    /**
     * Get all views in this collection.
     * 
     * @param excludeHidden If true, any view that is not visible will be excluded.
     */
    public IMvcView[] views(boolean excludeHidden);
    
}
