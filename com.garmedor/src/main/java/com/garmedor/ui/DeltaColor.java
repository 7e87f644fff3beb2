/*
 * Turns diff states into display colors. Four semantic theme colors (addition, change, deletion,
 * conflict) are read from the active color registry and blended toward the theme's default
 * background at a per-part weight, and the results are kept in static per-part tables.
 * updateColors fills those tables at class load, on demand while system colors are still missing,
 * on a registry change for one of the four keys, and on an explicit reload. Per-device instances,
 * obtained through forDevice and reference counted, turn RGB values into cached SWT Colors and
 * forward color change events to their own listeners.
 */
package com.garmedor.ui;

import com.garmedor.NotifyUtil;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.theme.ThemeId;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;

public class DeltaColor
{
	private static final Logger LOG = LoggerFactory.getLogger(DeltaColor.class);

	private static Color clrFocusBg;

	private static Color clrFocusBgDark;

	private static Color clrSysBg;

	private static Color clrSysFg;

	/**
	 * One shared instance per device, keyed by the device passed to forDevice.
	 */
	private static final Map<Device, DeltaColor> dcRegistry = new HashMap<>();

	public static final String KEY_ADDITION = "ADDITION";

	public static final String KEY_CHANGE = "CHANGE";

	public static final String KEY_CONFLICT = "CONFLICT";

	public static final String KEY_DELETION = "DELETION";

	private static final Map<DeltaPart,RGB> part2rgbAddition = new EnumMap<>(DeltaPart.class);

	private static final Map<DeltaPart,RGB> part2rgbChange = new EnumMap<>(DeltaPart.class);

	private static final Map<DeltaPart,RGB> part2rgbConflict = new EnumMap<>(DeltaPart.class);

	private static final Map<DeltaPart,RGB> part2rgbDeletion = new EnumMap<>(DeltaPart.class);

	/// Internal RGB for neutral states

	private static final RGB RGB_WHITE = new RGB(255,255,255);

	/// Selected GarmeDor RGB

	private static RGB rgbAddition;

	private static RGB rgbChange;

	private static RGB rgbConflict;

	private static RGB rgbDeletion;

	/**
	 * Blend weights toward the background per part: 0 keeps the semantic color and 1 gives the
	 * background, so BORDER (0.3) stays close to the semantic color while BG_SELECT (0.94) is
	 * nearly the background.
	 */
	private static final Map<DeltaPart,Double> transparencies = new EnumMap<>(DeltaPart.class);

	/**
	 * Reacts only to the four semantic keys. It rebuilds the static tables first and then forwards
	 * the event, with its old and new values, to every device instance, so their listeners read
	 * the new colors when they ask.
	 */
	private static final IPropertyChangeListener COLOR_REGISTRY_LISTENER = event ->
	{
		String property = event.getProperty();

		if (KEY_ADDITION.equals(property) || KEY_CONFLICT.equals(property)
			|| KEY_DELETION.equals(property) || KEY_CHANGE.equals(property))
		{
			updateColors();
			for (DeltaColor dColor : dcRegistry.values())
			{
				dColor.firePropertyChange(property,event.getOldValue(),event.getNewValue());
			}
			return;
		}
	};

	static
	{
		// The weights must be in place before updateColors runs, since it reads them for every
		// part except BG.
		transparencies.put(DeltaPart.BG,0.8d);
		transparencies.put(DeltaPart.BG_SELECT,0.94d);
		transparencies.put(DeltaPart.BORDER,0.3d);
		transparencies.put(DeltaPart.FG,0.5d);

		// Attaches the listener to the active theme's registry before the first load.
		DeltaColorRegistryCleanup.register(COLOR_REGISTRY_LISTENER);
		try
		{
			updateColors();
		}
		catch (Throwable t)
		{
			// SWT may not be ready in headless/test; colors will load on first use
		}
	}

