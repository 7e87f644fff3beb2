/*
 * Recursively deletes editor-tagged parts that have no persisted "memento" entry from an Eclipse 4
 * application model and returns how many it removed. The walk covers container children, a
 * window's shared elements and nested windows, and a perspective's windows. When a removed part
 * was its container's selection, the first remaining child marked to be rendered becomes the new
 * selection.
 */
package com.garmedor.ui;

import java.util.ArrayList;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

public final class UnrestorableEditors
{
	private static final String EDITOR_TAG = "Editor";
	private static final String MEMENTO_KEY = "memento";

	private UnrestorableEditors()
	{
	}

	/**
	 * The application is itself a container, so one recursive pass from it reaches every window;
	 * returns 0 when nothing matches.
	 */
	public static int removeFrom( final MApplication application )
	{
		return prune( application );
	}

	// An editor part without a saved memento cannot be restored
	private static boolean isUnrestorableEditor( final MUIElement element )
	{
		if( element instanceof MPart part &&
			part.getTags().contains( EDITOR_TAG ) &&
			!part.getPersistedState().containsKey( MEMENTO_KEY ) )
		{
			return true;
		}

		return false;
	}

	private static int prune( final MUIElement element )
	{
		int removed = 0;

		if( element instanceof MElementContainer<?> container )
		{
			removed += pruneChildren( container );
		}

		if( element instanceof MWindow window )
		{
			// Loops over a copy so that removing from the live list does not break the iteration;
			// the same applies to every copied list below.
			for( MUIElement shared : new ArrayList<>( window.getSharedElements() ) )
			{
				if( isUnrestorableEditor( shared ) )
				{
					window.getSharedElements().remove( shared );
					removed++;
				}
				else
				{
					removed += prune( shared );
				}
			}

			for( MWindow nested : new ArrayList<>( window.getWindows() ) )
			{
				removed += prune( nested );
			}
		}

		// A perspective's children were already handled as a container above, so only its detached
		// windows need this extra pass.
		if( element instanceof MPerspective perspective )
		{
			for( MWindow nested : new ArrayList<>( perspective.getWindows() ) )
			{
				removed += prune( nested );
			}
		}

		return removed;
	}

	private static <T extends MUIElement> int pruneChildren( final MElementContainer<T> container )
	{
		int removed = 0;

		boolean selectionRemoved = false;
		T selected = container.getSelectedElement();

		for( T child : new ArrayList<>( container.getChildren() ) )
		{
			if( isUnrestorableEditor( child ) )
			{
				container.getChildren().remove( child );
				removed++;
				// Compares by identity; with |= the flag stays true once the selected child is
				// gone.
				selectionRemoved |= child == selected;
			}
			else
			{
				removed += prune( child );
			}
		}

		// Select the first rendered child in place of a removed selection
		if( selectionRemoved )
		{
			T next = null;

			for( T child : container.getChildren() )
			{
				if( child.isToBeRendered() )
				{
					next = child;
					break;
				}
			}

			// Sets null when no remaining child is to be rendered.
			container.setSelectedElement( next );
		}

		return removed;
	}
}
