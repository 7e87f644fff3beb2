package com.garmedor.ui.dialogs;

import com.garmedor.Capability;
import com.garmedor.Msg;
import com.garmedor.Relation;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.CapabilityFilter;
import org.eclipse.ui.internal.dialogs.FilteredPreferenceDialog;
import org.eclipse.ui.internal.preferences.WorkbenchPreferenceExtensionNode;

/**
 * The Settings dialog: the preference pages shown as <b>three tabs</b> over one page tree &mdash;
 * the application settings, the settings for new comparisons, and (only when a comparison with
 * settings is at hand) that comparison's own pages.
 *
 * <p>The tree has a search box; typed text filters the pages by their words, the first matching page
 * is opened and its matches are highlighted. When no page on the tab matches, an empty placeholder
 * page is shown and the tree names the other tabs that have matches.
 *
 * <p>Back and forward buttons step along the pages shown, across tabs. Only one dialog exists at a
 * time: opening while it is open just raises it. The tab and page last shown and the dialog bounds
 * are remembered across openings.
 */
@SuppressWarnings("restriction")
public final class SettingsDialog extends FilteredPreferenceDialog {

    /** The settings dialog's own dialog-bounds settings section: it opens where it was left. */
    private static final String BOUNDS_SECTION = "SettingsDialog.bounds"; //$NON-NLS-1$
    /** The key of the saved dialog width in the bounds section. */
    private static final String SAVED_WIDTH_KEY = "DIALOG_WIDTH"; //$NON-NLS-1$
    /** The minimum width of the page area. */
    private static final int MINIMUM_PAGE_WIDTH = 300;
    /** The tab and page last shown, loaded lazily from the dialog settings. */
    private static SettingsLastShown lastShown;
    /** The tree width that is replaced by {@link #DEFAULT_TREE_WIDTH}. */
    private static final int PLATFORM_TREE_WIDTH = 180;
    /** The tree width used instead of {@link #PLATFORM_TREE_WIDTH}. */
    private static final int DEFAULT_TREE_WIDTH = 190;
    private static final String NOTHING_PAGE_ID = "com.garmedor.settings.nothing"; //$NON-NLS-1$
    /** The one settings dialog of this workbench, or {@code null} if it is closed. */
    private static SettingsDialog current;

    /** The comparison whose own pages are offered, or {@code null} for none. */
    private final DeltaView view;
    /**
     * Whether {@link #view} is working on its document: its tab is then shown disabled and its pages
     * are not added.
     */
    private final boolean busy;
    /** What the tree currently shows. */
    private final SettingsTreeModel model;
    /** Which pages appear on which of the {@linkplain #tabs tabs}. */
    private final Map<SettingsTab, Predicate<IPreferenceNode>> memberships = new EnumMap<>(SettingsTab.class);
    /** The tabs in order, as the {@linkplain #strip tab strip} draws them. */
    private final List<SettingsTab> tabs = new ArrayList<>(3);
    /** The tab {@linkplain #selectSavedItem() shown first}. */
    private final SettingsTab initialTab;
    /** The page {@linkplain #selectSavedItem() shown first}, or {@code null} for the tab&rsquo;s saved one. */
    private final String initialPageId;
    private SettingsTabStrip strip;
    /** The tab the dialog shows. */
    private SettingsTab tab;
    /** Tracks the shell sizes given by the dialog, to tell them from sizes chosen by the user. */
    private final SettingsSizing sizing = new SettingsSizing();
    /** Set while the dialog closes, see {@link #getDialogBoundsStrategy()}. */
    private boolean closing;
    /** The pages this dialog has shown, oldest first, each a {@code {tab, page id}}. */
    private final List<String[]> trail = new ArrayList<>();
    /** Where on the {@linkplain #trail trail} the page shown lies (-1 if nothing was shown yet). */
    private int trailPos = -1;
    /** Set while going back or forward, so the page reached there is not recorded onto the trail. */
    private boolean navigating;
    private SettingsIconButton backButton;
    private SettingsIconButton forwardButton;

    /** The words of the settings pages, read lazily &mdash; see {@link SettingsSearchIndex}. */
    private final SettingsSearchIndex searchIndex = new SettingsSearchIndex();
    /** The filter of the search box, matching pages by their indexed words. */
    private final SettingsSearchFilter searchFilter = new SettingsSearchFilter(searchIndex::labelsOf);
    /** Highlights the search matches in the page shown. */
    private final SettingsMatchHighlighter highlighter = new SettingsMatchHighlighter();
    /** The search box and tree the dialog shows. */
    private SettingsSearchTree searchTree;
    /** The placeholder page shown when the search matches no page; created on first use. */
    private IPreferenceNode nothingNode;

