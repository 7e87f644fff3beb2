/*
 * An abstract JFace ContentViewer that builds and runs the SWT screen for a comparison whose input
 * is an IDeltaDoc. The widgets are not built in the constructor. The first getControl() call
 * builds them: a root composite holding a dashboard (alert header, optional workflow and center
 * panels, and a footer of URI choosers), vertical and horizontal sashes, a common scrollable
 * carrying a shared vertical scroll bar and goto buttons, one content area and margin per role,
 * and a bird's-eye strip. setInput hands the content provider the old and new input, then
 * inputChanged moves the listeners and preference stores to the new doc, fires INPUT, and hands
 * over or disposes the replaced doc. A single listener, onProp, receives color, font, preference
 * and doc property events; propertyChange routes them by property name, and unconsumed session
 * preferences may start a new compare. The part's throbber is busy while a cancelable job is set,
 * remote text is loading, or a comparison prepare is open.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.Delta;
import com.garmedor.DeltaDoc;
import com.garmedor.DeltaDocAdapter;
import com.garmedor.DocType;
import com.garmedor.NotifyUtil;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.ScriptBoss;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDeltaView;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilterBoss;
import com.garmedor.interfaces.IFilters;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.SessionPrefStore;
import com.garmedor.internal.script.Comparison;
import com.garmedor.internal.ui.DeltaViewTraverseListener;
import com.garmedor.internal.ui.RefreshFromStorageRunnable;
import com.garmedor.internal.ui.WorkbenchPartAdapter;
import com.garmedor.internal.ui.printing.dialogs.PageSetupDialog;
import com.garmedor.resources.IResource;
import com.garmedor.script.HistoryEntry;
import com.garmedor.script.Role;
import com.garmedor.text.Filters;
import com.garmedor.ui.actions.GotoDeltaAction;
import com.garmedor.ui.printing.HeaderFooterPrintOp;
import com.garmedor.ui.printing.PrintPreviewWindow;
import com.garmedor.update.UpdateService;
import com.norvabex.ClassUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.eclipse.util.IPropertyChangeNotifier;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.io.FileUtil;
import com.norvabex.io.StorageEvent;
import com.norvabex.jface.util.IViewHolder;
import com.norvabex.ui.Direction;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.swt.IFocusNotifier;
import com.garmedor.interfaces.IVerticalScrollBarOwner;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.eclipse.osgi.util.NLS;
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

/**
 * Subclasses supply the content areas, the bird's-eye, the common scroll bar update and delta
 * navigation; everything else, including lifecycle, scrolling sync and alerts, is handled here.
 */
