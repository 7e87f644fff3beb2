package com.garmedor.ui;

import com.garmedor.Capability;
import com.garmedor.mvc.MvcController;
import com.garmedor.ui.actions.IActionAccessor;
import com.garmedor.ui.actions.LicensedAction;
import com.norvabex.StringUtil;
import com.norvabex.dw.ui.chrome.DwAppChrome;
import com.norvabex.util.IDisposable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.ExternalActionManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.SubToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Subclass of the MVC Controller class – it has the actions that can be performed to a model
 */
public abstract class ActionController extends MvcController implements IActionAccessor {

    protected static final String MENU_ACTION_KEY = "MENU_ACTION_KEY";

    private IActionBars actionBars;
    /**
     * Keyed by action ID; adding a second action with the same ID replaces the first.
     */
    protected final Map<String, IAction> actions = new HashMap<>();

    /**
     * As long as this controller is used, keep the unique instances of images used by its actions, created by explicit
     * calls to ImageDescriptor.createImage(); the cache is cleared when disposing.
     */
    private final Map<ImageDescriptor, Image> imgCache = new HashMap<>();

    /**
     * This controller's items in the tool bar of its action bars, which an editor shares with the other
     * editors of its kind; they show while {@link #toolBarPart} is in front.
     */
    private SubToolBarManager toolBar;
    private IWorkbenchPart toolBarPart;
    private final IPartListener2 toolBarFollower = new IPartListener2() {
        @Override
        public void partActivated(IWorkbenchPartReference ref) {
            updateToolBar();
        }

        @Override
        public void partBroughtToTop(IWorkbenchPartReference ref) {
            updateToolBar();
        }
    };

    /**
     * Obtain a suitable image for the given descriptor, which is cached, so it needs not be disposed by the caller.
     *
     * @param key Image descriptor from which the image is a rendering
     * @return Cached image for an action, or null when there is no descriptor
     */
    protected Image actionImage(ImageDescriptor key) {
        if (key == null) {
            return null;
        }
        // Each descriptor is rendered only once; later calls return the same Image.
        Image img = imgCache.get(key);
        if (img != null) {
            return img;
        }
        img = key.createImage();
        assert img != null;
        imgCache.put(key, img);
        return img;
    }

    public Collection<IAction> actions() {
        return actions.values();
    }

    public void addAction(IAction action) {
        // Null or empty IDs are rejected because the ID is the map key and is stored on menu items
        // for lookup.
        if (action == null || StringUtil.isEmpty(action.getId())) {
            throw new IllegalStateException("A global action must be a valid object with a valid ID: " + action);
        }
        actions.put(action.getId(), action);
    }

    /**
     * @return whether {@code action} should be shown. An action with no
     *     {@link LicensedAction#capability} is ungated and always
     *     presented; a gated one appears exactly while its capability is
     *     {@linkplain com.garmedor.Capability#isPresented() present}.
     */
    protected static boolean isPresented(IAction action) {
        // An action whose ID is not registered reaches this as null, fails instanceof and is
        // treated as ungated.
        com.garmedor.Capability capability = (action instanceof LicensedAction)
                ? ((LicensedAction) action).capability() : null;
        return capability == null || capability.isPresented();
    }

    protected void addMenu(IMenuManager manager, String actionId) {
        IAction action = getAction(actionId);
        if (!isPresented(action)) {
            return;
        }
        if (action instanceof IUpdate) {
            ((IUpdate) action).update();
        }
        manager.add(action);
    }

    /**
     * Add an action through its ID stored in the provider, to a given menu
     *
     * @param menu The menu where the action is to appear
     * @param actionId The id of the action
     */
    protected void addMenuItem(Menu menu, String actionId) {
        addMenuItem(menu, actionId, false);
    }

    /**
     * Add an action through its ID stored in the provider, to a given menu
     *
     * @param menu The menu where the action is to appear
     * @param actionId The id of the action; an empty one adds a separator
     * @param enabledOnly Whether the action is left out while it is disabled
     */
    protected void addMenuItem(Menu menu, String actionId, boolean enabledOnly) {
        if (StringUtil.isEmpty(actionId)) {
            // A separator is never the first item; an empty ID on an empty menu adds nothing.
            if (menu.getItemCount() > 0) {
                new MenuItem(menu, SWT.SEPARATOR);
            }
            return;
        }
        IAction action = getAction(actionId);
        if (!isPresented(action)) {
            return;
        }
        // Update runs before the enabled check, so enabledOnly judges the current state.
        if (action instanceof IUpdate) {
            ((IUpdate) action).update();
        }
        if (enabledOnly && !action.isEnabled()) {
            return;
        }

        int aStyle = action.getStyle();
        MenuItem mi = new MenuItem(menu, (aStyle == IAction.AS_CHECK_BOX) ? SWT.CHECK : SWT.PUSH);
        String menuText = action.getText();
        String definitionId = action.getActionDefinitionId();
        if (definitionId != null) {
            // Append the key binding's accelerator text, if any:
            ExternalActionManager.ICallback callback = ExternalActionManager.getInstance().getCallback();
            if (callback != null) {
                String shortCut = callback.getAcceleratorText(definitionId);
                if (shortCut != null) {
                    // The tab separates label from accelerator in the menu item text; text() in
                    // ActionCanvas strips from the tab on.
                    menuText = menuText + "\t" + shortCut;
                }
            }
        }
        mi.setText(menuText);
        Image image = actionImage(action.getImageDescriptor());
        if (image != null) {
            mi.setImage(image);
        }
        // The menu item keeps the ID rather than the action, and the action is looked up again
        // when the item is selected.
        mi.setData(MENU_ACTION_KEY, actionId);
        mi.addListener(SWT.Selection, onMenu);
        mi.setEnabled(action.isEnabled());
        mi.setSelection(action.isChecked());
    }

