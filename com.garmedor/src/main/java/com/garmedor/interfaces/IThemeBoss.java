package com.garmedor.interfaces;

import com.garmedor.theme.ThemeId;

import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Central authority for application theming.
 * <p>
 * The IThemeBoss manages the active theme state, applies appearance settings,
 * and controls SWT/JFace color customization according to plugin configuration
 * and system settings.
 * </p>
 */
public interface IThemeBoss {

    /**
     * Initializes the theme system and prepares persisted theme state.
     */
    void initialize();

    /**
     * Returns all installed non-system themes, including both built-in and imported themes.
     *
     * @return the list of available non-system theme IDs
     */
    List<ThemeId> getThemes();

    /** 
     * Returns the theme used as a fallback when no explicit theme has been
     * specified.
     * 
     * @return the default theme ID
     */
    ThemeId getDefaultThemeId();

    /**
     * Returns the theme that is currently active.
     *
     * @return the active theme ID
     */
    ThemeId getActiveThemeId();    

    /**
     * Applies the globally configured theme. 
     */
    void applyStoredOrSystemTheme();


    /**
     * Applies the system theme.
     * <p>
     * Non-system themes are ignored.
     * </p>
     */
    void applySystemTheme();
    
    /**
     * Indicates whether the ThemeBoss is forcing High Contrast compatibility
     * mode.
     */
    boolean isHighContrastMode();    
    
    /**
     * Indicates whether the active theme is a dark theme.
     * For the system theme, this reflects the operating system’s theme.
     *
     * @return {@code true} if the active theme is dark, {@code false} otherwise
     */
    boolean isEffectiveDarkTheme();
    
    /**
     * Indicates the system theme mode as detected from the operating system.
     *
     * @return {@code true} if the system is in dark mode, {@code false} otherwise
     */boolean isSystemDarkTheme();
    
    /**
     * Sets the active theme.
     *
     * @param theme the theme to activate
     * @param save whether the new theme setting should be persisted to
     * the global application preferences, to be restored on application
     * startup. 
     */
    void setActiveTheme(ThemeId theme, boolean save);    
    
    /**
     * Returns the {@link IColorProvider} that will return SWT/JFace color
     * instances that are based on the Theme of the given {@link Display},
     * returning swt default colors if appropriate.
     * @param forDisplay the display whose theme the colors are based on
     */
    IColorProvider getColorProvider(Display forDisplay);


}
