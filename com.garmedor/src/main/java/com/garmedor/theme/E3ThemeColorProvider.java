/*
 * Supplies colors from an Eclipse workbench theme's color registry. It uses the theme named by the
 * theme id's E3 id, or the current theme when that id is null. The registry is captured once in
 * the constructor, so colors keep coming from that theme for the provider's whole life.
 */
package com.garmedor.theme;

import com.garmedor.interfaces.IColorProvider;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

/**
 * Eclipse 3 theme color provider for colors. See {@link ThemeId#getIdE3()}.
 **/
final class E3ThemeColorProvider extends BaseColorProvider {
	private final ColorRegistry colorRegistry;

	E3ThemeColorProvider(ThemeId themeId, Color defaultColor) {
		super(themeId.getId(), defaultColor, E3ThemeColorProvider.class);
		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();

		String idE3 = themeId.getIdE3();
		ITheme theme = null;

		if (idE3 != null) {
			theme = themeManager.getTheme(idE3);
		} else {
			theme = themeManager.getCurrentTheme();
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Use E3 Theme: " + theme + ", ID=" + idE3);
		}

		colorRegistry = theme.getColorRegistry();
	}

	@Override
	protected Color getColorImpl(IColorProvider.ColorId colorId) {
		// Each color is looked up in the captured registry by the color id's string id.
		return colorRegistry.get(colorId.getStrId());
	}
}
