/*
 * Holds the application-wide theme state: the E4 theme engine looked up from the workbench, the
 * high-contrast flag, the default theme id and the current color provider. Initialization is lazy
 * through ensureInitialized and counts as done only once an engine has been found. setActiveTheme
 * switches the E4 and E3 themes and then, in that order, rebuilds the color provider, reloads
 * semantic colors, clears the image registry and writes the editor background preference. The
 * apply methods choose the theme to request from the stored preference and the operating system's
 * dark setting.
 */
package com.garmedor.theme;

import com.garmedor.ImageCache;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IThemeBoss;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.UiUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.themes.IThemeManager;

public enum ThemeBoss implements IThemeBoss {

    INSTANCE;

    //------------------------------------------------------------------------------------------
    // Private Data
    //------------------------------------------------------------------------------------------

    private ThemeId defaultThemeId = ThemeId.LIGHT;

    private IThemeEngine engine;
    private final Logger LOG = LoggerFactory.getLogger(ThemeBoss.class);
    private boolean highContrastMode;
    private IColorProvider colorProvider;

    //------------------------------------------------------------------------------------------
    // IThemeBoss Functions
    //------------------------------------------------------------------------------------------

    @Override
    public void applySystemTheme() {
        ThemeId target = isSystemDarkTheme()
            ? ThemeId.DARK : ThemeId.LIGHT;
        // The restore flag passed to the engine is false while high-contrast mode is on.
        setActiveTheme(target, !highContrastMode);
    }

    @Override
    public void applyStoredOrSystemTheme() {
        String stored = PrefUtil.getGlobalPrefs()
            .getString(PrefKey.UI_THEME_SELECTION.toString());
        // For example, a dark OS with stored "light" rewrites the preference to "dark" and
        // activates DARK. A light OS with stored "dark" activates DARK. Any other stored value
        // follows the OS setting.
        if (isSystemDarkTheme()) {
            // On a dark OS the effective theme is Dark; migrate a stale Light preference.
            if ("light".equalsIgnoreCase(stored)) {
                PrefUtil.getGlobalPrefs().setValue(
                        PrefKey.UI_THEME_SELECTION.toString(), "dark");
                if (LOG.isInfoEnabled()) {
                    LOG.info("Migrating Light theme preference to Dark (dark OS restriction)");
                }
            }
            setActiveTheme(ThemeId.DARK, !highContrastMode);
        } else {
            if ("light".equalsIgnoreCase(stored)) {
                setActiveTheme(ThemeId.LIGHT, !highContrastMode);
            } else if ("dark".equalsIgnoreCase(stored)) {
                setActiveTheme(ThemeId.DARK, !highContrastMode);
            } else {
                applySystemTheme();
            }
        }
    }

    private void ensureInitialized() {
        // While no engine is found (the workbench is not running, or there is no MApplication),
        // each call retries initialize. When the workbench is running, that retry rereads the
        // high-contrast state and rebuilds the color provider.
        if (engine != null) return;
        initialize();
    }

    @Override
    public ThemeId getActiveThemeId() {
        // Without an engine the answer comes from the OS setting alone. With an engine but no
        // active theme, the answer is defaultThemeId.
        if (engine == null) return isSystemDarkTheme() ? ThemeId.DARK : ThemeId.LIGHT;
        ITheme theme = engine.getActiveTheme();
        return (theme != null) ? ThemeId.fromE4Theme(theme) : defaultThemeId;
    }

    @Override
    public ThemeId getDefaultThemeId() { return defaultThemeId; }

    @Override
    public List<ThemeId> getThemes() {
        ensureInitialized();
        // engine is still null when initialization found none, so an immutable empty list is
        // returned.
        if (engine == null) return Collections.emptyList();
        List<ITheme> themes = engine.getThemes();
        List<ThemeId> ids = new ArrayList<>(themes.size());
        // Known ids map to the LIGHT or DARK constant. Any other theme becomes a new ThemeId
        // carrying only its E4 id.
        for (ITheme theme : themes) { ids.add(ThemeId.fromE4Theme(theme)); }
        return ids;
    }

    @Override
    public void initialize() {
        // Without a running workbench nothing is initialized, not even the color provider.
        if (engine != null) { return; }
        if (!PlatformUI.isWorkbenchRunning()) { return; }

        MApplication mApp = PlatformUI.getWorkbench().getService(MApplication.class);
        if (mApp != null) {
            IEclipseContext context = mApp.getContext();
            engine = context.get(IThemeEngine.class);
        }

        Display display = UiUtil.display();
        highContrastMode = display.getHighContrast();
        defaultThemeId = isSystemDarkTheme() ? ThemeId.DARK : ThemeId.LIGHT;

        // Color Provider
        createColorProvider(display);
    }

    @Override
    public boolean isHighContrastMode() { return highContrastMode; }