	/**
	 * The first call for a device creates the instance with a count of one; each later call adds
	 * one, so every call needs a matching dispose.
	 */
	public static DeltaColor forDevice(Device device)
	{
		DeltaColor color = dcRegistry.get(device);
		if (color == null)
		{
			dcRegistry.put(device,color = new DeltaColor(device));
		}
		else
		{
			color.retainCount++;
		}
		return color;
	}

	public static RGB getColor(Delta delta, DeltaPart part, boolean selected)
	{
		if (part == DeltaPart.BG && selected)
		{
			part = DeltaPart.BG_SELECT;
		}
		return getColor(delta,part,null,selected);
	}

	public static RGB getColor(Delta delta, DeltaPart part, Role role, boolean selected)
	{
		EffectiveKind kind = toEffectiveKind(delta);
		return resolveRgb(kind,part,selected);
	}

	/**
	 * For a non-SAME kind, BG_SELECT (or a selected BG) gives the heavily blended selection entry,
	 * any other selected part gives the raw semantic color, and an unselected part gives that
	 * part's blended entry; for example a selected FG of an addition returns the raw addition
	 * color, not its 0.5 blend.
	 */
	private static RGB resolveRgb(EffectiveKind kind, DeltaPart part, boolean selected)
	{
		if (kind == EffectiveKind.SAME)
		{
			return RGB_WHITE;
		}
		if (part == DeltaPart.BG && selected)
		{
			part = DeltaPart.BG_SELECT;
		}
		switch (kind)
		{
		case ADDED:
			return (part == DeltaPart.BG_SELECT ? rgbForAddition(part) : (selected ? rgbAddition : rgbForAddition(part)));
		case DELETED:
			return (part == DeltaPart.BG_SELECT ? rgbForDeletion(part) : (selected ? rgbDeletion : rgbForDeletion(part)));
		case CHANGED:
			return (part == DeltaPart.BG_SELECT ? rgbForChange(part) : (selected ? rgbChange : rgbForChange(part)));
		case CONFLICT:
			return (part == DeltaPart.BG_SELECT ? rgbForConflict(part) : (selected ? rgbConflict : rgbForConflict(part)));
		}
		return RGB_WHITE;
	}

	/**
	 * Checks run in a fixed order, so a delta reporting both conflict and change counts as
	 * CONFLICT and one both changed and deleted counts as CHANGED; a delta matching none counts as
	 * SAME.
	 */
	private static EffectiveKind toEffectiveKind(Delta delta)
	{
		if (delta.isSame())
		{
			return EffectiveKind.SAME;
		}
		if (delta.isConflict())
		{
			return EffectiveKind.CONFLICT;
		}
		if (delta.isChanged())
		{
			return EffectiveKind.CHANGED;
		}
		if (delta.isDeleted())
		{
			return EffectiveKind.DELETED;
		}
		if (delta.isAdded())
		{
			return EffectiveKind.ADDED;
		}
		return EffectiveKind.SAME;
	}

	public static RGB getColor(Role role, IDiffNode node, DeltaPart dPart)
	{
		return getColor(node,dPart,role,false);
	}

	/**
	 * Blends the default background 20% toward a blue (a darker one for a dark system theme) and
	 * caches one result per mode; a white background in light mode gives (218,234,255). Without a
	 * default background it returns system white.
	 */
	public static Color getFocusBackground()
	{
		ensureDisplayColors();
		if (clrSysBg == null)
		{
			return Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		}
		boolean darkTheme = Display.isSystemDarkTheme();
		if (darkTheme)
		{
			if (clrFocusBgDark == null)
			{
				clrFocusBgDark = new Color(Display.getDefault(),interpolate(clrSysBg.getRGB(),new RGB(30,90,200),0.2));
			}
			return clrFocusBgDark;
		}
		else
		{
			if (clrFocusBg == null)
			{
				clrFocusBg = new Color(Display.getDefault(),interpolate(clrSysBg.getRGB(),new RGB(70,150,255),0.2));
			}
			return clrFocusBg;
		}
	}

