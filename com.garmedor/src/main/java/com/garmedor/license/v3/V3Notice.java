package com.garmedor.license.v3;

import java.util.Objects;

/**
 * The reduction currently published: a percentage off until a point in time, with the base price and the
 * reduced price as display strings. An immutable value.
 */
public final class V3Notice {

    /** The absence of a notice: zeros and empty strings rather than a null. */
    public static final V3Notice NONE = new V3Notice(0, 0L, "", "");

    /** A percentage off, 0 when none of the offered figures (50/60/70) is published. */
    public final int percent;

    /** Epoch millis the reduced price holds until, 0 when nothing is published. */
    public final long untilMs;

    /** The base price as published; empty when none is. */
    public final String price;

    /** The reduced price as published; empty when none is. */
    public final String currentPrice;

    /** A percent that is not one of the offered figures is stored as 0; a negative end is stored as 0;
     * null prices become "" and the rest is trimmed. */
    public V3Notice(int percent, long untilMs, String price, String currentPrice) {
        // Only 50, 60 and 70 survive, so present() is false for any other figure.
        this.percent = isPercent(percent) ? percent : 0;
        // A negative end is stored as 0, which present() also treats as nothing published.
        this.untilMs = Math.max(0, untilMs);
        // Nulls become "" so equals and hashCode never meet a null price.
        this.price = price == null ? "" : price.trim();
        this.currentPrice = currentPrice == null ? "" : currentPrice.trim();
    }

    /** Whether {@code percent} is one of the offered figures. */
    public static boolean isPercent(int percent) {
        return percent == 50 || percent == 60 || percent == 70;
    }

    /** Whether a reduction is published: a non-zero percentage and a non-zero end. */
    public boolean present() {
        // Both halves must be set; a percentage with no end, or an end with no percentage, counts
        // as no notice.
        return percent != 0 && untilMs != 0;
    }

    /** Whether a reduction is published and {@code now} is still before its end. */
    public boolean openAt(long now) {
        // The end is exclusive: at now == untilMs the offer is already closed.
        return present() && now < untilMs;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof V3Notice)) return false;
        V3Notice n = (V3Notice) o;
        return percent == n.percent && untilMs == n.untilMs
                && price.equals(n.price) && currentPrice.equals(n.currentPrice);
    }

    @Override
    public int hashCode() {
        return Objects.hash(percent, untilMs, price, currentPrice);
    }

    @Override
    public String toString() {
        // Prices are left out of the text; it shows only percent and end.
        return "V3Notice[" + percent + "% until " + untilMs + "]";
    }
}
