/*
 * Declares one node of a tree whose nodes hold IStructElement objects keyed by Role. Each node has
 * a parent, an array of children, previous and next navigation, and visitor traversal through
 * accept, plus selection, expansion, exclusion and update flags. Changes to elements are declared
 * here as well: copying between roles, removing, renaming and setting them. Of these, copy and
 * removeElement can throw IOException or StructException.
 */
package com.garmedor;

import com.garmedor.interfaces.IExceptionHandler;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.UriInfoKey;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public interface IDiffNode
{
    public static final String KEY_CHILDREN = "CHILDREN";

    /**
     * A shared zero-length array; because it has no slots, returning it to many callers cannot let
     * one of them change what another sees.
     */
    public static final IDiffNode[] NO_CHILDREN = new IDiffNode[ 0 ];

    /**
     * Options combined in the EnumSet passed to copy; any subset, including an empty one, can be
     * given.
     */
    public static enum Transfer {

        CONTENT_CHANGED,
        DEEP,
        DELETE_MISSING,
        MOVE,
        QUERY_ONLY
    }


    public void accept( IDiffModelVisitor visitor );

    /**
     * Callers must handle both IOException and StructException; the result is a
     * MergeNonConflictsOp.
     */
    public MergeNonConflictsOp copy( Role source,
                                     Role target,
                                     EnumSet<Transfer> transfer,
                                     ISyncProgressMonitor monitor,
                                     IExceptionHandler eHandler ) throws IOException, StructException;

    public void deepEnableUpdate( boolean update );

    public boolean enableUpdate( boolean enabled );

    /**
     * The same enabledOnly flag appears in hasChildren and both update overloads.
     */
    public IDiffNode[] getChildren( boolean enabledOnly );

    public DiffType getDiffType();

    public int getDiffTypeAndDirection();

    public int getDisplayDiffTypeAndDirection( Role role, boolean useRefDate );

    public IStructElement getElement( Role role );

    public IStructElement[] getElements();

    public DiffResult getResult();

    public boolean hasChildren( boolean enabledOnly );

    public boolean hasElements();

    public boolean isExcluded();

    public boolean isExpanded();

    public boolean isFiltered();

    public boolean isSelected();

    public boolean isStructure();

    public boolean isViewable();

    public IDiffModel model();

    public IDiffNode next( boolean viewableOnly );

    public IDiffNode parent();

    public IDiffNode previous( boolean viewableOnly );

    public boolean removeChild( IDiffNode diffNode, boolean force );

    /**
     * Both checked exceptions must be handled here too; the boolean result is declared alongside
     * them.
     */
    public boolean removeElement( IStructElement element,
                                  boolean deleteMissing,
                                  boolean queryOnly,
                                  ISyncProgressMonitor monitor ) throws StructException, IOException;

    public void renameElement( IStructElement element,
                               String newName,
                               Map< UriInfoKey, Object > uriInfo );

    public void setElement( Role role, IStructElement element );

    public void setExcluded( boolean excluded );

    public void setExpanded( boolean expanded );

    public void setSelected( boolean selected, boolean deep );

    public void sort();

    public void update( IStructElement element, boolean enabledOnly );

    public void update( Set< IStructElement > elements, boolean enabledOnly );
}
