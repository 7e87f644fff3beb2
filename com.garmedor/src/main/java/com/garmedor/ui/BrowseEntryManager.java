/*
 * Keeps one BrowseEntry widget per Role in an array indexed by Role.index(), creates the widgets
 * through the MergeViewer, and wires listeners that react to edits, history selections, text
 * verification, viewer focus and color changes. createBrowseEntries must run before any other
 * instance method that reads the entries, and installListeners(true) must run before the listeners
 * can fire. update pulls each entry's image, save action and params from the viewer's composite
 * input, guarded against re-entry. updateFocusBackground restores each unfocused entry's
 * background saved at creation and paints the focused entry with a highlight color.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.ICompositeInput;
import com.garmedor.IInput;
import com.garmedor.IOParams;
import com.garmedor.InputType;
import com.garmedor.Role;
import com.garmedor.ui.actions.ClearHistoryAction;
import com.garmedor.ui.actions.SaveAction;
import com.norvabex.util.OSHelper;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class BrowseEntryManager {
    static final String CLASS_NAME = BrowseEntryManager.class.getName();
    /**
     * Key under which each non-preview entry's creation-time background is stored with setData and
     * later read back by updateFocusBackground.
     */
    private static final String BACKGROUND_KEY = CLASS_NAME.concat(".browseEntryBackground "); //$NON-NLS-1$

    /**
     * Works in place: each element with a hint URI is replaced by a copy whose URI is "", the
     * others stay as they are, and the same array is returned.
     */
    public static IOParams[] replaceDisplayWithEmptyUris(IOParams[] ios) {
        for (int i = 0; i < ios.length; ++i) {
            IOParams io = ios[i];
            if (io.hasHintUri()) {
                ios[i] = io.copyWithUriUpdate("");
            }
        }
        return ios;
    }

    /**
     * Slots stay null until createBrowseEntries fills them, so getBrowseEntry and the loops below
     * need that call first.
     */
    private BrowseEntry[] entries = new BrowseEntry[Role.count()];
    /**
     * Both focus gain and loss recompute all backgrounds, because the focused role is read from
     * the viewer rather than from the event.
     */
    private final FocusListener focusListener = new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
            updateFocusBackground();
        }

        @Override
        public void focusLost(FocusEvent e) {
            updateFocusBackground();
        }
    };
    /**
     * Set while update() runs, so a nested call made during refreshEntries returns at once.
     */
    private boolean updating = false;
    private ModifyListener modifyListener = new ModifyListener() {
        @Override
        public void modifyText(ModifyEvent e) {
            if (viewer.getCompareInput().isComparisonInProgress()) {
                return; // Ignore modify events while comparing.
            }
            BrowseEntry entry = (BrowseEntry) e.widget;
            // Indices 0 to uriCount-1 are URI history rows; for example, with 3 URIs only indices
            // 0, 1 and 2 rebuild the comparison.
            if (entry.getSelectionIndex() >= App.instance().sessionBoss().uriCount(entry.type())) {
                return; // Ignore selections past the URI history entries
            }
            // A missing or non-Boolean e.data counts as not a user edit.
            boolean userEdit = e.data instanceof Boolean ? ((Boolean) e.data).booleanValue()
                    : false;
            IVCManager.createIVC(viewer, false, null, null, userEdit);
        }
    };
    private final IPropertyChangeListener colorChangeListener = new IPropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Only the registry key used for the non-macOS focus highlight triggers a repaint.
            if ("org.eclipse.ui.workbench.ACTIVE_TAB_BG_START".equals(event.getProperty())) {
                updateFocusBackground();
            }
        }
    };
    private SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            BrowseEntry entry = (BrowseEntry) e.widget;
            // The row one past uriCount is Clear History; with 3 URIs that is index 4. Index 3
            // (uriCount itself) goes on to the MOD1 check below.
            if (entry.getSelectionIndex() == App.instance().sessionBoss().uriCount(entry.type()) + 1) {
                ClearHistoryAction.clear(null); // User clicked Clear History
                return;
            }
            if (!entry.hasEntryMask(SWT.MOD1, true)) {
                return; // Siblings are only synchronized while MOD1 is held
            }

            // The same history index is applied to every other role's entry, so all panes jump to
            // the same history row together.
            int selIdx = entry.getSelectionIndex();
            for (Role r : Role.values()) {
                BrowseEntry sibling = getBrowseEntry(r);
                if (sibling == entry) {
                    continue;
                }
                IOParams siblingParams = sibling.getHistoryItem(selIdx); // Re-create sibling's IOParams based on the selection index.
                assert siblingParams.getUri() != null : CLASS_NAME + ": Combo's history entries corrupted!"; //$NON-NLS-1$
                sibling.updateParams(siblingParams, true, false, false);
                viewer.getMultiViewer().activateViewer(0);
            }
        }
    };
    private VerifyListener verifyListener = new VerifyListener() {
        @Override
        public void verifyText(VerifyEvent e) {
            // Takes the params of every entry, in role index order, for the save call.
            IOParams[] ioParams = getIOParamTriad();
            if (IVCManager.saveDirtyInputs(viewer.getDirtyInputs(), ioParams)) {
                return;
            }
            // When saving the dirty inputs does not succeed, the text change is vetoed.
            e.doit = false;
        }
    };

    final MergeViewer viewer;

    public BrowseEntryManager(MergeViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Every entry except the focused one is deactivated first, with the ancestor skipped in
     * two-way mode, and then the focused entry takes the requested state. Without a focused role
     * nothing changes.
     */
    public void activateActions(boolean activate) {
        Role focusRole = viewer.getFocusRole();
        if (focusRole == null) {
            return;
        }
        boolean threeWay = viewer.isThreeWay();
        for (Role role : Role.values()) {
            if ((threeWay || role != Role.ANCESTOR) && role != focusRole) {
                getBrowseEntry(role).activateActions(false);
            }
        }
        getBrowseEntry(focusRole).activateActions(activate);
    }

    public void clearHistory() {
        for (BrowseEntry entry : entries) {
            entry.clearHistory();
        }
    }

    public void createBrowseEntries(Composite parent) {
        TraverseListener traverseListener = viewer.getTraverseListener();
        for (int i = 0; i < entries.length; ++i) {
            // creates a BrowseEntry widget for every role
            entries[i] = createBrowseEntry(parent, Role.fromIndex(i), traverseListener);
        }
    }

    protected BrowseEntry createBrowseEntry(Composite parent, Role role, TraverseListener traverseListener) {
        BrowseEntry entry = viewer.createBrowseEntry(parent, role);
        // Preview entries get no traverse listener and no stored background, so
        // updateFocusBackground leaves their color alone while they are unfocused.
        if (viewer.getInput(role).getType() != InputType.PREVIEW) {
            entry.addTraverseListener(traverseListener);
            entry.setData(BACKGROUND_KEY, entry.getEntryBackground());
        }
        return entry;
    }

    public void dispose() {
        installListeners(false);
        // Listeners are removed first so none of them runs while entries are being disposed; slots
        // are nulled afterwards.
        for (int i = entries.length - 1; i >= 0; --i) {
            entries[i].dispose();
            entries[i] = null;
        }
    }

    /**
     * Uses level 0 of the composite input for each role and skips the ancestor unless the viewer
     * is three-way; a save action is updated only when the entry has one.
     */
    private void refreshEntries() {
        IMergeViewerContentProvider cp = (IMergeViewerContentProvider) viewer.getContentProvider();
        ICompositeInput input = viewer.getCompositeInput();
        for (Role role : Role.values()) {
            if (role == Role.ANCESTOR && !viewer.isThreeWay()) {
                continue;
            }
            BrowseEntry entry = getBrowseEntry(role);
            entry.setImage(cp.getImage(input, role));
            SaveAction saveAction = entry.getSaveAction();
            IInput input0 = input.input(0, role);
            if (saveAction != null) {
                saveAction.setInput(input0);
            }
            entry.updateParams(input0);
        }
    }

    public BrowseEntry[] getBrowseEntries() {
        return entries;
    }

    public BrowseEntry getBrowseEntry(Role role) {
        return entries[role.index()];
    }

    /**
     * Element i belongs to the role whose index() is i, matching the entries array.
     */
    public IOParams[] getIOParamTriad() {
        IOParams[] ioParams = new IOParams[entries.length];
        for (int i = 0; i < entries.length; ++i) {
            ioParams[i] = entries[i].getIOParams();
        }
        return ioParams;
    }

    public void installListeners(boolean install) {
        for (int i = 0; i < entries.length; ++i) {
            BrowseEntry entry = entries[i];
            if (install) {
                entry.addModifyListener(modifyListener);
                entry.addSelectionListener(selectionListener);
                entry.addVerifyListener(verifyListener);
            }
            else {
                entry.removeModifyListener(modifyListener);
                entry.removeSelectionListener(selectionListener);
                entry.removeVerifyListener(verifyListener);
            }
        }
        if (install) {
            viewer.addFocusListener(focusListener);
            JFaceResources.getColorRegistry().addListener(colorChangeListener);
        }
        else {
            viewer.removeFocusListener(focusListener);
            JFaceResources.getColorRegistry().removeListener(colorChangeListener);
        }
    }

    /**
     * The finally block clears the flag even if refreshEntries throws, so later updates are not
     * blocked.
     */
    public void update() {
        if (updating)
            return;
        updating = true;
        try {
            refreshEntries();
        }
        finally {
            updating = false;
        }
    }

    /**
     * When the focus role is null, all entries just get their saved backgrounds back.
     */
    final void updateFocusBackground() {
        Role focusRole = viewer.getFocusRole();
        for (Role role : Role.values()) {
            if (!role.equals(focusRole)) {
                BrowseEntry entry = getBrowseEntry(role);
                Color bg = (Color) entry.getData(BACKGROUND_KEY);
                if (bg != null) {
                    entry.setEntryBackground(bg);
                }
            }
        }
        if (focusRole != null) {
            // macOS uses DiffColor's focus background; other platforms use the workbench
            // active-tab start color, whose changes colorChangeListener watches.
            Color focusBg = OSHelper.IS_MACOSX ? DiffColor.getFocusBackground()
                    : JFaceResources.getColorRegistry().get("org.eclipse.ui.workbench.ACTIVE_TAB_BG_START");
            getBrowseEntry(focusRole).setEntryBackground(focusBg);
        }
    }
}