public abstract class DeltaView extends ContentViewer implements IDeltaView, IDeltaIterator, IDeltaNotifier,
        IElement, IFocusNotifier, IPropertyChangeNotifier, IVerticalScrollBarOwner {

    /**
     * Result of shouldRecompare; onProp calls compare() for both FULL and PARTIAL and does nothing
     * for NONE.
     */
    public enum Recompare {
        FULL, NONE, PARTIAL
    }

    /**
     * Fully qualified class name, so CANCELABLE_JOB cannot collide with property names used by
     * other classes.
     */
    private static final String _PREFIX = DeltaView.class.getName();

    /**
     * Property name fired by setCancelableJobImpl, with the previous and the new Job as old and
     * new values.
     */
    public static final String CANCELABLE_JOB = _PREFIX + ".cancelableJob";

    /**
     * Property name fired by fireInputChanged, with the old and the new DeltaDoc as values.
     */
    public static final String INPUT = "INPUT";

    public static final int LINE_WIDTH = 1;

    private static final Logger LOG = LoggerFactory.getLogger(DeltaView.class);

    /** When true, logs an INFO-level trace each time the input doc is replaced. */
    private static final boolean DEBUG_LIFECYCLE = Boolean.getBoolean("dw.debugComparisonLifecycle");

    /** When true, redrawControls prints its duration to
     * <code>System.out</code>. */
    private static final boolean MEASURE_PAINT = false;

    /**
     * Property name fired by setOrientation, with the old and the new SWT orientation constant as
     * values.
     */
    public static final String ORIENTATION = "ORIENTATION";

    /**
     * One ContentArea per role of Relation.roles(true), filled by createContentAreas and emptied
     * by disposeUI; lookups by a role that has no area return null.
     */
    private final Map<Role, ContentArea> areas = new EnumMap<Role, ContentArea>(Role.class);

    /**
     * Set by the subclass in createBirdsEye and may stay null; getControlPadding and
     * redrawControls check for null before using it.
     */
    protected BirdsEye birdsEye;

    /**
     * Created only when the doc type is not PREVIEW, so both goto buttons can be null; dispose and
     * getGotoButtonsSize check for this.
     */
    private GotoDiffButton btnNext;

    private GotoDiffButton btnPrev;

    /**
     * Created by createDashboard inside the root composite; it stays null until the controls are
     * built, so alertComposite and layoutDashboard need getControl() to have run first.
     */
    private Dashboard cmpDashboard;

    /**
     * Null until the first getControl() builds the controls; several methods test it to skip
     * layout and redraw work while no widgets exist yet.
     */
    private Composite cmpRoot;

    /**
     * Color source for this view's display; onProp listens to it for color changes, and dispose
     * removes that listener before disposing it.
     */
    private final DeltaColor dColor;

    /**
     * Built by createController() at the end of the constructor, so an override of
     * createController runs before any subclass field initializer and must not depend on them.
     */
    protected final DeltaActionController dCtlr;

    /**
     * Set to true at the end of dispose even when a cleanup step threw, so isDisposed reports the
     * view as gone in either case.
     */
    private boolean disposed = false;

    /**
     * Set through setSite; getPart falls back to it when no ancestor control carries the workbench
     * part as its data.
     */
    private IEditorSite editorSite;

    /**
     * Horizontal sashes, keyed by the Relation of the ContentArea pair they
     * border.
     */
    private final Map<Relation, Sash> hSashes = new EnumMap<Relation, Sash>(Relation.class);

    /**
     * Kept as Object to match the ContentViewer contract; getInput casts it to IDeltaDoc, and it
     * is replaced only through setInput.
     */
    private Object input = null;

    protected boolean inScrolling;

    /**
     * The current cancelable job, or null; while it is non-null, refreshPartThrobberBusy shows the
     * throbber as busy.
     */
    private Job job;

    /**
     * Nesting depth of open comparison prepares; the throbber is refreshed only when the depth
     * moves from 0 to 1 or from 1 to 0. Atomic, so begin and end may be called from different
     * threads.
     */
    private final AtomicInteger comparisonPrepareDepth = new AtomicInteger();

    /**
     * Holds both delta listeners and property listeners; the fire methods pass the whole set to
     * NotifyUtil. An Eclipse ListenerList ignores adding a listener that is already registered.
     */
    private final ListenerList listeners = new ListenerList();

    /**
     * One entry per role, but a value may be null because the base createMargin returns null;
     * every loop over it checks for null.
     */
    private Map<Role, Margin> margins = new EnumMap<Role, Margin>(Role.class);

    /**
     * Attached to the current input in inputChanged and detached from the old input there and in
     * dispose; it forwards three-way changes and refreshes the throbber when remote text loading
     * starts or stops.
     */
    private final IDeltaDocListener onDeltaDoc = new DeltaDocAdapter() {
        @Override
        public void threeWayChanged(boolean threeWay) {
            DeltaView.this.threeWayChanged(threeWay);
        }

        @Override
        public void remoteTextContentLoadingChanged() {
            DeltaView.this.refreshPartThrobberBusy();
        }
    };

    /**
     * A fresh listener is built on every input change; disposeDeltaModelListener detaches it from
     * the old doc's model before it is replaced.
     */
    private DeltaModelListener onDeltaModel;

    /**
     * Registered with the DeltaColor, the global preferences, the JFace font registry, the input
     * doc's preference store and the input doc's own properties, so one handler sees all of these.
     */
    private final IPropertyChangeListener onProp = new IPropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            // getControl() builds the controls when none exist yet, so the case this check drops
            // is an event arriving after the root composite was disposed.
            Control control = getControl();
            if (control == null || control.isDisposed()) {
                return;
            }

            // Every change is reported to the scripting layer first, including changes that this
            // view then ignores.
            App.instance().scriptBoss().fireEvent(
               ScriptBoss.Event.SETTING_CHANGED, event, getInput());

            // propertyChange returns true when it handled the property; only unhandled properties
            // can lead to a recompare.
            boolean consumed = DeltaView.this.propertyChange(event);

            String prop = event.getProperty();
            PrefKey prefKey = PrefKey.fromString(prop);

            // A recompare is considered only for an unconsumed preference whose key is a session
            // key and whose event came from a SessionPrefStore; the same key changed in the global
            // store is ignored here.
            boolean sessionAvailable = (!consumed && (prefKey != null) &&
               prefKey.isSession() && (event.getSource() instanceof SessionPrefStore));

            if (sessionAvailable) {
                IPreferenceStore prefs = preferences();
                // The session flag is always true here because sessionAvailable already required a
                // SessionPrefStore source.
                Recompare recompare = shouldRecompare(prefs, prefKey, true);
                if (recompare == Recompare.FULL) {

                    LOG.info("Full-Recompare-worthy session pref changed");
                    compare();
                } else if (recompare == Recompare.PARTIAL) {

                    LOG.info("Partial-Recompare-worthy session pref changed");
                    compare();
                }
            }
        }
    };

    /**
     * Added to every content area in createContentAreas and removed again in disposeUI.
     */
    protected TraverseListener onTraverse = new DeltaViewTraverseListener(this);

    /**
     * SWT.VERTICAL or SWT.HORIZONTAL, read from the preferences at construction; getOrientation
     * reports VERTICAL for PREVIEW docs whatever this holds.
     */
    protected int orientation;

    protected Composite parent;

    /**
     * The caller's style with SWT.NO_FOCUS added, so the root composite does not take focus
     * itself; its setFocus override passes focus to a content area instead.
     */
    private int rootStyle;

    /*
     * Common vertical scrollbar - declared here for convenience (but it is owned
     * by scrCommon)
     */
    protected ScrollBar sbCommon;

    private Scrollable scrCommon;

    /*
     * State holders
     */
    protected boolean syncVScroll;

    /**
     * Created in createDashboardFooter and set to null in disposeUI; hookControl and
     * threeWayChanged use it without a null check, so they need the dashboard to exist.
     */
    protected UriChooserBoss uriBoss;

    /**
     * Cached copy of the common-scrollbar preference; it only takes effect together with synced
     * vertical scrolling and vertical orientation, see isCommonScrollBarVisible.
     */
    private boolean useCommonSB;

    /**
     * Index of this view's delta model within the doc.
     */
    private final int viewIx;

    /**
     * Vertical sashes between the content areas, keyed by Relation.
     */
    private final Map<Relation, Sash> vSashes = new EnumMap<Relation, Sash>(Relation.class);

    /**
     * Vertical sashes in the dashboard footer, keyed by Relation; each one is
     * the buddy of the matching vertical sash.
     */
    private final Map<Relation, Sash> vSashTops = new EnumMap<Relation, Sash>(Relation.class);

    /**
     * Reads the orientation and scroll preferences and registers onProp, but builds no widgets;
     * those are built by the first getControl(). setSyncedVScroll and setUseCommonScrollBar only
     * store their flags here because cmpRoot is still null.
     */
    protected DeltaView(final Composite parent, int style, int viewIx) {
        this.parent = parent;
        this.rootStyle = style | SWT.NO_FOCUS;
        this.dColor = DeltaColor.forDevice(this.parent.getDisplay());
        dColor.addListener(onProp);
        this.viewIx = viewIx;

        // Runs first so that orientation is set before anything reads it.
        initializeControlLayout();

        // setInput throws IllegalStateException without a content provider, so it is installed
        // before any input can arrive; the override asserts it is an IDeltaViewContentProvider.
        this.setContentProvider(new DeltaViewContentProvider());

        final IPreferenceStore prefs = PrefUtil.getGlobalPrefs();

        // Read from the global store because no input doc, and so no doc store, exists yet.
        syncVScroll = prefs.getBoolean(PrefKey.C_SYNC_V_SCROLL.toString());
        setSyncedVScroll(syncVScroll);
        useCommonSB = prefs.getBoolean(PrefKey.C_USE_COMMON_SCROLLBAR.toString());
        setUseCommonScrollBar(useCommonSB);

        // Register this as a listener for preference changes
        prefs.addPropertyChangeListener(onProp);
        JFaceResources.getFontRegistry().addListener(onProp);

        // Created last, after the listeners are registered; see the dCtlr field for what an
        // override must avoid.
        dCtlr = createController();
    }

    /**
     * Null is rejected up front, so the shared ListenerList never holds a null entry.
     */
    public void addDeltaListener(IDeltaListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.add(listener);
    }

    /**
     * Only content areas that exist at call time get the listener; before the controls are built
     * the map is empty and nothing is registered.
     */
    public void addFocusListener(FocusListener listener) {
        // The content areas report the focus of the controls that take the keyboard.
        for (ContentArea area : areas.values()) {
            area.addFocusListener(listener);
        }
    }

    /**
     * Uses the same list as the delta listeners but, unlike addDeltaListener, does not reject
     * null.
     */
    @Override
    public void addPropertyListener(IPropertyChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * The dashboard header is the alert service's control; this needs the controls to be built,
     * because cmpDashboard is null before that.
     */
    public Composite alertComposite() {
        return cmpDashboard.getPanel(Dashboard.Panel.HEADER);
    }

    public BirdsEye birdsEye() {
        return birdsEye;
    }

    /**
     * The base view allows every copy or move between any two roles; subclasses can narrow this.
     */
    public boolean canCopyFrom(boolean move, Role src, Role dst) {
        return true;
    }

    /**
     * Gets the common Scrollable that hosts the common vertical scroll bar and
     * the goto buttons.
     *
     * @return The common Scrollable
     */
    public Scrollable commonScrollable() {
        return scrCommon;
    }

    /**
     * The base view reports no extra width for the common scrollable; subclasses can override
     * this.
     */
    public int commonScrollableWidth() {
        return 0;
    }

    public ScrollBar commonScrollBar() {
        return sbCommon;
    }

    /**
     * Used as the top margin of the common scrollable's layout; the base view adds no offset.
     */
    public int commonScrollBarVerticalOffset() {
        return 0;
    }

    /**
     * computeTrim on an empty client area gives the width taken by the V_SCROLL bar. When that
     * comes out as 0, a fixed width is used instead, chosen by platform: 15 on OSX, 16 elsewhere.
     * For example, a trim width of 17 returns 17.
     */
    public int commonScrollBarWidth() {
        Rectangle trim = sbCommon.getParent().computeTrim(0, 0, 0, 0);
        return (trim.width == 0) ? (OS.OSX ? 15 : 16) : trim.width;
    }

    /**
     * Does nothing while the input is still working; otherwise it asks the view boss to show the
     * same doc in this view again. Needs a non-null input.
     */
    public void compare() {
        if (getInput().isWorking()) {
            return;
        }
        App.instance().viewBoss().viewDoc(this, true, null, null, false, true);
    }

    /**
     * Uses the REF chooser's preferred height, so it needs the URI choosers from the dashboard
     * footer to exist.
     */
    public int computeUriChooserHeight() {
        return uriChooserBoss().uriChooser(Role.REF).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
    }

    /**
     * Marks the new model as having an open view.
     */
    public void connect(IMvcModel newModel, IMvcController newController) {
        IDeltaDoc newDModel = (IDeltaDoc) newModel;
        newDModel.setHasOpenView(true);
    }

    /**
     * Returns the ContentArea for the specified role.
     *
     * @param role
     *          The Role of the ContentArea desired
     *
     * @return The ContentArea object that corresponds to the provided role
     */
    public ContentArea contentArea(final Role role) {
        return areas.get(role);
    }

    /**
     * Returns the live map, not a copy, so callers see areas added or cleared later.
     */
    public Map<Role, ContentArea> contentAreas() {
        return areas;
    }

    public Composite control() {
        return getControl();
    }

    public DeltaActionController controller() {
        return dCtlr;
    }

    /**
     * Must build the bird's-eye control under parent; it may leave birdsEye null if the subclass
     * has none.
     */
    protected abstract void createBirdsEye(Composite parent);

    /**
     * Creates the common Scrollable that provides a common vertical scroll bar
     * for the ContentArea objects, with the goto buttons below it.
     *
     * @param parent
     *          The parent Composite
     *
     * @return The common Scrollable
     */
    private Scrollable createCommonScrollable(Composite parent) {
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        // A subclass can push the scroll bar down by overriding commonScrollBarVerticalOffset.
        layout.marginTop = commonScrollBarVerticalOffset();

        Composite scrollable = new Composite(parent, SWT.NONE);
        scrollable.setLayout(layout);
        // On OSX the background is set and forced onto all children, so the scroll bar host and
        // button bar match the list background.
        if (OS.OSX) {
            scrollable.setBackground(scrollableBackgroundColor());
            scrollable.setBackgroundMode(SWT.INHERIT_FORCE);
        }

        // the common scroll bar is the vertical bar of this composite
        Composite sbParent = new Composite(scrollable, SWT.V_SCROLL);
        sbParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        sbCommon = sbParent.getVerticalBar();
        // An increment of 1 makes each arrow click move by one unit of whatever the subclass puts
        // into the bar's range.
        sbCommon.setIncrement(1);
        sbCommon.setVisible(true);
        // When the user drags the common bar, all three positions are set to its selection and no
        // control is excluded; the base doVerticalScroll only redraws.
        sbCommon.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                assert sbCommon == e.widget;
                int pos = sbCommon.getSelection();
                doVerticalScroll(pos, pos, pos, null);
            }
        });

        layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginTop = 1;
        layout.marginBottom = 5;
        // GTK gets no left margin for the buttons; other platforms get 2 pixels.
        layout.marginLeft = (OS.GTK ? 0 : 2);

        GridData gridData = new GridData(SWT.FILL, SWT.END, true, false);
        Composite buttonBar = new Composite(scrollable, SWT.NONE);
        buttonBar.setLayout(layout);
        buttonBar.setLayoutData(gridData);

        createGotoButtons(buttonBar);
        // In PREVIEW mode no goto buttons are created, so the empty bar is excluded from the
        // GridLayout and takes no height.
        if (buttonBar.getChildren().length == 0) {
            gridData.exclude = true;
        }
        scrollable.layout();

        return scrollable;
    }

    /**
     * Creates the ContentArea for the given role.
     *
     * @param parent
     *          The parent Composite
     *
     * @param role
     *          The role of the new ContentArea
     *
     * @return The new ContentArea
     */
    protected abstract ContentArea createContentArea(Composite parent, final Role role);

    /**
     * Uses the three-way role set whatever the current input is, so a later switch to three-way
     * finds its areas already built; each area also gets the traverse listener.
     */
    protected void createContentAreas(Composite parent) {
        for (Role role : Relation.roles(true)) {
            ContentArea area = createContentArea(parent, role);
            area.addTraverseListener(onTraverse);
            areas.put(role, area);
        }
    }

    /**
     * The order matters. createRootComposite also builds the dashboard, whose footer the vertical
     * sash tops need, and whose URI chooser boss hookControl needs. The layout is set and its
     * split ratios initialized only after all children exist.
     */
    protected void createControl() {
        createRootComposite();
        createVerticalSashes(cmpRoot);
        createHorizontalSashes(cmpRoot);
        createControls(cmpRoot);

        DeltaViewLayout dvLayout = createLayout();
        cmpRoot.setLayout(dvLayout);

        dvLayout.initializeSplitRatios();

        hookControl(cmpRoot);
    }

    /**
     * Called from the constructor; an override must return a controller without depending on
     * subclass fields.
     */
    protected DeltaActionController createController() {
        return new DeltaActionController();
    }

    /**
     * Creates the DeltaView's controls. Part of the control creation lifecycle,
     * pulled out of createControl() to improve readability.
     *
     * @param parent
     *          The parent Composite
     */
    protected void createControls(Composite parent) {
        // The common scrollable is built first, then the content areas, margins and bird's-eye,
        // each as a direct child of the root composite for DeltaViewLayout to place.
        scrCommon = createCommonScrollable(parent);
        createContentAreas(parent);
        createMargins(parent);
        createBirdsEye(parent);
    }

    /**
     * Both branches produce a header, an optional center and a footer; the folder-comparison
     * branch adds a workflow panel before them.
     */
    protected void createDashboard() {
        cmpDashboard = new Dashboard(cmpRoot, SWT.NONE);

        cmpDashboard.setBackgroundMode(SWT.INHERIT_FORCE);
        GridLayout layout = new GridLayout();
        // No margins or spacing, so the dashboard panels sit flush against each other and the root
        // edges.
        layout.marginWidth = layout.marginHeight = layout.horizontalSpacing = layout.verticalSpacing = 0;
        cmpDashboard.setLayout(layout);
        GridData gridData = new GridData(SWT.BEGINNING, SWT.TOP, true, true);
        cmpDashboard.setLayoutData(gridData);

        // The workflow branch returns early so the header, center and footer are not added twice.
        if (usesFolderComparisonWorkflowLayout()) {
            populateFolderComparisonDashboardPanels();
            return;
        }

        cmpDashboard.setPanel(Dashboard.Panel.HEADER, createDashboardHeader());
        Composite cmpCenter = createDashboardCenter();
        if (cmpCenter != null) {
            cmpDashboard.setPanel(Dashboard.Panel.CENTER, cmpCenter);
        }
        cmpDashboard.setPanel(Dashboard.Panel.FOOTER, createDashboardFooter());
    }

    /**
     * Populates the dashboard with the workflow bar (if any), the header, the
     * center panel (if any) and the footer.
     */
    protected void populateFolderComparisonDashboardPanels() {
        // The workflow panel is added first; when createDashboardWorkflow returns null, the panel
        // is simply left unset.
        Composite workflow = createDashboardWorkflow();
        if (workflow != null) {
            cmpDashboard.setPanel(Dashboard.Panel.WORKFLOW, workflow);
        }
        cmpDashboard.setPanel(Dashboard.Panel.HEADER, createDashboardHeader());
        Composite cmpCenter = createDashboardCenter();
        if (cmpCenter != null) {
            cmpDashboard.setPanel(Dashboard.Panel.CENTER, cmpCenter);
        }
        cmpDashboard.setPanel(Dashboard.Panel.FOOTER, createDashboardFooter());
    }

    /**
     * Override to put a workflow bar into the dashboard.
     */
    protected boolean usesFolderComparisonWorkflowLayout() {
        return false;
    }

    /**
     * Creates the dashboard's workflow bar; returns null if there is none.
     */
    protected Composite createDashboardWorkflow() {
        return null;
    }

    protected Composite createDashboardCenter() {
        return null;
    }

    /**
     * The URI chooser boss is created here, so uriBoss exists only after the dashboard has been
     * built.
     */
    private Composite createDashboardFooter() {
        Composite cmpFooter = new Composite(cmpDashboard, SWT.NONE);
        uriBoss = new UriChooserBoss(this);
        uriBoss.createUriChoosers(cmpFooter);
        return cmpFooter;
    }

    /**
     * The alert service builds the header control under the dashboard; alertComposite later
     * returns this same panel.
     */
    private Composite createDashboardHeader() {
        IAlertService alertService = controller().alerts().service();
        return alertService.createControl(cmpDashboard, SWT.NONE);
    }

    /**
     * Creates the DeltaModel's listener.
     *
     * @return The DeltaModel's listener, for convenience
     */
    protected DeltaModelListener createDeltaModelListener() {
        return new DeltaModelListener(this);
    }

    /**
     * docType() reads the input; when controls are built before setInput it reports UNKNOWN with a
     * warning, which is not PREVIEW, so the buttons are created.
     */
    protected void createGotoButtons(Composite parent) {
        if (docType() != DocType.PREVIEW) {
            btnPrev = new GotoDiffButton(parent, Goto.PREVIOUS);
            btnNext = new GotoDiffButton(parent, Goto.NEXT);
        }
    }

    /**
     * Creates a new horizontal sash.
     *
     * @param parent
     *          The new Sash's parent Control, usually a Composite
     *
     * @param relation
     *          Specifies which ContentArea pair the Sash borders
     *
     * @param rightSide
     *          Flag passed on to the new Sash
     *
     * @return The new Sash, for convenience
     */
    protected Sash createHorizontalSash(Composite parent, Relation relation, boolean rightSide) {
        // Uses double buffering, Direction.VERTICAL and no buddy; the relation argument is not
        // used by the base version.
        Sash sash = null;
        sash = new Sash(parent, SWT.DOUBLE_BUFFERED, this, EnumSet.of(Direction.VERTICAL), rightSide, null);
        return sash;
    }

    /**
     * REF_ONE and ONE_REF get rightSide true and REF_TWO gets false; the map is keyed by relation
     * for horizontalSash lookups.
     */
    protected void createHorizontalSashes(Composite parent) {
        Relation relation = Relation.REF_ONE;
        hSashes.put(relation, createHorizontalSash(parent, relation, true));

        relation = Relation.ONE_REF;
        hSashes.put(relation, createHorizontalSash(parent, relation, true));

        relation = Relation.REF_TWO;
        hSashes.put(relation, createHorizontalSash(parent, relation, false));
    }

    /**
     * Part of the control creation, subclasses supply the concrete layout.
     *
     * @return The layout of the root composite
     */
    protected DeltaViewLayout createLayout() {
        return new DeltaViewLayout(this);
    }

    /**
     * The base view has no margins, so margins ends up mapping every role to null.
     */
    protected Margin createMargin(Composite parent, Role role) {
        return null;
    }

    /**
     * Creates the Margin objects associated with the DeltaView's three panes,
     * one per pane.
     *
     * @param parent
     *          The parent Composite
     */
    protected void createMargins(Composite parent) {
        for (Role role : Relation.roles(true)) {
            margins.put(role, createMargin(parent, role));
        }
    }

    /**
     * The anonymous subclass sends focus requests on the root to DeltaView.setFocus, which focuses
     * the first content area.
     */
    private void createRootComposite() {
        cmpRoot = new Composite(parent, rootStyle) {
            @Override
            public boolean setFocus() {
                return DeltaView.this.setFocus();
            }
        };

        cmpRoot.setBackground(DeltaColor.getListBackgroundSystemColor());
        // The dashboard is created here, as the root's first child, before any sash or content
        // area.
        createDashboard();
    }

    /**
     * Creates the URI chooser for the given role.
     *
     * @param parent
     *          The parent Composite
     *
     * @param role
     *          The role
     *
     * @return The URI chooser.
     */
    public UriChooser createUriChooser(Composite parent, Role role) {
        // The last-but-one flag is true only for PREVIEW docs; docType() needs the input for a
        // meaningful answer.
        return new FileUriChooser(parent, SWT.NONE, role,
            (docType() == DocType.PREVIEW), this);
    }

    /**
     * Creates a new vertical sash.
     *
     * @param parent
     *          The new Sash's parent Control, usually a Composite
     *
     * @param relation
     *          Specifies which ContentArea pair the Sash borders
     *
     * @param rightSide
     *          Flag passed on to the new Sash
     *
     * @return The new Sash, for convenience
     */
    protected Sash createVerticalSash(Composite parent, Relation relation,
        boolean rightSide) {
        Sash sash = null;
        sash = new Sash(parent, SWT.NO_BACKGROUND, this, EnumSet.of(Direction.HORIZONTAL), rightSide, null);
        return sash;
    }

    /**
     * Each vertical sash in the root gets a partner built in the dashboard footer, with the center
     * sash as its buddy, so that both move together. ONE_REF and REF_ONE are right-side and
     * REF_TWO is not.
     */
    protected void createVerticalSashes(Composite parent) {
        Sash center = createVerticalSash(parent, Relation.ONE_REF, true);
        vSashes.put(Relation.ONE_REF, center);
        // The footer must already exist; createControl guarantees this by building the dashboard
        // first.
        Composite cmpFooter = cmpDashboard.getPanel(Dashboard.Panel.FOOTER);
        vSashTops.put(Relation.ONE_REF, createVerticalSashTop(cmpFooter, true, center));

        center = createVerticalSash(parent, Relation.REF_TWO, false);
        vSashes.put(Relation.REF_TWO, center);
        vSashTops.put(Relation.REF_TWO, createVerticalSashTop(cmpFooter, false, center));

        center = createVerticalSash(parent, Relation.REF_ONE, true);
        vSashes.put(Relation.REF_ONE, center);
        vSashTops.put(Relation.REF_ONE, createVerticalSashTop(cmpFooter, true, center));
    }

    /**
     * Unlike the sashes in the root, this one is given a buddy, the matching sash below.
     */
    protected Sash createVerticalSashTop(Composite parent, boolean rightSide, Sash buddy) {
        return new Sash(parent, SWT.NONE, this, EnumSet.of(Direction.HORIZONTAL), rightSide, buddy);
    }

    public Dashboard dashboard() {
        return cmpDashboard;
    }

    public DeltaColor deltaColor() {
        return dColor;
    }

    /**
     * Picks this view's model out of the input by viewIx; it throws NullPointerException while no
     * input is set.
     */
    public IDeltaModel deltaModel() {
        return model().diffModel(viewIx);
    }

    public DeltaModelListener deltaModelListener() {
        return onDeltaModel;
    }

    public IDoc[] dirtyDocs() {
        // Uses triad 0 rather than triadIndex(); the map values are copied into a new array, so
        // callers may change the result freely.
        Collection<IDoc> dirtyDocs = getInput().dirtyDocs(0).values();
        return dirtyDocs.toArray(new IDoc[dirtyDocs.size()]);
    }

    /**
     * Hook called when the connection to the model is closed.
     */
    public void disconnect() {
    }

    /**
     * Listeners are detached from the input and from the shared color, font and global preference
     * sources before anything is disposed, so no late event reaches half-disposed widgets. The
     * input itself is disposed last. A Throwable from any step is logged by its message only and
     * skips the remaining steps.
     */
    @Override
    public void dispose() {
        // notify parties; perform cleanups
        try {
            IDeltaDoc input = getInput();
            disposeDeltaModelListener(input);

            if (input != null) {
                NotifyUtil.installPropertyListener(input, onProp, false);
                input.removeDiffDocListener(onDeltaDoc);
                input.preferences().removePropertyChangeListener(onProp);
            }
            dColor.removeListener(onProp);
            dColor.dispose();
            JFaceResources.getFontRegistry().removeListener(onProp);
            PrefUtil.getGlobalPrefs().removePropertyChangeListener(onProp);
            IMvcController dCtlr = controller();
            if (dCtlr != null) {
                dCtlr.dispose();
            }
            disposeUI();
            if (btnPrev != null) {
                btnPrev.dispose();
            }
            if (btnNext != null) {
                btnNext.dispose();
            }
            // input should be disposed last
            if (input != null) {
                input.dispose();
            }
        } catch (Throwable ex) {
            LOG.error(ex.getLocalizedMessage());
        }
        disposed = true;
        if (LOG.isInfoEnabled()) {
            LOG.info(NLS.bind("Disposing: {0}", toString()));
        }
    }

    /**
     * Does nothing unless both the listener and the doc exist; it detaches from the doc's model at
     * viewIx, removes the listener's input hooks, then disposes it. The field is not cleared here;
     * inputChanged replaces it right after.
     */
    private void disposeDeltaModelListener(IDeltaDoc dDoc) {
        if (onDeltaModel != null && dDoc != null) {
            IDeltaModel dModel = dDoc.diffModel(viewIx);
            if (dModel != null) {
                dModel.removeModelListener(onDeltaModel);
            }
            onDeltaModel.installInputListeners(false);
            onDeltaModel.dispose();
        }
    }

    /**
     * Disposes the DeltaView's UI elements. Part of the disposal process,
     * offloaded to improve readability.
     */
    protected void disposeUI() {
        // The chooser boss is set to null so that later calls such as updateBrowseEntries and
        // showReadOnlyIndicator skip it.
        if (uriBoss != null) {
            uriBoss.dispose();
            uriBoss = null;
        }
        for (Control center : vSashes.values()) {
            center.dispose();
        }
        vSashes.clear();
        for (Control center : vSashTops.values()) {
            center.dispose();
        }
        vSashTops.clear();

        // The areas are disposed inside this check, and the map is cleared whether or not the
        // check passed.
        if (onTraverse != null) {
            for (Control area : areas.values()) {
                area.removeTraverseListener(onTraverse);
                area.dispose();
            }
        }
        areas.clear();

        for (Control margin : margins.values()) {
            if (margin != null) {
                margin.dispose();
            }
        }
        margins.clear();

        // The dashboard goes last among the widgets; disposing it also disposes its child panels,
        // including the sash tops in the footer.
        if (cmpDashboard != null) {
            cmpDashboard.dispose();
        }
    }

    public IDoc doc(Role role) {
        // Looks the doc up in this view's triad; needs a non-null input.
        return getInput().doc(triadIndex(), role);
    }

    /**
     * Returns UNKNOWN, with a warning, while no input is set, so it is safe to call during control
     * creation.
     */
    public DocType docType() {
        IDeltaDoc input = getInput();
        DocType docType;
        if (input != null) {
            docType = input.docType(triadIndex());
        } else {
            LOG.warn("Cannot determine doc type because input not set");
            docType = DocType.UNKNOWN;
        }
        return docType;
    }

    /**
     * Called by subclasses when the horizontal scroll bar needs to be moved
     * programmatically
     *
     * @param role
     *          The role whose scroll bar is moved
     *
     * @param pos
     *          The new scroll bar selection
     */
    public void doHorizontalScroll(Role role, int pos) {
        // A scrollable built without H_SCROLL has no horizontal bar, and then nothing is moved.
        ScrollBar scrollBar = scrollable(role).getHorizontalBar();
        if (scrollBar != null) {
            scrollBar.setSelection(pos);
        }
    }

    /**
     * Redraws the margins, the centers (when scrolling is synchronized) and
     * the content areas after a vertical scroll.
     *
     * @param aPos
     *          Vertical scroll position of the first content area
     *
     * @param fPos
     *          Vertical scroll position of the second content area
     *
     * @param sPos
     *          Vertical scroll position of the third content area
     *
     * @param ctlExclude
     *          The Control that will not have its vertical scroll bar moved
     */
    protected void doVerticalScroll(int aPos, int fPos, int sPos, Control ctlExclude) {
        // The base version ignores the three positions and ctlExclude and only redraws; subclasses
        // that move scroll bars use them.
        redrawMargins();

        if (syncVScroll) {
            redrawCenters();
        }
        redrawContentAreas();
    }

    public void fireDeltasChanged() {
        // Passes the current listener snapshot, so listeners added or removed during dispatch do
        // not affect this round.
        NotifyUtil.fireDeltasChanged(listeners.getListeners());
    }

    public void fireDeltaSelectionChanged(boolean reveal) {
        NotifyUtil.fireDeltaSelectionChanged(listeners.getListeners(), reveal);
    }

    protected void fireDiffSummaryChanged() {
        // Null old and new values tell listeners only that the summary changed; they must ask for
        // the new summary themselves.
        firePropertyChange(IDeltaSummaryProvider.DIFF_SUMMARY, null, null);
    }

    protected void fireInputChanged(DeltaDoc oldValue, DeltaDoc newValue) {
        // The INPUT property fires first. The comparison is told only when the new doc's history
        // entry is a Comparison; a null new doc never reaches it.
        firePropertyChange(INPUT, oldValue, newValue);
        HistoryEntry entry = (newValue != null) ? newValue.getHistoryEntry() : null;
        Comparison comparison = (entry instanceof Comparison) ? (Comparison) entry : null;

        if (DEBUG_LIFECYCLE) {
            logDocReplacedTrace(comparison, oldValue, newValue);
        }

        if (comparison != null) {
            comparison.fireDocReplaced(oldValue, newValue);
        }
    }

    /**
     * All failures are caught and logged as warnings, so turning tracing on cannot break an input
     * change.
     */
    private static void logDocReplacedTrace(Comparison comparison, DeltaDoc oldValue, DeltaDoc newValue) {
        try {
            Object compId = (comparison != null) ? comparison.getId() : "none";
            Object curOpId = (comparison != null) ? comparison.currentOpId() : null;
            Object oldDocId = (oldValue != null) ? oldValue.getId() : "null";
            Object newDocId = (newValue != null) ? newValue.getId() : "null";
            LOG.info("[comparison-op] comp=" + compId
                + " docReplaced oldDoc=" + oldDocId
                + " newDoc=" + newDocId
                + " currentOpId=" + curOpId
                + " thread=" + Thread.currentThread().getName());
        } catch (Throwable t) {
            LOG.warn("docReplaced trace failed: " + t);
        }
    }

    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        // The shared list holds delta listeners as well; NotifyUtil is given all of them.
        NotifyUtil.firePropertyChange(listeners, this, property, oldValue, newValue);
    }

    public Job getCancelableJob() {
        return job;
    }

    /**
     * The first call builds the widgets, installs the controller's listeners, refreshes and lets
     * subclasses set up the dashboard; later calls just return the existing root, even a disposed
     * one.
     */
    public Composite getControl() {
        if (cmpRoot == null) {
            createControl();
            controller().installListeners();
            refresh();
            initializeDashboard();
        }
        return cmpRoot;
    }

    /**
     * Only the right side gets padding: the bird's-eye width when one exists, plus the common
     * scroll bar width when that bar is shown. With a bird's-eye and a visible bar whose trim is
     * 16, the right padding is BirdsEye.WIDTH + 16.
     */
    public Rectangle getControlPadding() {
        int paddingRight = (birdsEye() != null) ? BirdsEye.WIDTH : 0;
        if ((getOrientation() != (SWT.HORIZONTAL | SWT.VERTICAL)) && isCommonScrollBarVisible()) {
            paddingRight += commonScrollBarWidth();
        }
        return new Rectangle(0, 0, paddingRight, 0);
    }

    public Cursor getCursor(int swtCursorType) {
        return GarmeDorPlugin.getDefault()
           .getCursorRegistry()
           .getCursor(swtCursorType);
    }

    public IEditorSite getEditorSite() {
        return editorSite;
    }

    /**
     * For each active role, checks the content area first and then that role's URI chooser. When
     * nothing has focus, the first role is returned rather than null.
     */
    public Role getFocusRole() {
        for (Role role : roles()) {
            if (contentArea(role).isFocusControl()) {
                return role;
            }
            if (uriBoss != null) {
                UriChooser uriChooser = uriBoss.uriChooser(role);
                if (uriChooser != null) {
                    if (uriChooser.isFocusControl()) {
                        return role;
                    }
                } else {
                    LOG.warn("No URI chooser " + this);
                }
            }
        }
        return Relation.firstRole(isThreeWay());
    }

    public GotoDiffButton getGotoButton(Goto direction) {
        // Any direction other than NEXT, not just PREVIOUS, gets the previous button.
        return (direction == Goto.NEXT) ? btnNext : btnPrev;
    }

    /**
     * Measures btnPrev alone and doubles its height for the two stacked buttons: bounds of 20 by
     * 18 give (20, 36). Without buttons it returns (0, 0).
     */
    public Point getGotoButtonsSize() {
        if (btnPrev != null) {
            Rectangle bounds = btnPrev.getBounds();
            return new Point(bounds.width, 2 * bounds.height);
        }
        return new Point(0, 0);
    }

    public Image getImage() {
        return null;
    }

    public Image getImage(Role role, Object element) {
        return null;
    }

    public IDeltaDoc getInput() {
        return (IDeltaDoc) input;
    }

    public Map<Role,IDoc> getInputs() {
        // Returns the triad at triadIndex(), so a subclass that overrides triadIndex sees its own
        // docs here.
        return getInput().triad(triadIndex());
    }

    public Margin getMargin(Role role) {
        return margins.get(role);
    }

    public Map<Role, Margin> getMargins() {
        return margins;
    }

    public String getName() {
        // Uses triad 0 and needs a non-null input.
        return getInput().docType(0).toString();
    }

    public int getOrientation() {
        // preview is always laid out vertically
        boolean previewMode = (docType() == DocType.PREVIEW);
        return (previewMode) ? SWT.VERTICAL : orientation;
    }

    public IWorkbenchPart getPart() {
        // getControl() builds the controls if needed; the walk stops at a disposed control or the
        // top of the hierarchy.
        Control control = getControl();
        while (control != null && !control.isDisposed()) {
            Object data = control.getData();
            if (data instanceof IWorkbenchPart) {
                return (IWorkbenchPart) data;
            }
            control = control.getParent();
        }
        // The workbench replaces the data of the part's own composite, so a view on a later tab
        // finds its part through the site that its view holder set.
        return (editorSite != null) ? editorSite.getPart() : null;
    }

    /**
     * The throbber comes from the part's WorkbenchPartAdapter; with no part or no adapter, null is
     * returned and callers skip the update.
     */
    private IThrobber getPartThrobber() {
        IWorkbenchPart part = getPart();
        IThrobber throbber = null;
        if (part != null) {
            WorkbenchPartAdapter partAdapter = part.getAdapter(WorkbenchPartAdapter.class);
            if (partAdapter != null) {
                throbber = partAdapter.getThrobber();
            }
        }
        return throbber;
    }

    /**
     * Picks the bar with the largest range that can still scroll, meaning its range exceeds its
     * thumb. Ranges 100 and 200 with thumbs 100 and 50 pick the second. In vertical orientation
     * only the first role's bar is checked. Returns null when no bar can scroll.
     */
    protected ScrollBar getReferenceScrollBar() {
        ScrollBar scrollBar = null;
        int maxDelta = 0;
        boolean vertical = isOrientation(SWT.VERTICAL);
        boolean threeWay = isThreeWay();
        for (Role role : roles()) {
            Role scrollRole = vertical ? Relation.firstRole(threeWay) : role;
            Scrollable scrollable = scrollable(scrollRole);
            ScrollBar vScrollBar = scrollable.getVerticalBar();
            if (vScrollBar != null) {
                int delta = vScrollBar.getMaximum() - vScrollBar.getMinimum();
                // A maximum below the minimum is treated as an empty range, so such a bar never
                // wins.
                if (delta < 0){
                    delta = 0;
                }
                if (maxDelta < delta && ((delta - vScrollBar.getThumb()) > 0)) {
                    maxDelta = delta;
                    scrollBar = vScrollBar;
                }
            }
            if (vertical) {
                break;
            }
        }
        return scrollBar;
    }

    public int getSashWidth() {
        return 50;
    }

    public ISelection getSelection() {
        return null;
    }

    public IWorkbenchPartSite getSite() {
        IWorkbenchPart part = getPart();
        if (part instanceof IViewPart) {
            return ((IViewPart) part).getViewSite();
        } else if (part instanceof IEditorPart) {
            return ((IEditorPart) part).getEditorSite();
        }
        return null;
    }

    public IStatusLineManager getStatusLineManager() {
        IActionBars actionBars = controller().getActionBars();
        return (actionBars != null) ? actionBars.getStatusLineManager() : null;
    }

    public TraverseListener getTraverseListener() {
        return onTraverse;
    }

    public boolean getUseCommonScrollBar() {
        return useCommonSB;
    }

    /**
     * Handles control disposals. Subclasses can override.
     *
     * @param event
     *          The disposal event
     */
    protected void handleDispose(DisposeEvent event) {
    }

    // =========================================================================
    // IDeltaIterator Methods
    // =========================================================================

    public boolean hasNextDelta(Set<Delta> deltas) {
        // checkOnly true asks only whether a next delta exists, without moving to it.
        return nextDelta(Goto.NEXT, true, deltas);
    }

    public boolean hasPreviousDelta(Set<Delta> deltas) {
        return nextDelta(Goto.PREVIOUS, true, deltas);
    }

    protected void hookControl(Control control) {
        // Needs uriBoss, which exists only once the dashboard footer has been built; createControl
        // calls this last for that reason.
        uriBoss.installListeners(true);
        super.hookControl(control);
        // let tab traversal to the next control proceed
        control.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event e) {
                if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
                    e.doit = true;
                }
            }
        });
    }

    /**
     * Gets a horizontal Sash
     *
     * @param relation
     *          Specifies the content area pair the Sash borders
     *
     * @return The requested Sash
     */
    public Sash horizontalSash(Relation relation) {
        return hSashes.get(relation);
    }

    public Map<Relation, Sash> horizontalSashes() {
        // Read-only view over the live map; the sashes stay owned by this class.
        return Collections.unmodifiableMap(hSashes);
    }

    private void initializeControlLayout() {
        IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        // The key starts with the concrete class's simple name, so each subclass keeps its own
        // orientation; the default is SWT.VERTICAL.
        String prefKey = ClassUtil.getSimpleName(this.getClass()) + PrefKey.C_LAYOUT_ORIENTATION.toString();
        prefs.setDefault(prefKey, SWT.VERTICAL);
        orientation = prefs.getInt(prefKey);
    }

    /**
     * Runs once, after the first refresh in getControl; subclasses can fill in dashboard contents
     * here.
     */
    protected void initializeDashboard() {
    }

    protected void inputChanged(Object newObj, Object oldObj) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("inputChanged()     new: "
               + ((newObj != null) ? newObj.hashCode() : "")
               + "     old: " + ((oldObj != null) ? oldObj.hashCode() : ""));
        }

        // Both connects run on every call, even when the input did not change, so the controller
        // and the doc's open-view flag are always refreshed.
        DeltaActionController dCtlr = controller();
        dCtlr.connect((IMvcModel) newObj, this);
        connect((IMvcModel) newObj, dCtlr);

        // Equal old and new inputs skip all listener rewiring and the INPUT event.
        if (oldObj != newObj) {
            DeltaDoc oldDoc = (DeltaDoc) oldObj;

            IPreferenceStore oldPrefs = null;

            if (oldObj != null) {
                // switching input; tear down the old input's doc listeners
                NotifyUtil.installPropertyListener(oldDoc, onProp, false);
                oldDoc.removeDiffDocListener(onDeltaDoc);
                disposeDeltaModelListener(oldDoc);
                oldPrefs = oldDoc.preferences();
            }
            // The new model listener is created before the old one's replacement is used; refresh
            // below attaches it to the new doc's model.
            onDeltaModel = createDeltaModelListener();
            DeltaDoc newDoc = (DeltaDoc) newObj;
            IPreferenceStore newPrefs = null;
            // Once the input differs, newObj must be a non-null DeltaDoc, because the calls below
            // use it directly.
            NotifyUtil.installPropertyListener(newDoc, onProp, true);
            newDoc.addDiffDocListener(onDeltaDoc);
            if (onDeltaModel != null) {
                onDeltaModel.installInputListeners(true);
            }

            newPrefs = newDoc.preferences();
            // onProp moves between stores only when the store object actually differs, so two docs
            // that share one store keep a single registration.
            if (oldPrefs != newPrefs) {
                prefsChanged(oldPrefs, newPrefs);
            }

            dCtlr.alerts().showIntroHint(false, false);
            // Refreshes only once controls exist; otherwise the first getControl() refreshes
            // anyway.
            if (cmpRoot != null) {
                refresh();
            }

            // Fired after the listeners are wired, so handlers that query the view see the new doc
            // fully attached.
            fireInputChanged(oldDoc, newDoc);

            if (oldDoc != null) {
                // hand the replaced doc over, noting whether another view still shows it
                boolean shownElsewhere = (App.instance().viewBoss().viewsOnDoc(oldDoc.getId())
                    .stream().anyMatch(view -> (view != this) && (view.getInput() == oldDoc)));
                ReplacedComparison.handOver(oldDoc, newDoc, shownElsewhere);
                if (!shownElsewhere) {
                    oldDoc.dispose();
                }
            }
        }
    }

    public boolean isAlertServiceReady() {
        // The alert service counts as ready once the dashboard header exists; this needs the
        // dashboard to be built.
        if (alertComposite() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns a boolean value indicating whether the common scroll bar is
     * currently visible.
     *
     * @return <code>true</code> if the common scroll bar is visible,
     *         <code>false</code> otherwise
     */
    public boolean isCommonScrollBarVisible() {
        // All three must hold. For example, synced scrolling on and the common bar enabled, but
        // horizontal orientation, gives false, and each area keeps its own bar.
        if (syncVScroll && getUseCommonScrollBar()
            && (getOrientation() == SWT.VERTICAL)) {
            return true;
        }
        return false;
    }

    /**
     * Helper method that determines whether the given preference affects the
     * display only.
     *
     * @return <code>true</code> if the given preference is display-only,
     *         <code>false</code> otherwise.
     */
    protected boolean isDisplayOnlyPref(PrefKey prefKey) {
        // Lists the preference keys that change only presentation; every key not listed returns
        // false.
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
        case T_HILIGHT_CURRENT_LINE:
        case T_SHOW_LINE_NUMBERS:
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

    public boolean isOrientation(int orientation) {
        // Compares with getOrientation(), so a PREVIEW doc matches SWT.VERTICAL whatever the
        // stored orientation is.
        if (getOrientation() == orientation) {
            return true;
        }
        return false;
    }

    public boolean isSelectionEmpty() {
        // The base getSelection returns null, so the base view always reports an empty selection.
        ISelection selection = getSelection();
        return selection == null ? true : selection.isEmpty();
    }

    public boolean isStructView() {
        return false;
    }

    protected boolean isSyncedHScrolling() {
        // Read from the preference store on every call, unlike vertical sync, which is cached in
        // syncVScroll.
        return preferences().getBoolean(PrefKey.C_SYNC_H_SCROLL.toString());
    }

    /**
     * Scroll sync method predicate used by contentAreaScrolled and scrollers
     *
     * @return <code>false</code> if the ContentAreas are not operating in a
     *         synchronized scrolling vertical scrolling mode
     */
    public boolean isSyncedVScrolling() {
        return syncVScroll;
    }

    public boolean isThreeWay() {
        // Reports two-way while no input is set.
        final IDeltaDoc input = getInput();
        if ((input != null) && input.isThreeWay()) {
            return true;
        }
        return false;
    }

    public void layoutDashboard() {
        cmpDashboard.layout();
    }

    public IDeltaDoc model() {
        return getInput();
    }

    protected boolean nextDelta(Goto goTo, boolean checkOnly, Set<Delta> deltas) {
        // The base view has no deltas to move through; checkOnly true means report only, false
        // means also move.
        return false;
    }

    public void nextDelta(Set<Delta> deltas) {
        nextDelta(Goto.NEXT, false, deltas);
    }

    protected void onMouseWheel(Event event) {
        assert (SWT.MouseWheel == event.type);
        // Only a wheel turn with MOD1 held or pressed (Ctrl, or Command on macOS) navigates
        // deltas; adding MOD2 (Shift) changes which deltas GotoDeltaAction selects.
        if (event.doit && (KeyUtil.hasKey(event, SWT.MOD1)
              || KeyUtil.hasMask(event, SWT.MOD1))) {
            int mod = SWT.MOD1;
            if (KeyUtil.hasKey(event, SWT.MOD2)
                    || KeyUtil.hasMask(event, SWT.MOD2)) {
                mod |= SWT.MOD2;
            }
            Set<Delta> delta = GotoDeltaAction.getDeltas(mod);
            // A count of zero or less goes to the next delta and a positive count goes back, so a
            // count of -3 moves forward. doit is then cleared so that the wheel does not also
            // scroll the text.
            if (0 >= event.count) {
                nextDelta(delta);
            } else {
                previousDelta(delta);
            }
            event.doit = false;
        }
    }

    public IPreferenceStore preferences() {
        IDeltaDoc doc = getInput();
        // Without an input the global store is used; a doc that returns a null store is logged and
        // asserted, but null is still returned.
        if (doc == null) {
            return PrefUtil.getGlobalPrefs();
        }
        IPreferenceStore prefs = doc.preferences();
        if (prefs == null) {
            LOG.warn("doc.preferences() returned null");
            assert false : "doc.preferences() returned null";
        }
        return prefs;
    }

    /**
     * Moves onProp from the old store to the new one; either may be null, as on the first input.
     */
    private void prefsChanged(IPreferenceStore oldPrefs, IPreferenceStore newPrefs) {
        if (oldPrefs != null) {
            oldPrefs.removePropertyChangeListener(onProp);
        }
        if (newPrefs != null) {
            newPrefs.addPropertyChangeListener(onProp);
        }
    }

    public void previousDelta(Set<Delta> deltas) {
        nextDelta(Goto.PREVIOUS, false, deltas);
    }

    protected void print(HeaderFooterPrintOp printOp) {
        // The three-way flag and the file tags must be set before run(), which lays out the page.
        printOp.setThreeWay(isThreeWay());
        printFileTagValues(printOp);
        printOp.run();
    }

    public void printFileTagValues(HeaderFooterPrintOp printOp) {
        for (Role role : roles()) {
            // Each active role's URI fills two tags: the file name under the role's name tag and
            // the full path under its path tag.
            String path = doc(role).uriInfo().uri();
            printOp.setTagValue(PageSetupDialog.NAME_TAGS.get(role), FileUtil.getFileName(path));
            printOp.setTagValue(PageSetupDialog.PATH_TAGS.get(role), path);
        }
    }

    /**
     * Routes by property name and returns true when handled. prefs is null when the source is not
     * a preference store, so the preference branches depend on such a source.
     */
    protected boolean propertyChange(PropertyChangeEvent event) {
        IFilterBoss filterBoss = App.instance().filterBoss();
        String prop = event.getProperty();
        IPreferenceStore prefs = (event.getSource() instanceof IPreferenceStore)
           ? (IPreferenceStore) event.getSource() : null; // May be null
        boolean consumed = true;
        if (prop.equals("MODIFIED")) {
            // MODIFIED events come from a doc; an edit refreshes that doc's read-only marker and
            // hides the alerts listed below.
            IDoc input = (IDoc)event.getSource();
            updateIndicators(input);
            // an edit invalidates the alerts shown for the previous state
            Alerts alerts = controller().alerts();
            alerts.showDocException(false, null);
            alerts.showIntroHint(false, true);
            alerts.showIOError(false, null);
            alerts.showStorageRemoved(false, null);
        } else if (prop.equals("READ_ONLY")) {
            updateIndicators((IDoc) event.getSource());
        } else if (prop.equals("NAME") || prop.equals("IMAGE")
               || prop.equals("URI_INFO")) {
            updateBrowseEntries();
        } else if (prop.equals("STORAGE")) {
            storageChanged((IDoc) event.getSource(), (StorageEvent) event.getNewValue());
        } else if (prop.equals("ADDITION") || prop.equals("CONFLICT")
                || prop.equals("CHANGE") || prop.equals("DELETION")) {
            updateColors();
        } else if (prop.equals(PrefKey.C_SYNC_V_SCROLL.toString())) {
            setSyncedVScroll(prefs.getBoolean(prop));
            if (cmpRoot != null) {
                redrawControls(true);
            }
        } else if (prop.equals(PrefKey.C_USE_COMMON_SCROLLBAR.toString())) {
            setUseCommonScrollBar(prefs.getBoolean(prop));
            if (cmpRoot != null) {
                redrawControls(true);
            }
        } else if (PrefKey.isPrintPrefKey(prop)) {
            PrintPreviewWindow preview = App.instance().printBoss().previewWindow();
            if (preview != null) {
                Shell shell = preview.getShell();
                if (shell != null && !shell.isDisposed()) {
                    // Print preferences restart the preview printing only while the preview
                    // window's shell is open.
                    preview.beginPreviewPrinting();
                }
            }
        } else if (prop.equals(IDeltaSummaryProvider.DIFF_SUMMARY)) {
            fireDiffSummaryChanged();
        } else if (prop.equals(PrefKey.F_ALLOW_READONLY_EDIT.toString())) {
            getInput().allowReadOnlyEdit(prefs.getBoolean(prop));
        } else if (prop.equals(PrefKey.C_IGNORE_CHAR_CASE.toString())) {
            // Changing case sensitivity marks every session filter as changed, not just one, so
            // all of them are applied again.
            IFilters filters = filterBoss.getSessionFilters(model().getFiltersId());
            List<IFilter> all = filters.getAllAsList();
            Set<IFilter> changed = new HashSet<IFilter>(all.size());
            changed.addAll(all);
            ((Filters)filters).fireChanged(changed);
        } else if (prop.equals(PrefKey.C_IGNORE_WHITESPACE.toString()) ||
                   prop.equals(PrefKey.C_IGNORE_LINE_ENDINGS.toString())) {
            // Whitespace and line-ending preferences update one matching filter in place.
            IFilters filters = filterBoss.getSessionFilters(model().getFiltersId());
            Filters.updateFilter(filters, prefs, prop, prefs.getBoolean(prop));
        } else {
            // Unhandled properties return false, so onProp may treat a session preference as a
            // recompare trigger.
            consumed = false;
        }
        return consumed;
    }

    /**
     * Vertical sashes between areas are repainted only while vertical scrolling is synced;
     * otherwise nothing is done.
     */
    public void redrawCenters() {
        if (syncVScroll) {
            for (Control center : vSashes.values()) {
                center.redraw();
            }
            return;
        }
    }

    public void redrawContentAreas() {
        // Stops at the first disposed area instead of skipping it. Each area is redrawn over its
        // whole size with all set to true, so child controls repaint too.
        for (Role role : roles()) {
            ContentArea area = contentArea(role);
            if (area.isDisposed()) {
                return;
            }
            Point size = area.getSize();
            area.redraw(0, 0, size.x, size.y, true);
        }
    }

    /**
     * Helper method that updates the common scroll bar, redraws the center &
     * margin panels & optionally refreshes the BirdsEye (the latter only if
     * refreshBirdsEye is true)
     *
     * @param refreshBirdsEye
     *          A boolean value, true if the BirdsEye's contents should be
     *          regenerated
     */
    public void redrawControls(boolean refreshBirdsEye) {
        // Order: the common scroll bar is updated first, then centers and margins repaint, then
        // the bird's-eye is regenerated if asked; the timing code runs only when MEASURE_PAINT is
        // set.
        long timeStart = 0L;
        if (DeltaView.MEASURE_PAINT) {
            timeStart = System.currentTimeMillis();
        }
        updateCommonScrollBar();
        redrawCenters();
        redrawMargins();

        BirdsEye birdsEye = birdsEye();
        if ((refreshBirdsEye) && (birdsEye != null)) {
            birdsEye.refresh();
        }
        if (DeltaView.MEASURE_PAINT) {
            System.out.println("DeltaView.redrawControls took "
               + (System.currentTimeMillis() - timeStart) + " millis");
        }
    }

    protected void redrawMargins() {
        for (Margin margin : margins.values()) {
            // createMargin may return null, as in dispose.
            if (margin != null) margin.redraw();
        }
    }

    @Override
    public void refresh() {
        updateIndicators(null);
        updateBrowseEntries();
        updateContent();
    }

    public void removeDeltaListener(IDeltaListener listener) {
        // Null is rejected just as in addDeltaListener.
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.remove(listener);
    }

    public void removeFocusListener(FocusListener listener) {
        // Areas already disposed are skipped, so this is harmless during teardown.
        for (ContentArea area : areas.values()) {
            if (!area.isDisposed()) {
                area.removeFocusListener(listener);
            }
        }
    }

    public void removePropertyListener(IPropertyChangeListener listener) {
        listeners.remove(listener);
    }

    public Set<Role> roles() {
        // Depends on the input: the two-way role set without an input or for a two-way doc.
        return Relation.roles(isThreeWay());
    }

    public Composite rootComposite() {
        return cmpRoot;
    }

    public Scrollable scrollable(Role role) {
        // Throws NullPointerException for a role that has no content area.
        return contentArea(role).scrollable();
    }

    protected Color scrollableBackgroundColor() {
        // OSX uses the list background and other platforms the widget background; it reads the
        // display from the root composite, so the controls must exist.
        int color = OS.OSX ? SWT.COLOR_LIST_BACKGROUND : SWT.COLOR_WIDGET_BACKGROUND;
        return rootComposite().getDisplay().getSystemColor(color);
    }

    /**
     * Scrolls another content area's scroll bar to selection
     *
     * @param srcRole
     *          Role the user is currently scrolling
     *
     * @param dstRole
     *          The role of the ContentArea to be scrolled
     *
     * @param dstSB
     *          That content area's scroll bar
     *
     * @param selection
     *          The value to which the dstSB is to be set
     */
    protected void scrollOther(Role srcRole, Role dstRole, ScrollBar dstSB,
        int selection) {
        // The base view just sets the selection; subclasses can override this to map positions
        // differently per role.
        dstSB.setSelection(selection);
    }

    /**
     * Scrolls the other scroll bars in response to the user scrolling the active
     * one
     *
     * @param srcRole
     *          Role the user is currently scrolling
     *
     * @param srcSB
     *          Active scroll bar that the user is manipulating
     *
     * @param vertical
     *          Flag that indicates if the scroll bars are vertical or
     *          horizontal
     */
    public void scrollOthers(Role srcRole, ScrollBar srcSB, boolean vertical) {
        // Keeps the same relative position in every other bar. Source max 200, thumb 50 and
        // selection 75 give average 0.5; a target with max 500 and thumb 100 gets round(400 * 0.5)
        // = 200. When the source cannot scroll, average stays 0 and the others go to the top.
        if ((vertical && !isSyncedVScrolling()) || (!vertical && !isSyncedHScrolling())) {
            return;
        }
        float average = 0f;
        int max = srcSB.getMaximum() - srcSB.getThumb();
        if (0 < max) {
            average = ((float) srcSB.getSelection()) / max;
        }
        for (Role dstRole : roles()) {
            if (dstRole == srcRole) {
                continue;
            }
            Scrollable scrollable = scrollable(dstRole);
            ScrollBar dstSB = vertical ? scrollable.getVerticalBar()
               : scrollable.getHorizontalBar();
            int selection = Math.round((dstSB.getMaximum() - dstSB.getThumb()) * average);
            scrollOther(srcRole, dstRole, dstSB, selection);
        }
    }

    /**
     * Sets the DeltaView's Job object. While a Job is set, the part's
     * Throbber shows as busy.
     *
     * @param job
     *          The new Job - may be null
     */
    public void setCancelableJob(Job job) {
        // Runs at once on the UI thread; from any other thread the update is queued to UiExecutor,
        // so the job field changes later.
        Display display = UiUtil.display();
        if (Thread.currentThread().equals(display.getThread())) {
            setCancelableJobImpl(job);
        } else {
            UiExecutor.instance().execute(new Runnable() {
                public void run() {
                    setCancelableJobImpl(job);
                }
            });
        }
    }

    private void setCancelableJobImpl(Job job) {
        Job oldJob = this.job;
        this.job = job;
        // The CANCELABLE_JOB event fires even if refreshing the throbber throws.
        try {
            refreshPartThrobberBusy();
        } finally {
            firePropertyChange(CANCELABLE_JOB, oldJob, this.job);
        }
    }

    public void beginComparisonPrepare() {
        // Calls must be paired with endComparisonPrepare. Two begins give depth 2 but refresh only
        // on the first; the first end leaves depth 1 with no refresh, and the second end reaches 0
        // and clears the busy state.
        if (comparisonPrepareDepth.incrementAndGet() == 1) {
            refreshPartThrobberBusy();
        }
    }

    public void endComparisonPrepare() {
        if (comparisonPrepareDepth.decrementAndGet() == 0) {
            refreshPartThrobberBusy();
        }
    }

    /**
     * Decrements the prepare counter without touching the UI.
     */
    void endComparisonPrepareWithoutUi() {
        // The throbber keeps its current state until the next refreshPartThrobberBusy; use this
        // where the UI must not be touched.
        comparisonPrepareDepth.decrementAndGet();
    }

    private void refreshPartThrobberBusy() {
        IThrobber throbber = getPartThrobber();
        if (throbber == null) {
            return;
        }
        IDeltaDoc dDoc = getInput();
        // Remote loading is checked only on a concrete DeltaDoc; any other IDeltaDoc counts as not
        // loading.
        boolean remote = (dDoc instanceof DeltaDoc)
            && ((DeltaDoc) dDoc).hasRemoteTextContentLoading();
        boolean preparing = comparisonPrepareDepth.get() > 0;
        throbber.setBusy((job != null) || remote || preparing);
    }

    @Override
    public void setContentProvider(IContentProvider contentProvider) {
        // setInput hands this provider every input change, so it must accept the
        // IDeltaViewContentProvider contract.
        assert (contentProvider instanceof IDeltaViewContentProvider);
        super.setContentProvider(contentProvider);
    }

    public boolean setFocus() {
        // Focus goes to the first role's area; a disposed area logs a warning and returns false.
        Control contentArea = contentArea(Relation.firstRole(isThreeWay()));
        if (contentArea != null) {
            if (contentArea.isDisposed()) {
                LOG.warn("Content area already disposed " + this);
            } else {
                return contentArea.setFocus();
            }
        }
        return false;
    }

    /**
     * @param role the role
     * @return true if the request succeeded
     */
    public boolean setFocus(Role role) {
        // Does nothing when the role already has focus, including when getFocusRole fell back to
        // that role because nothing else had focus.
        if (getFocusRole() == role) {
            return true;
        }
        Control contentArea = contentArea(role);
        if (contentArea != null) {
            return contentArea.setFocus();
        }
        return false;
    }

    public void setInput(Object input) {
        // Identity comparison, so setting the same input again is ignored.
        if (input == getInput()) {
            return;
        }
        IContentProvider contentProvider = getContentProvider();
        if (contentProvider == null) {
            throw new IllegalStateException("ContentViewer must have a content provider when input is set.");
        }

        Object oldInput = getInput();
        // The provider sees the change as (old, new) before the field changes, while inputChanged
        // afterwards takes (new, old) in the reverse order.
        contentProvider.inputChanged(this, oldInput, input);
        this.input = input;
        inputChanged(this.input, oldInput);
    }

    public void setOrientation(int orientation) {
        // The comparison uses getOrientation(), so asking a PREVIEW view for VERTICAL returns
        // early without storing anything.
        int oldOrientation = getOrientation();
        if (oldOrientation == orientation) {
            return;
        }
        this.orientation = orientation;
        if (cmpRoot != null) {
            updateControlLayout();
        }

        // Written to preferences(), which is the input doc's store when an input is set and the
        // global store otherwise; initializeControlLayout reads only the global store.
        IPreferenceStore prefs = preferences();
        prefs.setValue(ClassUtil.getSimpleName(this.getClass()) +
            PrefKey.C_LAYOUT_ORIENTATION.toString(), this.orientation);
        // Re-applying the current sync setting forces a vertical redraw and relayout in the new
        // orientation.
        setSyncedVScroll(syncVScroll);
        firePropertyChange(ORIENTATION, oldOrientation, this.orientation);
    }

    public void setSelection(ISelection selection, boolean reveal) {
    }

    public void setSite(IEditorSite site) {
        editorSite = site;
    }

    protected void setSyncedVScroll(boolean syncedVScroll) {
        // Before the controls exist this only stores the flag; afterwards it also redraws and
        // relayouts, because the common bar may appear or disappear.
        syncVScroll = syncedVScroll;
        if (cmpRoot != null) {
            doVerticalScroll(0, 0, 0, null);
            getControl().layout(true);
        }
    }

    public void setUseCommonScrollBar(boolean useCommonSB) {
        this.useCommonSB = useCommonSB;
        // Calls setSyncedVScroll with the unchanged sync flag so the layout runs again with the
        // new common-bar choice.
        setSyncedVScroll(syncVScroll);
    }

    /**
     * Decides whether a preference change requires a recompare.
     *
     * @param prefs the preference store
     * @param prefKey the changed preference
     * @param session true if the change came from a session preference store
     * @return {@link Recompare#FULL FULL}, {@link Recompare#PARTIAL PARTIAL}
     *         or {@link Recompare#NONE NONE}; NONE by default
     */
    protected Recompare shouldRecompare(IPreferenceStore prefs, PrefKey prefKey, boolean session) {
        return Recompare.NONE;
    }

    /**
     * Shows any Alert strip-related information in the Alert Panel &
     * presents the promo if eligible
     */
    public void showAlerts() {
        // The controller's alerts are shown first; the strip is then marked ready before the promo
        // check.
        DeltaActionController dCtlr = controller();
        dCtlr.showAlerts();
        dCtlr.alerts().onAlertStripReady();
        dCtlr.alerts().tryPresentPromoIfEligible();

        // Pending update and strip messages are flushed only now that the alert strip exists to
        // show them.
        UpdateService.get().flushPendingUpdateIfAny();

        V3StripService.get().flushToDashboards();

        Display display = Display.getDefault();
        if ((null != display) && !display.isDisposed()) {
            // The promo check runs again after the current event is processed, and only if the
            // view was not disposed in the meantime.
            display.asyncExec(() -> {
                if (!isDisposed()) {
                    dCtlr.alerts().tryPresentPromoIfEligible();
                }
            });
        }
    }

    private void showReadOnlyIndicator(Role role, boolean readOnly) {
        // Nothing happens until the URI choosers exist.
        if (uriBoss == null)
            return;

        UriChooser chooser = uriBoss.uriChooser(role);
        if (chooser != null) {
            // Uses getInputs(), so the doc comes from this view's triad; snapshots get an
            // explanatory tooltip and other docs get an empty one.
            IDoc doc = getInputs().get(role);
            String toolTipText = "";
            if (doc.isSnapshot()) {
                toolTipText = UIMsg.FileSystemUriChooser_ttSnapshot;
            }
            ((FileSystemUriChooser) chooser)
               .showReadOnlyIndicator(readOnly, toolTipText);
        }
    }

    /**
     * Called when a doc's storage changes. Shows the appropriate alert.
     *
     * @param doc
     *          The doc that has changed
     *
     * @param event
     *          A StorageEvent object that qualifies the nature of the change
     */
    protected void storageChanged(IDoc doc, StorageEvent event) {
        // The two type checks are separate ifs, and each one is gated by its own alert preference.
        IPreferenceStore prefs = doc.preferences();
        // type 4: storage removed
        if ((event.type == 4)
                && prefs.getBoolean(PrefKey.F_ENABLE_DELETE_ALERTS.toString())) {
            IResource resource = doc.resource();
            if (resource != null) {
                Object[] causes = event.getCauses();
                boolean showMsg = false;
                // With causes, the alert shows when any cause equals the doc's resource; with
                // none, the event's own source must equal it. A storage event about some other
                // resource shows nothing.
                if (causes.length != 0) {
                    for (int causeIx = 0; causeIx < causes.length; causeIx++) {
                        if (causes[causeIx].equals(resource)) {
                            showMsg = true;
                            break;
                        }
                    }
                } else {
                    showMsg = event.getSource().equals(resource);
                }
                if (showMsg) {
                    controller().alerts().showStorageRemoved(true, doc);
                }
            }
        }
        // type 2: storage changed
        if ((event.type == 2)
                && prefs.getBoolean(PrefKey.F_ENABLE_CHANGE_ALERTS.toString())) {

            // The refresh alert carries a runnable that reloads this doc from storage for this
            // view when the user accepts it.
            controller().alerts().showRefresh(doc.resource(),
                    new RefreshFromStorageRunnable(doc, event, this));
        }
    }

    protected void threeWayChanged(boolean threeWay) {
        // Content, layout and scroll sync are rebuilt only once controls exist; refresh then runs
        // either way.
        if (cmpRoot != null) {
            updateContent();
            updateControlLayout();
            setSyncedVScroll(syncVScroll);
        }
        refresh();
        // Leaving three-way clears the REF chooser, which needs uriBoss to exist.
        if (!threeWay) {
            uriBoss.clearUriInfo(Role.REF);
        }
    }

    public String toString() {
        // Used in log messages such as the disposal log and the focus warnings.
        return getClass().getSimpleName();
    }

    /**
     * Not all DeltaViews store just one triad, if a multiple comparison scheme
     * is implemented then override this method.
     *
     * @return triad number, defaults to zero
     */
    public int triadIndex() {
        return 0;
    }

    protected void updateBrowseEntries() {
        // Nothing happens until the dashboard footer has created the chooser boss.
        if (uriBoss != null) {
            uriBoss.update();
        }
    }

    /**
     * Updates the colors of the DeltaView's controls in response to color
     * changes.
     */
    protected void updateColors() {
        // Skipped when the root is missing or disposed, but the chooser and control redraw still
        // run.
        Composite root = rootComposite();
        if ((root != null) && !root.isDisposed()) {
            root.setBackground(DeltaColor.getListBackgroundSystemColor());
        }
        updateBrowseEntries();
        redrawControls(true);
    }

    /**
     * Subclasses set the common bar's range and selection; redrawControls calls this before every
     * redraw.
     */
    public abstract void updateCommonScrollBar();

    protected void updateContent() {
        // Attaches the current model listener to this view's model, if any, then hides IO-error
        // and storage-removed alerts and connects the global actions.
        IDeltaModel dModel = deltaModel();
        if (dModel != null) {
            dModel.addModelListener(deltaModelListener());
        }
        dCtlr.alerts().showIOError(false, null);
        dCtlr.alerts().showStorageRemoved(false, null);
        dCtlr.connectGlobalActions(true);
    }

    public void updateControlLayout() {
        ((DeltaViewLayout) cmpRoot.getLayout()).initializeSplitRatios();
        getControl().layout(true);
    }

    /**
     * Check if the file is read-only or not and displays the correct indicator
     * near the file name. If a particular {@link IDoc document}
     * is not provided, indicators for all documents of the triad
     * will be displayed
     *
     * @param srcDoc
     *          document representation
     */
    private void updateIndicators(IDoc srcDoc) {
        // A given doc updates only its own role; null updates every doc of triad 0, and without an
        // input nothing is updated.
        if (srcDoc != null) {
            showReadOnlyIndicator(srcDoc.role(), !srcDoc.canEverWrite());
        } else if (getInput() != null) {
            Collection<IDoc> docs = getInput().triad(0).values();
            Iterator<IDoc> docsIt = docs.iterator();
            while (docsIt.hasNext()) {
                IDoc doc = docsIt.next();
                showReadOnlyIndicator(doc.role(), !doc.canEverWrite());
            }
        }
    }

    public UriChooserBoss uriChooserBoss() {
        return uriBoss;
    }

    /**
     * Gets a vertical Sash
     *
     * @param relation
     *          Specifies the content area pair the Sash borders
     *
     * @return The requested Sash
     */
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
        // The shared bar is used only while visible; otherwise the first role's own vertical bar,
        // which may be null, is returned.
        return isCommonScrollBarVisible() ? sbCommon
           : scrollable(Relation.firstRole(isThreeWay())).getVerticalBar();
    }

    public ISourceViewer viewer(Role role) {
        // The base view exposes no source viewer for any role.
        return null;
    }

    public IViewHolder viewHolder() {
        // Reads the viewer's keyed data; any value that is not an IViewHolder gives null.
        Object data = getData("VIEW_HOLDER_KEY");
        return (data instanceof IViewHolder) ? (IViewHolder) data : null;
    }

}
