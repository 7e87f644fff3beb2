package com.garmedor.structure.ui;

import com.garmedor.App;
import com.garmedor.Delta;
import com.garmedor.DeltaModelEvent;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.AbstractResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaModelListener;
import com.garmedor.ui.DeltaView;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.io.FileType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A set of panes that show the delta of a structure (folder) comparison as one tree per role.
 */
public class StructDeltaView extends DeltaView implements com.garmedor.ui.printing.IPrintable {

    /** One column boss per role, made on first request. */
    protected final Map<Role, ColumnBoss> colBosses = new EnumMap<Role, ColumnBoss>(Role.class);

    public StructDeltaView(Composite parent, int viewIx) {
        super(parent, SWT.NONE, viewIx);
    }

    public ColumnBoss columnBoss(Role role) {
        ColumnBoss colBoss = colBosses.get(role);
        if (colBoss == null) {
            colBoss = new ColumnBoss(this, AbstractResource.umPROPS);
            colBosses.put(role, colBoss);
        }
        return colBoss;
    }

    @Override
    public StructContentArea contentArea(Role role) {
        return (StructContentArea) super.contentArea(role);
    }

    @Override
    protected void createBirdsEye(Composite parent) {
        // structure views have no birds-eye bar
    }

    @Override
    protected ContentArea createContentArea(Composite parent, Role role) {
        return new StructContentArea(parent, SWT.NONE, this, role);
    }

    @Override
    protected DeltaActionController createController() {
        return new StructDeltaController();
    }

    /**
     * The trees are filled again when a copy, move, delete or sync changes the model's nodes; the
     * folders are compared again when the comparison's filters change (Folder Filters page).
     */
    @Override
    protected DeltaModelListener createDeltaModelListener() {
        return new DeltaModelListener(this) {
            private final com.garmedor.interfaces.IFiltersListener onFilters = changed -> compare();
            private com.garmedor.interfaces.IFilters filters;

            @Override
            public void installInputListeners(boolean install) {
                if (install && getInput() != null) {
                    filters = getInput().filters();
                    filters.addFilterListener(onFilters);
                } else if (!install && filters != null) {
                    filters.removeFilterListener(onFilters);
                }
            }

            @Override
            protected boolean uiHandleEvent(DeltaModelEvent event) {
                if (event.getType() == DeltaModelEvent.Type.CHILDREN_CHANGED) {
                    refresh();
                }
                return super.uiHandleEvent(event);
            }
        };
    }

    /** @return The status message shown when the comparison is done. */
    public String getDoneMessage() {
        return StructMsg.StructDiffModelListener_done;
    }

    @Override
    public boolean hasDeltas(Set<Delta> deltas) {
        IStructDeltaModel sdModel = structModel();
        if (sdModel == null) {
            return false;
        }
        // As in gotoDelta: an empty set takes any delta, else a node must match one of the kinds.
        for (IDiffNode node : sdModel.getAllDeltas()) {
            boolean matches = deltas.isEmpty();
            for (Delta kind : deltas) {
                matches |= ((Delta) node).isOverallKind(kind);
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }

    /** Selects the next or previous differing file, expanding the folders above it. */
    @Override
    protected boolean nextDelta(Goto goTo, boolean checkOnly, Set<Delta> deltas) {
        IStructDeltaModel sdModel = structModel();
        if (sdModel == null || checkOnly) {
            return hasDeltas(deltas);
        }
        IDiffNode old = sdModel.getOldSelected();
        if (!sdModel.gotoDelta(goTo, false, deltas)) {
            return false;
        }
        for (IDiffNode up = sdModel.getOldSelected().getParent(); up != null; up = up.getParent()) {
            up.setExpanded(true);
        }
        if (old != null && old != sdModel.getOldSelected()) {
            old.setSelected(false);
        }
        refresh();
        return true;
    }

    @Override
    public boolean isStructView() {
        return true;
    }

    /** The trees are sorted again when the folders-first setting changes. */
    @Override
    protected boolean propertyChange(org.eclipse.jface.util.PropertyChangeEvent event) {
        IStructDeltaModel sdModel = structModel();
        if (sdModel != null && event.getProperty().equals(com.garmedor.PrefKey.D_LIST_FOLDERS_FIRST.toString())) {
            sdModel.setSorter(sdModel.getSorter());
            refresh();
            return true;
        }
        return super.propertyChange(event);
    }

    /** A comparison's own setting of how files are compared (Folder Comparisons page) compares it again. */
    @Override
    protected Recompare shouldRecompare(org.eclipse.jface.preference.IPreferenceStore prefs, com.garmedor.PrefKey prefKey, boolean session) {
        return prefKey.name().startsWith("D_COMP_") ? Recompare.FULL : Recompare.NONE;
    }

    /**
     * Opens the selected pair of files as a text comparison.
     */
    public void openSelected() {
        IStructDeltaModel sdModel = structModel();
        List<IDiffNode> selected = sdModel != null ? sdModel.getSelected() : List.of();
        if (selected.size() != 1 || selected.get(0).isStructure()) {
            return;
        }
        IDiffNode node = selected.get(0);
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        for (Role role : Relation.roles(isThreeWay())) {
            if (node.getElement(role) != null && !(node.getElement(role) instanceof IResource)) {
                return; // an XML node is no file to open
            }
            IResource res = (IResource) node.getElement(role);
            uriInfos.put(role, res != null ? new UriInfo(res.getUri(), FileType.FILE)
                : new UriInfo("", FileType.FILE));
        }
        IDeltaDoc textDoc = App.instance().docBoss().createLinkedDoc(getInput(), uriInfos);
        App.instance().viewBoss().viewDoc(textDoc, false);
    }

    /** Prints the rows of the trees, each side's columns and each row's colour. */
    @Override
    public void print(com.garmedor.ui.printing.IPrinter printer, org.eclipse.core.runtime.IProgressMonitor pm) {
        print(new com.garmedor.ui.printing.StructDeltaViewPrintOp(this, printer, pm));
    }

    /**
     * Fills the trees of all roles from the model.
     */
    @Override
    public void refresh() {
        super.refresh();
        IStructDeltaModel sdModel = structModel();
        for (Role role : Relation.roles(true)) {
            StructContentArea area = contentArea(role);
            if (area != null && !area.isDisposed()) {
                area.populate(sdModel);
            }
        }
    }

    /** @return The model of this view, or null while there is none. */
    public IStructDeltaModel structModel() {
        IDeltaModel dModel = getInput() != null ? deltaModel() : null;
        return dModel instanceof IStructDeltaModel ? (IStructDeltaModel) dModel : null;
    }

    @Override
    public void updateCommonScrollBar() {
        // each tree scrolls with its own bar
    }

    /** The trees of the other roles take the expansion that the source tree set on the nodes. */
    void syncExpansion(StructContentArea source) {
        for (ContentArea area : contentAreas().values()) {
            if (area != source && !area.isDisposed()) {
                ((StructContentArea) area).syncFromNodes();
            }
        }
    }

    /** The trees of the other roles take the selection that the source tree set on the nodes. */
    void syncSelection(StructContentArea source) {
        syncExpansion(source);
        controller().updateActions();
    }
}
