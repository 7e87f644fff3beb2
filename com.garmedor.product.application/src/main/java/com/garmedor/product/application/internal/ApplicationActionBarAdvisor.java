/*
 * Creates every workbench action for a window and arranges them into the menu bar and into a
 * toolbar, either as classic cool bar items or as a structured chrome toolbar model of left,
 * center and right groups. The workbench's ActionBarAdvisor calls makeActions before the fill
 * methods, so every id that fillMenuBar, fillCoolBar or buildChromeToolbarModel looks up must
 * already have been passed to register. The register override also copies each action into a map,
 * which lets updateActions refresh enablement and checked state on demand. Capability,
 * Distribution and OS checks decide which items appear.
 */
package com.garmedor.product.application.internal;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.Capability;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.chrome.toolbar.ToolbarActionMenuPresenter;
import com.garmedor.chrome.toolbar.ToolbarMenuListenerPresenter;
import com.garmedor.license.v3.V3Licensing;
import com.garmedor.sessions.ExportImportAction;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.actions.AboutAction;
import com.garmedor.ui.actions.ActionMaker;
import com.garmedor.ui.actions.ActivateV3Action;
import com.garmedor.ui.actions.ClearHistoryAction;
import com.garmedor.ui.actions.CloseAllAction;
import com.garmedor.ui.actions.CompareAction;
import com.garmedor.ui.actions.CompareFilesAction;
import com.garmedor.ui.actions.CompareFoldersAction;
import com.garmedor.ui.actions.DWOnlineAction;
import com.garmedor.ui.actions.NorvabexOnlineAction;
import com.garmedor.ui.actions.DropdownMenuAction;
import com.garmedor.ui.actions.GetClassicFreeAction;
import com.garmedor.ui.actions.IActionAccessor;
import com.garmedor.ui.actions.InstallLicenseAction;
import com.garmedor.ui.actions.OnlineHelpAction;
import com.garmedor.ui.actions.OpenPrefsAction;
import com.garmedor.ui.actions.OpenReportJsonAction;
import com.garmedor.ui.actions.OpenScriptAction;
import com.garmedor.ui.actions.OrganizeHistoryAction;
import com.garmedor.ui.actions.PageSetupAction;
import com.garmedor.ui.actions.PrintAction;
import com.garmedor.ui.actions.PrintPreviewAction;
import com.garmedor.ui.actions.PurchaseAction;
import com.garmedor.ui.actions.ScriptGalleryAction;
import com.garmedor.ui.actions.SelectLayoutAction;
import com.garmedor.ui.actions.ShowConsoleAction;
import com.garmedor.ui.actions.StopAction;
import com.garmedor.ui.actions.SubmitFeedbackAction;
import com.garmedor.ui.actions.SwapAction;
import com.garmedor.ui.actions.TogglePrefsAction;
import com.garmedor.ui.actions.WorkflowsAction;
import com.norvabex.Distribution;
import com.norvabex.dw.ui.chrome.AppToolbarModel;
import com.norvabex.dw.ui.chrome.AppToolbarNode;
import com.norvabex.dw.ui.chrome.DwAppChrome;
import com.norvabex.dw.ui.chrome.ToolbarDropdownControlPresenter;
import com.norvabex.dw.ui.chrome.ToolbarMenuProviderPresenter;
import com.norvabex.jface.util.Spacer;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.internal.provisional.application.IActionBarConfigurer2;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Builds the workbench menus, cool bar and chrome toolbar model.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor implements IActionAccessor {
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationActionBarAdvisor.class);
    /** When false, debug toolbar commands are shown only if the system property is set. */
    public static volatile boolean SHOW_DEBUG_TOOLBAR_COMMAND_ITEMS = true;
    /**
     * Read with Boolean.getBoolean, which is true only when this JVM system property holds the
     * text "true" in any case, for example -Dcom.garmedor.showDebugToolbarCommands=true.
     */
    private static final String DEBUG_TOOLBAR_COMMAND_ITEMS_SYSTEM_PROPERTY =
            "com.garmedor.showDebugToolbarCommands";

    /** Whether debug-only toolbar command buttons (Workflows) are emitted. */
    private static boolean showDebugToolbarCommandItems() {
        // Returns false only when both switches are off. Example: flag false and property unset
        // gives false; flag false and property "true" gives true. With the flag at its default of
        // true, the property is never read.
        if (!SHOW_DEBUG_TOOLBAR_COMMAND_ITEMS
                && !Boolean.getBoolean(DEBUG_TOOLBAR_COMMAND_ITEMS_SYSTEM_PROPERTY)) {
            return false;
        }
        return true;
    }

    private static final boolean USE_LARGE_ICONS = true;
    /**
     * Set by the first dispose call so later calls return early and the base class disposal runs
     * once.
     */
    private boolean disposed = false;

    // Registered actions by id, used by updateActions().
    private Map<String, IAction> actionsClone = new HashMap<>();

    /**
     * Creates the advisor for the given configurer.
     */
    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    /**
     * Adds the keyboard shortcuts menu and sub-menu items to the given menu.
     * @param menu the menu
     */
    private void addKeyboardShortcuts(MenuManager menu) {
        // Nested under the Navigate menu by createNavigateMenu. Every ActionFactory id used here
        // is registered in makeActions, so each lookup finds an action.
        MenuManager shortcutsMenu = new MenuManager(Msg.Workbench_shortcuts, "shortcuts");
        menu.add(shortcutsMenu);
        shortcutsMenu.add((getAction(ActionFactory.SHOW_PART_PANE_MENU.getId())));
        shortcutsMenu.add((getAction(ActionFactory.SHOW_VIEW_MENU.getId())));
        shortcutsMenu.add(new Separator());
        shortcutsMenu.add(getAction(ActionFactory.MAXIMIZE.getId()));
        shortcutsMenu.add(getAction(ActionFactory.MINIMIZE.getId()));
        shortcutsMenu.add(new Separator());
        shortcutsMenu.add(getAction(ActionFactory.ACTIVATE_EDITOR.getId()));
        shortcutsMenu.add(getAction(ActionFactory.NEXT_EDITOR.getId()));
        shortcutsMenu.add(getAction(ActionFactory.PREVIOUS_EDITOR.getId()));

        shortcutsMenu.add(getAction(ActionFactory.SHOW_OPEN_EDITORS.getId()));
        shortcutsMenu.add(getAction(ActionFactory.SHOW_WORKBOOK_EDITORS.getId()));
        shortcutsMenu.add(new Separator());
        shortcutsMenu.add(getAction(ActionFactory.NEXT_PART.getId()));
        shortcutsMenu.add(getAction(ActionFactory.PREVIOUS_PART.getId()));
    }

    /**
     * Adds an item to the toolbar.
     */
    private void addToolItem(IToolBarManager toolBar, String actionId, boolean showText) {
        // The action must already be registered. Adding an IAction wraps it in an
        // ActionContributionItem.
        IAction action = getAction(actionId);
        toolBar.add(action);
        if(showText){
            // The lookup by actionId finds the new item because the wrapper takes the action's own
            // id, which register also uses as the map key. Every caller in this class passes
            // showText false, so this branch never runs here.
            ActionContributionItem aci = (ActionContributionItem)toolBar.find(actionId);
            aci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
        }
    }

    private MenuManager createEditMenu(IWorkbenchWindow window) {
        // GroupMarkers such as "undo.ext" and "cut.ext" are named, invisible anchors. Other
        // contributions can insert items at them without changing this layout.
        MenuManager menu = new MenuManager(Msg.Workbench_edit, "edit"); //$NON-NLS-1$
        menu.add(new GroupMarker("editStart"));
        menu.add(getAction(ActionMaker.UNDO.getId()));
        menu.add(getAction(ActionMaker.REDO.getId()));
        menu.add(new GroupMarker("undo.ext"));
        menu.add(new Separator());

        menu.add(getAction(ActionMaker.CUT.getId()));
        menu.add(getAction(ActionMaker.COPY.getId()));
        menu.add(getAction(ActionMaker.PASTE.getId()));
        menu.add(new GroupMarker("cut.ext"));
        menu.add(new Separator());

        menu.add(getAction(ActionMaker.DELETE.getId()));
        menu.add(getAction(ActionFactory.SELECT_ALL.getId()));
        menu.add(new Separator());

        menu.add(new GroupMarker("add.ext"));
        menu.add(getAction(ActionFactory.FIND.getId()));
        menu.add(new GroupMarker("find.ext"));
        menu.add(new Separator());
        // The copy and move submenu has no id, so contributions cannot target it by name. Its
        // eight actions come from the ActionMaker COPY_/MOVE_ *_MENU_0/1 constants registered in
        // makeActions.
        IMenuManager copyMoveMenu = new MenuManager(UIMsg.CopyMoveAction_text, null, null);
        menu.add(copyMoveMenu);
        copyMoveMenu.add(getAction("copyRightMenu0"));
        copyMoveMenu.add(getAction("copyRightMenu1"));
        copyMoveMenu.add(getAction("moveRightMenu0"));
        copyMoveMenu.add(getAction("moveRightMenu1"));
        copyMoveMenu.add(new Separator());
        copyMoveMenu.add(getAction("copyLeftMenu0"));
        copyMoveMenu.add(getAction("copyLeftMenu1"));
        copyMoveMenu.add(getAction("moveLeftMenu0"));
        copyMoveMenu.add(getAction("moveLeftMenu1"));

        // makeActions registers the merge action without any condition, but the menu shows it only
        // when the three-way capability is presented.
        if (Capability.THREE_WAY.isPresented()) {
            menu.add(getAction("mergeNonConflicts"));
        }
        menu.add(new Separator());

        menu.add(new GroupMarker("editEnd"));
        menu.add(new Separator("additions"));
        menu.add(new Separator());

        // Wrapped in an explicit contribution item so its visibility can be set. The item is
        // hidden when OS.OSX is true. The same pattern is used for Quit and About.
        ActionContributionItem ciPrefs = new ActionContributionItem(getAction("openPrefs"));
        ciPrefs.setVisible(!OS.OSX);
        menu.add(ciPrefs);
        return menu;
    }

    /**
     * Creates the File menu.
     */
    private MenuManager createFileMenu(IWorkbenchWindow window) {
        MenuManager menu = new MenuManager(Msg.Workbench_file, "file");//$NON-NLS-1$
        // Print and Print preview follow the active view, which an editor's Text and HTML tabs
        // change without a part event.
        menu.addMenuListener(m -> updateActions());

        // On macOS the submenu gets no icon; on other platforms it shows the open-selected image.
        // The folder submenu below follows the same rule.
        MenuManager compareFilesMenu = new MenuManager(UIMsg.FileComparisonTopAction_text,
                OS.OSX
                ? null
                : ImageCache.getImageDescriptor(ImageConst.OPEN_SELECTED()),
                null);
        menu.add(compareFilesMenu);
        // Added once so the submenu has content when it is built. After that, removeAllWhenShown
        // clears it before every show, and the action refills it only when it implements
        // IMenuListener2.
        IAction compareFilesAction = getAction("compareFiles");
        compareFilesMenu.add(compareFilesAction);


        compareFilesMenu.setRemoveAllWhenShown(true);
        if (compareFilesAction instanceof IMenuListener2) {
            compareFilesMenu.addMenuListener((IMenuListener2)compareFilesAction);
        }

        MenuManager compareFoldersMenu = new MenuManager(UIMsg.FolderComparisonTopAction_text,
                OS.OSX
                ? null
                : ImageCache.getImageDescriptor(ImageConst.COMPARE_SELECTED_FOLDERS()),
                null);
        menu.add(compareFoldersMenu);
        IAction compareFoldersAction = getAction("compareFolders");
        compareFoldersMenu.add(compareFoldersAction);
        compareFoldersMenu.setRemoveAllWhenShown(true);
        if (compareFoldersAction instanceof IMenuListener2) {
            compareFoldersMenu.addMenuListener((IMenuListener2)compareFoldersAction);
        }

        menu.add(new Separator());
        menu.add(getAction("compare"));
        menu.add(getAction("cancel"));

        // "additions" is the standard workbench group id that plugin contributions target.
        menu.add(new Separator("additions"));
        MenuManager swapMenu = new MenuManager(UIMsg.SwapTopAction_text, null, null);
        menu.add(swapMenu);
        swapMenu.add(getAction("swapMenu0"));
        swapMenu.add(getAction("swapMenu1"));
        menu.add(new Separator());
        menu.add(getAction(ActionFactory.CLOSE.getId()));
        menu.add(getAction(ActionFactory.CLOSE_ALL.getId()));
        menu.add(new GroupMarker("close.ext"));
        menu.add(new Separator());
        menu.add(getAction(ActionMaker.OPEN.getId()));
        // Remote open and remote save-as are registered in makeActions in every case but are
        // listed here only when the remote capability is presented.
        if (Capability.REMOTE.isPresented()) {
            menu.add(getAction(ActionMaker.OPEN_REMOTE.getId()));
        }
        menu.add(getAction(ActionMaker.SAVE.getId()));
        menu.add(getAction(ActionMaker.SAVE_AS.getId()));
        if (Capability.REMOTE.isPresented()) {
            menu.add(getAction(ActionMaker.SAVE_AS_REMOTE.getId()));
        }
        menu.add(getAction(ActionFactory.SAVE_ALL.getId()));

        menu.add(new Separator());
        // Print, print preview and page setup are the actions the File menu listener refreshes
        // through updateActions each time the menu opens.
        menu.add(getAction(ActionMaker.PRINT.getId()));
        menu.add(getAction("printPreview"));
        menu.add(getAction("pageSetup"));
        menu.add(new GroupMarker("print.ext"));
        menu.add(new Separator());

        MenuManager reportMenu = new MenuManager("Report", null, null);
        menu.add(reportMenu);
        reportMenu.add(getAction("createReportHtml"));
        reportMenu.add(getAction("createReportPatch"));
        reportMenu.add(new Separator());
        // The JSON report pair puts a creation action and an opening action side by side.
        // openReportJson is the OpenReportJsonAction instance registered in makeActions.
        reportMenu.add(getAction("createReportJson"));
        reportMenu.add(getAction("openReportJson"));



        menu.add(new Separator());

        //history
        MenuManager historyMenu = new MenuManager("History", null, null);
        menu.add(historyMenu);
        historyMenu.add(getAction("organizeHistory"));
        historyMenu.add(getAction("clearHistory"));
        historyMenu.add(new Separator());
        // Import and export are the two ExportImportAction instances from makeActions. Their
        // boolean argument selects the direction, and the ids must match these strings.
        historyMenu.add(getAction("importHistory"));
        historyMenu.add(getAction("exportHistory"));

        menu.add(new Separator());

        //scripts
        if(hasScripting()){
            // The submenu is rebuilt from nothing on every show, because removeAllWhenShown is set
            // after the listener is attached. Without that setting, each opening would append
            // another copy of every item.
            MenuManager scriptMenu = new MenuManager(UIMsg.ScriptTopAction_text, null, null);
            menu.add(scriptMenu);
            // A one-element array gives the anonymous listener a mutable slot. It stores the
            // openScript action found during show so that hide is forwarded to that same instance.
            IAction[] openScriptHolder = new IAction[1];
            scriptMenu.addMenuListener(new IMenuListener2(){
                @Override
                public void menuAboutToShow(IMenuManager manager) {
                    // workflowsTB is registered only when scripting is executable. If the action
                    // implements IMenuListener2 it gets its own dynamic Workflows submenu, which
                    // is created fresh on each show. If it is a plain action it is added directly,
                    // and if it is null it is skipped.
                    IAction workflows = getAction("workflowsTB");
                    if(workflows instanceof IMenuListener2 wfMenu){
                        MenuManager wfBoss = new MenuManager("Workflows", null, null);
                        wfBoss.setRemoveAllWhenShown(true);
                        wfBoss.addMenuListener(wfMenu);
                        scriptMenu.add(wfBoss);

                    }else if(workflows != null){
                        scriptMenu.add(workflows);
                    }

                    scriptMenu.add(new Separator());
                    scriptMenu.add(getAction("newScript"));
                    openScriptHolder[0] = getAction("openScript");
                    scriptMenu.add(openScriptHolder[0]);
                    IAction openAction;
                    // An openScript action that implements IMenuListener2 can append its own
                    // entries to the script menu right after its item, because it receives the
                    // script menu itself rather than a submenu.
                    if((openAction = openScriptHolder[0])instanceof IMenuListener2 openMenu){
                        openMenu.menuAboutToShow(scriptMenu);
                    }
                    scriptMenu.add(new Separator());
                    scriptMenu.add(getAction("scriptGallery"));
                    scriptMenu.add(new Separator());
                    scriptMenu.add(getAction(ActionMaker.RUN_SCRIPT.getId()));
                }
                @Override
                public void menuAboutToHide(IMenuManager manager) {
                    IAction openAction;
                    // Only the action stored during the last show receives the hide callback. If
                    // show never ran, the slot is null and nothing is forwarded.
                    if((openAction = openScriptHolder[0])instanceof IMenuListener2 openMenu){
                        openMenu.menuAboutToHide(scriptMenu);
                    }
                }
            });
            //scripts end
            scriptMenu.setRemoveAllWhenShown(true);
        }

        menu.add(new Separator());
        menu.add(new Separator());

        menu.add(getAction(ActionMaker.COMPARE_SUMMARY.getId()));
        menu.add(new Separator());

        menu.add(new Separator());

        // Quit is hidden on macOS. The menu is still returned with the same item order on every
        // platform.
        ActionContributionItem ciQuit = new ActionContributionItem(getAction(ActionFactory.QUIT.getId()));
        ciQuit.setVisible(!OS.OSX);
        menu.add(ciQuit);

        return menu;
    }

    /**
     * Uses isExecutable, not isPresented. makeActions and createFileMenu both call this method, so
     * the script actions are registered exactly when the script menu is built and never looked up
     * when absent.
     */
    private static boolean hasScripting() {
        if (Capability.SCRIPTING.isExecutable()) {
            return true;
        }
        return false;
    }

    /**
     * Creates the Help menu.
     */
    private MenuManager createHelpMenu(IWorkbenchWindow window) {
        MenuManager menu = new MenuManager(Msg.Workbench_help, "help");//$NON-NLS-1$

        menu.add(getAction("onlineHelp")); // Open Online Documentation

        menu.add(new Separator());

        // These ids are looked up under the same isLicensingEnabled condition that makeActions
        // uses to register them, so the lookups do not run against unregistered ids.
        if (Distribution.isLicensingEnabled()) {

            // The free-classic offer appears only for the trial edition. Purchase follows for any
            // edition while licensing is enabled.
            if(AddonInfoUtil.addonInfo().edition() == Addon.Edition.TRIAL){
                menu.add(getAction("get.classic.free"));
            }
            menu.add(getAction("purchase"));

            // Exactly one licence entry is shown: activateV3 when V3 licensing is available,
            // otherwise installLicense. Both actions are registered.
            if(V3Licensing.available()){
                menu.add(getAction("activateV3"));
            }else{
                menu.add(getAction("installLicense"));
            }
        }
        menu.add(new Separator());

        // group.assist and group.updates are empty anchors that other contributions can fill.
        menu.add(new GroupMarker("group.assist"));
        menu.add(new Separator());

        menu.add(getAction("submitFeedback"));

        menu.add(new GroupMarker("group.updates"));
        // dwOnline and norvabexOnline are registered in every case but appear only when the
        // distribution may refer to paid editions.
        if(Distribution.mayReferToPaidEditions()){

            menu.add(new Separator());
            menu.add(getAction("dwOnline"));
            menu.add(getAction("norvabexOnline"));

        }

        // A named separator, so contributions can target group.about. About is added after it and
        // hidden on macOS.
        menu.add(new Separator("group.about"));

        ActionContributionItem aboutItem = new ActionContributionItem(getAction(ActionMaker.ABOUT.getId()));
        aboutItem.setVisible(!OS.OSX);
        menu.add(aboutItem);

        menu.add(new GroupMarker("group.about.ext"));
        return menu;
    }

    /**
     * Creates the Navigate menu.
     */
    private MenuManager createNavigateMenu() {
        MenuManager menu = new MenuManager(Msg.Workbench_navigate, "navigate");
        menu.add(new Separator());

        // Delta and conflict navigation use the menu variants registered with toolBar false. The
        // toolbar variants are separate instances with TB ids.
        menu.add(getAction("nextDelta"));
        menu.add((getAction("previousDelta")));
        menu.add(new Separator());

        menu.add(getAction("nextConflict"));
        menu.add(getAction("previousConflict"));

        menu.add(new Separator());

        menu.add(new Separator("group.navigate.edit"));
        menu.add(getAction("nextEdit"));
        menu.add(getAction("previousEdit"));
        menu.add(new Separator());

        menu.add(new Separator("history.group"));
        menu.add(new Separator());

        // Appends the shortcuts submenu under the history group, before the additions separator.
        addKeyboardShortcuts(menu);
        menu.add(new Separator());

        menu.add(new Separator("additions"));
        menu.add(new Separator());

        return menu;
    }

    /**
     * Creates the Window menu.
     */
    private MenuManager createWindowMenu(IWorkbenchWindow window) {
        MenuManager menu = new MenuManager(Msg.Workbench_window, "window");//$NON-NLS-1$

        // Unlike the other entries, Welcome is a command contribution bound to the showWelcome
        // command id rather than a registered action. Its label is set on the parameter before the
        // item is built.
        CommandContributionItemParameter welcomeParam = new CommandContributionItemParameter(window,
                "com.garmedor.product.application.welcome",
                "com.garmedor.ui.file.showWelcome",
                CommandContributionItem.STYLE_PUSH);
        welcomeParam.label = Msg.Workbench_welcome;
        menu.add(new CommandContributionItem(welcomeParam));

        menu.add(new Separator("additions"));
        menu.add(getAction("compare2WayVertical"));
        // Three-way vertical layout is listed only when the three-way capability is presented,
        // matching the chrome layout dropdown.
        if (Capability.THREE_WAY.isPresented()) {
            menu.add(getAction("compare3WayVertical"));
        }
        menu.add(new Separator());

        menu.add(getAction("showConsole"));
        // A dynamic item that lists the currently open workbench windows.
        menu.add(ContributionItemFactory.OPEN_WINDOWS.create(window));

        return menu;
    }

    @Override
    public void dispose() {
        // Repeat calls return before super.dispose, which makes disposal idempotent.
        if (disposed) {
            return;
        }
        disposed = true;
        super.dispose();
    }

    /**
     * Fills the coolbar with the workbench ui contributions.
     */
    @Override
    protected void fillCoolBar(ICoolBarManager coolBar) {
        // In chrome mode this method adds nothing. The cool bar stays empty, and
        // buildChromeToolbarModel describes the toolbar instead.
        if(DwAppChrome.isEnabled()){
            return;
        }
        IToolBarManager toolBar = null;
        // createToolBarManager is only on the provisional IActionBarConfigurer2 interface. The
        // cast throws ClassCastException if the configurer does not implement it.
        IActionBarConfigurer2 configurer = (IActionBarConfigurer2) getActionBarConfigurer();
        toolBar = configurer.createToolBarManager();

        // The TB ids name the second set of instances created in makeActions with toolBar true.
        // They are separate objects from the menu actions of the same kind.
        addToolItem(toolBar, "compareFilesTB", false);
        addToolItem(toolBar, "compareFoldersTB", false);
        toolBar.add(new Spacer(true));

        addToolItem(toolBar, "compareTB", false);
        addToolItem(toolBar, "cancelTB", false);
        toolBar.add(new Spacer(true));

        addToolItem(toolBar, "nextDeltaTB", false);
        addToolItem(toolBar, "previousDeltaTB", false);
        toolBar.add(new Spacer(true));

        addToolItem(toolBar, "swapTB", false);
        toolBar.add(new Spacer(true));
        addToolItem(toolBar, "copyRightTB", false);

        // Merge sits between copy-right and copy-left only when three-way is presented, as in the
        // Edit menu.
        if(Capability.THREE_WAY.isPresented()){
            addToolItem(toolBar, "mergeNonConflictsTB", false);

        }

        addToolItem(toolBar, "copyLeftTB", false);

        toolBar.add(new Spacer(true));

        if (Capability.LAYOUT_CHOICE.isOffered()) {
            addToolItem(toolBar, "switchLayout", false);
        }

        toolBar.add(new Separator());
        // Needs the debug switch and a registered workflowsTB. Without scripting the lookup
        // returns null and the item and its separator are skipped.
        if (showDebugToolbarCommandItems() && getAction("workflowsTB") != null) {
            addToolItem(toolBar, "workflowsTB", false);
            toolBar.add(new Separator());
        }

        addToolItem(toolBar, "selectedPrefs", false);

        // The whole toolbar goes in as one cool bar item with a fixed id.
        addMainToolbarToCoolBar(coolBar, toolBar);
    }

    private static void addMainToolbarToCoolBar(ICoolBarManager coolBar, IToolBarManager toolBar) {
        // The contribution id is the one the cool bar uses to identify this toolbar.
        coolBar.add(new ToolBarContributionItem(toolBar, "com.garmedor.ui.actionSet"));
    }

    /** Structured app chrome toolbar model (left, center and right groups). */
    public AppToolbarModel buildChromeToolbarModel() {
        // Only the right group is built step by step because its content varies. The left and
        // center groups are passed to the builder in single calls.
        final List<AppToolbarNode> right = new ArrayList<>();

        if (Capability.LAYOUT_CHOICE.isOffered()) {
            // The layout dropdown lists compare2WayVertical, and compare3WayVertical as well when
            // three-way is presented. Example: with three-way absent the menu holds one action.
            ToolbarActionMenuPresenter layoutMenu = Capability.THREE_WAY.isPresented() ?
                    new ToolbarActionMenuPresenter(new IAction[]{
                            actionOrDie("compare2WayVertical"), actionOrDie("compare3WayVertical")}) :
                    new ToolbarActionMenuPresenter(new IAction[]{
                            actionOrDie("compare2WayVertical")});
            // Each optional group ends with gap 6, divider, gap 6, so the preferences button
            // always ends up separated from what precedes it.
            right.add(AppToolbarModel.unifiedDropdown(actionOrDie("switchLayout"), layoutMenu));
            right.add(AppToolbarModel.gap(6));
            right.add(AppToolbarModel.divider());
            right.add(AppToolbarModel.gap(6));
        }
        if (showDebugToolbarCommandItems()) {
            IAction workflows = getAction("workflowsTB");
            if (workflows != null) {
                // A workflows action that acts as a menu listener becomes a segmented button with
                // a dropdown; otherwise it is a plain button.
                if (workflows instanceof IMenuListener2 workflowsMenu) {
                    right.add(AppToolbarModel.segmentedDropdown(workflows, new ToolbarMenuListenerPresenter(workflowsMenu)));
                }
                else {
                    right.add(AppToolbarModel.action(workflows));
                }
                right.add(AppToolbarModel.gap(6));
                right.add(AppToolbarModel.divider());
                right.add(AppToolbarModel.gap(6));
            }
            else if (!hasScripting()) {
                LOG.debug("Workflows toolbar omitted — no scripting in this build ("
                        + Distribution.describe() + ")");
            }
            else {
                LOG.error("Workflows toolbar action missing: workflowsTB — check makeActions() registration");
            }
        }

        // Preferences: segmented dropdown button when the action provides a menu.
        {
            // selectedPrefs is the TogglePrefsAction registered in makeActions. It is required, so
            // actionOrDie fails fast if it is missing.
            IAction prefsAction = actionOrDie("selectedPrefs");
            if ((prefsAction instanceof IMenuListener2 prefsMenu)) {
                right.add(AppToolbarModel.segmentedDropdown(prefsAction, new ToolbarMenuListenerPresenter(prefsMenu)));
            }
            else {
                right.add(AppToolbarModel.action(prefsAction));
            }
        }

        IAction compareFiles = actionOrDie("compareFilesTB");
        IAction compareFolders = actionOrDie("compareFoldersTB");
        final AppToolbarModel.Builder builder = AppToolbarModel.builder();
        // The segmented layout needs both compare actions to be DropdownMenuAction. If only one
        // is, both become plain buttons and the compareTB button is left out. Example: files a
        // DropdownMenuAction, folders plain, so the else branch runs.
        if ((compareFiles instanceof DropdownMenuAction cfDa) && (compareFolders instanceof DropdownMenuAction cfoldDa)) {
            builder.left(
                    AppToolbarModel.segmentedDropdown(compareFiles, new ToolbarDropdownControlPresenter(cfDa)),
                    AppToolbarModel.gap(1),
                    AppToolbarModel.segmentedDropdown(compareFolders, new ToolbarDropdownControlPresenter(cfoldDa)),
                    AppToolbarModel.gap(6),
                    AppToolbarModel.divider(),
                    AppToolbarModel.gap(6),
                    AppToolbarModel.action(actionOrDie("compareTB")),
                    AppToolbarModel.gap(16));
        }
        else {
            builder.left(
                AppToolbarModel.action(compareFiles),
                AppToolbarModel.gap(1),
                AppToolbarModel.action(compareFolders),
                AppToolbarModel.gap(16));
        }


        // Swap: segmented button when the action provides a dropdown menu.
        {
            // Swap uses a menu-provider presenter, while the compare buttons use a
            // dropdown-control presenter. Both presenters wrap the same DropdownMenuAction type.
            IAction swapAction = actionOrDie("swapTB");
            AppToolbarNode swapNode;
            if (swapAction instanceof DropdownMenuAction swapDa) {
                swapNode = AppToolbarModel.segmentedDropdown(
                        swapAction, new ToolbarMenuProviderPresenter(swapDa));
            } else {
                swapNode = AppToolbarModel.action(swapAction);
            }
            // The center group puts delta navigation first, then swap, then the copy buttons, with
            // gap-divider-gap between the groups.
            builder.center(
                    AppToolbarModel.action(actionOrDie("nextDeltaTB")),
                    AppToolbarModel.action(actionOrDie("previousDeltaTB")),
                    AppToolbarModel.gap(6),
                    AppToolbarModel.divider(),
                    AppToolbarModel.gap(6),
                    swapNode,
                    AppToolbarModel.gap(6),
                    AppToolbarModel.divider(),
                    AppToolbarModel.gap(6),
                    AppToolbarModel.action(actionOrDie("copyRightTB")),
                    AppToolbarModel.action(actionOrDie("copyLeftTB")));
        }

        // The right list is converted to an array only now, after every optional node has been
        // added.
        return builder.right(right.toArray(AppToolbarNode[]::new)).build();
    }

    /**
     * getAction returns null for an unknown id. requireNonNull turns that into a
     * NullPointerException whose message is the id, so a missing registration fails here rather
     * than deep inside the toolbar code.
     */
    private IAction actionOrDie(final String actionId) {
        final IAction action = getAction(actionId);
        return Objects.requireNonNull(action, actionId);
    }

    /**
     * Fills the menu bar with the workbench's menus.
     */
    @Override
    protected void fillMenuBar(IMenuManager menu) {
        super.fillMenuBar(menu);

        // The window is fetched once and shared by the menu builders that need it. The order of
        // the add calls fixes the menu bar order: File, Edit, Navigate, Window, Help.
        IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();

        menu.add(createFileMenu(window));
        menu.add(createEditMenu(window));
        menu.add(createNavigateMenu());
        menu.add(createWindowMenu(window));

        menu.add(createHelpMenu(window));
    }

    @Override
    public IAction getAction(String actionId) {
        // Redeclared public so holders of this advisor, including actions given it as an
        // IActionAccessor, can look up registered actions. It returns null for an id that was
        // never registered.
        return super.getAction(actionId);
    }

    @Override
    protected void makeActions(IWorkbenchWindow window) {

        // One resource bundle is shared by every action constructor that takes it.
        ResourceBundle bundle = com.garmedor.Msg.constructedKeyBundle();
        //1. normal menu
        boolean toolBar;
        // False selects the menu variants. The same classes are constructed again with true below
        // for the toolbar, and their ids must differ or register logs a duplicate.
        toolBar = false;
        register(new CompareFilesAction(bundle, window, toolBar));
        register(new CompareFoldersAction(bundle, window, toolBar));

        register(new ShowConsoleAction(bundle, window));
        register(new OrganizeHistoryAction(window));
        register(new ClearHistoryAction(window));
        // Guarded by the same hasScripting check as the script menu and the RUN_SCRIPT
        // registration below.
        if(hasScripting()){
            register(new OpenScriptAction(window,false));
            register(new OpenScriptAction(window,true));
            register(new ScriptGalleryAction(window));
            register(new WorkflowsAction(bundle, window, true));
        }
        ExportImportAction importAction = new ExportImportAction(window, true);
        register(importAction);
        ExportImportAction exportAction = new ExportImportAction(window, false);
        register(exportAction);

        register(new PrintAction(bundle, window));
        // The advisor passes itself as the IActionAccessor, so these actions can look up other
        // registered actions by id.
        register(new PageSetupAction(bundle, window, this));
        register(new PrintPreviewAction(bundle, window, this));


        register(new CompareAction(bundle, window, toolBar));
        register(new StopAction(bundle, window, toolBar));

        register(ActionMaker.SWAP_MENU_0.create(window));
        register(ActionMaker.SWAP_MENU_1.create(window));


        register(ActionMaker.OPEN.create(window));
        register(ActionMaker.OPEN_MB.create(window));
        // Remote open and save actions are registered even when the remote capability is absent;
        // the File menu decides whether to show them.
        register(ActionMaker.OPEN_REMOTE.create(window));
        register(ActionMaker.OPEN_REMOTE_MB.create(window));


        register(ActionMaker.SAVE.create(window));
        register(ActionMaker.SAVE_AS.create(window));
        register(ActionMaker.SAVE_AS_REMOTE.create(window));
        register(ActionMaker.SAVE_ALL.create(window));

        register(new SwapAction(bundle, window, toolBar));
        register(ActionMaker.NEXT_DIFF.create(window, toolBar));
        register(ActionMaker.PREVIOUS_DIFF.create(window, toolBar));
        register(ActionMaker.NEXT_CONFLICT.create(window, toolBar));
        register(ActionMaker.PREVIOUS_CONFLICT.create(window, toolBar));
        register(ActionMaker.NEXT_EDIT.create(window));
        register(ActionMaker.PREVIOUS_EDIT.create(window));

        if(hasScripting()){
            register(ActionMaker.RUN_SCRIPT.create(window));
        }

        register(new OpenReportJsonAction(bundle, window));
        register(ActionMaker.CREATE_REPORT_HTML.create(window));
        register(ActionMaker.CREATE_REPORT_JSON.create(window));
        register(ActionMaker.CREATE_REPORT_PATCH.create(window));
        register(ActionMaker.COMPARE_SUMMARY.create(window));

        // Edit
        register(ActionMaker.UNDO.create(window));
        register(ActionMaker.REDO.create(window));
        register(ActionMaker.CUT.create(window));
        register(ActionMaker.COPY.create(window));
        register(ActionMaker.PASTE.create(window));
        register(ActionMaker.DELETE.create(window));

        // Registered without the three-way check that the Edit menu applies when showing it.
        register(ActionMaker.MERGE_NON_CONFLICTS.create(window, toolBar));

        register(ActionMaker.COPY_LEFT_MENU_0.create(window));
        register(ActionMaker.COPY_LEFT_MENU_1.create(window));
        register(ActionMaker.COPY_RIGHT_MENU_0.create(window));
        register(ActionMaker.COPY_RIGHT_MENU_1.create(window));
        register(ActionMaker.MOVE_LEFT_MENU_0.create(window));
        register(ActionMaker.MOVE_LEFT_MENU_1.create(window));
        register(ActionMaker.MOVE_RIGHT_MENU_0.create(window));
        register(ActionMaker.MOVE_RIGHT_MENU_1.create(window));

        register(new TogglePrefsAction(bundle, window));


        //2. toolbar
        toolBar = true;
        // The toolbar set of actions, built after toolBar is switched to true.
        register(new CompareFilesAction(bundle, window, toolBar));
        register(new CompareFoldersAction(bundle, window, toolBar));
        register(new CompareAction(bundle, window, toolBar));
        register(new StopAction(bundle, window, toolBar));

        register(new SwapAction(bundle, window, toolBar));


        register(ActionMaker.NEXT_DIFF_TB.create(window, toolBar));
        register(ActionMaker.PREVIOUS_DIFF_TB.create(window, toolBar));
        register(ActionMaker.NEXT_CONFLICT_TB.create(window, toolBar));
        register(ActionMaker.PREVIOUS_CONFLICT_TB.create(window, toolBar));
        register(ActionMaker.MERGE_NON_CONFLICTS_TB.create(window, toolBar));

        register(ActionMaker.COPY_LEFT_TB.create(window, toolBar));
        register(ActionMaker.COPY_RIGHT_TB.create(window, toolBar));

        register(ActionMaker.COPY_LEFT.create(window, toolBar));
        register(ActionMaker.COPY_RIGHT.create(window, toolBar));

        // Passed this, like the print actions, so the layout action can reach the two compare
        // layout actions registered next.
        register(new SelectLayoutAction(bundle, window, this));

        register(ActionMaker.COMPARE_2_WAY_VERTICAL.create(window));
        register(ActionMaker.COMPARE_3_WAY_VERTICAL.create(window));

        register(ActionFactory.FIND.create(window));
        register(ActionFactory.CLOSE.create(window));
        register(new CloseAllAction(bundle, "CloseAllAction.", window));

        register(new OnlineHelpAction());

        // Same condition as createHelpMenu, so the licence ids exist exactly when the Help menu
        // asks for them.
        if (Distribution.isLicensingEnabled()) {
            register(new PurchaseAction());
            register(new GetClassicFreeAction());
            register(new InstallLicenseAction(window));
            register(new ActivateV3Action(window));
        }
        register(new DWOnlineAction());
        register(new NorvabexOnlineAction());
        register(new SubmitFeedbackAction(window));

        register(new AboutAction(window));

        register(new OpenPrefsAction(window));
        register(ActionFactory.SELECT_ALL.create(window));

        register(ActionFactory.SHOW_VIEW_MENU.create(window));
        register(ActionFactory.SHOW_PART_PANE_MENU.create(window));

        register(ActionFactory.EDIT_ACTION_SETS.create(window));

        register(ActionFactory.SHOW_OPEN_EDITORS.create(window));
        register(ActionFactory.SHOW_WORKBOOK_EDITORS.create(window));
        register(ActionFactory.QUIT.create(window));

        register(ActionFactory.NEXT_EDITOR.create(window));
        register(ActionFactory.PREVIOUS_EDITOR.create(window));
        // Links the next and previous editor actions so each knows its counterpart for cycling in
        // both directions. Both must be registered first because they are fetched back by id, and
        // the casts hold because ActionFactory.create returns IWorkbenchAction.
        ActionFactory.linkCycleActionPair((ActionFactory.IWorkbenchAction) getAction(ActionFactory.NEXT_EDITOR.getId()),
                        (ActionFactory.IWorkbenchAction) getAction(ActionFactory.PREVIOUS_EDITOR.getId()));

        register(ActionFactory.NEXT_PART.create(window));
        register(ActionFactory.PREVIOUS_PART.create(window));

        // Same pairing for part cycling.
        ActionFactory.linkCycleActionPair((ActionFactory.IWorkbenchAction) getAction(ActionFactory.NEXT_PART.getId()),
                (ActionFactory.IWorkbenchAction) getAction(ActionFactory.PREVIOUS_PART.getId()));


        register(ActionFactory.ACTIVATE_EDITOR.create(window));

        register(ActionFactory.MAXIMIZE.create(window));
        register(ActionFactory.MINIMIZE.create(window));

        register(ActionFactory.SHOW_EDITOR.create(window));

        register(ActionMaker.HELP_SEARCH.create(window));
        register(ActionMaker.HELP_CONTENTS.create(window));
    }

    @Override
    protected void register(IAction action) {
        // The base class keeps its own id map, which backs getAction and disposeActions. The copy
        // below exists only so updateActions can iterate.
        super.register(action);
        // put returns the action previously stored under this id. A duplicate replaces it in this
        // map and is only logged, not rejected.
        IAction old = actionsClone.put(action.getId(), action);
        if (old != null) {
            LOG.warn("Duplicated action " + action.getId() + "; old: " + old.getId());
        }
    }

    @Override
    protected void disposeActions() {
        // Cleared after the base disposal so updateActions no longer touches disposed actions.
        super.disposeActions();
        actionsClone.clear();
    }

    @SuppressWarnings("restriction")
    void updateActions() {
        // Called from the File menu listener before it shows. IUpdate actions recompute their own
        // state, and the others have their current state set again.
        for (IAction action : actionsClone.values()) {
            if (action instanceof IUpdate) {
                ((IUpdate) action).update();
            } else {
                // Re-apply the current state of actions without IUpdate
                action.setEnabled(action.isEnabled());

                // Only check box and radio styles carry checked state. Push and dropdown styles
                // fall through the switch unchanged.
                switch(action.getStyle()) {
                case IAction.AS_CHECK_BOX:
                case IAction.AS_RADIO_BUTTON:
                    action.setChecked(action.isChecked());
                    break;
                }
            }
        }
    }
}
