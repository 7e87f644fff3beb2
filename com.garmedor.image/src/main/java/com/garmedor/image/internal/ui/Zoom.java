package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.ImageInfo;
import com.garmedor.image.internal.Scale;
import com.garmedor.image.internal.common.IFunctionInt;
import com.garmedor.image.internal.common.PiecewiseLinearFunctionInt;
import com.norvabex.StringUtil;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class represents "zoom" for image painting.
 * <p>
 * Zoom is either given by a {@link Preset} ("actual size", "fit image", "fit width" or "fit height") or by a
 * coefficient (see {@link Scale}).
 * </p>
 */
final class Zoom implements Comparable<Zoom> {
    /**
     * Percentage format (0-100%) for scales.
     */
    private static final DecimalFormat _DECIMAL = new DecimalFormat();

    /**
     * Actual-size zoom = 100%.
     */
    public static final Zoom ACTUAL_SIZE = new Zoom(Scale.NO);

    /**
     * Predefined list of main changes in percentage.
     * <p>
     * {@link Arrays#sort(double[]) To allow binary search on the array} it is in increasing order.
     * </p>
     */
    private static final double[] COARSE_FACTORS = {0.25, 0.5, 1, 2, 4, 8, 16};

    /**
     * Multiplication coefficient for actually-set scale upon int-encoding.
     * <p>
     * This is a coefficient in encoding function {@link #FUNCTION_INT}.
     * </p>
     */
    private static final double COEFF_INT = 1000;

    /**
     * Compares zoom items.
     */
    private static final ZoomComparator COMPARATOR = new ZoomComparator();

    /**
     * Predefined list of stable changes in percentage.
     * <p>
     * The array needs not to be sorted.
     * </p>
     */
    private static final double[] FACTORS = {0.10, 0.25, 0.5, 0.75, 1, 1.25, 1.5, 1.75, 2, 4, 8, 16};

    /**
     * "Fit to view" zoom = whole image is displayed.
     */
    public static final Zoom FIT_IMAGE;
    /**
     * Piecewise-linear function mapping int-encoded zoom positions (1..1000) to scales multiplied by
     * {@link #COEFF_INT}.
     */
    private static final IFunctionInt FUNCTION_INT;
    /**
     * List of all predefined zooms (presets or real).
     */
    private static final Set<Zoom> LIST_ALL;
    /**
     * List of all predefined real (= precise coefficient) zooms.
     */
    private static final TreeSet<Zoom> LIST_REAL;
    /**
     * List of predefined real zooms whose coefficients are listed in {@link #COARSE_FACTORS}.
     */
    private static final Set<Zoom> LIST_REAL_ROUGH;
    /**
     * Maximum possible zoom.
     */
    public static final Zoom MAX;
    /**
     * Minimum possible zoom.
     */
    public static final Zoom MIN;

    /**
     * Display text: the preset description, or the scale as a percentage with up to two fraction
     * digits plus a "%" sign.
     */
    private final String name;
    /**
     * Null for real zooms; for preset zooms it selects the branch in getScaleFor.
     */
    private final Preset preset;
    /**
     * Non-null for every real zoom and for the ACTUAL_SIZE preset (Scale.NO); null for the fit
     * presets. hasScale, equals, hashCode and the comparator all branch on this field.
     */
    private final Scale scale;