	/**
	 * Falls back to the system list colors when the theme provider gave none.
	 */
	public static Color getListBackgroundSystemColor()
	{
		ensureDisplayColors();
		return clrSysBg != null ? clrSysBg : Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
	}

	public static Color getListForegroundSystemColor()
	{
		ensureDisplayColors();
		return clrSysFg != null ? clrSysFg : Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
	}

	private static double getTransparency(DeltaPart part)
	{
		return transparencies.get(part).doubleValue();
	}

	/**
	 * Weighted mean per channel, truncated to int: scale 0 returns fg and 1 returns bg; fg
	 * (255,0,0), bg (255,255,255) and 0.8 give (255,204,204). With one side null the other is
	 * returned, with both null mid gray.
	 */
	public static RGB interpolate(RGB fg, RGB bg, double scale)
	{
		if (fg == null || bg == null)
		{
			return (fg != null ? fg : (bg != null ? bg : new RGB(128,128,128)));
		}

		return new RGB(
			(int)((1.0 - scale) * fg.red + scale * bg.red),
			(int)((1.0 - scale) * fg.green + scale * bg.green),
			(int)((1.0 - scale) * fg.blue + scale * bg.blue)
		);
	}

	/**
	 * These return the blended entry for a part, or null while updateColors has not yet filled the
	 * tables.
	 */
	public static RGB rgbForAddition(DeltaPart part)
	{
		return part2rgbAddition.get(part);
	}

	public static RGB rgbForChange(DeltaPart part)
	{
		return part2rgbChange.get(part);
	}

	public static RGB rgbForConflict(DeltaPart part)
	{
		return part2rgbConflict.get(part);
	}

	public static RGB rgbForDeletion(DeltaPart part)
	{
		return part2rgbDeletion.get(part);
	}

	/**
	 * Handles ADDED, CHANGED and DELETED; any other kind throws IllegalArgumentException.
	 */
	public static RGB rgbForKind(Delta.Kind kind, DeltaPart part)
	{
		switch (kind)
		{
		case ADDED:
			return part2rgbAddition.get(part);

		case CHANGED:
			return part2rgbChange.get(part);

		case DELETED:
			return part2rgbDeletion.get(part);
		}

		throw new IllegalArgumentException("Unknown kind");
	}

	/** Raw semantic colors, not blended with the background. */
	public static RGB rawAdditionRgb()
	{
		return rgbAddition;
	}

	public static RGB rawDeletionRgb()
	{
		return rgbDeletion;
	}

	public static RGB rawChangeRgb()
	{
		return rgbChange;
	}

	public static RGB rawConflictRgb()
	{
		return rgbConflict;
	}

	/**
	 * Loads colors only while the default background is unset; if loading throws, the system list
	 * colors are used instead. If loading returns early for lack of a color provider, the
	 * background stays unset and the next call tries again.
	 */
	private static void ensureDisplayColors()
	{
		if (clrSysBg != null)
		{
			return;
		}
		try
		{
			updateColors();
		}
		catch (Throwable t)
		{
			// fall back to the system list colors
			Display d = Display.getDefault();
			if (d != null && !d.isDisposed())
			{
				clrSysBg = d.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
				clrSysFg = d.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
			}
		}
	}

	/**
	 * Moves the registry listener to the current theme first, then rebuilds the tables and
	 * notifies every instance's listeners for all four keys.
	 */
	public static void reloadSemanticColors()
	{
		DeltaColorRegistryCleanup.rebindToActiveTheme();
		updateColors();
		notifySemanticColorListeners();
	}

