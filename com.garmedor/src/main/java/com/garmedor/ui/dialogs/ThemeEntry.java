/*
 * One combo choice: either the single automatic entry, which has no theme ID and a fixed message
 * label, or a wrapper around a concrete ThemeId that takes its label from it. Equality and hashing
 * use getId, so two entries built from themes with the same ID are equal.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.theme.ThemeId;
import com.garmedor.ui.UIMsg;
import com.norvabex.util.Checker;

import java.util.Objects;

final class ThemeEntry
{
    /**
     * The only automatic instance, since the constructor is private and fromThemeId always builds
     * non-automatic entries.
     */
    static final ThemeEntry OS_AUTO = new ThemeEntry(true, null);
    private final boolean isAuto;
    private final ThemeId themeId;
    private final String label;

    private ThemeEntry(boolean isAuto, ThemeId themeId)
    {
        this.isAuto = isAuto;
        if (isAuto)
        {
            this.themeId = null;
            this.label = UIMsg.GeneralPrefPage_themeAuto;
        }
        else
        {
            this.themeId = Checker.notNull(themeId, "themeId");
            this.label = themeId.getLabel();
        }
    }

    @Override
    public String toString()
    {
        return isAuto ? "Auto" : "id='" + themeId.getId() + "', label='" + label + "'";
    }

    final boolean isAuto()
    {
        return isAuto;
    }

    /**
     * Throws for the automatic entry, so callers check isAuto first.
     */
    final ThemeId getThemeId()
    {
        if (themeId == null)
            throw new IllegalStateException("Cannot get theme ID of " + this);
        return themeId;
    }

    final String getId()
    {
        // This value drives equals, hashCode and the combo's selection lookup.
        return isAuto ? "_auto" : themeId.getId();
    }

    String getLabel()
    {
        return label;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;
        ThemeEntry that = (ThemeEntry) o;
        return getId().equals(that.getId());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getId());
    }

    static final ThemeEntry fromThemeId(ThemeId themeId)
    {
        return new ThemeEntry(false, themeId);
    }
}
