/*
 * Shows a structural XML diff inside a compare editor that holds several views. On construction it
 * registers a listener with the editor's view holder. The first time the holder activates the view
 * at XML_VIEW_INDEX while a delta model exists, it runs the expand-differences action once.
 * Disposal removes the listener. Copying between roles is always refused, and column managers are
 * created lazily, one per role.
 */
package com.garmedor.xml.internal.ui;

import com.garmedor.App;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.StructDiffView;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.DiffController;
import com.garmedor.ui.DiffView;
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

public class XmlDiffView extends StructDiffView {

    private static final Logger LOG = 
            LoggerFactory.getLogger(XmlDiffView.class);
    
    /**
     * Compared with the holder's active index and also returned as this view's triad index.
     */
    public static final int XML_VIEW_INDEX = 1;

    /**
     * True until differences have been expanded on the first activation, so later activations
     * leave the user's expansion alone.
     */
    private boolean expand = true;

    /**
     * Both stay null unless the active part at construction was a compare editor; dispose relies
     * on this to skip removal.
     */
    private IActiveViewListener onView;
    private IViewHolder viewHolder;
    
    public XmlDiffView(Composite parent, int index) {
        super(parent, index);
        if(LOG.isInfoEnabled()) {
            LOG.info("C-tor: "+XmlDiffView.class.getSimpleName());
        }
        installListeners(true);
    }

    @Override
    public boolean canCopyFrom(boolean move, Role src, Role dst) {
        return false;
    }

    @Override
    public XmlColumnBoss columnBoss(Role role) {
        // Cached per role in the base class map, so repeated calls for one role return the same
        // manager.
        XmlColumnBoss colBoss = (XmlColumnBoss) colBosses.get(role);
        if (colBoss == null) {
            colBoss = new XmlColumnBoss(this);
            // Title and the hidden diffs column are set only on creation, so they are not
            // reapplied on cache hits.
            colBoss.setExpandColumnTitle(StructMsg.XmlView_expandColumnTitle);
            colBoss.setShowDiffsColumn(false);
            colBosses.put(role, colBoss);
        }
        return colBoss;
    }

    @Override
    public void compare() {
        // Skips while the input is still working. Otherwise it re-shows the view at position 0 of
        // the holder rather than comparing here. This needs a view holder, so it assumes
        // construction found a compare editor.
        if (!getInput().isWorking()) {
            DiffView textView = 
                (DiffView) viewHolder.view(0, false);
            App.instance().viewBoss().viewDoc(
                    textView, true, null, null, false, true);
        }
    }

    @Override
    protected XmlContentArea createContentArea(Composite parent, Role role) {
        return new XmlContentArea(parent, SWT.NONE, this, role);
    }

    @Override
    protected DiffController createController() {
        return new XmlDiffController();
    }

    @Override
    public void dispose() {
        // The finally block makes sure the base class disposes even if removing the listener
        // throws.
        try {
            if (viewHolder != null) {
                viewHolder.removeActiveViewListener(onView);
                viewHolder = null;
                onView = null;
            }
        } finally {
            super.dispose();
        }
    }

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

    private void installListeners(boolean install) {
        // The constructor always passes true, so this early return is never taken there.
        if (!install) {
            return;
        }
        // The view holder comes from whichever part is active when the view is created, so this
        // view must be built while its compare editor is the active part.
        IWorkbenchPage wbPage = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage();
        IWorkbenchPart activeEditor = wbPage.getActivePart();
        if (activeEditor instanceof CompareEditor) {
            viewHolder = ((CompareEditor) activeEditor).viewHolder();
            onView = new IActiveViewListener() {
                @Override
                public void activeViewerChanged(IViewHolder view, int oldIx,
                        int newIx) {
                    onActiveViewChanged(view, newIx);
                }
            };
            viewHolder.addActiveViewListener(onView);
        }
    }

    /**
     * Does nothing until a delta model exists, so an activation before a comparison finishes does
     * not use up the one-time expansion.
     */
    private void onActiveViewChanged(IViewHolder view, int index) {
        IDiffModel dModel = deltaModel();
        if (dModel == null) {
            return;
        }
        boolean enable = (index == XML_VIEW_INDEX);
        // Expand the differences the first time the XML view becomes active.
        if (enable && expand) {
            // Runs the controller's action by its id. For example, a change from index 0 to 1
            // expands differences, and a later 0 to 1 change does not, because expand is now
            // false.
            controller().getAction("com.garmedor.structure.expandDiffs").run();
            expand = false;
        }
    }

    @Override
    public int triadIndex() {
        return XML_VIEW_INDEX;
    }
}
