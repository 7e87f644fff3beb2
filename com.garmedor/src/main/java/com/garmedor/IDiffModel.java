package com.garmedor;

import com.garmedor.interfaces.IFilters;
import com.garmedor.ui.IDiffSummaryProvider;
import com.norvabex.util.Goto;

import java.util.Comparator;
import java.util.List;

/**
 * Contains difference information between two files or directories.
 */
public interface IDiffModel extends IDiffSummaryProvider
{
    /**
     * Listeners receive DiffModelEvent objects for this model.
     */
    public void addListener( IDiffModelListener listener );

    public boolean canMergeNonConflicting();

    /**
     * Returns the root diff node that represent current diff model.
     *
     * @return the root diff node that represent current diff model.
     */
    public IDiffNode rootNode();

    public DiffDoc diffDoc();

    public void dispose();

    public void enableUpdate( boolean enable );

    public IFilters filters();

    /**
     * Returns nodes whose element for role is newer than the one for refRole.
     */
    public List< IDiffNode > getNewerNodes( Role     role,
                                            Role refRole );

    /**
     * Returns all nodes.
     */
    public List< IDiffNode > getNodes();

    /**
     * Returns the nodes of the given difference type.
     */
    public IDiffNode[] getNodesOfType( DiffType type );

    public IStructElement[] getRootElements();

    public List< IStructElement > getSelectedElements(Role role);

    public List< IDiffNode > getSelectedNodes();

    public Comparator< IDiffNode > getSorter();

    public List< IDiffNode > getViewableNodes();

    /**
     * @param target  difference to go to
     * @param wait    whether to wait
     * @param seconds seconds to wait
     */
    public boolean gotoDiff( Goto target, boolean wait, int seconds );

    public boolean isEmpty();

    public boolean isThreeWay();

    public void removeListener( IDiffModelListener listener );

    public void setSorter( Comparator< IDiffNode > sorter );
}