    /**
     * Opens the settings dialog on the tab and page last shown, over the active comparison if it has
     * settings.
     *
     * @return the dialog's return code
     */
    public static int openLastShown() {
        return open(null, null, null);
    }

    /**
     * Opens the settings dialog &mdash; or, if it is open, raises it &mdash; on {@code preferred}, or on
     * the tab last shown if none is given. {@link SettingsTab#COMPARISON} becomes
     * {@link SettingsTab#NEW_COMPARISONS} when no comparison with settings can be shown.
     *
     * @param preferred the tab to select, or {@code null} to resume where it was left
     * @param pageId the page to select on it, or {@code null} for the tab&rsquo;s saved page
     * @return the dialog's return code; 1 if an open dialog was raised
     */
    public static int open(SettingsTab preferred, String pageId) {
        return open(preferred, pageId, null);
    }

    /**
     * Opens the settings dialog with {@code comparison}&rsquo;s settings, or with the active
     * comparison&rsquo;s if {@code comparison} is {@code null}.
     *
     * @param comparison the comparison whose own pages are offered, or {@code null}
     * @return the dialog's return code; 1 if an open dialog was raised
     */
    public static int open(final SettingsTab preferred, final String pageId, final DeltaView comparison) {
        final DeltaView view = comparisonWithSettings(comparison);
        final boolean busy = view != null && view.getInput().isWorking();
        final boolean comparisonShown = view != null && !busy;
        // A dialog whose shell is gone counts as closed, so a stale reference left by an abnormal
        // close does not block a new one.
        if (current != null && current.getShell() != null && !current.getShell().isDisposed()) {
            if (preferred != null) {
                // Without a preferred tab the open dialog is only raised and keeps the tab it is
                // on.
                current.show(preferred == SettingsTab.COMPARISON && !comparisonShown
                             ? SettingsTab.NEW_COMPARISONS : preferred, pageId);
            }
            current.getShell().forceActive();
            return 1;
        }

        final SettingsTab tab;
        String page = pageId;
        if (preferred == null) {
            final SettingsLastShown.Opening opening = lastShown().opening(comparisonShown);
            tab = opening.tab();
            if (page == null) {
                page = opening.pageId();
            }
        } else {
            // A busy comparison counts as absent here, so asking for its tab lands on the
            // new-comparisons tab instead.
            tab = preferred == SettingsTab.COMPARISON && !comparisonShown ? SettingsTab.NEW_COMPARISONS : preferred;
        }

        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        final SettingsDialog dialog = new SettingsDialog(
                window != null ? window.getShell() : null,
                PlatformUI.getWorkbench().getPreferenceManager(), view, busy, Capability.REMOTE.isOffered(), tab, page);
        try {
            dialog.create();
            PrefDialogThemer.apply(dialog);
        } catch (RuntimeException e) {
            // The static reference was set in the constructor; clearing it here keeps the next
            // call from raising a dialog whose create failed.
            current = null; // instance is dead
            throw e;
        }
        return dialog.open();
    }

    /** The tab and page last shown, loaded from the dialog settings on first use. */
    private static SettingsLastShown lastShown() {
        if (lastShown == null) {
            lastShown = SettingsLastShown.load(
                    GarmeDorPlugin.getDefault().getDialogSettings().getSection("SettingsDialog.lastShown")); //$NON-NLS-1$
        }
        return lastShown;
    }

    private static void keepLastShown() {
        final IDialogSettings settings = GarmeDorPlugin.getDefault().getDialogSettings();
        IDialogSettings section = settings.getSection("SettingsDialog.lastShown"); //$NON-NLS-1$
        if (section == null) {
            section = settings.addNewSection("SettingsDialog.lastShown"); //$NON-NLS-1$
        }
        lastShown().save(section);
    }

    /**
     * The comparison the settings dialog shows a <i>COMPARISON</i> tab for: {@code comparison} itself, or
     * the active comparison otherwise, if its document type has comparison settings.
     *
     * @param comparison the comparison that may be handed over, or {@code null} for the active one
     * @return the comparison, or {@code null} if there is none or it has no comparison settings
     */
    private static DeltaView comparisonWithSettings(final DeltaView comparison) {
        final DeltaView view = comparison != null ? comparison : UiUtil.getActiveDeltaView();
        return view != null && view.getInput() != null
                && SettingsPageSets.hasComparisonSettings(view.getInput().docType()) ? view : null;
    }

