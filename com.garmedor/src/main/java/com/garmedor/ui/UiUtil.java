/*
 * Provides static helpers that the plugin's UI code calls to work with the Eclipse workbench.
 * These helpers locate the active window, page, part and shell, with fallbacks when one is
 * missing. They also find compare editors, compare views and the delta views inside them, edit the
 * e4 application model, and open message dialogs, help pages and the clipboard. The window lookups
 * form a chain: getActiveWindowSafe feeds getActivePage, which feeds getActivePart and then
 * getActiveDeltaView. The compare-part queries filter the parts of a window's pages by id or by
 * type, and the info and error dialogs run their work through UiExecutor. All static fields are
 * final, so calls share no changing state.
 */
package com.garmedor.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.script.doc.ScriptDoc;
import com.garmedor.internal.script.ui.ScriptEditor;
import com.garmedor.internal.ui.WorkbenchPartAdapter;
import com.garmedor.ui.actions.IActionAccessor;
import com.norvabex.jface.util.IViewHolder;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Checker;
import com.norvabex.util.Const;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * UI utility class.
 */
public final class UiUtil {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    
    /** Id of Compare view. */
    public static final String COMPARE_VIEW_ID = CompareView.ID;
    
    /**
     * The key is built from this class's fully qualified name plus a suffix, which keeps it in
     * this class's own namespace.
     */
    public static final String CHECK_FOR_UPDATES_IS_RUN_KEY = UiUtil.class.getName() + ".checkForUpdatesIsRun";
    
    /** Repository key for diff font */
    public static final String DIFF_FONT_KEY = "com.garmedor.ui.editorFont";
    
    /**
     * removePlaceholders looks up this perspective id in the application model and does nothing
     * when no element has it.
     */
    public static final String DW_PERSPECTIVE_ID = "com.garmedor.product.application.garmeDorPerspective";
  
    /**
     * These are shared zero-length arrays; being empty they cannot be altered, so callers can
     * return them instead of allocating new ones.
     */
    public static final IEditorReference[] EMPTY_EDITOR_ARRAY = new IEditorReference[0];
    public static final IViewReference[] EMPTY_VIEW_ARRAY = new IViewReference[0];
    
    /**
     * The URL for the GarmeDor page.
     */
    public static final String DW_URL = "https://www.garmedor.com";
    
    /**
     * The help page contexts (subfolders of the help site).
     */
    public enum HelpContext {
        /**
         * Each constant carries the help-site subfolder that showHelp inserts between the base URL
         * and the page name.
         */
        DIALOG("dialogs"),
        PREF_PAGE("preferences");
        
        private final String context;
        
        private HelpContext(String context) {
            this.context = context;
        }
        
        /**
         * Returns the subfolder name rather than the constant name, because showHelp puts
         * toString() into the URL pattern.
         */
        @Override
        public String toString() {
            return this.context;
        }
    }
    
    /**
     * Only findControl uses this logger, to report whether its search found a match.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UiUtil.class);

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------
    
    public static final boolean OATI = false;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    
    private UiUtil() { }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    /**
     * Returns the <code>IActionAccessor</code> to allow the access
     * to the actions defined in the active workbench window.
     * 
     * @return  IActionAccessor
     */
    public static IActionAccessor actionAccessor() {
       // Casts the advisor obtained by actionAdvisor, so the workbench's action bar advisor must
       // implement IActionAccessor or this throws ClassCastException.
       ActionBarAdvisor aba = actionAdvisor();
       return (IActionAccessor)aba;
    }
    
    /**
     * @return ActionBarAdvisor
     */
    public static ActionBarAdvisor actionAdvisor() {
        // Requires an active window whose runtime type is the internal WorkbenchWindow.
        // getActionBarAdvisor is not public API, so it is looked up by reflection and made
        // accessible before it is invoked.
        WorkbenchWindow wb = (WorkbenchWindow)getActiveWindow();
        try {
            // getDeclaredMethod only sees methods declared on the exact runtime class of the
            // window, not inherited ones.
            Method method = wb.getClass().getDeclaredMethod("getActionBarAdvisor");
            method.setAccessible(true);
            return (ActionBarAdvisor)method.invoke(wb);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Any reflection failure is rethrown unchecked, so callers get an
            // IllegalStateException that carries the cause instead of a checked exception.
            throw new IllegalStateException("Cannot getActionBarAdvisor", e);
        }
    }

    
    /**
     * Keeps the shell's current size and moves it so it is centered over the active window's
     * shell, or over the display's active shell when no window is active.
     */
    public static void centerToAppShell(Shell shell) {
        final Rectangle bounds = shell.getBounds();
 
        final Shell appShell = getActiveWindowShell();
        final Rectangle appBounds = appShell.getBounds();
 
        // Example: an app shell at x 100 with width 1000 and a dialog of width 400 give 100 +
        // (1000 - 400) / 2 = 400. A dialog wider than the app shell starts left of the app shell's
        // x.
        final int locationX = appBounds.x + (appBounds.width - bounds.width) / 2;
        final int locationY = appBounds.y + (appBounds.height - bounds.height) / 2;
 
        shell.setLocation(locationX, locationY);
    }