	/**
	 * Events carry null old and new values, so listeners must re-read colors rather than use the
	 * event values.
	 */
	private static void notifySemanticColorListeners()
	{
		String[] keys =
			{
				KEY_ADDITION,KEY_DELETION,KEY_CHANGE,KEY_CONFLICT
			};
		for (DeltaColor dColor : dcRegistry.values())
		{
			for (String key : keys)
			{
				dColor.firePropertyChange(key,null,null);
			}
		}
	}

	private static String formatRgb(RGB rgb)
	{
		return rgb == null ? "null" : rgb.red + "," + rgb.green + "," + rgb.blue;
	}

	/**
	 * When the workbench is not running, the theme ids stay "unknown" and the source "fallback".
	 */
	private static void logThemeAudit(ColorRegistry colorRegistry)
	{
		if (!LOG.isInfoEnabled())
		{
			return;
		}

		String effectiveThemeId = "unknown";
		String registryThemeId = "unknown";
		String currentE3ThemeId = "unknown";
		String registrySource = "fallback";

		if (PlatformUI.isWorkbenchRunning())
		{
			ThemeId active = ThemeBoss.INSTANCE.getActiveThemeId();
			if (active != null)
			{
				effectiveThemeId = active.getId();
				registryThemeId = active.getE3ThemeId();
			}

			ITheme current = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
			if (current != null)
			{
				currentE3ThemeId = current.getId();
			}

			registrySource = "IThemeManager.getTheme(e3ThemeId).getColorRegistry()";
		}

		LOG.info("[theme-audit] effectiveThemeId=" + effectiveThemeId
			+ " registryThemeId=" + registryThemeId
			+ " currentE3ThemeId=" + currentE3ThemeId
			+ " registrySource=" + registrySource
			+ " registry=" + colorRegistry
			+ " ADDITION=" + formatRgb(rgbAddition)
			+ " DELETION=" + formatRgb(rgbDeletion)
			+ " CHANGE=" + formatRgb(rgbChange)
			+ " CONFLICT=" + formatRgb(rgbConflict));
	}

	/// Blend semantic diff colors with the active default background.

	private static void updateColors()
	{
		Display display = Display.getDefault();

		ColorRegistry colorRegistry = DeltaColorRegistryCleanup.activeThemeColorRegistry();
		IColorProvider colorProvider = ThemeBoss.INSTANCE.getColorProvider(display);
		// Without a color provider nothing changes, leaving earlier colors and tables as they
		// were.
		if (colorProvider == null)
		{
			return;
		}

        clrSysBg = colorProvider.getColor(IColorProvider.ColorId.DefaultBackground);
        clrSysFg = colorProvider.getColor(IColorProvider.ColorId.DefaultForeground);

		RGB rgbSysBg = clrSysBg.getRGB();
		boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
		// BG uses this theme-dependent weight, 0.55 on dark and 0.7 on light, in place of the
		// table; other parts use the table.
		double bgTransparency = dark ? 0.55d : 0.7d;

		rgbAddition = colorRegistry.getRGB(KEY_ADDITION);
		assert rgbAddition != null;

		for (DeltaPart part : DeltaPart.values())
		{
			double t = (part == DeltaPart.BG ? bgTransparency : getTransparency(part));
			part2rgbAddition.put(part,interpolate(rgbAddition,rgbSysBg,t));
		}

		rgbChange = colorRegistry.getRGB(KEY_CHANGE);
		assert rgbChange != null;

		for (DeltaPart part : DeltaPart.values())
		{
			double t = (part == DeltaPart.BG ? bgTransparency : getTransparency(part));
			part2rgbChange.put(part,interpolate(rgbChange,rgbSysBg,t));
		}

		rgbDeletion = colorRegistry.getRGB(KEY_DELETION);
		assert rgbDeletion != null;

		for (DeltaPart part : DeltaPart.values())
		{
			double t = (part == DeltaPart.BG ? bgTransparency : getTransparency(part));
			part2rgbDeletion.put(part,interpolate(rgbDeletion,rgbSysBg,t));
		}

		rgbConflict = colorRegistry.getRGB(KEY_CONFLICT);
		assert rgbConflict != null;

		for (DeltaPart part : DeltaPart.values())
		{
			double t = (part == DeltaPart.BG ? bgTransparency : getTransparency(part));
			part2rgbConflict.put(part,interpolate(rgbConflict,rgbSysBg,t));
		}

		logThemeAudit(colorRegistry);
	}

