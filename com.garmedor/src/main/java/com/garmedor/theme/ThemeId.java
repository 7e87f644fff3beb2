/*
 * Identifies a theme by its E4 id, its E3 id or both, plus a display label. Equality and hashing
 * use only the two ids, never the label, so a ThemeId built from an engine theme with a built-in
 * id equals the LIGHT or DARK constant. Instances come only from the two constants or from
 * fromE4Theme and fromE3Theme. Those return a constant when the id matches, otherwise a new
 * instance carrying just the id of the side it came from.
 */
package com.garmedor.theme;

import com.norvabex.util.Checker;

import java.util.Objects;

import org.eclipse.e4.ui.css.swt.theme.ITheme;

public final class ThemeId {

    //------------------------------------------------------------------------------------------
    // Static Data
    //------------------------------------------------------------------------------------------

    public static final ThemeId
    DARK = new ThemeId("Dark", "org.eclipse.e4.ui.css.theme.e4_dark", "org.eclipse.e4.ui.css.theme.e4_dark"),
    LIGHT = new ThemeId("Light", "org.eclipse.e4.ui.css.theme.e4_default", "org.eclipse.ui.defaultTheme");

    //------------------------------------------------------------------------------------------
    // Private Data
    //------------------------------------------------------------------------------------------

    private final String label;
    private final String idE4;
    private final String idE3;

    //------------------------------------------------------------------------------------------
    // Constructor(s)
    //------------------------------------------------------------------------------------------

    private ThemeId(String label, String idE4, String idE3) {
        this.label = Checker.notEmpty(label, "label");
        this.idE4 = idE4;
        this.idE3 = idE3;
    }

    //------------------------------------------------------------------------------------------
    // Public Functions
    //------------------------------------------------------------------------------------------

    public final boolean isDark() {
        // True for any ThemeId with DARK's two ids. A theme built from one side alone has a null
        // id on the other side, so it never equals DARK.
        return equals(DARK);
    }

    public final boolean isLight() {
        return equals(LIGHT);
    }

    @Override
    public String toString() {
        // For LIGHT this gives 'Light' ( E4=org.eclipse.e4.ui.css.theme.e4_default
        // E3=org.eclipse.ui.defaultTheme), and a null id is left out.
        return "'" + label + "' (" + (idE4 != null ? " E4=" + idE4 : "") +
                (idE3 != null ? " E3=" + idE3 : "") + ")" ;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ThemeId)) return false;
        ThemeId themeId =(ThemeId)o;
        if (Objects.equals(idE4, themeId.idE4) && Objects.equals(idE3, themeId.idE3)) return true;
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(idE4, idE3);
    }

    //------------------------------------------------------------------------------------------
    // Getters
    //------------------------------------------------------------------------------------------

    public final String getId() {
        // Prefers the E4 id and falls back to the E3 id, so a theme built from E3 alone still
        // reports an id.
        return ((idE4 != null) ? idE4 : idE3);
    }

    public String getLabel() {
        return label;
    }

    final String getIdE4() {
        return idE4;
    }

    final String getIdE3() {
        return idE3;
    }

    public String getE3ThemeId() {
        return idE3;
    }

    private String getId(boolean isE3) {
        return (isE3)
            ? idE3
            : idE4;
    }

    //------------------------------------------------------------------------------------------
    // Internal Functions
    //------------------------------------------------------------------------------------------

    static final ThemeId fromE4Theme(ITheme theme) {
        Checker.notNull(theme, "theme");
        return create(theme.getId(), theme.getLabel(), false);
    }

    static final ThemeId fromE3Theme(org.eclipse.ui.themes.ITheme theme) {
        Checker.notNull(theme, "theme");
        return create(theme.getId(), theme.getLabel(), true);
    }

    private static final ThemeId create(String id, String label, boolean isE3) {
        // Both values must be non-empty, since the label also passes the constructor's own check
        // when a new instance is made.
        Checker.notEmpty(id, "id");
        Checker.notEmpty(label, "label");
        ThemeId themeId;
        // Compares against the constant's id for the same side. For example, the E4 id
        // "org.eclipse.e4.ui.css.theme.e4_dark" misses LIGHT's e4_default and matches DARK.
        // Because DARK's ids are equal on both sides, that same E3 id also maps to DARK.
        if (LIGHT.getId(isE3).equals(id)) {
            themeId = LIGHT;
        } else if (DARK.getId(isE3).equals(id)) {
            themeId = DARK;
        } else {
            themeId = new ThemeId(label, (isE3) ? null : id, (isE3) ? id : null);
        }
        return themeId;
    }
}