    /**
     * Closes the editors on every page of the active window. The save flag goes to each page,
     * where true saves dirty editor contents first.
     */
    public static void closeAllEditors(boolean save) {
        IWorkbenchPage[] pages = getActiveWindow().getPages();
        for (IWorkbenchPage page : pages) {
            page.closeAllEditors(save);
        }
    }

    /**
     * Does nothing without an active page. References come from the active page only, so compare
     * views on other pages stay open.
     */
    public static void closeCompareViews(IWorkbenchWindow window, boolean allButFirst) {
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            List<IViewReference> views = UiUtil.getCompareViewReferences(window);
            int viewCount = views.size();
            // With allButFirst the loop stops above index 0 and keeps the first view. Example:
            // three views hide index 2, then index 1, and keep index 0.
            int lowerBound = allButFirst ? 1 : 0;
            for (int viewIx = viewCount - 1; viewIx >= lowerBound; viewIx--) {
                page.hideView(views.get(viewIx));
            }
        }
    }

    /**
     * Puts the text on the system clipboard as plain text. The Clipboard holds native resources,
     * so it is disposed in finally even when setContents throws.
     */
    public static void copyTextToClipboard(String text) {
        Clipboard clipboard = new Clipboard(display());
        try {
            clipboard.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
        } finally {       
            clipboard.dispose();      
        }           
    }

    /**
     * UI-thread callers get the display bound to their own thread; other threads fall back to
     * Display.getDefault().
     */
    public static Display display() {
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        return display;
    }

    /**
     * Turns on the help button for every TrayDialog in the application. It also stores the
     * plugin's help icon in the shared JFace image registry under the key TrayDialog reads.
     */
    public static void enableDialogHelp() {
        TrayDialog.setDialogHelpAvailable(true);
        
        ImageRegistry registry = JFaceResources.getImageRegistry();
        registry.put(
                TrayDialog.DLG_IMG_HELP, 
                AbstractUIPlugin.imageDescriptorFromPlugin(
                        GarmeDorPlugin.getPluginId(), 
                        ImageConst.DIALOG_HELP()));
    }
    
    /**
     * pack() first sets the shell to its preferred size, and that size then becomes the minimum
     * with the width cut to three quarters. Example: a packed 600 by 400 shell may shrink to 450
     * wide but not below 400 high. Centering comes last so it uses the packed size.
     */
    public static void enforceMinDialogSize(Shell shell) {
        shell.pack();
        Rectangle bounds = shell.getBounds();
        shell.setMinimumSize(3 * bounds.width / 4, bounds.height);
        centerToAppShell(shell);
    }
    
    /**
     * Finds a control in composite that satisfies predicate.
     * 
     * @param parent
     *     the parent composite
     * @param maxLevel
     *     number of levels down that will be searched
     * @param predicate
     *     the predicate
     * @return Control
     */
    public static final Control findControl(Composite parent, int maxLevel, Predicate<Control> predicate) {
        Checker.notNull(parent, "parent");
        Checker.notNull(predicate, "predicate");
        // Starts the recursive search at level 0. The parent itself is never tested, only its
        // descendants, and both outcomes are logged at info level.
        Control control = findControl(parent, predicate, maxLevel, 0);
        if (control == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Cannot find control in " + parent + " with predicate " + predicate);
            }
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("Found control " + control + " in " + parent + " with predicate " + predicate);
            }
        }
        return control;
    }
    
    /**
     * Searches depth-first in pre-order: each child is tested before its own children, and the
     * first match in child order is returned.
     */
    private static final Control findControl(
            Composite parent,
            Predicate<Control> predicate,
            int maxLevel, 
            int curLevel) {
        
        Control[] children = parent.getChildren();
        for (Control child : children) {
            if (predicate.test(child)) {
                return child;
            }
            
            // Descends only while curLevel < maxLevel. maxLevel 0 tests just the direct children,
            // maxLevel 1 also tests their children, and a negative maxLevel acts like 0.
            if (child instanceof Composite && curLevel < maxLevel) {
                Control ret = findControl((Composite)child, predicate, maxLevel, curLevel + 1);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }
    
    /**
     * Passing null makes the window overload fall back, through getActivePage, to
     * getActiveWindowSafe.
     */
    public static DeltaView getActiveDeltaView() {
        return getActiveDeltaView((IWorkbenchWindow)null);
    }
    
    /**
     * Takes the last compare view (folder true) or the last compare editor (folder false) of the
     * window, or of the active window when window is null. It returns the first view of that
     * part's view holder, or null when there are no such parts. Precondition: each part adapts to
     * WorkbenchPartAdapter.
     */
    public static DeltaView getActiveDeltaView(boolean folder, IWorkbenchWindow window) {
        DeltaView deltaView = null;
        List<? extends IWorkbenchPart> parts;
        if (folder) {
            parts = UiUtil.getCompareViews(window);
        } else {
            parts = UiUtil.getCompareEditors(window);
        }
        if (!parts.isEmpty()) {
            IWorkbenchPart part = parts.get(parts.size() - 1);
            WorkbenchPartAdapter partAdapter =
                    part.getAdapter(WorkbenchPartAdapter.class);
            deltaView = (DeltaView)partAdapter.viewHolder().view(0, false);
        }
        return deltaView;
    }

    /**
     * Follows the chain from active part to its WorkbenchPartAdapter to its view holder, and
     * returns null as soon as any link is missing. Otherwise it returns the holder's first view
     * cast to DeltaView. The part only has to be adaptable; it need not be a compare part.
     */
    public static DeltaView getActiveDeltaView(IWorkbenchWindow window) {
        IWorkbenchPart activePart = UiUtil.getActivePart(window);
        if (activePart == null) {
            return null;
        }
        WorkbenchPartAdapter partAdapter = 
                activePart.getAdapter(WorkbenchPartAdapter.class);
        if (partAdapter == null) {
            return null;
        }
        IViewHolder viewHolder = partAdapter.viewHolder();
        if (viewHolder == null) {
            return null;
        }
        return (DeltaView)viewHolder.view(0, false);
    }
    
    /**
     * A null window means the window found by getActiveWindowSafe. The result is null only when no
     * window is found or the window has no active page.
     */
    public static IWorkbenchPage getActivePage(IWorkbenchWindow window) {
        if (window == null) {
            window = getActiveWindowSafe();
        }
        return window != null ? window.getActivePage() : null;
    }
    
    /**
     * Returns null when there is no page or the page has no active part.
     */
    public static IWorkbenchPart getActivePart(IWorkbenchWindow window) {
        IWorkbenchPage page = getActivePage(window);
        return page != null ? page.getActivePart() : null;
    }
    
    /**
     * Returns the active workbench window.
     * 
     * @return  IWorkbenchWindow
     * or null if none.
     * 
     * @see #getActiveWindowSafe()
     */
    public static IWorkbenchWindow getActiveWindow() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow();

    }
    
    /**
     * Tries three sources in order. First the active window, then the first open window when any
     * exist, then the window that owns the focused control's shell, or the display's active shell
     * when nothing has focus. The last step runs only on a UI thread, where Display.getCurrent()
     * is non-null.
     */
    public static IWorkbenchWindow getActiveWindowSafe() {
        IWorkbenchWindow window = getActiveWindow();
        if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
            window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        }
        if (window == null) {
            Display display = Display.getCurrent();
            if (display != null) {
                Control focus = display.getFocusControl();
                Shell shell = focus != null ? focus.getShell() : display.getActiveShell();
                window =  getWorkbenchWindowForShell(shell);
            }
        }
        return window;
    }

    /**
     * Special method: allows to get the WorkbenchWindow instance from a shell that is a child 
     * window of a workbench window.
     * Calling PlatformUI.getActiveWorkbenchWindow() returns null 
     * while such a dialog is displayed.
     * This method returns the right value.
     * 
     * @param shell
     *     the shell
     * @return
     *     the workbench window owning the shell, or null if none
     */
    public static IWorkbenchWindow getWorkbenchWindowForShell(Shell shell) {
        // A null or disposed shell gives null at once. Otherwise each window with a live shell is
        // tested against the given shell's parent chain, and the first match in window order wins.
        if (shell != null && !shell.isDisposed()) {
            IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
            for (IWorkbenchWindow window : windows) {
                Shell wShell = window.getShell();
                if (wShell != null && !wShell.isDisposed() && isSameShellOrChild(wShell, shell)) {
                    return window;
                }
            }
        }
        return null;
    }

    /**
     * Walks up from shell through parentShell until it meets windowShell (true), or runs off the
     * top or reaches a disposed shell (false). Shells are compared by identity.
     */
    private static boolean isSameShellOrChild(Shell windowShell, Shell shell) {
        Shell s = shell;
        while (s != null && !s.isDisposed()) {
            if (s == windowShell) {
                return true;
            }
            s = UiUtil.parentShell(s);
        }
        return false;
    }
    
    /**
     * For a Shell, getShell() returns the control itself, so this yields the parent shell. A
     * top-level shell has no parent and gives null, which ends the walk.
     */
    private static Shell parentShell(Shell shell) {
        Control parent = shell.getParent();
        return parent != null ? parent.getShell() : null;
    }
    
    /**
     * Returns the shell of the active workbench window.
     * 
     * @return Shell
     * of the active workbench window,
     * or the active shell if none, or null if can't get it.
     */
    public static Shell getActiveWindowShell() {
        IWorkbench wb = PlatformUI.getWorkbench();
        if (wb == null) {
            return null;
        }
        // No active window, for example while a modal dialog has focus, falls back to the
        // display's active shell, which may itself be null.
        IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
        if (window == null) {
            Display display = display();
            return display.getActiveShell();
        }
        return window.getShell();
    }

    /**
     * Collects compare editors from the active page of every open window, in window order. Each
     * editor is restored through getCompareEditors.
     */
    public static List<IEditorPart> getAllCompareEditors() {
        List<IEditorPart> allEditors = new ArrayList<IEditorPart>();
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        for (IWorkbenchWindow window : windows) {
            allEditors.addAll(getCompareEditors(window));
        }
        return allEditors;
    }
    
    /**
     * Collects compare views the same way, from each window's active page. Every window needs an
     * active page, because getCompareViews casts and dereferences it.
     */
    public static List<IViewPart> getAllCompareViews() {
        List<IViewPart> allViews = new ArrayList<IViewPart>();
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        for (IWorkbenchWindow window : windows) {
            allViews.addAll(getCompareViews(window));
        }
        return allViews;
    }
    
    /**
     * Measures with the drawable's current font. The GC holds a native handle, so it is disposed
     * in finally.
     */
    public static double getAverageCharWidth(Drawable drawable) {
        GC gc = new GC(drawable);
        try {
            return gc.getFontMetrics().getAverageCharacterWidth();
        } finally {
            if (gc != null) {
                gc.dispose();
            }
        }
    }
    
    /**
     * Null selects the active window.
     */
    public static List<IEditorReference> getCompareEditorReferences() {
        return getCompareEditorReferences(null);
    }
    
    /**
     * Matches editors on the active page by CompareEditor.ID alone, without creating them, and
     * returns an empty list when the window has no active page. A null window means the active
     * window.
     */
    public static List<IEditorReference> getCompareEditorReferences(IWorkbenchWindow window) {
        if (window == null) {
            window = UiUtil.getActiveWindow();
        }
        List<IEditorReference> editors = new ArrayList<IEditorReference>();
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            for (IEditorReference ref : page.getEditorReferences()) {
                if (CompareEditor.ID.equals(ref.getId())) {
                    editors.add(ref);
                }
            }
        }
        return editors;
    }
    
    /**
     * Turns the matching references into editor parts. getEditor(true) restores any editor not yet
     * created, so listing may instantiate editors. Only parts that really are CompareEditor
     * instances are kept.
     */
    public static List<IEditorPart> getCompareEditors(IWorkbenchWindow window) {
        if (window == null) {
            window = UiUtil.getActiveWindow();
        }
        List<IEditorPart> editors = new ArrayList<IEditorPart>();
        for (IEditorReference ref : UiUtil.getCompareEditorReferences(window)) {
            IEditorPart editor = ref.getEditor(true);
            if (editor instanceof CompareEditor) {
                editors.add(editor);
            }
        }
        return editors;
    }
    
    /**
     * Unlike the editor lookups, this needs a non-null window. Views are matched by CompareView.ID
     * on the active page, in page order, as references only.
     */
    public static List<IViewReference> getCompareViewReferences(IWorkbenchWindow window) {
        IWorkbenchPage page = window.getActivePage();
        List<IViewReference> views = new LinkedList<IViewReference>();
        if (page != null) {
            IViewReference[] viewRefs = page.getViewReferences();
            for (IViewReference viewRef : viewRefs) {
                if (viewRef.getId().equals(CompareView.ID)) {
                    views.add(viewRef);
                }
            }
        }
        return views;
    }
    
    /**
     * Reads the active page's created views through the internal WorkbenchPage.getViews and keeps
     * the CompareView instances. It needs an active page, and a null window means the active
     * window.
     */
    public static List<IViewPart> getCompareViews(IWorkbenchWindow window) {
        if (window == null) {
            window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        }
        List<IViewPart> views = 
            Arrays.asList(((WorkbenchPage)window.getActivePage()).getViews());
        return views.stream().filter(e -> e instanceof CompareView).collect(Collectors.toList());
    }
    
    /**
     * Derives a preview size of half the usable screen on each axis, using the smaller of the
     * client area and the full bounds.
     */
    public static final Point getPrefPreviewSize(Display display) {
        if (display == null) {
            throw new NullPointerException("display");
        }
        // Example: bounds of 1920 by 1080 and a client area of 1920 by 1040 give 960 by 520. A 400
        // by 300 area gives 200 and 150, both raised to 256.
        Rectangle bounds = display.getBounds();
        Rectangle clientArea = display.getClientArea();
        int width = Math.min(clientArea.width, bounds.width);
        int height = Math.min(clientArea.height, bounds.height);
        // Preview is not allowed to occupy whole screen. 
        // Leave some space, at least 256 pixels per size
        width = Math.max(256, width / 2);
        height = Math.max(256, height / 2);
        return new Point(width, height);
    }
    
    /**
     * Searches every page of the window, not just the active one. getEditor(false) skips editors
     * that were never created instead of restoring them.
     */
    public static List<IEditorPart> getScriptEditors(IWorkbenchWindow window) {
        
        if (window == null) {
            window = UiUtil.getActiveWindow();
        }
        List<IEditorPart> openEditors = new LinkedList<IEditorPart>();
        IWorkbenchPage[] pages = window.getPages();
        for (IWorkbenchPage page : pages) {
            IEditorReference[] editorRefs = page.getEditorReferences();
            for (IEditorReference editorRef : editorRefs) {
                IEditorPart editor = editorRef.getEditor(false);
                if (editor instanceof ScriptEditor) {
                    openEditors.add(editor);
                }
            }
        }
        return openEditors;
    }
    
    /**
     * Returns true as soon as any compare editor of the window holds an empty delta document, and
     * false when there are no compare editors.
     */
    public static boolean hasSingleEmptyDeltaEditor(IWorkbenchWindow window) {
        List<IEditorPart> parts = getCompareEditors(window);
        for (IEditorPart part : parts) {
            if (part instanceof CompareEditor) {
                IDeltaDoc dDoc = ((CompareEditor)part).diffDoc();
                if (dDoc.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Applies the same test to compare views, reading each view's deltaDoc.
     */
    public static boolean hasSingleEmptyDeltaView(IWorkbenchWindow window) {
        List<IViewPart> parts = getCompareViews(window);
        for (IViewPart part : parts) {
            if (part instanceof CompareView) {
                IDeltaDoc dDoc = ((CompareView)part).deltaDoc();
                if (dDoc.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same test to script editors on all pages of the window, reading each editor's
     * input as a ScriptDoc.
     */
    public static boolean hasSingleEmptyScriptEditor(IWorkbenchWindow window) {
        List<IEditorPart> parts = getScriptEditors(window);
        for (IEditorPart part : parts) {
            if (part instanceof ScriptEditor) {
                ScriptDoc sDoc = ((ScriptEditor)part).getEditorInput();
                if (sDoc.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the display as high density only when both DPI axes are at least 144. The DPI is
     * fetched through UiExecutor.call, and a null result counts as false.
     */
    public static boolean isRetina() {
        final Display display = display();
        Point dpi = UiExecutor.instance().call(() -> {
            return display.getDPI();
        });
        if (dpi != null && dpi.x >= 144 && dpi.y >= 144) {
            return true;
        }
        return false;
    }
    
    /**
     * Hides the quick-access field by removing its element from the application model. The ids are
     * tried in order, and the method returns after the first one found, so at most one element is
     * removed. An exception, a missing application or a missing model service ends it silently.
     */
    public static void removeQuickAccessFromTrimBar() {
        try {
            MApplication mApp = PlatformUI.getWorkbench().getService(MApplication.class);
            if (mApp == null) {
                return;
            }
            EModelService modelService = mApp.getContext().get(EModelService.class);
            if (modelService == null) {
                return;
            }
            String[] elemIds = new String[] {
                "SearchField", 
                "org.eclipse.ui.ide.application.trimcontribution.QuickAccess" 
            };
            for (String id : elemIds) {
                MUIElement el = modelService.find(id, mApp);
                if (el != null) {
                    MElementContainer<MUIElement> parent = el.getParent();
                    if (parent != null) {
                        // The element is marked unrendered and invisible before it is detached, so
                        // it is unrendered as well as removed from its container.
                        el.setToBeRendered(false);
                        el.setVisible(false);
                        parent.getChildren().remove(el);
                    }
                    return;
                }
            }
        } catch (Exception ignore) {
            return;
        }
    }
    
    /**
     * Collects the placeholders in the perspective whose element id starts with partId. It then
     * removes all but the last one, in the order findElements returned them.
     */
    public static void removePlaceholders(String partId) {
        MApplication mApp = PlatformUI.getWorkbench().getService(MApplication.class);
        EModelService modelService = mApp.getContext().get(EModelService.class);
        MPerspective dwPerspective = (MPerspective)modelService.find(DW_PERSPECTIVE_ID, mApp);
        if (dwPerspective == null) {
            return;
        }
        List<MPlaceholder> placeholders = modelService.findElements(
            dwPerspective, 
            null,
            MPlaceholder.class,
            null, 
            4).stream()
                .filter(ph -> ph.getElementId().startsWith(partId))
                .collect(Collectors.toList());
        
        // Remove all placeholders but the last one
        int placeholderCount = placeholders.size();
        // Example: three matches start the count at 3, so the first two are removed (3 to 2, then
        // 2 to 1) and the third is kept. With one match or none, nothing changes.
        for (MPlaceholder placeholder : placeholders) {
            if (placeholderCount > 1) {
                removePlaceholder(placeholder);
                placeholderCount--;
            }
        }
    }
    
    /**
     * Unrenders and detaches the placeholder. If that empties its container, the container is
     * removed from its own parent, which must exist. Otherwise a selection that points at the
     * placeholder is cleared, so the container does not keep a removed child selected.
     */
    private static void removePlaceholder(MPlaceholder placeholder) {
        MElementContainer<MUIElement> parent = placeholder.getParent();
        placeholder.setToBeRendered(false);
        placeholder.setVisible(false);
        parent.getChildren().remove(placeholder);
        if (parent.getChildren().isEmpty()) {
            parent.getParent().getChildren().remove(parent);
        } else {
            if (parent.getSelectedElement() == placeholder) {
                parent.setSelectedElement(null);
            }
        }
    }
    
    /**
     * sysColor is an SWT.COLOR_* constant. System colors belong to the display, so the caller must
     * not dispose them.
     */
    public static void setBackground(Control ctl, int sysColor) {
        ctl.setBackground(ctl.getDisplay().getSystemColor(sysColor));
    }
    
    public static void setHelpContextId(Control control, String contextId) {
    }
    
    /**
     * Makes the first button the default.
     */
    public static int showConfirmActionPrompt(Shell shell, String msg, String[] btnLabels) {
        return showConfirmActionPrompt(shell, msg, btnLabels, 0);
    }
    
    /**
     * Opens a confirmation modal pop-up, if the action should get confirmed of cancelled.
     * 
     * @param shell
     *     the parent-shell
     * @param msg
     *     the confirmation message
     * @param btnLabels
     *     the buttons to use
     * @param defaultIndex
     *     the index of the default button (default is 0)
     * @return
     *     the index of the selected button
     */
    public static int showConfirmActionPrompt(
            Shell shell, 
            String msg, 
            String[] btnLabels, 
            int defaultIndex) {
        
        // A null shell falls back to the active window's shell, which may also be null and leave
        // the dialog without a parent.
        if (shell == null) {
            shell = UiUtil.getActiveWindowShell();
        }
        // MessageDialog.NONE requests no standard icon; the getImage override supplies the
        // application icon instead. open() blocks until the dialog closes and returns the index of
        // the chosen button.
        MessageDialog dlg = new MessageDialog(
            shell,
            UIMsg.UIUtil_confirmTitle,
            null,
            msg,
            MessageDialog.NONE,           
            btnLabels,
            defaultIndex) {
                @Override
                public Image getImage() {
                    return ImageCache.getImage("icons/GarmeDor48x48.png");
                }
            };
        return dlg.open();
    }
    
    /**
     * Shows an information box.
     * 
     * @param shell
     *     the parent shell or null
     * @param message
     *      the message
     */
    public static void showInfo(final Shell shell, final String message) {
        // The message is checked before the task is scheduled. The parent shell is resolved inside
        // the task, when it runs, not at call time.
        Checker.notEmpty(message, "message");
        UiExecutor.instance().execute(() -> {
            Shell parent = 
                shell != null ? shell : UiUtil.getActiveWindowShell();
            String[] btnLabels = new String[] {IDialogConstants.OK_LABEL};
            MessageDialog dlg = new MessageDialog(
                parent,
                Msg.Common_garmeDor,
                null,
                message,
                MessageDialog.NONE,           
                btnLabels,
                0) {
                    @Override
                    public Image getImage() {
                        return ImageCache.getImage("icons/GarmeDor48x48.png");
                    }
                };
            dlg.open();
        });
    }
    
    /**
     * Shows the standard error dialog, with the standard title.
     * 
     * @param message
     *     the error message
     */
    public static void showError(String message) {
        showError(Msg.Common_garmeDor, message);
    }
    
    /**
     * Shows the standard error dialog, with the given title.
     * 
     * @param title
     *     the dialog title
     * @param message
     *     the error message
     */
    public static void showError(final String title, final String message) {
        // The shell is looked up when the task runs, so it is the window active at that moment.
        UiExecutor.instance().execute(new Runnable() {
            @Override public void run() {
                MessageDialog.openError(UiUtil.getActiveWindowShell(), title, message);
            }
        });
    }
    
    /**
     * Shows the standard error dialog, with the standard title.
     * 
     * @param mainMsg
     *     the main error message
     * @param t
     *     the exception
     */
    public static void showError(String mainMsg, Throwable t) {
        // Collects the localized messages of the causes below t, not t's own message, and stops
        // after the eleventh cause, which also bounds a looping chain. The HashSet drops duplicate
        // messages and does not keep chain order, so messages may appear in a different order than
        // the chain.
        Set<String> causeMsgs = new HashSet<String>();
        Throwable cause = t.getCause();
        int counter = 0;
        while (cause != null) {
            causeMsgs.add(cause.getLocalizedMessage());
            if (++counter > 10) {
                break;
            }
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder();
        // The cause messages follow the main message after two line breaks, each ending in
        // two line breaks; the top-level exception's own message is not included.
        sb.append(mainMsg);
        // With no causes, only mainMsg is shown.
        if (!causeMsgs.isEmpty()) {
            sb.append(Const.LINE_ENDING);
            sb.append(Const.LINE_ENDING);
            for (String causeMsg : causeMsgs) {
                sb.append(causeMsg);
                sb.append(Const.LINE_ENDING);
                sb.append(Const.LINE_ENDING);
            }
        }
        final StringBuilder message = sb;
        UiExecutor.instance().execute(new Runnable() {
            @Override public void run() {
                MessageDialog.openError(
                        UiUtil.getActiveWindowShell(),
                        Msg.Common_garmeDor,
                        message.toString());
            }
        });
    }
    /**
     * Starts the browser with the GarmeDor help page.
     * 
     * @param name
     *     the filename e.g., "script_dev_guide_top.html"
     * @param context
     *     the page context
     */
    public static void showHelp(String name, HelpContext context) {
        // Builds base URL, context and name joined by slashes; for example, DIALOG with "x.html"
        // gives the base URL followed by "/dialogs/x.html". A null context leaves out the
        // subfolder. Program.launch passes the URL to the operating system's associated program.
        String url;
        if (context != null) {
            url = NLS.bind("{0}/{1}/{2}", new String[]{DW_URL, context.toString(), name});
        } else {
            url = NLS.bind("{0}/{1}", DW_URL, name);
        }
        Program.launch(url);
    }
    
    public static void showOutOfMemoryError() {
        // Shows a fixed, prepared message and picks the active shell when the task runs.
        UiExecutor.instance().execute(new Runnable() {
            @Override public void run() {
                MessageDialog.openError(
                    UiUtil.getActiveWindowShell(), 
                    Msg.Common_garmeDor, 
                    UIMsg.UIUtil_outOfMemError);
            }
        });
    }
    
    /**
     * Shows a modal pop-up, for requesting the user to restart the application, or keep on working.
     * 
     * @param shell
     *     the parent-shell
     * @param msg
     *     the restart message
     * @param btnLabels
     *     the buttons to use
     * @return
     *     the index of the selected button
     */
    public static int showRestartPrompt(Shell shell, String msg, String[] btnLabels) {
        // Same dialog setup as showConfirmActionPrompt, but with the restart title; the first
        // button is the default.
        if (shell == null) {
            shell = UiUtil.getActiveWindowShell();
        }
        MessageDialog dlg = new MessageDialog(
                shell,
                UIMsg.UIUtil_restartTitle,
                null,
                msg,
                MessageDialog.NONE,           
                btnLabels,
                0) {
            @Override
            public Image getImage() {
                return ImageCache.getImage("icons/GarmeDor48x48.png");
            }
        };
        return dlg.open();
    }
    
    /**
     * The string extent, enlarged by 10%, to be considered when for instance setting widths 
     * for the first table column containing file names.
     * 
     * @param text
     *     the text
     * @param control
     *     the control to measure
     * @return
     *     the extent
     */
    public static int stringExtent(String text, Control control) {
        // Measures in the control's current font. Example: a 200 pixel extent gives 220 after the
        // cast truncates the fraction.
        GC gc = new GC(control);
        try {
            return (int)(gc.stringExtent(text).x * 1.1);
        } finally {
            gc.dispose();
        }
    }
    
    /**
     * Tries the delta view's own part first, then its editor site's part. Last, it walks up from
     * the view holder's control to find a control whose data is an IWorkbenchPart, and returns
     * null if all three fail.
     */
    public static IWorkbenchPart workbenchPartFromDiffView(DeltaView dView) {
        // Attempt 1
        IWorkbenchPart part = dView.getPart();
        if (part != null) {
            return part;
        }
        // Attempt 2
        IEditorSite editorSite = dView.getEditorSite();
        if (editorSite != null) {
            part = editorSite.getPart();
            if (part != null) {
                return part;
            }
        }
        // Attempt 3
        IViewHolder multiViewer = dView.viewHolder();
        if (multiViewer != null) {
            Control control = multiViewer.getControl();
            while (control != null && !control.isDisposed()) {
                Object data = control.getData();
                if (data instanceof IWorkbenchPart) {
                    return (IWorkbenchPart)data;
                }
                control = control.getParent();
            }
        }
        return null;
    }
    
    /**
     * Searches the window's compare views or compare editors for the part whose view holder
     * contains this exact view instance, compared by identity over all of its views. A null window
     * means the active window. Each part must adapt to WorkbenchPartAdapter and supply a view
     * holder.
     */
    public static IWorkbenchPart workbenchPartFromDiffView(
            DeltaView view, 
            boolean viewPart, 
            IWorkbenchWindow window) {
        if (window == null) {
            window = getActiveWindow();
        }
        List<? extends IWorkbenchPart> parts;
        if (viewPart) {
            parts = getCompareViews(window);
        } else {
            parts = getCompareEditors(window);
        }
        for (IWorkbenchPart part : parts) {
            WorkbenchPartAdapter partAdapter = part.getAdapter(WorkbenchPartAdapter.class);
            IViewHolder viewHolder = partAdapter.viewHolder();
            int viewCount = viewHolder.viewCount(false);
            for (int viewIx = 0; viewIx < viewCount; viewIx++) {
                if (view == viewHolder.view(viewIx, false)) {
                    return part;
                }
            }
        }
        return null;
    }
}
