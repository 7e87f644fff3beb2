/*
 * Builds and runs an abstract SWT comparison view as a JFace ContentViewer. It holds a root
 * composite with a dashboard (alert header, optional center, URI-chooser footer), vertical and
 * horizontal sashes, a common scroll area with goto-diff buttons, and, per role, content areas,
 * margins and a birds-eye view that subclasses supply. The control tree is built lazily by the
 * first getControl(), which then installs controller listeners, refreshes and initializes the
 * dashboard. Each input change moves the property, doc and diff-model listeners and the
 * preference-store listener from the old DiffDoc to the new one, then disposes the old doc. One
 * listener, onProp, receives global-preference, font, color, doc and session-preference events and
 * hands them to propertyChange, whose unconsumed session keys may trigger a recompare. Vertical
 * and horizontal scrolling of the role areas is kept in step by scaling each bar's selection in
 * proportion.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.Delta;
import com.garmedor.DiffDoc;
import com.garmedor.DiffDocAdapter;
import com.garmedor.DocType;
import com.garmedor.NotifyUtil;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.ScriptBoss;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffDocListener;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.interfaces.IDiffView;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IFilterBoss;
import com.garmedor.interfaces.IFilters;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.SessionPrefStore;
import com.garmedor.internal.ui.DiffViewTraverseListener;
import com.garmedor.internal.ui.RefreshFromStorageRunnable;
import com.garmedor.internal.ui.WorkbenchPartAdapter;
import com.garmedor.internal.ui.printing.dialogs.PageSetupDialog;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.Filters;
import com.garmedor.ui.actions.GotoDiffAction;
import com.garmedor.ui.printing.HeaderFooterPrintOp;
import com.garmedor.ui.printing.PrintPreviewWindow;
import com.norvabex.ClassUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.eclipse.util.IPropertyChangeNotifier;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.io.FileUtil;
import com.norvabex.io.StorageEvent;
import com.norvabex.jface.util.IViewHolder;
import com.norvabex.ui.Direction;
import com.norvabex.ui.swt.IFocusNotifier;
import com.garmedor.interfaces.IVerticalScrollBarOwner;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.OS;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level control--the view/editor.
 */
