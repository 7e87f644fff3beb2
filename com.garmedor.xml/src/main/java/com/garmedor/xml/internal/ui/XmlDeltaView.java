package com.garmedor.xml.internal.ui;

import com.garmedor.App;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.ColumnBoss;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaView;
import com.norvabex.jface.util.IActiveViewListener;
import com.norvabex.jface.util.IViewHolder;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * A set of panes that show the delta for a XML document.<br>
 *
 */
public class XmlDeltaView extends StructDeltaView {

    private static final Logger LOG = LoggerFactory.getLogger(XmlDeltaView.class);

    /** The element index of the view in the editor's view holder. */
    public static final int XML_VIEW_INDEX = 1;

    private IViewHolder viewHolder;

    /** Used to expand all diff items when the view is activated the first time */
    private boolean expand = true;

    /** Listener for active view changes of the view holder */
    private IActiveViewListener onView;


    /**
     * Creates the XmlDeltaView.
     *
     * @param parent The parent composite
     * @param index The index of the view
     */
    public XmlDeltaView(Composite parent, int index) {
        super(parent, index);

        if (LOG.isInfoEnabled()) {
            LOG.info("C-tor: " + XmlDeltaView.class.getSimpleName());
        }

        // listen to view switches of the hosting compare editor
        installListeners(true);
    }


    @Override
    public boolean canCopyFrom(boolean move, Role srcRole, Role dstRole) {
        return false;
    }


    @Override
    public XmlColumnBoss columnBoss(Role role) {

        // Each role gets one column boss, made on first request and reused afterwards.
        ColumnBoss colBoss = colBosses.get(role);
        if (colBoss == null) {

            colBoss = new XmlColumnBoss(this);
            colBoss.setExpandColumnTitle(StructMsg.XmlView_expandColumnTitle);
            // The XML view hides the diffs column.
            colBoss.setShowDiffsColumn(false);

            colBosses.put(role, colBoss);
        }

        return (XmlColumnBoss)colBoss;
    }

    /**
     * Compare input documents if not already busy
     */
    public void compare() {

        // No new comparison starts while the input is still working.
        if (!getInput().isWorking()) {

            // view the document of the first view of the view holder
            DeltaView view = (DeltaView) viewHolder.view(0, false);
            App.instance().viewBoss().viewDoc(view, true, null, null, false, true);
        }
    }

    /**
     * Create a content area for the given role.
     *
     * @param parent The parent composite
     * @param role The side that the content area will show
     * @return The content area object
     */
    @Override
    protected XmlContentArea createContentArea(org.eclipse.swt.widgets.Composite parent, Role role) {
        return new XmlContentArea(parent, SWT.NONE, this, role);
    }


    /**
     * Create a context specific action controller for this view
     *
     * @return The action controller
     */
    @Override
    protected DeltaActionController createController() {
        return new XmlDeltaController();
    }


    @Override
    public void dispose() {

        // super.dispose runs in the finally block even if removing the listener throws.
        try {

            if (viewHolder != null) {
                // stop listening to view changes
                viewHolder.removeActiveViewListener(onView);
                // Clearing both fields makes a second dispose skip the removal.
                viewHolder = null;
                onView = null;
            }

        } finally {

            super.dispose();
        }
    }


    /**
     * @return The status message shown when the comparison is done
     */
    @Override
    public String getDoneMessage() {
        return StructMsg.StructDiffModelListener_doneXml;
    }


    @Override
    public Image getImage() {
        return ImageCache.getImage(ImageConst.XML_STRUCTURE());
    }


    @Override
    public int getOrientation() {
        return orientation;
    }


    /**
     * Register the view listeners
     *
     * @param install Whether to register; nothing happens otherwise
     */
    private void installListeners(boolean install) {

        if (!install) {
            return;
        }

        // only listen when the active part is a compare editor
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IWorkbenchPart part = page.getActivePart();

        if (!(part instanceof CompareEditor)) {
            return;
        }

        viewHolder = ((CompareEditor)part).viewHolder();

        // Only the new index is used; the old index is ignored.
        onView = (multiView, oldIndex, newIndex) -> onActiveViewChanged(multiView, newIndex);
        viewHolder.addActiveViewListener(onView);
    }


    /**
     * Expand the diffs if this the first time the view is activated
     */
    private void onActiveViewChanged(IViewHolder multiView, int index) {

        // The status line shows the summary of the tab in front: this view's goes with its tab.
        controller().updateComparisonSummary();

        IDeltaModel dModel = deltaModel();
        if (dModel != null) {

            // Diffs expand only when the XML view becomes active, and only once. If the model is
            // still null, expand stays true so a later switch can try again.
            boolean enable = index == XML_VIEW_INDEX;

            if (enable && expand) {

                // expand the diffs nodes
                DeltaActionController ctrl = controller();
                // Throws NullPointerException if the controller does not register this action id.
                ctrl.getAction("com.garmedor.structure.expandDiffs").run();

                expand = false;
            }
        }
    }


    @Override
    public int triadIndex() {
        return XML_VIEW_INDEX;
    }
}
