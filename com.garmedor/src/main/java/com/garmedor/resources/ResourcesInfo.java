/*
 * Immutable record of one limit crossing, handed to counter listeners. Its accessors read the
 * count limit and the percent limit for the recorded level from the limits.
 */
package com.garmedor.resources;

import com.norvabex.util.Checker;

public class ResourcesInfo {

    private final long total;
    private final ResourcesLimits limits;
    private final int level;

    public ResourcesInfo(long used, ResourcesLimits limits, int level) {
        // Checker rejects a total below 1, null limits, and a level outside the range from 0 to
        // getLevelsCount.
        this.total = Checker.inRange(used, "used", 1, Long.MAX_VALUE);
        this.limits = Checker.notNull(limits, "limits");
        this.level = Checker.inRange(level, "level", 0, limits.getLevelsCount());
    }

    public final long getTotalResources() {
        return total;
    }

    public final ResourcesLimits getLimits() {
        return limits;
    }

    public final int getLevel() {
        return level;
    }

    public final boolean isLastLevel() {
        // Example: with 3 levels, level 2 or higher counts as the last level.
        if (level >= (limits.getLevelsCount() - 1)) {
            return true;
        }
        return false;
    }

    public final long getMaxResources() {
        return limits.getResourceLimit(level);
    }

    public final int getPercentResource() {
        return this.limits.getPercentLimit(level);
    }

    public String toStringReport() {
        return "Too many resources total=" + total + ", " + limits.toStringOnLevel(level);
    }

    @Override
    public String toString() {
        return "total=" + total + ", level=" + level + ", limits=" + limits;
    }
}