    /**
     * A manager holding {@code source}&rsquo;s root nodes, plus {@link ComparisonSettingsNode} copies of
     * {@code comparison}&rsquo;s pages, nested as their originals are.
     *
     * @param source the manager whose {@linkplain PreferenceManager#getRootSubNodes() roots} are taken
     * @param comparison the comparison, or {@code null} to add no pages
     * @param remoteOffered whether the remote capability is offered
     * @return the new preference manager
     */
    private static PreferenceManager buildManager(final PreferenceManager source, final DeltaView comparison,
            final boolean remoteOffered) {
        final PreferenceManager manager = new PreferenceManager('/');
        for (final IPreferenceNode root : source.getRootSubNodes()) {
            manager.addToRoot(root);
        }
        if (comparison == null) {
            return manager;
        }

        // Copies of the comparison's pages; pages without an extension node original are left out.
        final Map<String, IPreferenceNode> originals = new HashMap<>();
        final Map<IPreferenceNode, IPreferenceNode> parents = new IdentityHashMap<>();
        for (final IPreferenceNode root : source.getRootSubNodes()) {
            indexOriginals(root, null, originals, parents);
        }
        final List<String> ids = SettingsPageSets.comparisonPages(comparison.getInput().docType(), remoteOffered);
        final Map<String, ComparisonSettingsNode> copies = new HashMap<>();
        for (final String id : ids) {
            final IPreferenceNode original = originals.get(id);
            if (original instanceof WorkbenchPreferenceExtensionNode) {
                copies.put(id, new ComparisonSettingsNode(id, (WorkbenchPreferenceExtensionNode) original, comparison));
            }
        }
        // A copy goes under the copy of its original's parent, or to the root if there is none.
        for (final String id : ids) {
            final ComparisonSettingsNode copy = copies.get(id);
            if (copy == null) {
                continue;
            }
            // The parent is looked up by node identity, since the ids of the original and the copy
            // are not what links them here.
            final IPreferenceNode originalParent = parents.get(originals.get(id));
            // A copy whose original parent has no copy of its own goes to the root, so a page set
            // that skips a parent still shows its child.
            final ComparisonSettingsNode copyParent = originalParent != null ? copies.get(originalParent.getId()) : null;
            if (copyParent != null) {
                copyParent.add(copy);
            } else {
                manager.addToRoot(copy);
            }
        }
        return manager;
    }

    /** Indexes {@code node} and every node below it by identifier, with the parent of each. */
    private static void indexOriginals(final IPreferenceNode node, final IPreferenceNode parent,
            final Map<String, IPreferenceNode> originals, final Map<IPreferenceNode, IPreferenceNode> parents) {
        // A duplicate id overwrites the earlier node, so the one found last in the depth-first
        // walk wins.
        originals.put(node.getId(), node);
        parents.put(node, parent);
        for (final IPreferenceNode child : node.getSubNodes()) {
            indexOriginals(child, node, originals, parents);
        }
    }

    @SuppressWarnings("hiding")
    private SettingsDialog(final Shell parentShell, final PreferenceManager source, final DeltaView view, final boolean busy,
            final boolean remoteOffered, final SettingsTab initialTab, final String initialPageId) {
        // Comparison copies are built only for an idle comparison; a busy one still gets a
        // disabled tab but no pages.
        super(parentShell, buildManager(source, view != null && !busy ? view : null, remoteOffered));
        setMinimumPageSize(MINIMUM_PAGE_WIDTH, 400);
        this.view = view;
        this.busy = busy;
        this.initialTab = initialTab;
        this.initialPageId = initialPageId;
        this.tab = initialTab;
        model = new SettingsTreeModel(getPreferenceManager());
        tabs.add(SettingsTab.APPLICATION);
        tabs.add(SettingsTab.NEW_COMPARISONS);
        if (view != null) {
            tabs.add(SettingsTab.COMPARISON);
        }
        // Pages of the new-comparison set that are not offered belong to neither of the first two
        // tabs and appear on no tab.
        final Set<String> comparisonPages = Set.copyOf(SettingsPageSets.newComparisonPages());
        final Set<String> offered = Set.copyOf(SettingsPageSets.newComparisonPages(remoteOffered));
        memberships.put(SettingsTab.APPLICATION,
                node -> !(node instanceof ComparisonSettingsNode) && !comparisonPages.contains(node.getId()));
        memberships.put(SettingsTab.NEW_COMPARISONS,
                node -> !(node instanceof ComparisonSettingsNode) && offered.contains(node.getId()));
        memberships.put(SettingsTab.COMPARISON, node -> node instanceof ComparisonSettingsNode);
        // The filter must be set before the tree is created so the first tree shown already holds
        // only the initial tab's pages.
        model.setIncluded(memberships.get(initialTab));

        addPageChangedListener(event -> highlightCurrentPage());

        // Assigned last, so a constructor that throws never leaves a half-built dialog as the
        // current one.
        current = this;
    }