    static {
        // Sorting keeps the binary search below valid if COARSE_FACTORS is ever edited out of
        // order.
        Arrays.sort(COARSE_FACTORS);

        // One comparator is shared by all sets so that ordering and duplicate removal agree: two
        // zooms with equal scales are stored once.
        final TreeSet<Zoom> listReal = new TreeSet<>(COMPARATOR);
        LIST_ALL = new TreeSet<>(COMPARATOR);
        final TreeSet<Zoom> listRealRough = new TreeSet<>(COMPARATOR);

        Zoom zoom;
        // Presets sort before real zooms (see ZoomComparator), so LIST_ALL lists the presets
        // first, ordered by description text.
        for (Preset preset : Preset.values()) {
            zoom = new Zoom(preset);
            LIST_ALL.add(zoom);
        }

        int pos;
        for (int i = 0; i < FACTORS.length; i++) {
            double coeff = FACTORS[i];
            zoom = new Zoom(coeff);
            listReal.add(zoom);
            LIST_ALL.add(zoom);

            // An exact double match is needed, so each coarse value must be spelled exactly as in
            // FACTORS (1 and 1.0 match; 0.250001 would not).
            pos = Arrays.binarySearch(COARSE_FACTORS, coeff);

            if (pos >= 0) {
                listRealRough.add(zoom);
            }
        }

        // LIST_REAL stays modifiable inside the class; callers only get an unmodifiable view
        // through getListPredefinedScale.
        LIST_REAL = listReal;
        LIST_REAL_ROUGH = Collections.unmodifiableSet(listRealRough);

        // MIN and MAX come from sorted order, not array order, so FACTORS may be listed unsorted.
        MIN = listReal.first();
        MAX = listReal.last();

        // This stays after the lists are built; it only wraps a preset and does not depend on
        // them.
        FIT_IMAGE = fromPreset(Preset.FIT);

        /* Integer functions settings */

        int maxZoom = (int) (MAX.getScale().getValueAsDouble() * COEFF_INT);
        // With the current factors the values are min 100, mid 1000 and max 16000.
        int minZoom = (int) (MIN.getScale().getValueAsDouble() * COEFF_INT);
        int midZoom = (int) (ACTUAL_SIZE.getScale().getValueAsDouble() * COEFF_INT);

        // The encoding has two linear pieces. Positions 1..500 map to scale*1000 of 100..1000, and
        // positions 500..1000 map to 1000..16000. So position 500 is 100%, and the first half of
        // the range covers the small zooms in finer steps.
        FUNCTION_INT = new PiecewiseLinearFunctionInt(1, minZoom, 500, midZoom, (int) COEFF_INT, maxZoom);
    }

    /**
     * Factory for presets.
     *
     * @param preset <code>!= null</code>
     * @return <code>!= null</code>
     * @throws NullPointerException <code>preset == null</code>
     */
    public static Zoom fromPreset(final Preset preset) throws NullPointerException {
        if (preset == null) {
            throw new NullPointerException("preset");
        }

        return new Zoom(preset);
    }

    /**
     * Factory for real zooms.
     *
     * @param scale <code>!= null</code>
     * @return <code>!= null</code>
     * @throws NullPointerException <code>scale == null</code>
     */
    public static Zoom fromScale(final Scale scale) throws NullPointerException {
        if (scale == null) {
            throw new NullPointerException("scale");
        }

        return new Zoom(scale);
    }

    /**
     * Factory reverse to {@link #toString()}.
     * <p>
     * Real zooms are parsed from a number in percentage.
     * </p>
     *
     * @param str <code>!= null</code> and non-empty
     * @return <code>!= null</code>
     * @throws IllegalArgumentException <code>str</code> could not be parsed
     */
    public static Zoom fromString(String str) throws IllegalArgumentException {
        // Presets are tried before numbers, so a description like "1:1" is never read as a number.
        // An empty string fails the assert in Preset.fromString when assertions are on.
        Preset preset = Preset.fromString(str);

        if (preset != null) {
            return new Zoom(preset);
        }

        try {
            // The text is parsed as a percentage, with or without a trailing "%"; for example
            // "150" gives scale 1.5. DecimalFormat.parse reads only a leading prefix, so "150abc"
            // is also accepted.
            Number value = _DECIMAL.parse(str);
            return new Zoom(value.doubleValue() / 100.0D);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException("Cannot parse zoom from:  " + str, e);
        }
    }

    /**
     * Get list of all presets and real zooms.
     *
     * @return <code>!= null</code>, <code>length > 0</code>
     */
    public static final Zoom[] getListPredefinedAll() {
        return LIST_ALL.toArray(new Zoom[LIST_ALL.size()]);
    }

    /**
     * Get "description" list of all presets and real zooms.
     *
     * @return <code>!= null</code>, <code>length > 0</code>
     */
    public static final String[] getListPredefinedAllAsStr() {
        String[] listOut = new String[LIST_ALL.size()];
        int i = 0;

        for (Zoom zoom : LIST_ALL) {
            listOut[i++] = zoom.displayName();
        }

        return listOut;
    }

