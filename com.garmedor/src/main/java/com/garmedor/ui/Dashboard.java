package com.garmedor.ui;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/**
 * Composite whose child composites are registered under fixed panel locations.
 */
public class Dashboard extends Composite
{
	/**
	 * All the possible panel locations
	 *
	 **/
	public enum Panel {
		CENTER,
		FOOTER,
		HEADER,
		WORKFLOW
	}

	private Map<Panel, Composite> panels;

	/**
	 *
	 * @param parent
	 *            The Parent ui control
	 * @param style
	 *            The SWT style
	 */
	public Dashboard(Composite parent, int style)
	{
		super(parent, style);
		// An EnumMap keeps at most one composite per location; setPanel replaces any earlier one.
		panels = new EnumMap<Panel, Composite>(Panel.class);
	}

	/**
	 * Disposes and removes the panels
	 */
	@Override
	public void dispose()
	{
		// Registered panels are disposed here even when they were created elsewhere;
		// already-disposed ones are skipped.
		for(Composite c :panels.values())
		{
			if(null!=c && !c.isDisposed())
			{
				c.dispose();
			}
		}
		panels.clear();
		super.dispose();
	}

	/**
	 * Gets the panel at a particular location
	 * @param panel The location of the panel
	 *
	 * @return The composite for that location or null
	 **/
	public Composite getPanel(Panel panel)
	{
		return panels.get(panel);
	}

	/**
	 *
	 * Check to see if there is a pane set
	 * @param panel  The location of the panel
	 * @return {@code true} if a panel is set there
	 */
	public boolean hasPanel(Panel panel)
	{
		return panels.containsKey(panel);
	}

	/**
	 * Sets a panel to a location
	 * @param panel The location of the panel
	 * @param composite An existing composite
	 */
	public void setPanel(Panel panel, Composite composite)
	{
		// Nulls are rejected so getPanel's null result always means no panel is set.
		if(null==panel)
		{
			throw new NullPointerException("panel");
		}
		if(null==composite)
		{
			throw new NullPointerException("composite");
		}
		panels.put(panel, composite);
	}

}
