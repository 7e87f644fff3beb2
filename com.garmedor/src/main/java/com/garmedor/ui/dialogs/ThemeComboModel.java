/*
 * Decides which theme choices the settings combo offers, which one counts as current, and how a
 * new choice is stored and applied. The stored preference holds one of three words:
 * getCurrentTheme reads it and setCurrentThemeImpl writes it. The theme manager supplies the theme
 * list, reports whether the operating system uses a dark theme and activates the chosen theme.
 * When the system theme is dark, only dark themes are offered and the automatic entry is left out.
 * The current choice then reads as the dark theme, whatever is stored.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IThemeBoss;
import com.garmedor.theme.ThemeId;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

class ThemeComboModel
{
    private static final Logger LOG = LoggerFactory.getLogger(ThemeComboModel.class);
    private static final String PREF_LIGHT = "light";
    private static final String PREF_DARK = "dark";
    private static final String PREF_SYSTEM = "system";

    private final IThemeBoss themeBoss;

    /**
     * Under the dark system restriction only themes reporting isDark pass; otherwise every theme
     * passes.
     */
    private boolean isThemeAllowed(ThemeId themeId)
    {
        if (isDarkOsThemeRestriction())
            return themeId.isDark();
        else
            return true;
    }

    /**
     * The automatic entry is allowed only when the system theme is not dark, and a concrete entry
     * goes through isThemeAllowed.
     */
    private boolean isThemeEntryAllowed(ThemeEntry theme)
    {
        if (theme == null)
            return false;

        if (theme.isAuto())
            return !isDarkOsThemeRestriction();
        else
            return isThemeAllowed(theme.getThemeId());
    }

    private boolean isDarkOsThemeRestriction()
    {
        if (themeBoss.isSystemDarkTheme())
            return true;
        return false;
    }

    ThemeComboModel(IThemeBoss themeBoss)
    {
        this.themeBoss = Checker.notNull(themeBoss, "themeBoss");
    }

    /**
     * Worked cases: with a dark system theme it returns the dark entry even if "light" is stored.
     * Otherwise "Light" (case ignored) gives the light entry and "dark" gives the dark one.
     * "system", an empty value or any other text gives the automatic entry, so the result is never
     * null.
     */
    ThemeEntry getCurrentTheme()
    {
        String stored = PrefUtil.getGlobalPrefs().getString(PrefKey.UI_THEME_SELECTION.toString());
        if (LOG.isInfoEnabled())
            LOG.info("Get stored theme selection: " + PrefKey.UI_THEME_SELECTION + "=" + stored);

        if (isDarkOsThemeRestriction())
            return ThemeEntry.fromThemeId(ThemeId.DARK);

        if (PREF_LIGHT.equalsIgnoreCase(stored))
            return ThemeEntry.fromThemeId(ThemeId.LIGHT);
        else if (PREF_DARK.equalsIgnoreCase(stored))
            return ThemeEntry.fromThemeId(ThemeId.DARK);
        else
            return ThemeEntry.OS_AUTO;
    }

    /**
     * Keeps the theme manager's order, drops disallowed themes and appends the automatic entry
     * last when it is allowed.
     */
    public List<ThemeEntry> getThemeEntries()
    {
        List<ThemeEntry> themeEntries = new ArrayList<>();
        List<ThemeId> themes = themeBoss.getThemes();
        for (ThemeId themeId : themes)
        {
            if (!isThemeAllowed(themeId))
            {
                if (LOG.isInfoEnabled())
                    LOG.info("Skipping theme with ID: " + themeId);
                continue;
            }

            ThemeEntry themeEntry = ThemeEntry.fromThemeId(themeId);
            themeEntries.add(themeEntry);
        }

        // The check runs before the automatic entry is added, so the warning can appear even
        // though the returned list then holds that entry.
        if (themeEntries.isEmpty())
            LOG.warn("No themes to show");

        if (!isDarkOsThemeRestriction())
            themeEntries.add(ThemeEntry.OS_AUTO);

        return themeEntries;
    }

    /**
     * Returns true only when the entry is allowed and differs from the current one by ID; in that
     * case the preference is written and the theme activated. Null, disallowed or unchanged input
     * returns false and stores nothing.
     */
    final boolean setCurrentTheme(ThemeEntry newTheme)
    {
        if (newTheme != null)
        {
            if (!isThemeEntryAllowed(newTheme))
            {
                LOG.warn("Theme selection not allowed: " + newTheme);
                return false;
            }

            ThemeEntry currentTheme = getCurrentTheme();

            if ((currentTheme == null) || !currentTheme.equals(newTheme))
            {
                if (LOG.isInfoEnabled())
                    LOG.info("Changed theme " + currentTheme + " -> " + newTheme);

                setCurrentThemeImpl(newTheme);
                return true;
            }
            else
            {
                if (LOG.isInfoEnabled())
                    LOG.info("Not changed theme " + currentTheme);
            }
        }
        else
            LOG.warn("Not selected theme");

        return false;
    }

    /**
     * The caller must pass a non-null entry. The automatic entry stores "system" and activates the
     * manager's default theme ID. A concrete entry stores "light" when its theme reports isLight
     * and "dark" otherwise, then activates that theme. getThemeId is reached only for
     * non-automatic entries, since it throws for the automatic one.
     */
    void setCurrentThemeImpl(ThemeEntry theme)
    {
        String stored;
        if (theme.isAuto())
            stored = PREF_SYSTEM;
        else if (theme.getThemeId().isLight())
            stored = PREF_LIGHT;
        else
            stored = PREF_DARK;

        if (LOG.isInfoEnabled())
            LOG.info("Set stored theme selection: " + PrefKey.UI_THEME_SELECTION + "=" + stored);
        PrefUtil.getGlobalPrefs().setValue(PrefKey.UI_THEME_SELECTION.toString(), stored);

        if (theme.isAuto())
            themeBoss.setActiveTheme(themeBoss.getDefaultThemeId(), true);
        else
            themeBoss.setActiveTheme(theme.getThemeId(), true);
    }
}