    private Listener onMenu = new Listener() {
        @Override
        public void handleEvent(Event event) {
            if (event.type == SWT.Selection) {
                MenuItem mi = (MenuItem) event.widget;
                String actionId = (String) mi.getData(MENU_ACTION_KEY);
                assert actionId != null;
                getAction(actionId).runWithEvent(event);
            } else {
                assert false;
            }
        }
    };

    public void connectGlobalActions(boolean connect) {
    }

    protected void disconnectIndividualGlobalActions(IActionBars actionBars) {
    }

    @Override
    public void dispose() {
        // Global actions are disconnected only if action bars were ever set.
        if (actionBars != null) {
            connectGlobalActions(false);
        }
        if (toolBarPart != null) {
            toolBarPart.getSite().getPage().removePartListener(toolBarFollower);
        }
        if (toolBar != null) {
            toolBar.disposeManager();
            toolBar.getParent().update(true);
        }
        for (Iterator<IAction> it = actions.values().iterator(); it.hasNext();) {
            IAction action = it.next();
            if (action instanceof IDisposable) {
                ((IDisposable) action).dispose();
            } else if (action instanceof ActionFactory.IWorkbenchAction) {
                ((ActionFactory.IWorkbenchAction) action).dispose();
            }
        }
        actions.clear();
        // The cached images are disposed here, then the map is cleared.
        for (Image img : imgCache.values()) {
            img.dispose();
        }
        imgCache.clear();
        super.dispose();
    }

    protected void fillActionBars(IActionBars actionBars) {
        IToolBarManager tbBoss = actionBars.getToolBarManager();
        if (tbBoss != null) {
            // an editor's items go to the window's tool bar for editors, where the chrome draws the main toolbar
            IToolBarManager editorBar = toolBarPart instanceof IEditorPart
                    ? DwAppChrome.editorToolBar(toolBarPart.getSite().getWorkbenchWindow()) : null;
            toolBar = new SubToolBarManager(editorBar != null ? editorBar : tbBoss);
            fillToolBar(toolBar);
            updateToolBar();
        }
        IMenuManager mBoss = actionBars.getMenuManager();
        if (mBoss != null) {
            fillMenuBar(actionBars.getMenuManager());
        }
    }

    protected void fillContextMenu(IMenuManager manager) {
        // Implemented in subclass
    }

    /**
     * A context menu can be prepared by adding menu items. Override this callback method to install the menu.
     */
    protected void fillContextMenuSwt(Control control, Menu menu) {
        // Override to use
    }

    protected void fillMenuBar(IMenuManager manager) {
        // Implemented in subclass
    }

    protected void fillToolBar(IToolBarManager manager) {
        // Implemented in subclass
    }

    @Override
    public IAction getAction(String actionId) {
        return actions.get(actionId);
    }

    public IActionBars getActionBars() {
        return actionBars;
    }

    public void installContextMenu() {
    }

    /**
     * Sets the part whose action bars {@link #fillActionBars} fills. This controller's tool bar items show
     * while part is in front: while it is the active editor of its page, always for a view, whose tool bar is
     * its own.
     */
    protected void setToolBarPart(IWorkbenchPart part) {
        toolBarPart = part;
        part.getSite().getPage().addPartListener(toolBarFollower);
    }

    private void updateToolBar() {
        boolean show = toolBarPart == null || toolBarPart instanceof IViewPart
                || toolBarPart.getSite().getPage().getActiveEditor() == toolBarPart;
        if (toolBar != null && toolBar.isVisible() != show) {
            toolBar.setVisible(show);
            toolBar.getParent().update(true);
        }
    }

    protected abstract void makeActions();

    public void setActionBars(IActionBars actionBars) {
        this.actionBars = actionBars;
    }

    public void updateActions() {
        for (IAction action : actions.values()) {
            if (action instanceof IUpdate) {
                ((IUpdate) action).update();
            } else {
                // Setting each property to its own current value, for actions without IUpdate.
                action.setEnabled(action.isEnabled());
                if (action.getStyle() == IAction.AS_CHECK_BOX) { // setChecked makes a push action a check box
                    action.setChecked(action.isChecked());
                }
            }
        }
    }
}