    /**
     * Get list of all predefined (stable) real zooms, expressed as coefficients.
     * <p>
     * The method returns sorted zooms in increasing (i.e., from {@link #MIN} to {@link #MAX}) order in percentage.
     * </p>
     *
     * @return <code>!= null</code> unmodifyable, <code>length > 0</code>
     */
    public static final Collection<Zoom> getListPredefinedScale() {
        return Collections.unmodifiableSet(LIST_REAL);
    }

    /**
     * Get "description" list of all predefined (stable) real zooms, expressed as coefficients.
     * <p>
     * The method returns sorted zooms in increasing (i.e., from {@link #MIN} to {@link #MAX}) order in percentage.
     * </p>
     *
     * @return <code>!= null</code>, <code>length > 0</code>
     */
    public static final String[] getListPredefinedScaleAsStr() {
        String[] listOut = new String[LIST_REAL.size()];
        int index = 0;

        for (Zoom zoom : LIST_REAL) {
            listOut[index++] = zoom.displayName();
        }

        return listOut;
    }

    /**
     * Get list of predefined (stable and coarse-grained = separated by 25% at least) real zooms, expressed as
     * coefficients.
     * <p>
     * The method returns sorted zooms in increasing (i.e., from {@link #MIN} to {@link #MAX}) order in percentage.
     * </p>
     *
     * @return <code>!= null</code> unmodifyable, <code>length > 0</code>
     */
    public static final Collection<Zoom> getListPredefinedScaleRough() {
        return LIST_REAL_ROUGH;
    }

    /**
     * Method for obtaining minus, exact or plus zooms from the predefined real coefficient zooms.
     *
     * @param zoom          <code>!= null</code>, contains or transforms into {@link Scale}
     * @param compareExpect &lt 0 -- get minus zoom, 0 -- get exact coefficient zoom, &gt 0 -- get plus
     *                      zoom
     * @return <code>== null</code> if misses, <code>!= null</code> if finds
     */
    private static final Zoom getPredefined(final Zoom zoom, final int compareExpect) {
        // Callers must pass a zoom that has a scale. Fit presets do not, and since the comparator
        // puts presets below every real zoom, they would skew the search.
        assert zoom != null;

        assert zoom.hasScale();

        // oldZoom trails current by one step through the for-update, so it holds the largest value
        // below the current one.
        Zoom oldZoom = null, current = null;
        int compare;

        for (Iterator<Zoom> zoomIt = LIST_REAL.iterator(); zoomIt.hasNext(); oldZoom = current) {
            current = zoomIt.next();
            compare = current.compareTo(zoom);

            if (compareExpect == 0) {
                if (compare == 0) {
                    return current;
                }
                if (compare > 0) {
                    return null;
                }
            }
            else if (compareExpect < 0) {
                // This returns the predefined zoom just below the given one. It is null when the
                // zoom is at or below MIN, because oldZoom is still null on the first step.
                if (compare >= 0) {
                    return oldZoom;
                }
                // When the whole list is below the zoom (for example 20x), zooming out returns
                // MAX.
                if (!zoomIt.hasNext()) {
                    return current;
                }
            }
            else {
                // This returns the first predefined zoom strictly above; for example 1.1 gives
                // 1.25. It falls through to null at or above MAX.
                if (compare > 0) {
                    return current;
                }
            }
        }

        return null; // Only when <zoom> is larger than our predefined list
    }

    /**
     * Get zoomed percentage for an item.
     * <p>
     * The method uses {@link #FUNCTION_INT} to encode the zoom.
     * </p>
     *
     * @param scale <code>!= null</code>
     * @return <code>0 &lt x &lt max_int</code>
     */
    private static int scaleToInt(final Scale scale) {
        assert scale != null;

        // The scale is truncated to an int in thousandths before the reverse mapping; for example
        // 1.0 gives 1000, which maps to position 500.
        return FUNCTION_INT.getX((int) (scale.getValueAsDouble() * COEFF_INT));
    }

