package com.garmedor.ui;

import java.util.ArrayList;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

/**
 * Hides Intro view slots that are still to be rendered or selected in an application model.
 * <p>
 * A slot is hidden rather than removed. A container whose selected element is no longer rendered
 * selects its first rendered child instead; a container left without rendered children is hidden
 * as well.
 * </p>
 */
public final class StaleIntroView
{
	public static final String INTRO_VIEW_ID= "org.eclipse.ui.internal.introview";

	private StaleIntroView()
	{
	}

	/**
	 * Repairs the given application model and returns the number of Intro view slots hidden (0 means
	 * that the model required no repair).
	 */
	public static int hideIn(MApplication application)
	{
		// The result is the total over the whole tree, shared elements and nested windows
		// included.
		return visit(application);
	}

	/** The Intro view slot: a placeholder with the Intro view's id or referencing it, or the part itself. */
	private static boolean isIntroView(MUIElement element)
	{
		if (element instanceof MPlaceholder placeholder)
		{
			// A placeholder matches by its own id or by the id of the part it references.
			return INTRO_VIEW_ID.equals(placeholder.getElementId())
				|| placeholder.getRef() instanceof MPart part && INTRO_VIEW_ID.equals(part.getElementId());
		}

		return element instanceof MPart part && INTRO_VIEW_ID.equals(part.getElementId());
	}

	private static int visit(MUIElement element)
	{
		int fixed= 0;

		if (element instanceof MElementContainer<?> container)
		{
			fixed+= visitChildren(container);
		}

		// Windows hold their shared elements and nested windows outside their children.
		if (element instanceof MWindow window)
		{
			// Copies guard against the lists changing during the visit. Shared parts are skipped;
			// the placeholders that point to them are handled where they sit.
			for (MUIElement shared : new ArrayList<MUIElement>(window.getSharedElements()))
			{
				if (!(shared instanceof MPart))
				{
					fixed+= visit(shared);
				}
			}

			for (MWindow subWindow : new ArrayList<MWindow>(window.getWindows()))
			{
				fixed+= visit(subWindow);
			}
		}

		// Perspectives hold their own detached windows outside their children.
		if (element instanceof MPerspective perspective)
		{
			for (MWindow subWindow : new ArrayList<MWindow>(perspective.getWindows()))
			{
				fixed+= visit(subWindow);
			}
		}

		return fixed;
	}

	private static <T extends MUIElement> int visitChildren(MElementContainer<T> container)
	{
		int fixed= 0;
		boolean changed= false;

		// Iterate over a snapshot of the children.
		for (T child : new ArrayList<T>(container.getChildren()))
		{
			if (isIntroView(child))
			{
				// Stale: still to be rendered, or still the container's selection.
				boolean stale= child.isToBeRendered() || child == container.getSelectedElement();

				if (stale)
				{
					// Hidden only: the slot stays in the model.
					child.setToBeRendered(false);
					fixed++;
					changed= true;
				}
			}
			else
			{
				// Intro slots are not descended into; every other child is repaired recursively.
				fixed+= visit(child);
			}
		}

		if (changed)
		{
			// Select the first rendered child if the selection is no longer rendered.
			T next= firstRendered(container);

			// A selection that is still rendered stays. If no child is rendered, the selection
			// becomes null.
			if (!isRendered(container.getSelectedElement()))
			{
				container.setSelectedElement(next);
			}

			// Nothing left to render: hide the container as well.
			if (next == null)
			{
				container.setToBeRendered(false);
			}
		}

		return fixed;
	}

	private static boolean isRendered(MUIElement element)
	{
		// A null element counts as not rendered, so a container with no selection gets one.
		return element != null && element.isToBeRendered();
	}

	/**
	 * The first child that is to be rendered, or <code>null</code> if there is none.
	 */
	private static <T extends MUIElement> T firstRendered(MElementContainer<T> container)
	{
		for (T child : container.getChildren())
		{
			if (child.isToBeRendered())
			{
				return child;
			}
		}

		return null;
	}
}
