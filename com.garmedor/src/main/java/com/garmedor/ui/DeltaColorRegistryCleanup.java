/*
 * Keeps one listener attached to the color registry of the active theme. The registry comes from
 * the theme named by the active theme id, else the workbench's current theme, else the JFace
 * global registry when the workbench is not running or has neither. register stores the listener
 * and attaches it, rebindToActiveTheme moves it when the registry changes, and unregister detaches
 * it and forgets both.
 */
package com.garmedor.ui;

import com.garmedor.theme.ThemeBoss;
import com.garmedor.theme.ThemeId;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

/**
 * Centralizes listener attach/detach for the active e3 theme {@link ColorRegistry}
 * so GarmeDor does not leak listeners when rebinding after theme changes.
 */
public final class DeltaColorRegistryCleanup
{
	private static ColorRegistry attachedRegistry;

	private static IPropertyChangeListener listener;

	static ColorRegistry activeThemeColorRegistry()
	{
		if (PlatformUI.isWorkbenchRunning())
		{
			IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
			ThemeId active = ThemeBoss.INSTANCE.getActiveThemeId();
			if (active != null)
			{
				String idE3 = active.getE3ThemeId();
				if (idE3 != null)
				{
					ITheme theme = themeManager.getTheme(idE3);
					if (theme != null)
					{
						return theme.getColorRegistry();
					}
				}
			}
			ITheme theme = themeManager.getCurrentTheme();
			if (theme != null)
			{
				return theme.getColorRegistry();
			}
		}
		return JFaceResources.getColorRegistry();
	}

	static void register(IPropertyChangeListener l)
	{
		listener = l;
		rebindToActiveTheme();
	}

	/**
	 * Does nothing before register or when the active registry is the one already attached, so
	 * repeated calls never add the listener twice.
	 */
	static void rebindToActiveTheme()
	{
		if (listener == null)
		{
			return;
		}
		ColorRegistry next = activeThemeColorRegistry();
		if (next == attachedRegistry)
		{
			return;
		}
		if (attachedRegistry != null)
		{
			attachedRegistry.removeListener(listener);
		}
		attachedRegistry = next;
		attachedRegistry.addListener(listener);
	}

	public static void unregister()
	{
		if (listener != null && attachedRegistry != null)
		{
			attachedRegistry.removeListener(listener);
		}
		listener = null;
		attachedRegistry = null;
	}

	private DeltaColorRegistryCleanup()
	{
	}

}