    @Override
    protected int getLastRightWidth() {
        // Only the exact platform default width is swapped; a width the user dragged to, even 180
        // by chance, is replaced too, while any other width is kept.
        final int width = super.getLastRightWidth();
        return width == PLATFORM_TREE_WIDTH ? DEFAULT_TREE_WIDTH : width;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Msg.Settings_dialogTitle);
        // The size at first activation is the one the dialog gave itself.
        newShell.addShellListener(new ShellAdapter() {
            private boolean first = true;
            @Override
            public void shellActivated(final ShellEvent e) {
                if (first) {
                    first = false;
                    sizing.given(getShell().getSize());
                }
            }
        });
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        final IDialogSettings settings = GarmeDorPlugin.getDefault().getDialogSettings();
        final IDialogSettings section = settings.getSection(BOUNDS_SECTION);
        return section != null ? section : settings.addNewSection(BOUNDS_SECTION);
    }

    @Override
    protected int getDialogBoundsStrategy() {
        // On closing, the size is kept only if the user chose it; the location always.
        return closing && !sizing.chosenByUser(getShell().getSize()) ? DIALOG_PERSISTLOCATION : DIALOG_PERSISTSIZE | DIALOG_PERSISTLOCATION;
    }

    @Override
    protected Point getInitialSize() {
        // The second argument tells whether a width was saved before, so a first opening can be
        // sized differently from a reopening.
        return SettingsSizing.initialSize(super.getInitialSize(),
                getDialogBoundsSettings().get(SAVED_WIDTH_KEY) != null);
    }

    @Override
    protected void constrainShellSize() {
        super.constrainShellSize();
        // The size set by the platform's constraint counts as the dialog's own, not as one chosen
        // by the user.
        sizing.given(getShell().getSize());
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        // A wrapper holds the tab strip above the inherited dialog area.
        final Composite wrapper = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        wrapper.setLayout(layout);
        wrapper.setLayoutData(new GridData(GridData.FILL_BOTH));

        strip = new SettingsTabStrip(wrapper);
        strip.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        strip.addTab(Msg.Settings_tabApplication, Msg.Settings_tabApplicationTip);
        strip.addTab(Msg.Settings_tabNewComparisons, Msg.Settings_tabNewComparisonsTip);
        if (view != null) {
            final int index = strip.addTab(comparisonLabel(40), busy
                    ? Msg.Settings_tabComparisonBusyTip : NLS.bind(Msg.Settings_tabComparisonTip, comparisonLabel(200)));
            strip.setTabEnabled(index, !busy);
        }
        // The strip is selected before the listener is added, so this initial selection does not
        // trigger a tab switch.
        strip.select(tabs.indexOf(tab));
        strip.addSelectionListener(tabIndex -> switchTab(tabs.get(tabIndex)));

        // The inherited area is created inside the wrapper so it sits below the tab strip in the
        // same single-column grid.
        super.createDialogArea(wrapper);
        return wrapper;
    }

    @Override
    protected TreeViewer createTreeViewer(final Composite parent) {
        searchTree = new SettingsSearchTree(parent, SWT.SINGLE, searchFilter);
        searchTree.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        searchTree.setNothingText(this::nothingFoundText);
        searchTree.setOnRefreshed(this::searchRefreshed);
        final Text field = searchTree.getFilterControl();
        // The filter control can be absent, in which case no indexing is ever started from typing.
        if (field != null) {
            // The index is built once the first text is typed.
            field.addModifyListener(e -> startIndexing());
        }
        final TreeViewer tree = searchTree.getViewer();
        setContentAndLabelProviders(tree);
        tree.setInput(getPreferenceManager());
        // Capability filtering is added alongside the tab model, so a page must pass both to
        // appear.
        tree.addFilter(new CapabilityFilter());
        tree.addSelectionChangedListener(this::handleTreeSelectionChanged);
        addListeners(tree);
        return tree;
    }

    @Override
    protected void setContentAndLabelProviders(final TreeViewer treeViewer) {
        treeViewer.setLabelProvider(new SettingsLabelProvider(searchFilter));
        treeViewer.setContentProvider(new SettingsTreeContentProvider(model));
        // Ordered by the page sets' positions first, by label otherwise.
        treeViewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(final Viewer viewer, final Object e1, final Object e2) {
                // Positions are subtracted; this relies on them staying small enough that the
                // difference cannot overflow an int.
                final int byPosition = SettingsPageSets.position(((IPreferenceNode) e1).getId())
                        - SettingsPageSets.position(((IPreferenceNode) e2).getId());
                return byPosition != 0 ? byPosition : super.compare(viewer, e1, e2);
            }
        });
    }

    @Override
    protected void updateTreeFont(final Font dialogFont) {
        applyFont(searchTree, dialogFont);
    }

    /** Sets {@code font} on {@code control} and every control below it. */
    private static void applyFont(final Control control, final Font font) {
        control.setFont(font);
        if (control instanceof Composite) {
            for (final Control child : ((Composite) control).getChildren()) {
                applyFont(child, font);
            }
        }
    }

    @Override
    protected void createPage(final IPreferenceNode node) {
        super.createPage(node);
        final IPreferencePage page = node.getPage();
        // The retitling applies only to the shared page, not its comparison copy, which keeps the
        // title it was created with.
        if (page != null && !(node instanceof ComparisonSettingsNode) && "com.garmedor.text.AllPrefPage".equals(node.getId())) { //$NON-NLS-1$
            page.setTitle(Msg.Settings_newComparisonsHeader);
        }
    }

    @Override
    protected Composite createTitleArea(final Composite parent) {
        final Composite titleArea = super.createTitleArea(parent);
        // The control added last to the parent is replaced by the back/forward buttons.
        final Control[] children = parent.getChildren();
        children[children.length - 1].dispose();

        final Composite buttons = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        buttons.setLayout(layout);
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, true));
        backButton = new SettingsIconButton(buttons, SettingsIconButton.Kind.BACK, Msg.Settings_back, () -> navigate(-1));
        forwardButton = new SettingsIconButton(buttons, SettingsIconButton.Kind.FORWARD, Msg.Settings_forward, () -> navigate(1));
        updateNavigation();
        return titleArea;
    }

    @Override
    protected Control createHelpControl(final Composite parent) {
        // A flat icon button in an extra column of the button bar.
        final SettingsIconButton help = new SettingsIconButton(parent, SettingsIconButton.Kind.HELP,
                Msg.Settings_help, this::helpPressed);
        ((GridLayout) parent.getLayout()).numColumns++;
        help.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        return help;
    }

    @Override
    protected boolean showPage(final IPreferenceNode node) {
        final Shell shell = getShell();
        // The size is taken before showing so a page that grows the shell can be told apart from
        // the user resizing it.
        final Point before = shell != null && !shell.isDisposed() ? shell.getSize() : null;
        final boolean shown = super.showPage(node);
        // A size change made by showing the page is the dialog's, not the user's.
        if (before != null && !shell.isDisposed() && !before.equals(shell.getSize())) {
            sizing.given(shell.getSize());
        }
        // Only pages actually shown are recorded.
        if (shown && !navigating && node != null && node != nothingNode) {
            record(node);
        }
        return shown;
    }

    /** Puts {@code node} as the page now shown onto the {@linkplain #trail trail}. */
    private void record(final IPreferenceNode node) {
        // The base id is stored, so a page and its comparison copy on different tabs are told
        // apart by the tab name, not the id.
        final String[] entry = {tab.name(), SettingsPageSets.baseId(node.getId())};
        // the page already shown is not recorded twice
        if (trailPos >= 0 && Arrays.equals(trail.get(trailPos), entry)) {
            return;
        }
        // Recording after stepping back drops the forward entries, as a browser history does: with
        // entries A, B, C at position 0, recording D leaves A, D.
        while (trail.size() > trailPos + 1) {
            trail.remove(trail.size() - 1);
        }
        trail.add(entry);
        trailPos = trail.size() - 1;
        updateNavigation();
    }

    /** Steps back ({@code -1}) or forward ({@code 1}) along the {@linkplain #trail trail}. */
    private void navigate(final int step) {
        final int target = trailPos + step;
        // An invalid page blocks navigation just as it blocks switching tabs, so its entries are
        // not lost.
        if (target < 0 || target >= trail.size() || !isCurrentPageValid()) {
            return;
        }
        final String[] entry = trail.get(target);
        // the search is cleared so the page can be shown even if it does not match
        endSearch();
        navigating = true;
        try {
            // The page being left is remembered before the tab changes, while the selection still
            // belongs to the old tab.
            rememberCurrentPage();
            showTab(SettingsTab.valueOf(entry[0]), entry[1]);
            // The position is set only after showTab, and inside the navigating guard, so showPage
            // does not also push the reached page.
            trailPos = target;
        } finally {
            navigating = false;
        }
        updateNavigation();
    }

    private void updateNavigation() {
        // Both buttons are created together, so checking one is enough; before the title area
        // exists there is nothing to update.
        if (backButton != null && !backButton.isDisposed()) {
            backButton.setEnabled(trailPos > 0);
            forwardButton.setEnabled(trailPos < trail.size() - 1);
        }
    }

    @Override
    protected void selectSavedItem() {
        // The platform's saved selection is ignored; the dialog opens on its own tab and page.
        showTab(initialTab, initialPageId);
        getTreeViewer().getControl().setFocus();
    }

    @Override
    public boolean openPage(final String pageId, final Object data) {
        endSearch();

        // switches to the first tab holding the page
        final IPreferenceNode node = findNodeMatching(pageId);
        if (node != null) {
            // Tabs are tried in strip order, so a page that belongs to two tabs opens on the
            // earlier one.
            for (final SettingsTab candidate : tabs) {
                if (memberships.get(candidate).test(node)) {
                    if (candidate != tab) {
                        switchTab(candidate);
                    }
                    break;
                }
            }
        }
        return super.openPage(pageId, data);
    }

    @Override
    public boolean close() {
        try {
            // With no tree the dialog was never fully created, so there is no selection to
            // remember.
            if (getTreeViewer() != null) {
                rememberCurrentPage();
                lastShown().rememberTab(tab);
                keepLastShown();
            }
            closing = true;
            return super.close();
        } finally {
            closing = false;
            // The cleanup runs even if the platform's close throws, so the static reference never
            // outlives the dialog.
            searchIndex.cancel();
            highlighter.dispose();
            if (current == this) {
                current = null;
            }
        }
    }

    /**
     * Shows {@code newTab} in the open dialog, on {@code pageId} or on the page last shown on it; does
     * nothing if the tab is not offered or the current page may not be left.
     */
    private void show(final SettingsTab newTab, final String pageId) {
        // The comparison tab is refused while busy, even though it is on the strip, because it
        // holds no pages then.
        if (!tabs.contains(newTab) || newTab == SettingsTab.COMPARISON && busy) {
            return;
        }
        if (newTab != tab && !isCurrentPageValid()) {
            return;
        }
        rememberCurrentPage();
        // a page asked for is shown even if the search would hide it
        if (pageId != null) {
            endSearch();
        }
        showTab(newTab, pageId);
    }

    /** Moves the dialog to {@code newTab}, unless the current page may not be left. */
    private void switchTab(final SettingsTab newTab) {
        if (newTab == tab) {
            return;
        }
        if (!isCurrentPageValid()) {
            // The strip has already moved to the clicked tab, so it is set back to keep it in step
            // with what is shown.
            strip.select(tabs.indexOf(tab)); // stays on the current tab
            return;
        }
        rememberCurrentPage();
        showTab(newTab, null);
    }

    /**
     * Shows {@code newTab} and selects {@code pageId} if it is on that tab, else the page last shown on
     * the tab, else the first page. While searching, a page that does not match is replaced by the first
     * match, or by the placeholder if nothing matches.
     */
    private void showTab(final SettingsTab newTab, final String pageId) {
        tab = newTab;
        strip.select(tabs.indexOf(newTab));
        model.setIncluded(memberships.get(newTab));
        final TreeViewer viewer = getTreeViewer();
        // Resetting the input makes the tree rebuild under the new tab's filter.
        viewer.setInput(getPreferenceManager());
        viewer.expandAll();
        searchTree.updateEmptyState();
        IPreferenceNode node = nodeFor(newTab, pageId);
        if (node == null) {
            node = nodeFor(newTab, lastShown().page(newTab));
        }
        // While searching, the wanted page gives way to the first match, so a hidden page is never
        // selected.
        if (!searchFilter.query().isEmpty()) {
            if (node == null || !searchFilter.matches(node)) {
                node = firstMatch(viewer.getTree().getItems());
            }
            if (node == null) {
                showNothing();
            }
        } else if (node == null) {
            node = firstPage(viewer);
        }
        if (node != null) {
            viewer.setSelection(new StructuredSelection(node), true);
        }
    }

    /** Starts indexing the pages of all tabs, once. */
    private void startIndexing() {
        if (searchIndex.isStarted()) {
            return;
        }
        // Level 0 lists every node of the tree; only nodes on some tab are indexed, so pages on no
        // tab never count as matches.
        final List<IPreferenceNode> all = getPreferenceManager().getElements(0);
        final List<IPreferenceNode> pages = new ArrayList<>(all.size());
        for (final IPreferenceNode node : all) {
            for (final Predicate<IPreferenceNode> membership : memberships.values()) {
                if (membership.test(node)) {
                    pages.add(node);
                    break;
                }
            }
        }
        // The callback may run after the dialog has closed, hence the disposal check.
        searchIndex.start(getShell(), pages, () -> {
            if (searchTree != null && !searchTree.isDisposed()) {
                searchTree.refilter();
            }
        });
    }

    /** Clears the search, if any text is typed or a query is in effect. */
    private void endSearch() {
        if (!searchTree.typed().isEmpty() || !searchFilter.query().isEmpty()) {
            searchTree.clearNow();
        }
    }

    /** Shows the placeholder page, unless it is showing already or the current page may not be left. */
    private void showNothing() {
        if (nothingNode == null) {
            nothingNode = new PreferenceNode(NOTHING_PAGE_ID, new NothingPage());
        }
        // The current page is compared, not the node, since the placeholder's page is created when
        // first shown.
        if (getCurrentPage() != nothingNode.getPage() && isCurrentPageValid()) {
            // the page being left is remembered for the tab
            final IPreferenceNode shown = nodeOfCurrentPage();
            if (shown != null) {
                lastShown().rememberPage(tab, SettingsPageSets.baseId(shown.getId()));
            }
            showPage(nothingNode);
        }
    }

    /**
     * Runs after the tree was refiltered: while searching, a selection that does not match is replaced
     * by the first match, or by the placeholder once indexing is complete; without a search, a missing
     * selection is restored.
     */
    private void searchRefreshed() {
        if (!searchFilter.query().isEmpty()) {
            final IPreferenceNode selected = selectedNode();
            if ((selected == null || !searchFilter.matches(selected)) && isCurrentPageValid()) {
                final IPreferenceNode first = firstMatch(getTreeViewer().getTree().getItems());
                if (first != null) {
                    getTreeViewer().setSelection(new StructuredSelection(first), true);
                } else if (searchIndex.isComplete()) {
                    showNothing();
                }
            }
        } else if (selectedNode() == null && getCurrentPage() != null) {
            IPreferenceNode node = nodeOfCurrentPage();
            if (node == null) {
                node = nodeFor(tab, lastShown().page(tab));
            }
            if (node == null) {
                node = firstPage(getTreeViewer());
            }
            if (node != null) {
                getTreeViewer().setSelection(new StructuredSelection(node), true);
            }
        }
        highlightCurrentPage();
    }

    /** The node of the page shown, if it is on the active tab, else {@code null}. */
    private IPreferenceNode nodeOfCurrentPage() {
        final IPreferencePage page = getCurrentPage();
        for (final IPreferenceNode node : getPreferenceManager().getElements(0)) {
            if (node.getPage() == page && memberships.get(tab).test(node)) {
                return node;
            }
        }
        return null;
    }

    /** The selected page node, or {@code null} if none is selected. */
    private IPreferenceNode selectedNode() {
        final Object selected = getTreeViewer().getStructuredSelection().getFirstElement();
        return selected instanceof IPreferenceNode ? (IPreferenceNode) selected : null;
    }

    /** The first matching node in {@code items} or below them, depth first. */
    private IPreferenceNode firstMatch(final TreeItem[] items) {
        for (final TreeItem item : items) {
            final Object data = item.getData();
            if (data instanceof IPreferenceNode && searchFilter.matches((IPreferenceNode) data)) {
                return (IPreferenceNode) data;
            }
            final IPreferenceNode inside = firstMatch(item.getItems());
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    /** Highlights the current query in the page shown. */
    private void highlightCurrentPage() {
        final IPreferencePage page = getCurrentPage();
        if (page != null && page.getControl() != null) {
            highlighter.apply(page.getControl(), searchFilter.query());
        }
    }

    /**
     * The text the tree shows when nothing matches: a searching notice while indexing, else a notice
     * naming the other tabs with matches and their counts.
     */
    private String nothingFoundText() {
        if (!searchIndex.isComplete()) {
            return Msg.Settings_searching;
        }
        final String typed = searchTree.typed();
        final List<String> elsewhere = new ArrayList<>(2);
        for (final SettingsTab other : tabs) {
            if (other != tab) {
                // Counts come from the whole tree, not the tree items, because the other tabs'
                // pages are not in the viewer.
                final int count = pagesFoundOn(other);
                if (count > 0) {
                    elsewhere.add(tabName(other) + " (" + count + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        final String text = elsewhere.isEmpty() ? NLS.bind(Msg.Settings_searchNone, typed)
                : NLS.bind(Msg.Settings_searchNoneHere, typed, String.join(", ", elsewhere)); //$NON-NLS-1$
        return text.replace("&", "&&"); // an ampersand is shown, not taken as a mnemonic //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** How many matching pages lie on {@code other}. */
    private int pagesFoundOn(final SettingsTab other) {
        int count = 0;
        for (final IPreferenceNode node : getPreferenceManager().getElements(0)) {
            if (memberships.get(other).test(node) && searchFilter.matches(node)) {
                count++;
            }
        }
        return count;
    }

    private String tabName(final SettingsTab forTab) {
        switch (forTab) {
            case APPLICATION:
                return Msg.Settings_tabApplication;
            case NEW_COMPARISONS:
                return Msg.Settings_tabNewComparisons;
            case COMPARISON:
            default:
                return comparisonLabel(40);
        }
    }

    /**
     * The node of the page {@code pageId} on {@code forTab}.
     *
     * @param forTab the tab
     * @param pageId the page&rsquo;s id, or {@code null}
     * @return the node, or {@code null} if none is found or it is not on the tab
     */
    private IPreferenceNode nodeFor(final SettingsTab forTab, final String pageId) {
        if (pageId == null) {
            return null;
        }
        // A comparison page is stored under its base id, so it is mapped back to the copy's id
        // before the lookup.
        final String id = forTab == SettingsTab.COMPARISON ? SettingsPageSets.comparisonId(pageId) : pageId;
        final IPreferenceNode node = findNodeMatching(id);
        return node != null && memberships.get(forTab).test(node) ? node : null;
    }

    /** The first root page of the displayed tree, in the viewer's order. */
    private IPreferenceNode firstPage(final TreeViewer viewer) {
        // The model's roots are sorted with the viewer's comparator so the first page matches the
        // first row the user sees.
        final Object[] roots = model.roots().toArray();
        final ViewerComparator comparator = viewer.getComparator();
        if (comparator != null) {
            comparator.sort(viewer, roots);
        }
        return roots.length > 0 ? (IPreferenceNode) roots[0] : null;
    }

    /** Remembers the selected page for the active tab, if a page is selected. */
    private void rememberCurrentPage() {
        final IStructuredSelection selection = getTreeViewer().getStructuredSelection();
        if (selection.getFirstElement() instanceof IPreferenceNode) {
            lastShown().rememberPage(tab, SettingsPageSets.baseId(((IPreferenceNode) selection.getFirstElement()).getId()));
        }
    }

    /**
     * The label of the comparison tab, from the document&rsquo;s name, its URIs and the active
     * part&rsquo;s title, at most {@code maxLength} long.
     */
    private String comparisonLabel(final int maxLength) {
        // Callers reach this only when a comparison view is present, since the comparison tab
        // exists only then.
        final IDeltaDoc doc = view.getInput();
        final List<String> uris = new ArrayList<>(3);
        // More than two roles selects the role set for a comparison of three documents.
        for (final Role role : Relation.roles(doc.roleCount() > 2)) {
            if (doc.uriInfo(role) != null) {
                uris.add(doc.uriInfo(role).displayUri());
            }
        }
        final IWorkbenchPart part = UiUtil.getActivePart(null);
        return SettingsTabLabels.comparison(doc.getName(), uris, part != null ? part.getTitle() : null, maxLength);
    }

    /** The empty placeholder page shown when the search matches no page. */
    private static final class NothingPage extends PreferencePage {

        NothingPage() {
            // The placeholder has no values, so the Defaults and Apply buttons are left off.
            noDefaultAndApplyButton();
        }

        @Override
        protected Control createContents(final Composite parent) {
            return new Composite(parent, SWT.NONE);
        }
    }
}
