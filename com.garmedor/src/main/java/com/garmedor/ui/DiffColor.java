package com.garmedor.ui;

import com.garmedor.NotifyUtil;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;

/**
 * An object which retains colors for added, changed and deleted lines. It
 * updates those colors on the fly if colors in Eclipse change.
 */
public class DiffColor {

	/**
	 * Each per-state array holds one derived color per DiffPart, indexed by DiffPart.index(). Its
	 * length comes from DiffPart.getCount(), so DiffPart must be initialized before these arrays
	 * are sized.
	 */
	private static RGB[] _rgbAdded = new RGB[DiffPart.getCount()];
	private static final RGB[] _rgbConflicting = new RGB[DiffPart.getCount()];
	private static RGB[] _rgbDeleted = new RGB[DiffPart.getCount()];
	private static RGB[] _rgbDifferent = new RGB[DiffPart.getCount()];

	/**
	 * Static focus background color lazily created by
	 * {@link #getFocusBackground()} and disposed by {@link #dispose()}.
	 */
	private static Color clrFocusBg;
	private static Color clrSysBg;
	private static Color clrSysFg;

	/**
	 * A map of all device related {@link DiffColor} instances.
	 */
	private static final Map<Device, DiffColor> dcRegistry = new HashMap<Device, DiffColor>();

	/**
	 * ID of the {@link ColorRegistry} entry for "added" colors.
	 */
	public static final String KEY_ADDED = "ADDED"; //$NON-NLS-1$

	/**
	 * ID of the {@link ColorRegistry} entry for "conflicting" colors.
	 */
	public static final String KEY_CONFLICTING = "CONFLICTING"; //$NON-NLS-1$

	/**
	 * ID of the {@link ColorRegistry} entry for "deleted" colors.
	 */
	public static final String KEY_DELETED = "DELETED"; //$NON-NLS-1$

	/**
	 * ID of the {@link ColorRegistry} entry for "different" (changed) colors.
	 */
	public static final String KEY_DIFFERENT = "DIFFERENT"; //$NON-NLS-1$

	/**
	 * ID of Eclipse's quickdiff "added" annotation type.
	 */
	public static final String KEY_QUICKDIFF_ADDED = "org.eclipse.ui.workbench.texteditor.quickdiffAddition"; //$NON-NLS-1$

	/**
	 * ID of Eclipse's quickdiff "changed" annotation type.
	 */
	public static final String KEY_QUICKDIFF_CHANGED = "org.eclipse.ui.workbench.texteditor.quickdiffChange"; //$NON-NLS-1$

	/**
	 * ID of Eclipse's quickdiff "deleted" annotation type.
	 */
	public static final String KEY_QUICKDIFF_DELETED = "org.eclipse.ui.workbench.texteditor.quickdiffDeletion"; //$NON-NLS-1$

	/**
	 * Raw registry colors for each state, kept unblended. Selection painting and border lookup use
	 * them as they are, and updateColors() refreshes them.
	 */
	private static RGB rgbAdded;
	private static RGB rgbConflicting;
	private static RGB rgbDeleted;
	private static RGB rgbDifferent;

	/**
	 * Blend weight of the list background per DiffPart index (BG, BG_SELECTED, BORDER, FG). Higher
	 * values mean paler colors, so BG_SELECTED at 0.94 is almost the plain background.
	 */
	private static final double[] transparencies = { 0.8D, 0.94D, 0.3d, 0.5d };

	/**
	 * A local cache for colors created by {@link #colorFromRgb(RGB)}. Those
	 * colors must be disposed if the {@link #retainCount} reaches 0.
	 */
	private final Map<RGB, Color> colorCache = new HashMap<RGB, Color>();

	/**
	 * The device this instance belongs to.
	 */
	private final Device device;

	private final ListenerList listeners = new ListenerList();

	/**
	 * The number of times this instance was returned by {@link #forDevice(Device)},
	 * 0 if it was already disposed.
	 */
	private int retainCount = 1;