	private final Device device;

	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>();

	/**
	 * Number of forDevice calls not yet balanced by dispose.
	 */
	private int retainCount = 1;

	/**
	 * Colors created on this device and owned by this instance; callers must not dispose them,
	 * since the last dispose releases them all.
	 */
	private final Map<RGB,Color> rgb2clr = new HashMap<>();

	/**
	 * A null device falls back to the default display.
	 */
	private DeltaColor(Device device)
	{
		this.device = (device != null ? device : Display.getDefault());
	}

	public void addListener(IPropertyChangeListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Maps an unselected background color back to its kind by exact RGB match against each kind's
	 * BG blend, tried in the order addition, change, deletion, conflict, and returns that kind's
	 * raw semantic color; a null or disposed color, or one matching no blend, gives null.
	 */
	public Color borderColorFromBgColor(Color clrBg)
	{
		if (clrBg == null || clrBg.isDisposed())
		{
			return null;
		}

		DeltaPart part = DeltaPart.BG;
		RGB rgbBg = clrBg.getRGB();
		RGB rgb = null;
		if (rgbBg.equals(rgbForAddition(part)))
		{
			rgb = rgbAddition;
		}
		else if (rgbBg.equals(rgbForChange(part)))
		{
			rgb = rgbChange;
		}
		else if (rgbBg.equals(rgbForDeletion(part)))
		{
			rgb = rgbDeletion;
		}
		else if (rgbBg.equals(rgbForConflict(part)))
		{
			rgb = rgbConflict;
		}
		else
		{
			assert false;
		}

		return (rgb != null ? colorFromRgb(rgb) : null);
	}

	public Color colorFor(Delta.Kind dKind, DeltaPart dPart)
	{
		RGB rgb = rgbForKind(dKind,dPart);
		return colorFromRgb(rgb);
	}

	/**
	 * One Color per distinct RGB is created lazily on this device and reused afterwards.
	 */
	public Color colorFromRgb(RGB rgb)
	{
		if (rgb == null)
		{
			return null;
		}
		Color color = rgb2clr.get(rgb);
		if (color == null)
		{
			rgb2clr.put(rgb,color = new Color(device,rgb));
		}
		return color;
	}

	public final Device device()
	{
		return device;
	}

	/// Releases one reference; the last release disposes the cached colors.

	public void dispose()
	{
		// Calls after the count reaches zero do nothing.
		if (retainCount > 0)
		{
			--retainCount;

			if (retainCount == 0)
			{
				// The focus background is a static color shared by all instances.
				if (clrFocusBg != null && !clrFocusBg.isDisposed())
				{
					clrFocusBg.dispose();
					clrFocusBg = null;
				}
				DeltaColor dColor = dcRegistry.remove(device());
				assert equals(dColor);

				// Clearing in finally empties the cache even if disposing one color throws.
				try
				{
					for (Color color : rgb2clr.values())
					{
						color.dispose();
					}
				}
				finally
				{
					rgb2clr.clear();
				}
			}
		}
	}

	private void firePropertyChange(String property, Object oldValue, Object newValue)
	{
		NotifyUtil.firePropertyChange(listeners,this,property,oldValue,newValue);
	}

	/**
	 * Null listeners are ignored.
	 */
	public void removeListener(IPropertyChangeListener listener)
	{
		if (listener != null)
		{
			listeners.remove(listener);
		}
	}

	private enum EffectiveKind
	{
		SAME,
		ADDED,
		DELETED,
		CHANGED,
		CONFLICT
	}
}