    @Override
    public boolean isSystemDarkTheme() {
        return Display.isSystemDarkTheme();
    }

    @Override
    public boolean isEffectiveDarkTheme() {
        ensureInitialized();
        ThemeId active = getActiveThemeId();
        return (active != null) ? active.isDark() : isSystemDarkTheme();
    }

    @Override
    public void setActiveTheme(ThemeId themeId, boolean restore) {
        ensureInitialized();
        Checker.notNull(themeId, "themeId");
        // Without an engine the request is only logged: neither theme changes and no colors or
        // images are refreshed.
        if (engine == null) {
            logThemeAudit(themeId, "none", "none", "no IThemeEngine");
            LOG.warn("Cannot set theme (no engine) " + themeId);
            return;
        }
        // Set Theme
        String idE4 = themeId.getIdE4();
        // Either id may be null for a theme built from one side only, and that side is then
        // skipped. Both built-in constants carry both ids.
        if (idE4 != null) { engine.setTheme(idE4, restore); }
        String idE3 = themeId.getIdE3();
        if (idE3 != null) {
            IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
            themeManager.setCurrentTheme(idE3);
        }

        // The audit runs before refreshColorProvider, so the provider class it reports is the one
        // in place before this switch. Its isEffectiveDarkTheme call already reads the engine's
        // new active theme.
        logThemeAudit(themeId, resolveActivatedE4ThemeId(), resolveActivatedE3ThemeId(),
                idE3 == null ? "E3 skipped (idE3 null)" : null);

        // Update Color
        refreshColorProvider();

        // Update Static Colors
        DeltaColor.reloadSemanticColors();

        // Refresh Images
        ImageCache.clearRegistry();

        // Force editor source viewer background in-memory.
        applyRulerBackgroundPreference();
    }

    private void applyRulerBackgroundPreference() {
        if (!PlatformUI.isWorkbenchRunning()) { return; }
        Color bg = DeltaColor.getListBackgroundSystemColor();
        if (bg == null || bg.isDisposed()) { return; }

        IPreferenceStore store = EditorsUI.getPreferenceStore();
        // Turning off the system-default flag makes editors use the explicit background color
        // stored next.
        store.setValue("AbstractTextEditor.Color.Background.SystemDefault", false);
        PreferenceConverter.setValue(
                store, "AbstractTextEditor.Color.Background", bg.getRGB());
    }

    //------------------------------------------------------------------------------------------
    // IColorProvider Functions
    //------------------------------------------------------------------------------------------

    @Override
    public IColorProvider getColorProvider(Display display) {
        ensureInitialized();
        // Reuses the provider built by initialize or by the last theme switch. The display
        // argument is used only when no provider exists yet.
        if (colorProvider == null) {
            createColorProvider(display);
        }
        return colorProvider;
    }

    //------------------------------------------------------------------------------------------
    // Private Functions
    //------------------------------------------------------------------------------------------

    private void refreshColorProvider() {
        createColorProvider(null);
    }

    private void createColorProvider(Display display) {
        // A null display, as passed by refreshColorProvider, is replaced by UiUtil.display().
        if (display == null) { display = UiUtil.display(); }

        ThemeId active = getActiveThemeId();
        // Any active theme other than DARK, including an engine theme with an unknown id, gets the
        // Light color table.
        PredefinedColorProvider.ColorTheme colorTheme =
                (active != null && active.isDark())
                        ? PredefinedColorProvider.ColorTheme.Dark
                        : PredefinedColorProvider.ColorTheme.Light;

        IColorProvider provider = new PredefinedColorProvider(colorTheme, display);
        if (LOG.isInfoEnabled()) LOG.info("Create color provider " + provider);
        colorProvider = provider;
    }

    private String resolveActivatedE4ThemeId() {
        ITheme theme = engine.getActiveTheme();
        return (theme != null) ? theme.getId() : "none";
    }

    private String resolveActivatedE3ThemeId() {
        if (!PlatformUI.isWorkbenchRunning()) { return "none"; }
        org.eclipse.ui.themes.ITheme theme =
                PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
        return (theme != null) ? theme.getId() : "none";
    }

    private void logThemeAudit(ThemeId requestedTheme, String activatedE4,
            String activatedE3, String note) {
        // The message is built only when info logging is on, which also skips the
        // isEffectiveDarkTheme call otherwise.
        if (!LOG.isInfoEnabled()) { return; }
        StringBuilder msg = new StringBuilder(128);
        msg.append("[theme-audit] requestedTheme=").append(requestedTheme)
                .append(" activatedE4=").append(activatedE4)
                .append(" activatedE3=").append(activatedE3)
                .append(" colorProvider=")
                .append(colorProvider != null
                        ? colorProvider.getClass().getSimpleName() : "none")
                .append(" effectiveDark=").append(isEffectiveDarkTheme());
        if (note != null) { msg.append(" note=").append(note); }
        LOG.info(msg.toString());
    }
}