	static {
		// A change to any of the four diff color keys recomputes the shared static colors first,
		// then pushes them to quickdiff, and only then notifies instances. Listeners therefore
		// always read colors that are already updated.
		JFaceResources.getColorRegistry().addListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				String id = e.getProperty();
				if (KEY_ADDED.equals(id) || KEY_CONFLICTING.equals(id)
						|| KEY_DELETED.equals(id) || KEY_DIFFERENT.equals(id)) {
					DiffColor.updateColors();
					DiffColor.syncQuickdiffColors();
					for (Iterator<DiffColor> i = dcRegistry.values().iterator(); i.hasNext();) {
						DiffColor dc = i.next();
						dc.firePropertyChange(id, e.getOldValue(), e.getNewValue());
					}
				}
			}
		});
		// The initial computation runs once at class load. It needs UiUtil.display() to be
		// available by then.
		updateColors();
		syncQuickdiffColors();
	}

	/**
	 * Returns an instance for the given device. Callers can access this
	 * instance until they call {@link #dispose()}. The instance is shared by
	 * all callers and maintains a retain count. It is only valid as long as its
	 * retain count is > 0.
	 *
	 * @param device
	 * @return a {@link DiffColor}
	 */
	public static DiffColor forDevice(Device device) {
		// Instances are shared per device. A null device falls back to UiUtil.display() and is
		// stored under that key.
		if (null == device) {
			device = UiUtil.display();
		}
		DiffColor dc = dcRegistry.get(device);
		if (dc == null) {
			dcRegistry.put(device, dc = new DiffColor(device));
		} else {
			++dc.retainCount;
		}
		return dc;
	}

	/**
	 * Get the color for the specified diff part in "added" mode.
	 *
	 * @param dPart
	 * @return an {@link RGB}
	 */
	public static RGB getAddedColor(DiffPart dPart) {
		return _rgbAdded[dPart.index()];
	}

	/**
	 * Get the color for the specified diff part and state. In order to get a
	 * consistent color selection we chose to prioritize states as:
	 * "conflicting" > "changed" > "deleted" > "added".
	 *
	 * @param dNode
	 * @param dPart
	 * @param selection
	 * @return an {@link RGB}
	 */
	public static RGB getColor(Delta dNode, DiffPart dPart, boolean selection) {
		if (dPart == DiffPart.BG && selection) {
			dPart = DiffPart.BG_SELECTED;
		}
		return getColor(dNode, dPart, null, selection, false);
	}

	/**
	 * Return the color for the specified types and flags. If the delta has no
	 * actual difference to display <code>null</code> will be returned.
	 *
	 * @param dNode
	 * @param dPart
	 * @param role
	 *            may be <code>null</code>
	 * @param selection
	 * @param conflict
	 * @return an {@link RGB} or <code>null</code>
	 */
	public static RGB getColor(Delta dNode, DiffPart dPart, Role role, boolean selection, boolean conflict) {
		// Priority is conflicting, then changed, then deleted, then added. A node with several
		// flags takes the first match, and a node with none yields null.
		if (dNode.isConflict()) {
			if (dPart == DiffPart.BG_SELECTED) {
				return getConflictingColor(dPart);
			}
			// When selection is set, every part except BG_SELECTED gets the raw, unblended state
			// color.
			return selection ? rgbConflicting : getConflictingColor(dPart);
		}
		if (dNode.isChanged()) {
			if (dPart == DiffPart.BG_SELECTED) {
				return getDifferentColor(dPart);
			}
			return selection ? rgbDifferent : getDifferentColor(dPart);
		}
		if (dNode.isDeleted()) {
			if (dPart == DiffPart.BG_SELECTED) {
				return getDeletedColor(dPart);
			}
			return selection ? rgbDeleted : getDeletedColor(dPart);
		}
		if (dNode.isAdded()) {
			if (dPart == DiffPart.BG_SELECTED) {
				return getAddedColor(dPart);
			}
			return selection ? rgbAdded : getAddedColor(dPart);
		}
		return null;
	}

	/**
	 * This overload passes an IDiffNode where the other getColor takes a Delta.
	 */
	public static RGB getColor(Role role, IDiffNode node, DiffPart part) {
		return getColor(node, part, role, false, false);
	}

	/**
	 * Get the color for the specified diff part in "conflicting" mode.
	 *
	 * @param dPart
	 * @return an {@link RGB}
	 */
	public static RGB getConflictingColor(DiffPart dPart) {
		return _rgbConflicting[dPart.index()];
	}

	/**
	 * Get the color for the specified diff part in "deleted" mode.
	 *
	 * @param dPart
	 * @return an {@link RGB}
	 */
	public static RGB getDeletedColor(DiffPart dPart) {
		return _rgbDeleted[dPart.index()];
	}

	/**
	 * Get the color for the specified diff part in "different" (changed) mode.
	 *
	 * @param dPart
	 * @return an {@link RGB}
	 */
	public static RGB getDifferentColor(DiffPart dPart) {
		return _rgbDifferent[dPart.index()];
	}

	/**
	 * Returns a lazily created color suitable to represent the focused
	 * background when a specified control gains focus.
	 *
	 * @return a (common) color that has to be disposed by {@link #dispose()}
	 */
	public static Color getFocusBackground() {
		// The focus color is created once and shared by all instances. Disposing any instance
		// whose count reaches 0 frees it, and the next call here recreates it.
		if (null == clrFocusBg) {
			clrFocusBg = new Color(UiUtil.display(),
					interpolate(clrSysBg.getRGB(), new RGB(0x46, 0x96, 0xff), 0.2d));
		}
		return clrFocusBg;
	}

	public static Color getListBackgroundSystemColor() {
		return clrSysBg;
	}

	public static Color getListForegroundSystemColor() {
		return clrSysFg;
	}

	private static double getTransparency(DiffPart dPart) {
		return transparencies[dPart.index()];
	}

	/**
	 * Blends clr1 toward clr2 by the given weight, and truncates each channel. For example, red
	 * 255 and white with weight 0.8 gives red 255, green 204, blue 204. When one color is null the
	 * other is returned unchanged, and when both are null the result is mid-gray.
	 */
	public static RGB interpolate(RGB clr1, RGB clr2, double transparency) {
		if (null == clr1 || null == clr2) {
			return (null != clr1) ? clr1 : (null != clr2) ? clr2 : new RGB(128, 128, 128);
		}
		int red = (int) ((1d - transparency) * clr1.red + transparency * clr2.red);
		int green = (int) ((1d - transparency) * clr1.green + transparency * clr2.green);
		int blue = (int) ((1d - transparency) * clr1.blue + transparency * clr2.blue);
		return new RGB(red, green, blue);
	}

	private static void putConflictingColor(DiffPart dPart, RGB rgb) {
		_rgbConflicting[dPart.index()] = rgb;
	}

	/**
	 * Return the rgb of a change kind.
	 *
	 * @param kind
	 * @param part
	 * @return an RGB tuple
	 */
	public static RGB rgbFor(Delta.Kind kind, DiffPart part) {
		// CONFLICTING has no case here, so any kind other than the three listed throws an
		// exception.
		switch (kind) {
			case CHANGED:
				return _rgbDifferent[part.index()];
			case ADDED:
				return _rgbAdded[part.index()];
			case DELETED:
				return _rgbDeleted[part.index()];
		}
		throw new IllegalArgumentException("dKind"); //$NON-NLS-1$
	}

	private static void setAddedColor(DiffPart dPart, RGB rgb) {
		_rgbAdded[dPart.index()] = rgb;
	}

	private static void setDeletedColor(DiffPart dPart, RGB rgb) {
		_rgbDeleted[dPart.index()] = rgb;
	}

	private static void setDifferentColor(DiffPart dPart, RGB rgb) {
		_rgbDifferent[dPart.index()] = rgb;
	}

	/**
	 * Sync Eclipse's Quickdiff color registry with the current diff colors.
	 */
	public static void syncQuickdiffColors() {
		// The keys are read in pairs, each GarmeDor registry key followed by the quickdiff
		// annotation type that mirrors it. Conflicting colors have no quickdiff counterpart.
		String[] keys = new String[]{
			KEY_DIFFERENT, KEY_QUICKDIFF_CHANGED,
			KEY_ADDED, KEY_QUICKDIFF_ADDED,
			KEY_DELETED, KEY_QUICKDIFF_DELETED
		};
		ColorRegistry reg  = JFaceResources.getColorRegistry();
		AnnotationPreferenceLookup aplu = EditorsUI.getAnnotationPreferenceLookup();
		IPreferenceStore prefStore = EditorsUI.getPreferenceStore();
		// Any step that yields null skips that pair silently, whether the RGB, the annotation
		// preference, or its color key.
		for (int idx = 0; idx < keys.length; idx += 2) {
			RGB rgb = reg.getRGB(keys[idx]);
			if (null != rgb) {
				AnnotationPreference ap = aplu.getAnnotationPreference(keys[idx + 1]);
				if (null != ap) {
					String key = ap.getColorPreferenceKey();
					if (null != key) {
						PreferenceConverter.setValue(prefStore, key, rgb);
					}
				}
			}
		}
	}

	/**
	 * The system list colors are reread on every refresh because they act as the blend base. If a
	 * registry key is missing, interpolate returns the background unchanged for that state.
	 */
	private static void updateColors() {
		Display display = UiUtil.display();
		ColorRegistry reg = JFaceResources.getColorRegistry();

		clrSysBg = display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		clrSysFg = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		RGB rgbBg = clrSysBg.getRGB();

		rgbAdded =  reg.getRGB(KEY_ADDED);
		setAddedColor(DiffPart.BG,          interpolate(rgbAdded, rgbBg, getTransparency(DiffPart.BG)));
		setAddedColor(DiffPart.BG_SELECTED, interpolate(rgbAdded, rgbBg, getTransparency(DiffPart.BG_SELECTED)));
		setAddedColor(DiffPart.BORDER,      interpolate(rgbAdded, rgbBg, getTransparency(DiffPart.BORDER)));
		setAddedColor(DiffPart.FG,          interpolate(rgbAdded, rgbBg, getTransparency(DiffPart.FG)));

		rgbDifferent = reg.getRGB(KEY_DIFFERENT);
		setDifferentColor(DiffPart.BG,          interpolate(rgbDifferent, rgbBg, getTransparency(DiffPart.BG)));
		setDifferentColor(DiffPart.BG_SELECTED, interpolate(rgbDifferent, rgbBg, getTransparency(DiffPart.BG_SELECTED)));
		setDifferentColor(DiffPart.BORDER,      interpolate(rgbDifferent, rgbBg, getTransparency(DiffPart.BORDER)));
		setDifferentColor(DiffPart.FG,          interpolate(rgbDifferent, rgbBg, getTransparency(DiffPart.FG)));

		rgbDeleted = reg.getRGB(KEY_DELETED);
		setDeletedColor(DiffPart.BG,          interpolate(rgbDeleted, rgbBg, getTransparency(DiffPart.BG)));
		setDeletedColor(DiffPart.BG_SELECTED, interpolate(rgbDeleted, rgbBg, getTransparency(DiffPart.BG_SELECTED)));
		setDeletedColor(DiffPart.BORDER,      interpolate(rgbDeleted, rgbBg, getTransparency(DiffPart.BORDER)));
		setDeletedColor(DiffPart.FG,          interpolate(rgbDeleted, rgbBg, getTransparency(DiffPart.FG)));

		rgbConflicting = reg.getRGB(KEY_CONFLICTING);
		putConflictingColor(DiffPart.BG,          interpolate(rgbConflicting, rgbBg, getTransparency(DiffPart.BG)));
		putConflictingColor(DiffPart.BG_SELECTED, interpolate(rgbConflicting, rgbBg, getTransparency(DiffPart.BG_SELECTED)));
		putConflictingColor(DiffPart.BORDER,      interpolate(rgbConflicting, rgbBg, getTransparency(DiffPart.BORDER)));
		putConflictingColor(DiffPart.FG,          interpolate(rgbConflicting, rgbBg, getTransparency(DiffPart.FG)));
	}

	private DiffColor(Device device) {
		this.device = (null != device) ? device : UiUtil.display();
	}

	/**
	 * Add the specified listener to {@link #listeners}.
	 *
	 * @param listener  may not be <code>null</code>
	 */
	public void addListener(IPropertyChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Find an appropriate border color for the given background
	 * color.
	 *
	 * @param color       may not be <code>null</code>
	 * @return a color or <code>null</code>
	 */
	public Color borderColorFromBgColor(Color color) {
		// finds a matching bg color part, if any
		DiffPart part = DiffPart.BG;
		// Only BG colors are matched. A background that equals no state yields null, and the
		// checks run in the order added, different, deleted, conflicting.
		RGB needle = color.getRGB();
		RGB found = null;
		if (needle.equals(getAddedColor(part))) {
			found = rgbAdded;
		} else if (needle.equals(getDifferentColor(part))) {
			found = rgbDifferent;
		} else if (needle.equals(getDeletedColor(part))) {
			found = rgbDeleted;
		} else if (needle.equals(getConflictingColor(part))) {
			found = rgbConflicting;
		}

		return (null != found) ? colorFromRgb(found) : null;
	}

	public Color colorFor(Delta.Kind kind, DiffPart part) {
		return colorFromRgb(rgbFor(kind, part));
	}

	/**
	 * Get cached colors produced from the given rgb's. This method will return
	 * equal values for equal rgb's. If <code>rgb</code> is null this method
	 * returns null.
	 *
	 * @param rgb
	 * @return a {@link Color} or <code>null</code>
	 */
	public Color colorFromRgb(RGB rgb) {
		if (null == rgb) {
			return null;
		}
		Color color = colorCache.get(rgb);
		if (null == color) {
			// Colors are keyed by RGB value, so equal RGBs share one Color. They stay allocated
			// until dispose() drops the retain count to 0.
			colorCache.put(rgb, color = new Color(device, rgb));
		}
		return color;
	}

	/**
	 * @return the device
	 */
	public final Device device() {
		return device;
	}

	/**
	 * Reduce the instance's retain count. If the instance's retain count
	 * reaches 0 this method releases all resources and invalidates the instance
	 * i.e. it must not be used any more.
	 * <p>
	 * Disposing a {@link DiffColor} instance also disposes the colors
	 * retrieved from it and the focus background color.
	 * </p>
	 */
	public void dispose() {
		// Calls made after the count reaches 0 do nothing, so an extra dispose() cannot drive the
		// count negative.
		if (retainCount > 0 && --retainCount == 0) {
			if (null != clrFocusBg && !clrFocusBg.isDisposed()) {
				clrFocusBg.dispose();
				clrFocusBg = null;
			}
			DiffColor removed = dcRegistry.remove(device());
			assert equals(removed);
			try {
				// The finally block clears the cache even when a dispose() call throws, so the
				// Color objects are never reused.
				for (Color color : colorCache.values()) {
					color.dispose();
				}
			} finally {
				colorCache.clear();
			}
		}
	}

	/**
	 * Fire a property change event.
	 *
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 */
	private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		NotifyUtil.firePropertyChange(listeners, this, propertyName, oldValue, newValue);
	}

	/**
	 * Remove the specified listener from {@link #listeners}.
	 * Does nothing if <code>listener</code> is <code>null</code>.
	 *
	 * @param listener may be <code>null</code>
	 */
	public void removeListener(IPropertyChangeListener listener) {
		if (null != listener) {
			listeners.remove(listener);
		}
	}

}