    /**
     * Transform a positive integer into a non-<code>null</code> zoom.
     *
     * @param value &gt 0
     * @return <code>!= null</code>
     * @throws IllegalArgumentException <code>value &lt= 0</code>
     */
    public static Zoom zoomFromInt(final int value) throws IllegalArgumentException {
        if (value <= 0) {
            throw new IllegalArgumentException("Non-positive zoom");
        }

        // Positions above 1000 run past the last defined point of FUNCTION_INT, and the result
        // then depends on how that function extrapolates.
        return fromScale(Scale.create(FUNCTION_INT.getY(value) / COEFF_INT));
    }

    /**
     * Construct a real zoom (with exact coefficient).
     *
     * @param scaleCoeff zoom coefficient
     */
    private Zoom(final double scaleCoeff) {
        this(Scale.create(scaleCoeff));
    }

    /**
     * Construct a zoom with preset.
     *
     * @param preset <code>!= null</code>
     * @throws NullPointerException <code>preset == null</code>
     */
    private Zoom(final Preset preset) {
        if (preset == null) {
            throw new NullPointerException("preset");
        }

        this.preset = preset;
        // Only ACTUAL_SIZE carries a scale, so it counts as a real zoom: it equals Zoom(Scale.NO)
        // and has the same hash.
        this.scale = Preset.ACTUAL_SIZE == preset ? Scale.NO : null;

        this.name = preset.description;
    }

    /**
     * Construct a real zoom (with exact coefficient).
     *
     * @param scale <code>!= null</code>
     * @throws NullPointerException <code>scale == null</code>
     */
    private Zoom(final Scale scale) {
        if (scale == null) {
            throw new NullPointerException("scale");
        }

        this.preset = null;
        this.scale = scale;

        // _DECIMAL is shared and static and is changed here on every construction; it is used only
        // from the static setup and from callers on the same thread.
        _DECIMAL.setMaximumFractionDigits(2);
        this.name = _DECIMAL.format(100.0D * scale.getValueAsDouble()) + "%";
    }

    @Override
    public int compareTo(final Zoom zoom) {
        if (zoom == null) {
            throw new NullPointerException("zoom");
        }

        return COMPARATOR.compare(this, zoom);
    }

