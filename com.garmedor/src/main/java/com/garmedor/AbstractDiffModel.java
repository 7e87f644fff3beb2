/*
 * Gives diff models a shared base: it holds the DiffDoc passed at construction, hands listener
 * registration to a DiffModelNotifier, and builds the summary lazily through the createSummary
 * hook. fireEvent wraps a type and detail in a DiffModelEvent with this model as source. It
 * delivers the event only while canUpdate returns true, which subclasses can override to hold
 * events back. After dispose the document and summary are null, so diffDoc returns null and the
 * next getSummary builds a summary again.
 */
package com.garmedor;

import com.garmedor.interfaces.IFilters;
import com.garmedor.mvc.IMvcModel;
import com.garmedor.ui.IDiffSummary;
import com.norvabex.ObjectUtil;

import org.eclipse.jface.util.IPropertyChangeListener;

public abstract class AbstractDiffModel implements IDiffModel, IMvcModel
{
    public static boolean isMissing( final Object element )
    {
        // Both null and MissingElement instances count as missing.
        return ( element == null ? true : element instanceof MissingElement );
    }


    private DiffDoc dDoc;
    private final DiffModelNotifier dmNotifier = new DiffModelNotifier();

    private IDiffSummary dSummary;
    protected IFilters filters;

    protected AbstractDiffModel( final DiffDoc dDoc )
    {
        this.dDoc = dDoc;
    }

    @Override
    public void addListener( final IDiffModelListener listener )
    {
        // Null listeners are rejected up front with a NullPointerException naming the parameter.
        if ( listener == null ) throw new NullPointerException( "listener" );

        dmNotifier.addListener( listener );
    }

    @Override
    public void addPropertyChangeListener( final IPropertyChangeListener listener )
    {
        assert false;
    }

    protected boolean canUpdate()
    {
        return true;
    }

    /**
     * Creates summary of differences between files/folders. Default
     * implementation return {@code null}.
     *
     * @return summary of differences between files/folders.
     */
    protected IDiffSummary createSummary()
    {
        return null;
    }

    @Override
    public DiffDoc diffDoc()
    {
        return dDoc;
    }

    @Override
    public void dispose()
    {
        dDoc = null;
        dSummary = null;
    }

    @Override
    public IFilters filters()
    {
        return filters;
    }

    private void fireEvent( final DiffModelEvent event )
    {
        if ( canUpdate() )
        {
            dmNotifier.notifyListeners( event );
        }
    }

    public void fireEvent( final DiffModelEvent.Type type, final Object detail )
    {
        fireEvent( new DiffModelEvent( this, type, detail ) );
    }

    @Override
    public String getName()
    {
        return "";
    }

    @Override
    public synchronized IDiffSummary getSummary()
    {
        // With the default createSummary returning null, the cache stays empty and createSummary
        // runs again on every call; synchronized keeps two threads from building it at once.
        if ( dSummary == null )
        {
            setSummary( createSummary() );
        }

        return dSummary;
    }

    @Override
    public final boolean isThreeWay()
    {
        return dDoc.isThreeWay();
    }

    @Override
    public void removeListener( final IDiffModelListener listener )
    {
        if ( listener == null ) throw new NullPointerException( "listener" );

        dmNotifier.removeListener( listener );
    }

    @Override
    public void removePropertyChangeListener( final IPropertyChangeListener listener )
    {
        assert false;
    }

    @Override
    public void setName( final String name )
    {
        // not supported
    }

    protected void setSummary( final IDiffSummary summary )
    {
        // Assignment is skipped when ObjectUtil.areEqual reports the new summary equal to the
        // current one, so an equal instance does not replace the cached one.
        if ( !ObjectUtil.areEqual( dSummary, summary ) )
        {
            dSummary = summary;
        }
    }
}