public abstract class DiffView extends ContentViewer implements IDiffView, IDeltaIterator, IDeltaNotifier, IElement,
        IFocusNotifier, IPropertyChangeNotifier, IVerticalScrollBarOwner {
    /**
     * The class name namespaces CANCELABLE_JOB so it cannot collide with short property names such
     * as INPUT or ORIENTATION fired on the same listener list.
     */
    private static final String _PREFIX = DiffView.class.getName();
    /**
     * Property name that setCancelableJobImpl fires with the old and the new job whenever the
     * cancelable job is replaced.
     */
    public static final String CANCELABLE_JOB = _PREFIX + ".cancelableJob";
    /**
     * Property name fired by fireInputChanged after inputChanged has moved all listeners to the
     * new doc.
     */
    public static final String INPUT = "INPUT";
    public static final int LINE_WIDTH = 1;
    private static final Logger LOG = LoggerFactory.getLogger(DiffView.class);
    private static final boolean MEASURE_PAINT = false;
    /**
     * Property name fired by setOrientation with the old effective orientation and the new stored
     * one.
     */
    public static final String ORIENTATION = "ORIENTATION";

    /**
     * One content area per role, filled by createContentAreas; the EnumMap iterates in Role
     * declaration order, and disposeUI clears it.
     */
    private final Map<Role, ContentArea> areas = new EnumMap<>(Role.class);
    protected BirdsEye birdsEye;
    private GotoDiffButton btnNext;
    private GotoDiffButton btnPrev;
    private Dashboard cmpDashboard;
    private Composite cmpRoot;
    /**
     * Colors come from DeltaColor.forDevice for the parent's display; onProp is registered on it
     * so color changes reach propertyChange, and dispose removes the listener and disposes it.
     */
    private final DeltaColor dColor;
    /**
     * Assigned once, at the end of the constructor, through the overridable createController.
     */
    protected final DiffController dCtlr;

    /**
     * Set at the end of dispose even when a step inside the try block threw, so isDisposed reports
     * true after any dispose call.
     */
    private boolean disposed = false;
    private IEditorSite editorSite;
    /**
     * Filled by createHorizontalSashes with exactly three entries: REF_ONE, ONE_REF and REF_TWO.
     */
    private final Map<Relation, Sash> hSashes = new EnumMap<>(Relation.class);
    protected boolean inScrolling;
    // cancelable job currently running
    private Job job;
    /**
     * Delta listeners and property listeners share this single list; every NotifyUtil fire method
     * is handed the whole list.
     */
    private final ListenerList listeners = new ListenerList();

    /**
     * Values may be null because the base createMargin returns null, so every reader of this map
     * checks for null.
     */
    private Map<Role, Margin> margins = new EnumMap<>(Role.class);
    /**
     * Forwards three-way toggles of the current DiffDoc to threeWayChanged; inputChanged attaches
     * it to the new doc and detaches it from the old one, and dispose detaches it too.
     */
    private final IDiffDocListener onDeltaDoc = new DiffDocAdapter() {
        @Override
        public void threeWayChanged(boolean isThreeWay) {
            DiffView.this.threeWayChanged(isThreeWay);
        }
    };
    /**
     * Null until the first input arrives; inputChanged replaces it with a fresh listener from
     * createDeltaModelListener on every real input change.
     */
    private DiffModelListener onDeltaModel;
    /**
     * Shared listener for global preferences, the font registry, DeltaColor, the input doc's
     * properties and the input's preference store; all of them funnel into propertyChange.
     */
    private final IPropertyChangeListener onProp = new IPropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // getControl() builds the whole control tree if it does not exist yet, so an early
            // event creates the controls; events that arrive after the root is disposed are
            // dropped by the check below.
            Control ctl = getControl();
            if (ctl != null && !ctl.isDisposed()) {
                // Scripts hear about every setting change before the view handles it, including
                // changes the view later consumes.
                App.instance().scriptBoss().fireEvent(ScriptBoss.Event.SETTING_CHANGED, event, getInput());
                boolean changeConsumed = DiffView.this.propertyChange(event);
                PrefKey prefKey = PrefKey.fromString(event.getProperty());
                // Only keys that propertyChange did not consume, that are session-scoped and that
                // come from a SessionPrefStore reach shouldRecompare; the base shouldRecompare
                // returns NONE, so nothing happens here unless a subclass overrides it.
                if (!changeConsumed && (prefKey != null) && prefKey.isSession()) {
                    if (event.getSource() instanceof SessionPrefStore) {
                        IPreferenceStore store = getInput().preferences();
                        Recompare value = shouldRecompare(store, prefKey, true);
                        // FULL and PARTIAL differ only in the log line; both call compare(), while
                        // NONE does nothing.
                        if (value == Recompare.FULL) {
                            LOG.info("Full-Recompare-worthy session pref changed");
                            compare();
                        } else if (value == Recompare.PARTIAL) {
                            LOG.info("Partial-Recompare-worthy session pref changed");
                            compare();
                        }
                    }
                }
            }
        }
    };
    /**
     * Handles keyboard traversal inside each content area; createContentAreas adds it to every
     * area and disposeUI removes it before disposing them.
     */
    protected TraverseListener onTraverse = new DiffViewTraverseListener(this);
    /**
     * The stored orientation, read from global preferences at construction; getOrientation forces
     * VERTICAL for preview docs whatever this holds.
     */
    protected int orientation;
    protected Composite parent;
    /**
     * The style for the root composite; the constructor always adds SWT.NO_FOCUS.
     */
    private int rootStyle;
    /**
     * Vertical bar of the canvas inside the common scrollable; its selection events drive
     * doVerticalScroll.
     */
    protected ScrollBar sbCommon;
    private Scrollable scrCommon;
    /**
     * Whether vertical scrolling is synced; scrollOthers, redrawCenters and
     * isCommonScrollBarVisible all read it.
     */
    protected boolean syncVScroll;
    protected UriChooserBoss uriBoss;
    /**
     * Whether the single common bar replaces per-area bars; it only takes effect together with
     * syncVScroll and VERTICAL orientation (see isCommonScrollBarVisible).
     */
    private boolean useCommonSB;
    /**
     * Index passed to IDiffDoc.diffModel to pick this view's model, both in deltaModel and when
     * removing the model listener.
     */
    private final int viewIx;
    /**
     * Body vertical sashes in the root composite, keyed by relation; vSashTops holds their
     * companions in the dashboard footer.
     */
    private final Map<Relation, Sash> vSashes = new EnumMap<>(Relation.class);
    /**
     * Each top sash is created with the body sash of the same relation as its partner (see
     * createVerticalSashes).
     */
    private final Map<Relation, Sash> vSashTops = new EnumMap<>(Relation.class);

    /** A request for recompare in response to a preference changing. */
    public static enum Recompare {
        /** Full comparison. */
        FULL,
        /** No need to recompare. No-op. */
        NONE,
        /** Partial comparison. */
        PARTIAL
    }

    /**
     * Builds no widgets: the orientation is loaded, listeners are registered on the colors, global
     * preferences and font registry, and the controller is created; widgets appear only on the
     * first getControl().
     */
    protected DiffView(Composite parent, int style, int viewIx) {
        this.parent = parent;
        // NO_FOCUS keeps the root from taking focus itself; createRootComposite also forwards
        // setFocus calls on the root to the first content area.
        this.rootStyle = style | SWT.NO_FOCUS;
        dColor = DeltaColor.forDevice(this.parent.getDisplay());
        dColor.addListener(onProp);
        this.viewIx = viewIx;
        initializeControlLayout();
        setContentProvider(new DiffViewContentProvider());
        IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        // cmpRoot is still null here, so both setters only store their flags and skip the redraw
        // and layout.
        setSyncedVScroll(prefs.getBoolean(PrefKey.C_SYNC_V_SCROLL.toString()));
        setUseCommonScrollBar(prefs.getBoolean(PrefKey.C_USE_COMMON_SCROLLBAR.toString()));
        prefs.addPropertyChangeListener(onProp);
        JFaceResources.getFontRegistry().addListener(onProp);
        // createController runs inside this superclass constructor, so a subclass override runs
        // before that subclass's own field initializers have run.
        dCtlr = createController();
    }

    /**
     * A null listener is rejected with an exception; Eclipse's ListenerList ignores adding a
     * listener that is already registered.
     */
    @Override
    public void addDeltaListener(IDeltaListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.add(listener);
    }

    /** NOP required by interface. */
    public void addFocusListener(FocusListener arg0) {}

    @Override
    public void addPropertyListener(IPropertyChangeListener listener) {
        // Shares the same list as delta listeners, so property listeners are also handed to the
        // delta fire methods.
        listeners.add(listener);
    }

    /**
     * Requires the dashboard, which exists only after getControl() has built the controls;
     * isAlertServiceReady tests this panel for null.
     */
    public Composite alertComposite() {
        return cmpDashboard.getPanel(Dashboard.Panel.HEADER);
    }

    public BirdsEye birdsEye() {
        return birdsEye;
    }

    /** Return whether the specified role can copy text from the specified role. */
    public boolean canCopyFrom(boolean forward, Role from, Role to) {
        // The base view allows copying in every direction between any two roles; subclasses may
        // restrict it.
        return true;
    }

    public Scrollable commonScrollable() {
        return scrCommon;
    }

    public int commonScrollableWidth() {
        return 0;
    }

    public ScrollBar commonScrollBar() {
        return sbCommon;
    }

    /**
     * Used as the top margin of the common scrollable's layout; zero in the base view.
     */
    public int commonScrollBarVerticalOffset() {
        return 0;
    }

    /**
     * computeTrim on a zero-sized client area returns just the decoration, which here is the
     * vertical bar of the canvas; when the platform reports no width, a fixed 15 pixels on macOS
     * and 16 elsewhere is used.
     */
    public int commonScrollBarWidth() {
        int width = 0;
        Rectangle trim = sbCommon.getParent().computeTrim(0, 0, 0, 0);
        if (trim.width == 0) {
            width = OS.OSX ? 15 : 16; // fallback when the trim reports no width
        } else {
            width = trim.width;
        }
        return width;
    }

    /**
     * Does nothing while the input doc reports it is working; otherwise asks the application's
     * view boss to view this doc again, which reruns the comparison.
     */
    public void compare() {
        IDiffDoc doc = getInput();
        if (doc.isWorking()) {
            return;
        }
        App.instance().viewBoss().viewDoc(this, true, null, null, false, true);
    }

    public int computeUriChooserHeight() {
        // The preferred height of the REF role's URI chooser; needs uriBoss, which exists only
        // after the dashboard footer was built.
        return uriChooserBoss().uriChooser(Role.REF).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
    }

    public void connect(IMvcModel input, IMvcController controller) {
        ((IDiffDoc) input).setHasOpenView(true);
    }

    public ContentArea contentArea(Role role) {
        return areas.get(role);
    }

    /**
     * Returns the live map, while the sash accessors return unmodifiable views.
     */
    public Map<Role, ContentArea> contentAreas() {
        return areas;
    }

    /** {@inheritDoc} */
    @Override
    public Composite control() {
        return getControl();
    }

    /** {@inheritDoc} */
    @Override
    public DiffController controller() {
        return dCtlr;
    }

    /** Create this diff view's birds-eye view. */
    abstract protected void createBirdsEye(Composite parent);

    /**
     * Builds a composite with a V_SCROLL canvas, whose vertical bar becomes the common bar, and a
     * button strip below it holding the goto-diff buttons.
     */
    private Scrollable createCommonScrollable(Composite parent) {
        GridLayout parentGridLayout = new GridLayout();
        parentGridLayout.marginWidth = 0;
        parentGridLayout.marginHeight = 0;
        parentGridLayout.horizontalSpacing = 0;
        parentGridLayout.verticalSpacing = 0;
        // Zero by default; subclasses push the bar down by overriding
        // commonScrollBarVerticalOffset.
        parentGridLayout.marginTop = commonScrollBarVerticalOffset();
        Composite cmpScrollable = new Composite(parent, SWT.NONE);
        cmpScrollable.setLayout(parentGridLayout);
        // On macOS the list background is set and inherited by children so the bar area matches
        // the content areas.
        if (OS.OSX) {
            cmpScrollable.setBackground(scrollableBackgroundColor());
            cmpScrollable.setBackgroundMode(SWT.INHERIT_DEFAULT);
        }
        Composite cmpCanvas = new Composite(cmpScrollable, SWT.V_SCROLL);
        GridData fillGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        cmpCanvas.setLayoutData(fillGridData);
        // Only the canvas's vertical bar is kept; every use of the common bar goes through this
        // field.
        sbCommon = cmpCanvas.getVerticalBar();
        sbCommon.setIncrement(1);
        sbCommon.setVisible(true);
        // Any selection on the common bar calls doVerticalScroll with the bar's value in all three
        // value slots and a null source; the base doVerticalScroll ignores the values and only
        // redraws.
        sbCommon.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                assert sbCommon == event.widget;
                int value = sbCommon.getSelection();
                doVerticalScroll(value, value, value, null);
            }
        });
        // buttons inside a composite to forge a real layoutable control
        GridLayout cmpButtonLayout = new GridLayout();
        cmpButtonLayout.horizontalSpacing = 0;
        cmpButtonLayout.verticalSpacing = 0;
        cmpButtonLayout.marginHeight = 0;
        cmpButtonLayout.marginWidth = 0;
        cmpButtonLayout.marginTop = 1;
        cmpButtonLayout.marginBottom = 5; // a bit more head/footroom
        // no left margin on GTK
        cmpButtonLayout.marginLeft = OS.GTK ? 0 : 2;
        GridData cmpButtonGridData = new GridData(SWT.FILL, SWT.END, true, false);
        Composite cmpButtons = new Composite(cmpScrollable, SWT.NONE);
        cmpButtons.setLayout(cmpButtonLayout);
        cmpButtons.setLayoutData(cmpButtonGridData);
        createGotoButtons(cmpButtons);
        // exclude the button area from the layout if no buttons were created
        if (cmpButtons.getChildren().length == 0) {
            cmpButtonGridData.exclude = true;
        }
        cmpScrollable.layout();
        return cmpScrollable;
    }

    abstract protected ContentArea createContentArea(Composite parent, Role role);

    /**
     * roles(true) yields the three-way role set, so areas exist for every role even in a two-way
     * comparison, and switching to three-way needs no new areas.
     */
    protected void createContentAreas(Composite parent) {
        for (Role role : Relation.roles(true)) {
            ContentArea txtViewer = createContentArea(parent, role);
            txtViewer.addTraverseListener(onTraverse);
            areas.put(role, txtViewer);
        }
    }

    /**
     * Order matters: the root also builds the dashboard, whose footer hosts the top vertical
     * sashes; the layout is set before initializeSplitRatios; hookControl comes last because it
     * needs uriBoss, created with the dashboard footer.
     */
    protected void createControl() {
        createRootComposite();
        createVerticalSashes(cmpRoot);
        createHorizontalSashes(cmpRoot);
        createControls(cmpRoot);
        DiffViewLayout layout = createLayout();
        cmpRoot.setLayout(layout);
        layout.initializeSplitRatios();
        hookControl(cmpRoot);
    }

    protected DiffController createController() {
        return new DiffController();
    }

    protected void createControls(Composite cmpParent) {
        // The common scrollable is created before the content areas, margins and birds-eye view.
        scrCommon = createCommonScrollable(cmpParent);
        createContentAreas(cmpParent);
        createMargins(cmpParent);
        createBirdsEye(cmpParent);
    }

    /**
     * Called from createRootComposite with two rows; the header panel comes from the alert
     * service, the center only when a subclass supplies one, and the footer holds the URI
     * choosers.
     */
    protected void createDashboard(int numRows) {
        cmpDashboard = new Dashboard(cmpRoot, SWT.NONE, numRows);
        GridLayout grid = new GridLayout();
        grid.marginWidth = 0;
        grid.marginHeight = 0;
        grid.horizontalSpacing = 0;
        grid.verticalSpacing = 0;
        cmpDashboard.setLayout(grid);
        GridData data = new GridData(SWT.BEGINNING, SWT.TOP, true, true);
        cmpDashboard.setLayoutData(data);
        Composite cmpHeader = createDashboardHeader();
        cmpDashboard.setPanel(Dashboard.Panel.HEADER, cmpHeader);
        Composite cmpCenter = createDashboardCenter();
        // The base createDashboardCenter returns null, so by default no CENTER panel is set.
        if (cmpCenter != null) {
            cmpDashboard.setPanel(Dashboard.Panel.CENTER, cmpCenter);
        }
        Composite cmpFooter = createDashboardFooter();
        cmpDashboard.setPanel(Dashboard.Panel.FOOTER, cmpFooter);
    }

    /** Create the dashboard's CENTER composite. */
    protected Composite createDashboardCenter() {
        return null;
    }

    /**
     * Besides the footer composite, this creates uriBoss and its URI choosers; hookControl and
     * getFocusRole rely on uriBoss existing afterwards.
     */
    private Composite createDashboardFooter() {
        Composite cmpFooter = new Composite(cmpDashboard, SWT.NONE);
        uriBoss = new UriChooserBoss(this);
        uriBoss.createUriChoosers(cmpFooter);
        return cmpFooter;
    }

    private Composite createDashboardHeader() {
        // The header is the control created by the controller's alert service; alertComposite
        // later returns it.
        return controller().alerts().service().createControl(cmpDashboard, SWT.NONE);
    }

    /**
     * Called on every real input change, so each new doc gets a fresh model listener.
     */
    protected DiffModelListener createDeltaModelListener() {
        return new DiffModelListener(this);
    }

    /** Create nav buttons for diffs. */
    protected void createGotoButtons(Composite parent) {
        // Previews get no navigation buttons, leaving btnPrev and btnNext null; getGotoButton then
        // returns null and getGotoButtonsSize returns (0, 0).
        if (docType() != DocType.PREVIEW) {
            btnPrev = new GotoDiffButton(parent, Goto.PREVIOUS);
            btnNext = new GotoDiffButton(parent, Goto.NEXT);
        }
    }

    protected Sash createHorizontalSash(Composite cmpParent, Relation r, boolean isTopSash) {
        return new Sash(cmpParent, SWT.DOUBLE_BUFFERED, this, EnumSet.of(Direction.VERTICAL),
                isTopSash, null);
    }

    /**
     * REF_ONE and ONE_REF pass true as the last Sash argument and REF_TWO passes false.
     */
    protected void createHorizontalSashes(Composite parent) {
        hSashes.put(Relation.REF_ONE, createHorizontalSash(parent, Relation.REF_ONE, true));
        hSashes.put(Relation.ONE_REF, createHorizontalSash(parent, Relation.ONE_REF, true));
        hSashes.put(Relation.REF_TWO, createHorizontalSash(parent, Relation.REF_TWO, false));
    }

    protected DiffViewLayout createLayout() {
        return new DiffViewLayout(this);
    }

    /**
     * The base view has no margins and returns null, which createMargins stores as is.
     */
    protected Margin createMargin(Composite parent, Role role) {
        return null;
    }

    protected void createMargins(Composite parent) {
        for (Role role : Relation.roles(true)) {
            margins.put(role, createMargin(parent, role));
        }
    }

    private void createRootComposite() {
        // The root forwards setFocus to the view, which focuses the first role's content area.
        cmpRoot = new Composite(parent, rootStyle) {
            @Override
            public boolean setFocus() {
                return DiffView.this.setFocus();
            }
        };
        if (OS.OSX) {
            cmpRoot.setBackground(cmpRoot.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        }
        // The dashboard is built right after the root, before any sash, because
        // createVerticalSashes places top sashes into its footer.
        createDashboard(2);
    }

    public UriChooser createUriChooser(Composite parent, Role role) {
        // The chooser is told whether the doc is a preview, computed from the doc type at
        // triadIndex.
        return new FileUriChooser(parent, SWT.NONE, role, docType() == DocType.PREVIEW, this);
    }

    protected Sash createVerticalSash(Composite parent, Relation side, boolean hide) {
        return new Sash(parent, SWT.DOUBLE_BUFFERED, this, EnumSet.of(Direction.HORIZONTAL), hide, null);
    }

    /**
     * For each relation, a body sash in the root and a top sash in the dashboard footer linked to
     * that body sash; ONE_REF and REF_ONE pass true for hide, REF_TWO passes false.
     */
    protected void createVerticalSashes(Composite parent) {
        Sash sashSouth = createVerticalSash(parent, Relation.ONE_REF, true);
        vSashes.put(Relation.ONE_REF, sashSouth);
        Composite uriChoosers = cmpDashboard.getPanel(Dashboard.Panel.FOOTER);
        Sash topSashSouth = createVerticalSashTop(uriChoosers, true, sashSouth);
        vSashTops.put(Relation.ONE_REF, topSashSouth);
        Sash sashEast = createVerticalSash(parent, Relation.REF_TWO, false);
        vSashes.put(Relation.REF_TWO, sashEast);
        Sash topSashEast = createVerticalSashTop(uriChoosers, false, sashEast);
        vSashTops.put(Relation.REF_TWO, topSashEast);
        Sash sashWest = createVerticalSash(parent, Relation.REF_ONE, true);
        vSashes.put(Relation.REF_ONE, sashWest);
        Sash topSashWest = createVerticalSashTop(uriChoosers, true, sashWest);
        vSashTops.put(Relation.REF_ONE, topSashWest);
    }

    protected Sash createVerticalSashTop(Composite parent, boolean hide, Sash verticalSash) {
        return new Sash(parent, SWT.NONE, this, EnumSet.of(Direction.HORIZONTAL), hide, verticalSash);
    }

    public Dashboard dashboard() {
        return cmpDashboard;
    }

    public DeltaColor deltaColor() {
        return dColor;
    }

    public IDiffModel deltaModel() {
        // Selects this view's model by viewIx from the current input.
        return model().diffModel(viewIx);
    }

    public DiffModelListener deltaModelListener() {
        return onDeltaModel;
    }

    public IDoc[] dirtyDocs() {
        // Collects the dirty docs of triad 0 into an array, in the order of the returned map's
        // values.
        Map<Role, IDoc> triad = getInput().dirtyDocs(0);
        Collection<IDoc> dirtyDocs = triad.values();
        IDoc[] result = dirtyDocs.toArray(new IDoc[dirtyDocs.size()]);
        return result;
    }

    /** NOP. */
    public void disconnect() {

    }

    /**
     * Free resources installed within this widget.
     */
    @Override
    public void dispose() {
        try {
            IDiffDoc input = getInput();
            // The model listener is detached first, while the input and its diff model are still
            // intact.
            disposeDeltaModelListener(input);
            if (input != null) {
                NotifyUtil.installPropertyListener(input, onProp, false);
                input.removeDiffDocListener(onDeltaDoc);
                // preferences may be null
                if (input.preferences() != null) {
                    input.preferences().removePropertyChangeListener(onProp);
                }
            }
            dColor.removeListener(onProp);
            dColor.dispose();
            JFaceResources.getFontRegistry().removeListener(onProp);
            PrefUtil.getGlobalPrefs().removePropertyChangeListener(onProp);
            // The controller is disposed before the widgets so it stops reacting to them first.
            IMvcController controller = controller();
            if (controller != null) {
                controller.dispose();
            }
            disposeUI();
            if (btnPrev != null) {
                btnPrev.dispose();
            }
            if (btnNext != null) {
                btnNext.dispose();
            }
            // The input doc is disposed last, after the UI no longer uses it.
            if (input != null) {
                input.dispose();
            }
        } catch (Throwable e) {
            LOG.error(e.getLocalizedMessage());
        }
        disposed = true;
    }

    /**
     * Removes the listener from the model at viewIx and lets it uninstall its own input listeners;
     * it does nothing without a listener or an input.
     */
    private void disposeDeltaModelListener(IDiffDoc input) {
        if (onDeltaModel != null && input != null) {
            IDiffModel deltaModel = input.diffModel(viewIx);
            if (deltaModel != null) {
                deltaModel.removeModelListener(onDeltaModel);
            }
            onDeltaModel.installInputListeners(false);
        }
    }

    /**
     * Disposes the URI choosers, the vertical and top sashes, the content areas and the margins,
     * then the dashboard; in SWT, disposing the dashboard also disposes every widget still inside
     * it.
     */
    protected void disposeUI() {
        if (uriBoss != null) {
            uriBoss.dispose();
            uriBoss = null;
        }
        for (Iterator<Sash> iter = vSashes.values().iterator(); iter.hasNext();) {
            Control control = iter.next();
            control.dispose();
        }
        vSashes.clear();
        for (Iterator<Sash> iter = vSashTops.values().iterator(); iter.hasNext();) {
            Control control = iter.next();
            control.dispose();
        }
        vSashTops.clear();
        // Content areas are detached and disposed only when a traverse listener exists, but the
        // map is cleared either way.
        if (onTraverse != null) {
            for (Control control : areas.values()) {
                control.removeTraverseListener(onTraverse);
                control.dispose();
            }
        }
        areas.clear();
        for (Control control : margins.values()) {
            if (control != null) {
                control.dispose();
            }
        }
        margins.clear();
        cmpDashboard.dispose();
    }

    public IDoc doc(Role role) {
        // Uses triadIndex(), which is 0 in the base view.
        return getInput().doc(triadIndex(), role);
    }

    public DocType docType() {
        return getInput().docType(triadIndex());
    }

    /**
     * Moves the role's horizontal bar to the given value; a scrollable without a horizontal bar is
     * left alone.
     */
    public void doHorizontalScroll(Role srcRole, int value) {
        ScrollBar dstHSB = scrollable(srcRole).getHorizontalBar();
        if (dstHSB != null) {
            dstHSB.setSelection(value);
        }
    }

    /**
     * Redraws the margins, the centers (when synced) and the content areas after a vertical scroll.
     */
    protected void doVerticalScroll(int arg0, int arg1, int arg2, Control source) {
        // The base ignores all four arguments; subclasses receive the scroll values and the source
        // control.
        redrawMargins();
        if (syncVScroll) {
            redrawCenters();
        }
        redrawContentAreas();
    }

    public void fireDeltasChanged() {
        // Every entry of the shared list is handed over, property listeners included.
        NotifyUtil.fireDeltasChanged(listeners.getListeners());
    }

    public void fireDeltaSelectionChanged(boolean manuallyInitiated) {
        NotifyUtil.fireDeltaSelectionChanged(listeners.getListeners(), manuallyInitiated);
    }

    protected void fireDiffSummaryChanged() {
        firePropertyChange(IDiffSummaryProvider.DIFF_SUMMARY, null, null);
    }

    protected void fireInputChanged(DiffDoc oldInput, DiffDoc newInput) {
        firePropertyChange(INPUT, oldInput, newInput);
    }

    protected void firePropertyChange(String propertyName, Object oldValue,
            Object newValue) {
        // Events carry this view as their source.
        NotifyUtil.firePropertyChange(listeners, this, propertyName, oldValue, newValue);
    }

    public Job getCancelableJob() {
        return job;
    }

    /** {@inheritDoc} */
    @Override
    public Composite getControl() {
        // cmpRoot is assigned early in createControl, so nested getControl calls during creation
        // return the partly built root instead of building a second tree; then controller
        // listeners, refresh and dashboard initialization follow.
        if (cmpRoot == null) {
            createControl();
            controller().installListeners();
            refresh();
            initializeDashboard();
        }
        return cmpRoot;
    }

    public Rectangle getControlPadding() {
        // The right padding reserves the birds-eye width and, when the common bar is visible, its
        // width; for example, with a 16-pixel bar it is BirdsEye.WIDTH + 16.
        int rightWidth = ((birdsEye() != null) ? BirdsEye.WIDTH : 0);
        if ((getOrientation() != (SWT.HORIZONTAL | SWT.VERTICAL)) && isCommonScrollBarVisible()) {
            rightWidth += commonScrollBarWidth();
        }
        return new Rectangle(0, 0, rightWidth, 0);
    }

    public Cursor getCursor(int key) {
        return GarmeDorPlugin.getDefault().getCursorRegistry().getCursor(key);
    }

    public IEditorSite getEditorSite() {
        return editorSite;
    }

    /**
     * Per role, the content area is checked before that role's URI chooser; when nothing has
     * focus, the first role of the current two- or three-way set is returned.
     */
    public Role getFocusRole() {
        for (Role role : roles()) {
            if (contentArea(role).isFocusControl()) {
                return role;
            }
            if ((uriBoss != null) && uriBoss.uriChooser(role).isFocusControl()) {
                return role;
            }
        }
        return Relation.firstRole(isThreeWay());
    }

    public GotoDiffButton getGotoButton(Goto which) {
        // Any value other than NEXT returns the previous button; both are null for previews.
        return (which == Goto.NEXT) ? btnNext : btnPrev;
    }

    public Point getGotoButtonsSize() {
        // The width is the previous button's width and the height is doubled for both buttons
        // stacked in the one-column strip; for example, a 20 by 18 button gives (20, 36).
        Point ptButtons = new Point(0, 0);
        if (btnPrev != null) {
            Rectangle bounds = btnPrev.getBounds();
            ptButtons.x = bounds.width;
            ptButtons.y = 2 * bounds.height;
        }
        return ptButtons;
    }

    /**
     * Returns no image.
     */
    @Override
    public Image getImage() {
        // NOP for DiffView
        return null;
    }

    public Image getImage(Role role, Object element) {
        // NOP for DiffView
        return null;
    }

    /** Direct-access version of getInput */
    @Override
    public IDiffDoc getInput() {
        return (IDiffDoc) super.getInput();
    }

    public Map<Role, IDoc> getInputs() {
        // The docs of the triad at triadIndex, keyed by role.
        return getInput().triad(triadIndex());
    }

    public Margin getMargin(Role role) {
        return margins.get(role);
    }

    public Map<Role, Margin> getMargins() {
        return margins;
    }

    @Override
    public String getName() {
        // The name is the doc type of triad 0, whatever triadIndex returns.
        return getInput().docType(0).toString();
    }

    /**
    * Return the view's orientation; previews are always VERTICAL.
    * @return int the SWT orientation
    */
    public int getOrientation() {
        // For a preview, VERTICAL wins over the stored orientation.
        int beholdenOrientation = (docType() == DocType.PREVIEW) ? SWT.VERTICAL : orientation;
        return beholdenOrientation;
    }

    /*
     * Return the workbench part stored as data on this control or one of its ancestors.
     */
    public IWorkbenchPart getPart() {
        // Walks from the root composite up through its parents and returns the first control data
        // that is a workbench part; it stops at a disposed control.
        Control ctl = getControl();
        while (ctl != null && !ctl.isDisposed()) {
            Object ctlData = ctl.getData();
            if (ctlData instanceof IWorkbenchPart) {
                return (IWorkbenchPart) ctlData;
            }
            ctl = ctl.getParent();
        }
        return null;
    }

    /**
     * The throbber comes from the part's WorkbenchPartAdapter; the result is null when there is no
     * part, no adapter or no throbber.
     */
    private IThrobber getPartThrobber() {
        IWorkbenchPart part = getPart();
        IThrobber throbber = null;
        if (part != null) {
            WorkbenchPartAdapter wpAdapter =
                    (WorkbenchPartAdapter) part.getAdapter(WorkbenchPartAdapter.class);
            if (wpAdapter != null) {
                throbber = wpAdapter.getThrobber();
            }
        }
        return throbber;
    }

    /**
     * Picks, among vertical bars that can actually scroll (range larger than thumb), the one with
     * the largest range; for example, a range of 200 with thumb 50 beats 150 with thumb 20, and
     * 100 with thumb 100 never qualifies.
     */
    protected ScrollBar getReferenceScrollBar() {
        // Find the scrollable vertical bar with the largest range.
        ScrollBar refSB = null;
        int largestMaximum = 0;
        boolean vertical = isOrientation(SWT.VERTICAL);
        boolean threeWay = isThreeWay();
        for (Role role : roles()) {
            // In VERTICAL orientation only the first role's bar is examined, because the loop
            // stops after one pass.
            Role sb0Role = vertical ? Relation.firstRole(threeWay) : role;
            ScrollBar sb = scrollable(sb0Role).getVerticalBar();
            if (sb != null) {
                int maximum = sb.getMaximum() - sb.getMinimum();
                // A maximum below the minimum is treated as an empty range.
                if (maximum < 0) {
                    maximum = 0;
                }
                if (largestMaximum < maximum && maximum - sb.getThumb() > 0) {
                    largestMaximum = maximum;
                    refSB = sb;
                }
            }
            if (vertical) {
                break;
            }
        }
        return refSB;
    }

    public int getSashWidth() {
        // Fixed at 50 in the base view.
        return 50;
    }

    public ISelection getSelection() {
        return null;
    }

    public IWorkbenchPartSite getSite() {
        // The site comes from a view part or an editor part; any other part, or none, gives null.
        IWorkbenchPartSite site = null;
        IWorkbenchPart part = getPart();
        if (part instanceof IViewPart) {
            site = ((IViewPart) part).getViewSite();
        } else if (part instanceof IEditorPart) {
            site = ((IEditorPart) part).getEditorSite();
        } else {
            site = null;
        }
        return site;
    }

    public IStatusLineManager getStatusLineManager() {
        IActionBars actionBars = controller().getActionBars();
        // Null when the controller has no action bars.
        IStatusLineManager statusLine = (actionBars != null) ? actionBars.getStatusLineManager() : null;
        return statusLine;
    }

    public TraverseListener getTraverseListener() {
        return onTraverse;
    }

    public boolean getUseCommonScrollBar() {
        return this.useCommonSB;
    }

    protected void handleDispose(DisposeEvent event) {}

    @Override
    public boolean hasNextDelta(Set<Delta> deltas) {
        return nextDelta(Goto.NEXT, true, deltas);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasPreviousDelta(Set<Delta> deltas) {
        return nextDelta(Goto.PREVIOUS, true, deltas);
    }

    @Override
    protected void hookControl(Control control) {
        // The URI choosers get their listeners before the superclass hooks the control.
        uriBoss.installListeners(true);
        super.hookControl(control);
        // let tab-next traversal proceed
        control.addListener(SWT.Traverse, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Tab-next is always allowed, so tabbing leaves the view; other traversals keep
                // their defaults.
                if (event.detail == SWT.TRAVERSE_TAB_NEXT) {
                    event.doit = true;
                }
            }
        });
    }

    public Sash horizontalSash(Relation relation) {
        return hSashes.get(relation);
    }

    public Map<Relation, Sash> horizontalSashes() {
        return Collections.unmodifiableMap(hSashes);
    }

    private void initializeControlLayout() {
        IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        // The key is the simple class name plus the orientation key, so each subclass keeps its
        // own orientation, with VERTICAL as the default.
        String prefKey = ClassUtil.getSimpleName(this.getClass()) + PrefKey.C_LAYOUT_ORIENTATION.toString();
        prefs.setDefault(prefKey, SWT.VERTICAL);
        orientation = prefs.getInt(prefKey);
    }

    protected void initializeDashboard() {}

    protected void inputChanged(Object newInput, Object oldInput) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("inputChanged()     new: " +
                    ((newInput != null) ? newInput.hashCode() : "") + "     old: " +
                    ((oldInput != null) ? oldInput.hashCode() : ""));
        }
        DiffController controller = controller();
        // The controller and the doc are connected on every call, even when the same input is set
        // again.
        controller.connect((IMvcModel) newInput, this);
        connect((IMvcModel) newInput, controller);
        // The listener swap below runs only when the input object actually changes.
        if (oldInput != newInput) {
            DiffDoc oldDoc = (DiffDoc) oldInput;
            IPreferenceStore oldPrefStore = null;
            if (oldInput != null) {
                NotifyUtil.installPropertyListener(oldDoc, onProp, false);
                oldDoc.removeDiffDocListener(onDeltaDoc);
                disposeDeltaModelListener(oldDoc); // Remove deltaModelListener prior to
                                                   // instantiating newInput and its diffModel
                oldPrefStore = oldDoc.preferences();
            }
            // A fresh model listener is created before the new doc's listeners are installed.
            onDeltaModel = createDeltaModelListener();
            DiffDoc newDoc = (DiffDoc) newInput;
            NotifyUtil.installPropertyListener(newDoc, onProp, true);
            newDoc.addDiffDocListener(onDeltaDoc);
            if (onDeltaModel != null) {
                onDeltaModel.installInputListeners(true);
            }
            IPreferenceStore newPrefStore = newDoc.preferences();
            // The shared listener moves only when the stores differ; if both docs return the same
            // store, nothing is touched.
            if (oldPrefStore != newPrefStore) {
                prefsChanged(oldPrefStore, newPrefStore);
            }
            Alerts alerts = controller.alerts();
            // The intro hint is hidden for the new input.
            alerts.showIntroHint(false, false);
            // Before the controls exist, the refresh is left to the first getControl().
            if (cmpRoot != null) {
                refresh();
            }
            // Listeners hear about the new input after all rewiring is done and before the old doc
            // is disposed.
            fireInputChanged(oldDoc, newDoc);
            if (oldDoc != null) {
                // dispose only after DiffModelListeners finish using their docs
                oldDoc.dispose();
            }
        }
    }

    public boolean isAlertServiceReady() {
        return (alertComposite() != null);
    }

    public boolean isCommonScrollBarVisible() {
        // The common bar shows only when vertical scrolling is synced, the common bar is enabled
        // and the effective orientation is VERTICAL.
        return (syncVScroll && getUseCommonScrollBar() && (getOrientation() == SWT.VERTICAL));
    }

    protected boolean isDisplayOnlyPref(PrefKey prefKey) {
        // Returns true for exactly the listed keys and false for every other key.
        switch (prefKey) {
        case C_SYNC_H_SCROLL:
        case C_SYNC_V_SCROLL:
        case C_USE_COMMON_SCROLLBAR:
        case D_CONFIRM_REPLACE:
        case D_EXPAND_FOLDERS_ON_END:
        case D_LIST_FOLDERS_FIRST:
        case D_MAX_FILE_WND_COUNT:
        case D_MAX_FILE_WND_COUNT_ON:
        case D_SHOW_ATTRIBUTES_COLUMN:
        case D_SHOW_DATE_MODIFIED_COLUMN:
        case D_SHOW_SIZE_COLUMN:
        case T_SHOW_PSEUDO_CONFLICTS:
        case T_USE_SINGLE_LINE:
        case T_WRAP_LINES:
            return true;
        default:
            return false;
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isOrientation(int swtOrientation) {
        return (getOrientation() == swtOrientation);
    }

    public boolean isSelectionEmpty() {
        ISelection selection = getSelection();
        return (selection == null) ? true : selection.isEmpty();
    }

    public boolean isStructView() {
        return false;
    }

    protected boolean isSyncedHScrolling() {
        return preferences().getBoolean(PrefKey.C_SYNC_H_SCROLL.toString());
    }

    public boolean isSyncedVScrolling() {
        return syncVScroll;
    }

    /**
     * Return whether this view's input is three-way.
     */
    public boolean isThreeWay() {
        return getInput().isThreeWay();
    }

    /** Lay out the dashboard. */
    public void layoutDashboard() {
        cmpDashboard.layout();
    }

    /** {@inheritDoc} */
    @Override
    public IDiffDoc model() {
        return getInput();
    }

    /**
     * Base navigation finds nothing; hasNextDelta and hasPreviousDelta pass getOnly = true,
     * nextDelta and previousDelta pass false.
     */
    protected boolean nextDelta(Goto go, boolean getOnly, Set<Delta> deltas) {
        return false;
    }

    @Override
    public void nextDelta(Set<Delta> deltas) {
        nextDelta(Goto.NEXT, false, deltas);
    }

    protected void onMouseWheel(Event mview) {
        assert mview.type == SWT.MouseWheel;
        // The wheel navigates diffs only while the event is still live and MOD1 is held, as a key
        // or a mask; also holding MOD2 adds it to the mask given to GotoDiffAction.delta.
        if ((mview.doit) && (KeyUtil.hasKey(mview, SWT.MOD1) || KeyUtil.hasMask(mview, SWT.MOD1))) {
            int mask = SWT.MOD1;
            if (KeyUtil.hasKey(mview, SWT.MOD2) || KeyUtil.hasMask(mview, SWT.MOD2)) {
                mask |= SWT.MOD2;
            }
            Set<Delta> deltas = GotoDiffAction.delta(mask);
            // A count of zero or below goes to the next delta and a positive count to the previous
            // one.
            if (mview.count <= 0) {
                nextDelta(deltas);
            } else {
                previousDelta(deltas);
            }
            // Clearing doit consumes the wheel event so the content does not scroll as well.
            mview.doit = false;
        }
    }

    public IPreferenceStore preferences() {
        IDiffDoc doc = getInput();
        assert doc != null;
        // fall back to global preferences when there's no input
        return (doc != null) ? doc.preferences() : PrefUtil.getGlobalPrefs();
    }

    /**
     * Moves onProp from the old store to the new one; a null store on either side is skipped.
     */
    private void prefsChanged(IPreferenceStore oldPrefStore, IPreferenceStore newPrefStore) {
        if (oldPrefStore != null) {
            oldPrefStore.removePropertyChangeListener(onProp);
        }
        if (newPrefStore != null) {
            newPrefStore.addPropertyChangeListener(onProp);
        }
    }

    @Override
    public void previousDelta(Set<Delta> deltas) {
        nextDelta(Goto.PREVIOUS, false, deltas);
    }

    /**
     * Sets three-way mode and the file tags before the print operation runs.
     */
    protected void print(HeaderFooterPrintOp printOp) {
        printOp.setThreeWay(isThreeWay());
        printFileTagValues(printOp);
        printOp.run();
    }

    /** Set the actual values for <filename> and <path> tags as used in headers and footers. */
    public void printFileTagValues(HeaderFooterPrintOp printOp) {
        // For each role, the name tag gets the file name taken from the doc's URI and the path tag
        // gets the full URI.
        for (Role role : roles()) {
            String href = doc(role).uriInfo().uri();
            printOp.setTagValue(PageSetupDialog.NAME_TAGS.get(role), FileUtil.getFileName(href));
            printOp.setTagValue(PageSetupDialog.PATH_TAGS.get(role), href);
        }
    }

    /**
     * @return if the property was handled/consumed
     */
    protected boolean propertyChange(PropertyChangeEvent event) {
        IFilterBoss filterBoss = App.instance().filterBoss();
        String prop = event.getProperty();
        IPreferenceStore store = (event.getSource() instanceof IPreferenceStore) ? (IPreferenceStore) event.getSource() : null;
        boolean consumed = true;
        // A modified doc refreshes its read-only indicator, clears the doc-exception, IO-error and
        // storage-removed alerts, and calls showIntroHint with (false, true).
        if (prop.equals("MODIFIED")) {
            IDoc doc = (IDoc) event.getSource();
            updateIndicators(doc);
            Alerts alerts = controller().alerts();
            alerts.showDocException(false, null);
            alerts.showIntroHint(false, true);
            alerts.showIOError(false, null);
            alerts.showStorageRemoved(false, null);
        } else if (prop.equals("READ_ONLY")) {
            IDoc doc = (IDoc) event.getSource();
            updateIndicators(doc);
        } else if (prop.equals("NAME") || prop.equals("IMAGE")
                || prop.equals("URI_INFO")) {
            updateBrowseEntries();
        } else if (prop.equals("STORAGE")) {
            IDoc doc = (IDoc) event.getSource();
            StorageEvent storageEvent = (StorageEvent) event.getNewValue();
            storageChanged(doc, storageEvent);
        } else if (prop.equals("ADDITION") || prop.equals("CONFLICT")
                || prop.equals("CHANGE") || prop.equals("DELETION")) {
            updateColors();
        } else if (prop.equals(PrefKey.C_SYNC_V_SCROLL.toString())) {
            setSyncedVScroll(store.getBoolean(prop));
            // The flag is applied at once; redraw waits until the controls exist.
            if (cmpRoot != null) {
                redrawControls(true);
            }
        } else if (prop.equals(PrefKey.C_USE_COMMON_SCROLLBAR.toString())) {
            setUseCommonScrollBar(store.getBoolean(prop));
            if (cmpRoot != null) {
                redrawControls(true);
            }
        } else if (PrefKey.isPrintPrefKey(prop)) {
            PrintPreviewWindow previewWnd = App.instance().printBoss().previewWindow();
            if (previewWnd != null) {
                Shell shell = previewWnd.getShell();
                if ((shell != null) && !shell.isDisposed()) {
                    previewWnd.beginPreviewPrinting();
                }
            }
        } else if (prop.equals(IDiffSummaryProvider.DIFF_SUMMARY)) {
            fireDiffSummaryChanged();
        } else if (prop.equals(PrefKey.F_ALLOW_READONLY_EDIT.toString())) {
            getInput().allowReadOnlyEdit(store.getBoolean(prop));
        } else if (prop.equals(PrefKey.C_IGNORE_CHAR_CASE.toString())) {
            // update all filters that act on a session basis
            IFilters filters = filterBoss.getSessionFilters(model().getFiltersId());
            List list = filters.getAllAsList();
            Set set = new HashSet<>(list.size());
            set.addAll(list);
            ((Filters) filters).fireChanged(set);
        } else if (prop.equals(PrefKey.C_IGNORE_WHITESPACE.toString()) ||
                prop.equals(PrefKey.C_IGNORE_LINE_ENDINGS.toString())) {
            // Only the filter for the changed key is updated, with the new boolean value from the
            // store.
            IFilters filters = filterBoss.getSessionFilters(model().getFiltersId());
            Filters.updateFilter(filters, store, prop, store.getBoolean(prop));
        } else {
            consumed = false;
        }
        return consumed;
    }

    /**
     * Redraws the body vertical sashes, and only while vertical scrolling is synced.
     */
    public void redrawCenters() {
        if (syncVScroll) {
            for (Iterator<Sash> iter = vSashes.values().iterator(); iter.hasNext();) {
                Control control = iter.next();
                control.redraw();
            }
        }
    }

    public void redrawContentAreas() {
        for (Role role : roles()) {
            ContentArea area = contentArea(role);
            // Stops at the first disposed area, so the roles after it are not redrawn.
            if (area.isDisposed()) {
                return;
            }
            Point size = area.getSize();
            area.redraw(0, 0, size.x, size.y, true);
        }
    }

    /**
     * Updates the common bar (subclass-defined), then redraws centers and margins; the birds-eye
     * view is refreshed only when force is true.
     */
    public void redrawControls(boolean force) {
        long start = 0;
        updateCommonScrollBar();
        redrawCenters();
        redrawMargins();
        BirdsEye eye = birdsEye();
        if (force && (eye != null)) {
            eye.refresh();
        }
    }

    protected void redrawMargins() {
        for (Margin margin : margins.values()) {
            if (margin != null) {
                margin.redraw();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void refresh() {
        // Read-only indicators for all docs, then URI chooser entries, then the content and model
        // listener.
        updateIndicators(null);
        updateBrowseEntries();
        updateContent();
    }

    @Override
    public void removeDeltaListener(IDeltaListener listener) {
        // A null listener is rejected with an exception.
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.remove(listener);
    }

    /** NOP required by interface. */
    public void removeFocusListener(FocusListener arg0) {}

    @Override
    public void removePropertyListener(IPropertyChangeListener listener) {
        listeners.remove(listener);
    }

    public Set<Role> roles() {
        // The two-way or three-way role set, depending on the current input.
        return Relation.roles(isThreeWay());
    }

    public Composite rootComposite() {
        return cmpRoot;
    }

    public Scrollable scrollable(Role role) {
        ContentArea area = contentArea(role);
        return area.scrollable();
    }

    protected Color scrollableBackgroundColor() {
        // On macOS the list background is used, elsewhere the widget background; needs the root
        // composite.
        int oc = OS.OSX ? SWT.COLOR_LIST_BACKGROUND : SWT.COLOR_WIDGET_BACKGROUND;
        return rootComposite().getDisplay().getSystemColor(oc);
    }

    /**
     * Hook for one synced bar; the base only sets the selection, and subclasses may adjust the
     * value.
     */
    protected void scrollOther(Role whoScrolled, Role otherRole, ScrollBar otherSB,
            int otherValue) {
        otherSB.setSelection(otherValue);
    }

    /**
     * Maps the scrolled bar's position to each other role's bar by proportion; for example, a
     * maximum of 1000, a thumb of 200 and a selection of 400 give 400 / 800 = 0.5, and another bar
     * with maximum 600 and thumb 100 moves to round(500 × 0.5) = 250.
     */
    public void scrollOthers(Role whoScrolled, ScrollBar sbWhoScrolled, boolean isVertical) {
        if ((isVertical && !isSyncedVScrolling()) || (!isVertical && !isSyncedHScrolling())) {
            return;
        }
        float percentScrolled = 0;
        int maximum = sbWhoScrolled.getMaximum() - sbWhoScrolled.getThumb();
        // When the source bar cannot scroll (maximum minus thumb ≤ 0), the fraction stays 0 and
        // the other bars go to the top.
        if (maximum > 0) {
            int selected = sbWhoScrolled.getSelection();
            percentScrolled = (float) selected / (float) maximum;
        }
        for (Role role : roles()) {
            if (role == whoScrolled) {
                continue;
            }
            Scrollable otherScrollable = scrollable(role);
            ScrollBar otherSB = isVertical ? otherScrollable.getVerticalBar()
                    : otherScrollable.getHorizontalBar();
            int otherMaximum = otherSB.getMaximum() - otherSB.getThumb();
            int otherValue = Math.round((float) otherMaximum * percentScrolled);
            scrollOther(whoScrolled, role, otherSB, otherValue);
        }
    }

    public void setCancelableJob(final Job newJob) {
        Display display = UiUtil.display();
        // Off the UI thread, syncExec blocks the caller until the job is stored on the UI thread.
        if (Thread.currentThread().equals(display.getThread())) {
            setCancelableJobImpl(newJob);
        } else {
            display.syncExec(new Runnable() {
                @Override
                public void run() {
                    setCancelableJobImpl(newJob);
                }
            });
        }
    }

    private void setCancelableJobImpl(Job newJob) {
        Job oldJob = job;
        job = newJob;
        try {
            IThrobber partThrobber = getPartThrobber();
            if (partThrobber != null) {
                // The part's throbber shows busy while a job is set.
                partThrobber.setBusy(job != null);
            }
        } finally {
            // The property event is fired in finally, so listeners learn of the new job even when
            // the throbber call throws.
            firePropertyChange(CANCELABLE_JOB, oldJob, job);
        }
    }

    @Override
    public void setContentProvider(IContentProvider provider) {
        // The check runs only when assertions are enabled.
        assert provider instanceof IDiffViewContentProvider;
        super.setContentProvider(provider);
    }

    /** Set focus to the first content area. */
    public boolean setFocus() {
        // Returns false when the first role has no content area.
        Control firstPane = contentArea(Relation.firstRole(isThreeWay()));
        boolean ok = (firstPane != null) ? firstPane.setFocus() : false;
        return ok;
    }

    public boolean setFocus(Role role) {
        // Returns true at once when the role already has focus, including focus on its URI
        // chooser.
        if (getFocusRole() == role) {
            return true;
        } else {
            Control cArea = contentArea(role);
            boolean ok = (cArea != null) ? cArea.setFocus() : false;
            return ok;
        }
    }

    /**
     * Sets the input only if it differs from the current one.
     */
    @Override
    public void setInput(Object input) {
        // Compared by identity; setting the same object again does not reach inputChanged.
        if (input != getInput()) {
            super.setInput(input);
        }
    }

    public void setOrientation(int orientation) {
        // Compared with the effective orientation, so setting VERTICAL on a preview returns early.
        int oldOrientation = getOrientation();
        if (oldOrientation == orientation) {
            return;
        }
        this.orientation = orientation;
        if (cmpRoot != null) {
            updateControlLayout();
        }
        String prefKey = ClassUtil.getSimpleName(this.getClass()) + PrefKey.C_LAYOUT_ORIENTATION.toString();
        // Written through preferences(), which is the input's store, or the global store when
        // there is no input.
        preferences().setValue(prefKey, this.orientation);
        // Re-applying the current sync flag redraws and lays out again for the new orientation.
        setSyncedVScroll(syncVScroll);
        firePropertyChange(ORIENTATION, oldOrientation, this.orientation);
    }

    public void setSelection(ISelection selection, boolean reveal) {}

    public void setSite(IEditorSite editor) {
        this.editorSite = editor;
    }

    /**
     * Once the controls exist, a change also redraws the scroll-related parts and lays out the
     * root again.
     */
    protected void setSyncedVScroll(boolean synced) {
        syncVScroll = synced;
        if (cmpRoot != null) {
            doVerticalScroll(0, 0, 0, null);
            getControl().layout(true);
        }
    }

    public void setUseCommonScrollBar(boolean useCommonScrollBar) {
        // Re-applying the sync flag redraws and relays out for the new common-bar setting.
        this.useCommonSB = useCommonScrollBar;
        setSyncedVScroll(syncVScroll);
    }

    protected Recompare shouldRecompare(IPreferenceStore newPrefs, PrefKey key, boolean oldSettings) {
        // The base view never asks for a recompare.
        return Recompare.NONE;
    }

    public void showAlerts() {
        controller().showAlerts();
    }

    /**
     * Show read-only indicator for the specified role's doc.
     */
    private void showReadOnlyIndicator(Role role, boolean show) {
        // Snapshot docs get a snapshot tooltip and all others an empty one; the chooser is cast to
        // FileSystemUriChooser.
        UriChooser uriChooser = uriBoss.uriChooser(role);
        if (uriChooser != null) {
            IDoc doc = getInputs().get(role);
            String tip = "";
            if (doc.isSnapshot()) {
                tip = UIMsg.FileSystemUriChooser_ttSnapshot;
            }
            ((FileSystemUriChooser) uriChooser).showReadOnlyIndicator(show, tip);
        }
    }

    /** Shows alerts when a doc's storage is removed or changed, if enabled in the doc's preferences. */
    protected void storageChanged(IDoc doc, StorageEvent event) {
        IPreferenceStore prefs = doc.preferences();
        // In the type-4 branch, an alert is shown only if delete alerts are enabled in the doc's
        // preferences and the doc has a resource.
        if (event.type == 4) {
            if (prefs.getBoolean(PrefKey.F_ENABLE_DELETE_ALERTS.toString())) {
                IResource fileResource = doc.resource();
                if (fileResource != null) {
                    boolean namespaceRemoved = false;
                    Object[] causes = event.getCauses();
                    // With no causes, the event source itself must be the doc's resource;
                    // otherwise any cause equal to the resource is enough.
                    if (causes.length == 0) {
                        if (event.getSource().equals(fileResource)) {
                            namespaceRemoved = true;
                        }
                    } else {
                        for (int i = 0; i < causes.length; i++) {
                            if (causes[i].equals(fileResource)) {
                                namespaceRemoved = true;
                                break;
                            }
                        }
                    }
                    if (namespaceRemoved) {
                        controller().alerts().showStorageRemoved(true, doc);
                    }
                }
            }
        }
        // In the type-2 branch, an alert offering a refresh from storage is shown when change
        // alerts are enabled.
        if (event.type == 2) {
            if (prefs.getBoolean(PrefKey.F_ENABLE_CHANGE_ALERTS.toString())) {
                Alerts alerts = controller().alerts();
                alerts.showRefresh(doc.resource(), new RefreshFromStorageRunnable(doc, event, this));
            }
        }
    }

    protected void threeWayChanged(boolean isThreeWay) {
        // Content, layout and sync are updated only after the controls exist, while refresh runs
        // either way.
        if (cmpRoot != null) {
            updateContent();
            updateControlLayout();
            setSyncedVScroll(syncVScroll);
        }
        refresh();
        // Leaving three-way mode clears the REF chooser's URI info.
        if (isThreeWay == false && uriBoss != null) {
            uriBoss.clearUriInfo(Role.REF);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public int triadIndex() {
        // The base view always works on triad 0.
        return 0;
    }

    protected void updateBrowseEntries() {
        if (uriBoss != null) {
            uriBoss.update();
        }
    }

    protected void updateColors() {
        // Color changes force a full redraw, birds-eye view included.
        redrawControls(true);
    }

    abstract public void updateCommonScrollBar();

    protected void updateContent() {
        // Registers the view's model listener on the current diff model, clears the IO-error and
        // storage-removed alerts and connects the global actions.
        IDiffModel deltaModel = deltaModel();
        if (deltaModel != null) {
            deltaModel.addModelListener(deltaModelListener());
        }
        Alerts alerts = dCtlr.alerts();
        alerts.showIOError(false, null);
        alerts.showStorageRemoved(false, null);
        dCtlr.connectGlobalActions(true);
    }

    public void updateControlLayout() {
        ((DiffViewLayout) cmpRoot.getLayout()).initializeSplitRatios();
        getControl().layout(true);
    }

    /**
     * Updates the read-only indicators.
     * <b>doc</b> is not null: only show the indicator for that doc
     * <b>doc</b> is null: update the indicators of all the input's docs
     */
    private void updateIndicators(IDoc doc) {
        // With a doc, only that doc's indicator is updated; with null, all docs of triad 0 are
        // updated, and nothing happens without an input.
        if (doc != null) {
            showReadOnlyIndicator(doc.role(), !doc.canEverWrite());
        } else {
            if (getInput() != null) {
                for (IDoc someDoc : getInput().triad(0).values()) {
                    showReadOnlyIndicator(someDoc.role(), !someDoc.canEverWrite());
                }
            }
        }
    }

    public UriChooserBoss uriChooserBoss() {
        return uriBoss;
    }

    public Sash verticalSash(Relation relation) {
        return vSashes.get(relation);
    }

    public Map<Relation, Sash> verticalSashes() {
        return Collections.unmodifiableMap(vSashes);
    }

    protected Sash verticalSashTop(Relation relation) {
        return vSashTops.get(relation);
    }

    public Map<Relation, Sash> verticalSashTops() {
        return Collections.unmodifiableMap(vSashTops);
    }

    public ScrollBar verticalScrollBar() {
        // The common bar when it is visible, otherwise the first role's own vertical bar.
        ScrollBar vsb = isCommonScrollBarVisible() ? sbCommon : scrollable(
                Relation.firstRole(isThreeWay())).getVerticalBar();
        return vsb;
    }

    public ISourceViewer viewer(Role role) {
        return null;
    }

    /** Returns the view holder stored in this viewer's data, or null if there is none. */
    public IViewHolder viewHolder() {
        // Returns null when the data under this key is missing or is not a view holder.
        Object data = getData("VIEW_HOLDER_KEY");
        return (data instanceof IViewHolder) ? (IViewHolder) data : null;
    }
}