    /**
     * @return <code>!= null</code>, <code>isEmpty() == false</code>
     */
    public String displayName() {
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Zoom zoom = (Zoom) o;

        // Equality follows the same split as hashCode: the scale when present, otherwise preset
        // identity.
        if (hasScale()) {
            if (!scale.equals(zoom.scale)) {
                return false;
            }
        }
        else {
            if (preset != zoom.preset) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get this zoom as scale.
     *
     * @return <code>!= null</code>
     * @throws IllegalStateException zoom is presence-only
     */
    public Scale getScale() throws IllegalStateException {
        if (!hasScale()) {
            // Thrown for FIT, FIT_WIDTH and FIT_HEIGHT, which have no fixed scale until a view
            // size is known.
            throw new IllegalStateException("Cannot use zoom " + this);
        }

        return scale;
    }

    /**
     * Get zoomed percentage for this item.
     *
     * @return <code>0 &lt x &lt max_int</code>
     * @throws IllegalStateException the zoom has no scale ({@link #hasScale()})
     */
    public int getScaleAsInt() throws IllegalStateException {
        return scaleToInt(getScale());
    }

    /**
     * Get this zoom as scale.
     *
     * @param descriptor <code>!= null</code> (describes image)
     * @param sizeComp   <code>!= null</code> (describes component)
     * @return <code>!= null</code>
     * @throws NullPointerException <code>descriptor == null || sizeComp == null</code>
     */
    public Scale getScaleFor(final ImageInfo descriptor, final Dimension sizeComp) throws NullPointerException {
        return getScaleFor(descriptor.width, descriptor.height, sizeComp.width, sizeComp.height);
    }

    /**
     * Get this zoom as scale.
     *
     * @param widthImage     <code>0 &lt width</code>
     * @param heightImage    <code>0 &lt height</code>
     * @param widthComp      &gt 0
     * @param heightComp     &gt 0
     * @return <code>!= null</code>
     * @throws IllegalArgumentException <code>widthComp &lt= 0 || heightComp &lt= 0</code>
     */
    public Scale getScaleFor(final int widthImage, final int heightImage, final int widthComp, final int heightComp) {
        // The component size is checked even for real zooms, so callers must pass a valid view
        // size in every case.
        if (widthComp <= 0 || heightComp <= 0) {
            throw new IllegalArgumentException("Empty component " + widthComp + "x" + heightComp);
        }

        if (hasScale()) {
            return getScale();
        }

        Scale scale;

        // ACTUAL_SIZE never reaches this switch because it has a scale; the default branch covers
        // any preset added later.
        switch (preset) {
            case FIT:
                scale = Scale.create(widthImage, heightImage, widthComp, heightComp);
                break;
            case FIT_HEIGHT:
                scale = Scale.create(heightImage, heightComp);
                break;
            case FIT_WIDTH:
                scale = Scale.create(widthImage, widthComp);
                break;
            default:
                throw new IllegalStateException("Invalid preset " + this);
        }

        return scale;
    }

    /**
     * Get real zoom (with preset, if any, transformed into its representation in the current scale).
     *
     * @param viewWidth  &gt 0 unless zoom is a real one (see {@link #hasScale()})
     * @param viewHeight &gt 0 unless zoom is a real one (see {@link #hasScale()})
     * @return <code>!= null</code>
     */
    public Zoom getZoomReal(final int imageWidth, final int imageHeight, final int viewWidth, final int viewHeight) {
        if (hasScale()) {
            return this;
        }

        return new Zoom(getScaleFor(imageWidth, imageHeight, viewWidth, viewHeight));
    }

    @Override
    public int hashCode() {
        return hasScale() ? scale.hashCode() : preset.hashCode();
    }

    /**
     * @return <code>true</code> if zoom is a real coefficient one
     */
    public boolean hasScale() {
        if (scale != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "English-independent" textual representation of the zoom.
     * <p>
     * For {@link #hasScale() scalar zooms} the returned value does not contain percentage sign: thus the returned
     * value is, probably, not suitable for combo boxes.
     * </p>
     */
    @Override
    public String toString() {
        // The "%" is removed so the result can be read back by fromString; for example "150%"
        // becomes "150".
        return name.endsWith("%") ? name.substring(0, name.length() - 1) : name;
    }

    /**
     * Make zoom shift to the next (relatively to this) value.
     *
     * @return <code>== null</code> if this zoom is the maximal one, otherwise it is one of the
     * coeffcients listed in {@link #FACTORS}
     */
    public Zoom zoomIn() {
        return getPredefined(this, 1);
    }

    /**
     * Make zoom shift to the prev (relatively to this) value.
     *
     * @return <code>== null</code> if this zoom is the minimal one, otherwise it is one of the
     * coeffcients listed in {@link #FACTORS}
     */
    public Zoom zoomOut() {
        return getPredefined(this, -1);
    }

    /**
     * Zoom comparator.
     */
    private static class ZoomComparator implements Comparator<Zoom> {
        @Override
        public int compare(final Zoom o1, final Zoom o2) {
            final int res;

            if (o1.scale != null) {
                if (o2.scale != null) {
                    res = o1.scale.compareTo(o2.scale);
                }
                else {
                    // Every real zoom ranks above every preset.
                    res = 1;
                }
            }
            else if (o2.scale == null) {
                // Presets are ordered by description text, not by enum order: "1:1" < "Fit" < "Fit
                // Height" < "Fit Width".
                res = o1.preset.description.compareTo(o2.preset.description);
            }
            else {
                res = -1;
            }

            return res;
        }
    }

    /**
     * Informal list of presets used for image and zoom.
     */
    enum Preset {
        ACTUAL_SIZE("1:1"),
        FIT("Fit"),
        FIT_HEIGHT("Fit Height"),
        FIT_WIDTH("Fit Width");

        private final String description;

        /**
         * Factory for converting a string into a preset.
         *
         * @param str preset description
         * @return <code>== null</code> if string does not represent a known preset
         */
        public static Preset fromString(String str) {
            assert !StringUtil.isEmpty(str);

            for (Preset preset : values()) {
                if (preset.description.equals(str)) {
                    return preset;
                }
            }

            return null;
        }

        Preset(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
