/*
 * Builds the drop-down menu for an action that uses a provider, and rebuilds the menu's items from
 * the provider each time it is shown. The menu is created on demand for a control and thrown away
 * after it is hidden. When the menu is disposed, the actions carried by its items are disposed as
 * well, so every opening gets fresh items and actions.
 */
package com.garmedor.ui.actions;

import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.IDisposable;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuCreator implements IMenuCreator {
    /**
     * Holds the menu currently in use, or null once it has been disposed; getMenu and the
     * listeners both replace or clear it.
     */
    protected Menu menu;
    private final IMenuProvider provider;
    
    public MenuCreator(IMenuProvider provider) {
        this.provider = provider;
    }
    
    public void dispose() {
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
    }
    
    public Menu getMenu(Control parent) {
        if (menu != null)
            menu.dispose();
        
        // A previous menu is disposed first, so at most one menu per creator is alive.
        menu = new Menu(parent);
        
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuHidden(MenuEvent e) {
                // Disposal is queued on the UI executor rather than done inside the hide event. It
                // re-checks the field because by then getMenu or dispose may already have replaced
                // or cleared the menu.
                UiExecutor.instance().asyncExec(null, () -> {
                    if (menu != null && !menu.isDisposed()) {
                        menu.dispose();
                        menu = null;
                    }
                });
            }
            
            @Override
            public void menuShown(MenuEvent e) {
                Menu m = (Menu)e.widget;
                // Old items are removed before repopulating, so showing the menu twice does not
                // duplicate its entries.
                for (MenuItem item : m.getItems())
                    item.dispose();
                
                provider.populateMenu(menu);
            }
        });
        
        menu.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Menu m = (Menu)e.widget;
                // Item data is cleared before the action is disposed. Only actions that implement
                // IDisposable are disposed; other actions and data are left as they are.
                for (MenuItem item : m.getItems()) {
                    Object data = item.getData();
                    if (data instanceof ActionContributionItem) {
                        item.setData(null);
                        IAction action = ((ActionContributionItem)data).getAction();
                        if (action instanceof IDisposable) {
                            ((IDisposable)action).dispose();
                        }
                    }
                    item.dispose();
                }
            }
        });
        
        return menu;
    }
    
    /**
     * Cascading submenus are not supported, so this form yields no menu.
     */
    public Menu getMenu(Menu parent) {
        return null;
    }
    
}
