/*
 * Static helpers that deliver one event to an array of listeners, calling only the entries of the
 * matching listener type and skipping all others. Every fire method throws NullPointerException
 * for a null listener array before it notifies anyone. Most of them dispatch inline, in array
 * order. The firePropertyChange overload that takes an event object instead hands its loop to
 * UiExecutor. installPropertyListener adds or removes one property listener on each document in
 * the delta document's triad at index 0.
 */
package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IFileContentListener;
import com.garmedor.ui.IDeltaListener;
import com.norvabex.eclipse.util.IPropertyChangeNotifier;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;
import com.norvabex.jface.util.IActiveViewListener;
import com.norvabex.jface.util.IViewHolder;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.Collection;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 *
 * Helper methods for notifying listeners.
 *
 */
public final class NotifyUtil
{
	public static void fireActiveViewerChanged( Object[] listeners, final IViewHolder multiViewer, final int oldView, final int newView )
	{
		if( listeners == null )
			throw new NullPointerException( "listeners" );

		for( Object listener : listeners )
		{
			// The instanceof test lets the array mix listener types; entries of other types and
			// null entries fail the test and are skipped without error.
			if( listener instanceof IActiveViewListener )
			{
				( ( IActiveViewListener )listener ).activeViewerChanged( multiViewer, oldView,
						newView );
			}
		}
	}

	public static void fireContentChanged( Object[] listeners, IStructElement change, boolean fullRefresh )
	{
		if( listeners == null )
			throw new NullPointerException( "listeners" );

		for( Object listener : listeners )
		{
			if( listener instanceof IFileContentListener )
			{
				( ( IFileContentListener )listener ).contentChanged( change, fullRefresh );
			}
		}
	}

	public static void fireDeltasChanged( Object[] listeners )
	{
		if( listeners == null )
			throw new NullPointerException( "listeners" );

		for( Object listener : listeners )
		{
			if( listener instanceof IDeltaListener )
			{
				( ( IDeltaListener )listener ).deltasChanged();
			}
		}
	}

	public static void firePropertyChange( final ListenerList<?> listeners, Object source,
			String propertyName, Object oldValue, Object newValue )
	{
		if( listeners == null )
			throw new NullPointerException( "listeners" );

		// One event object is built before the loop and shared by every listener, so a listener
		// that changed it would affect those called after it.
		final PropertyChangeEvent event = new PropertyChangeEvent( source, propertyName, oldValue,
				newValue );

		// The loop walks the array returned by getListeners rather than the ListenerList itself.
		for( Object listener : listeners.getListeners() )
		{
			if( listener instanceof IPropertyChangeListener )
			{
				( ( IPropertyChangeListener )listener ).propertyChange( event );
			}
		}
	}

	public static void firePropertyChange( final Object[] listeners, final PropertyChangeEvent event )
	{
		if( listeners == null )
			throw new NullPointerException( "listeners" );

		// The loop runs as a task given to UiExecutor, not inline. The thread and timing of the
		// calls therefore depend on that executor. The captured array is read only when the task
		// runs.
		UiExecutor.instance().execute( () ->
			{
				for( Object listener : listeners )
				{
					if( listener instanceof IPropertyChangeListener )
					{
						( ( IPropertyChangeListener )listener ).propertyChange( event );
					}
				}
			} );
	}

	public static void fireDeltaSelectionChanged( Object[] listeners, boolean isEditPossible )
	{
		if( listeners == null )
			throw new NullPointerException( "listeners" );

		for( Object listener : listeners )
		{
			if( listener instanceof IDeltaListener )
			{
				( ( IDeltaListener )listener ).selectionChanged( isEditPossible );
			}
		}
	}

	public static void fireStorageChanged( Object[] listeners, IStorageNotifier source,
			int changeType, Object[] changedResources )
	{
		if( listeners == null )
			throw new NullPointerException( "listeners" );

		// A single StorageEvent carries the source, change type and resources to every matching
		// listener.
		StorageEvent event = new StorageEvent( source, changeType, changedResources );

		for( Object listener : listeners )
		{
			if( listener instanceof IStorageListener )
			{
				( ( IStorageListener )listener ).storageChanged( event );
			}
		}
	}

	/**
	 * Add or remove a property listener on the documents of <b>dDoc</b>.
	 *
	 * @param dDoc
	 * @param listener
	 * @param add   true, if it is added; false otherwise.
	 */
	public static void installPropertyListener( IDeltaDoc dDoc, IPropertyChangeListener listener,
			boolean add )
	{
		if( dDoc == null )
			throw new NullPointerException( "dDoc" );

		// Only the documents of triad(0) are touched, and an empty collection leaves nothing to
		// do.
		Collection<IDoc> docs = dDoc.triad( 0 ).values();

		for( IDoc doc : docs )
		{
			// Each document must implement IPropertyChangeNotifier; otherwise the cast throws
			// ClassCastException, possibly after earlier documents were already updated.
			if( add )
			{
				( ( IPropertyChangeNotifier )doc ).addPropertyListener( listener );
			}
			else
			{
				( ( IPropertyChangeNotifier )doc ).removePropertyListener( listener );
			}
		}
	}

	private NotifyUtil()
	{}
}
