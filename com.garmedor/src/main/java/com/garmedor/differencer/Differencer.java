/*
 * Compares a reference item with one or two other items (files, or structured values) and builds a
 * ResourceDelta holding, per Relation, a Kind (ADDED, DELETED, CHANGED or SAME), an optional
 * DeltaNodeDetail and a flag for real conflicts. compare decides the kinds from which inputs are
 * null and calls compareTwoWay for each pair that exists. compareTwoWay picks a metadata check
 * (quickCompare), a byte-by-byte comparison or a line diff (compareAsText, then findDiffs on a
 * RangeDifferencer). Preference settings are read once in the constructor. The RangeDifferencer is
 * created on first use and then reused. DifferencerInput wraps a provider and fetches its stream
 * and charset at most once.
 */
package com.garmedor.differencer;

import com.garmedor.App;
import com.garmedor.DeltaNodeDetail;
import com.garmedor.DiffMethodUtil;
import com.garmedor.EncodingUtil;
import com.garmedor.IStreamContentAccessor;
import com.garmedor.IStructElement;
import com.garmedor.IStructPropertyProvider;
import com.garmedor.InputStreamUtil;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.ResourceDelta;
import com.garmedor.StructProperty;
import com.garmedor.differencer.range.IRangeComparator;
import com.garmedor.differencer.range.RangeDiff;
import com.garmedor.differencer.range.RangeDifferencer;
import com.garmedor.differencer.range.RangeDifferencer.Target;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IEncodedStreamContentAccessor;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.resources.IResource;
import com.garmedor.script.Comparison.Method;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructComparator;
import com.garmedor.text.DocumentLineComparator;
import com.norvabex.AdaptableUtil;
import com.norvabex.eclipse.util.AttributesFormatter;
import com.norvabex.eclipse.util.SizeFormatter;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileUtil;
import com.norvabex.io.IO;
import com.norvabex.io.IStreamProvider;
import com.norvabex.io.StreamUtil;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

public class Differencer {

    /**
     * One hour in milliseconds (3,600,000), the step quickCompare uses to cancel daylight-saving
     * and time-zone shifts in modification times.
     */
    private static final long HOUR_MILLIS = 1000 * 60 * 60;
    private static final Logger LOG = LoggerFactory.getLogger(Differencer.class);
    /**
     * Total reported when the line diff cannot be computed. It is 1, so the item still shows as
     * changed.
     */
    private static final int UNKNOWN_DIFF_COUNT = 1;
    /**
     * Sentinel total that compareTwoWay checks on quickCompare's result to decide whether to go on
     * to a content comparison instead of returning the metadata result.
     */
    private static final int UNSUPPORTED_DIFF_COUNT = -1;

    /**
     * Adapter wrapper around a provider. getAdapter delegates to the wrapped provider, so
     * getContents and AdaptableUtil can treat the wrapper like the provider itself. The content
     * stream and charset are looked up lazily, and the stream stays owned by this object until
     * compareTwoWay closes it.
     */
    private static class DifferencerInput implements IAdaptable {
        private String charset;
        private final IStructPropertyProvider input;
        private InputStream inputStream;
        /**
         * True until the first lookup. After one attempt the accessor is never queried again, even
         * if that attempt left charset or stream null.
         */
        private boolean querySca = true;

        public DifferencerInput(IStructPropertyProvider input) {
            this.input = input;
        }

        @Override
        public <T> T getAdapter(Class<T> adapter) {
            return AdaptableUtil.getAdapter(input, adapter);
        }

        /**
         * Triggers the one-time lookup when no charset is known yet. The result stays null if the
         * accessor is not encoded or reading the encoding failed.
         */
        public String getCharset() {
            if (charset == null) {
                queryStreamContentAccessor();
            }
            return charset;
        }

        /**
         * Returns the stream cached by the one-time lookup. It is null if there is no
         * IStreamContentAccessor adapter or getContents threw.
         */
        public InputStream getInputStream() {
            if (inputStream == null) {
                queryStreamContentAccessor();
            }
            return inputStream;
        }

        public IStructPropertyProvider getStructurePropertyProvider() {
            return input;
        }

        /**
         * Queries the IStreamContentAccessor adapter for the encoding, then the contents.
         * Exceptions are swallowed, so a failure shows up only as a null field.
         */
        private void queryStreamContentAccessor() {
            if (!querySca) {
                return;
            }
            IStreamContentAccessor sca =
                AdaptableUtil.getAdapter(input, IStreamContentAccessor.class);
            if (sca != null) {
                if (sca instanceof IEncodedStreamContentAccessor) {
                    try {
                        // A CoreException here leaves charset null, so readers fall back to the
                        // default charset passed to getContents.
                        charset = ((IEncodedStreamContentAccessor) sca).getEncoding().charset();
                    } catch (CoreException e) {}
                }
                try {
                    inputStream = sca.getContents();
                } catch (IOException e) {}
            }
            // Cleared after the attempt whatever its outcome, so a failed lookup is not retried on
            // every getter call.
            querySca = false;
        }
    }

    /**
     * Size limit in bytes for forcing byte-by-byte comparison. It is the preference value times
     * 1024.
     */
    private final long bbbThreshold;
    private final boolean byContent;
    private String charset;
    private final boolean compareBbb;
    /**
     * Tolerance for modification-time differences, in the same unit as the date values. It is 0
     * when the threshold preference is off, so any remaining nonzero delta counts.
     */
    private final long dateThreshold;
    /**
     * Only the ITextFilter members of the filters given to the constructor. They are passed to
     * every DocumentLineComparator built in findDiffs.
     */
    private final List<ITextFilter> filters = new ArrayList<ITextFilter>();
    private final boolean ignoreCase;
    private final boolean ignoreDaylight;
    private final boolean ignoreTimezone;
    /**
     * Private EnumSet copy of the requested methods. All comparison decisions read this copy,
     * while method() returns umMethod, an unmodifiable view of the set the caller passed in.
     */
    private final Set<Method> method;
    /**
     * Created lazily by findDiffs with the preference store, then reused for later diffs on this
     * instance.
     */
    private RangeDifferencer rgDifferencer;
    private final IPreferenceStore prefs;
    private final Set<Method> umMethod;

    /**
     * Returns a reader over the contents of the given object.
     */
    public static Reader getContents(Object input, String defCharset)
            throws IOException {
        // A CharSequence adapter wins, and its text is read directly with no decoding. Otherwise
        // the bytes come from a stream and are decoded.
        CharSequence chars = AdaptableUtil.getAdapter(input, CharSequence.class);
        if (chars != null) {
            return new StringReader(chars.toString());
        } else {
            InputStream content = null;
            Reader r = null;

            try {
                IStreamContentAccessor sca = null;
                String charset = null;
                // A DifferencerInput supplies its cached stream and charset, so the adapter is not
                // queried a second time.
                if (input instanceof DifferencerInput) {
                    DifferencerInput dc = (DifferencerInput) input;
                    content = dc.getInputStream();
                    charset = dc.getCharset();
                } else {
                    sca =
                        AdaptableUtil.getAdapter(input, IStreamContentAccessor.class);
                    if (sca != null) {
                        content = sca.getContents();

                        if (sca instanceof IEncodedStreamContentAccessor) {
                            try {
                                charset =
                                    ((IEncodedStreamContentAccessor) sca).getEncoding().charset();
                            } catch (CoreException e) {
                                // Wraps the CoreException as the cause of an IOException, so
                                // callers deal with a single exception type.
                                IOException ee = new IOException();
                                ee.initCause(e);


                                throw ee;
                            }
                        }
                    }
                }
                // With no content stream the method returns null rather than an empty reader. The
                // charset falls back to defCharset inside InputStreamUtil.getReader.
                if (content != null) {
                    r = InputStreamUtil.getReader(content, charset, defCharset);
                }
            } finally {
                // The content stream is closed before returning, both on success and when building
                // the reader throws.
                if (content != null) {
                    content.close();
                }
            }

            return r;
        }
    }

    /**
     * Formats a node's detail for one relation. It gives an empty string when there is no detail
     * or the total is 0. A text comparison shows its count (total 5 gives "5"); other methods show
     * the formatted method set.
     */
    public static String getDeltaDetailAsString(IDiffNode diffNode, Relation relation) {
        DeltaNodeDetail detail = diffNode.detail(relation);
        if (detail != null && detail.total > 0) {
            Set<Method> methods = detail.method;

            if (methods.contains(Method.AS_TEXT)) {
                return Integer.toString(detail.total);
            } else {
                return DiffMethodUtil.format(methods);
            }
        }

        return "";
    }

    /**
     * Renders one property of a provider for display. It gives an empty string for a null provider
     * or a null value. Dates and sizes are expected as Numbers.
     */
    public static String getPropertyValueAsString(IStructPropertyProvider spp,
                                                  StructProperty prop) {
        if (spp == null) {
            return "";
        }

        Object value = spp.getValue(prop);
        if (value == null) {
            return "";
        }

        switch (prop) {
            case DATE_CREATED:
            case DATE_MODIFIED:
            case DATE_OPENED:
                // Date properties are read as long values and formatted in short form.
                return TimeFormatter.formatShort(((Number) value).longValue());

            case SIZE:
                return SizeFormatter.format(((Number) value).longValue(), 2);

            case OWNER:
                return value.toString();

            case GROUP:
                return value.toString();

            case ATTRIBUTES:
                // Attribute formatting also needs to know whether a resource fork exists. The
                // provider must supply RESOURCE_FORK_SIZE as a Number for this cast to succeed.
                Object orfSize = spp.getValue(StructProperty.RESOURCE_FORK_SIZE);
                long rfSize = ((Number) orfSize).longValue();
                return AttributesFormatter.format(((Number) value).intValue(), rfSize > 0);

            default:
                return value.toString();

        }

    }

    /**
     * Rejects null arguments, then takes a snapshot of every comparison preference. Later changes
     * to the store do not affect this instance.
     */
    public Differencer(Set<Method> method, IPreferenceStore prefs, IFilters filters) {
        if (method == null) {
            throw new NullPointerException("method");
        }
        if (prefs == null) {
            throw new NullPointerException("prefs");
        }
        if (filters == null) {
            throw new NullPointerException("filters");
        }

        this.prefs = prefs;
        this.method = EnumSet.<Method> copyOf(method);
        this.umMethod = Collections.unmodifiableSet(method);
        this.compareBbb = prefs.getBoolean(PrefKey.D_COMP_BBB_THRESHOLD_ON.toString());
        this.byContent = prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString());
        // For example, a preference value of 512 gives a limit of 524,288 bytes.
        this.bbbThreshold = 1024L * prefs.getInt(PrefKey.D_COMP_BBB_THRESHOLD.toString());

        if (prefs.getBoolean(PrefKey.D_COMP_DATE_THRESHOLD_ON.toString())) {
            this.dateThreshold = prefs.getLong(PrefKey.D_COMP_DATE_THRESHOLD.toString());
        } else {
            this.dateThreshold = 0L;
        }

        this.ignoreDaylight = prefs.getBoolean(PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS.toString());
        this.ignoreTimezone = prefs.getBoolean(PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS.toString());
        this.ignoreCase = prefs.getBoolean(PrefKey.C_IGNORE_CHAR_CASE.toString());

        if (filters != null) {
            List<IFilter> allFilters = filters.getAllAsList();

            // Filters that are not ITextFilter are dropped; only text filters take part in line
            // comparison.
            for (IFilter filter : allFilters) {
                if (filter instanceof ITextFilter) {
                    this.filters.add((ITextFilter) filter);
                }
            }
        }

        // Default charset for findDiffs, used when an input reports no charset of its own.
        charset = EncodingUtil.getEncoding(prefs);
    }

    /**
     * Ancestor is the reference, left is side ONE and right is side TWO. In three-way mode each
     * present pair is compared, and REF_ONE, REF_TWO and ONE_TWO are filled in. In two-way mode
     * only ancestor and left are used, and only REF_ONE is set. Null inputs stand for absent
     * items.
     */
    public ResourceDelta compare(boolean threeWay, IStructPropertyProvider ancestor,
                                 IStructPropertyProvider left, IStructPropertyProvider right, IProgressMonitor pm)
            throws IOException {

        Map<Relation, Kind> kinds = new EnumMap<Relation, Kind>(Relation.class);
        Map<Relation, DeltaNodeDetail> details = new EnumMap<Relation, DeltaNodeDetail>(Relation.class);
        boolean hasTrueConflicts = false;

        if (threeWay) {
            if (ancestor == null) {
                if (left == null) {
                    if (right == null) {
                        // All three inputs absent is not a valid call. With assertions disabled,
                        // an empty delta with no kinds is returned.
                        assert false;
                    } else {
                        kinds.put(Relation.REF_TWO, Kind.ADDED);
                        kinds.put(Relation.REF_ONE, Kind.SAME);
                        kinds.put(Relation.ONE_TWO, Kind.ADDED);
                    }
                } else {
                    if (right == null) {
                        kinds.put(Relation.REF_ONE, Kind.ADDED);
                        kinds.put(Relation.REF_TWO, Kind.SAME);
                        kinds.put(Relation.ONE_TWO, Kind.ADDED);
                    } else {
                        // Both sides added the item. Whether they agree is decided by comparing
                        // left with right directly.
                        kinds.put(Relation.REF_ONE, Kind.ADDED);
                        kinds.put(Relation.REF_TWO, Kind.ADDED);

                        DeltaNodeDetail detail = compareTwoWay(left, right, pm);
                        details.put(Relation.ONE_TWO, detail);

                        Kind kind = detail.total == 0 ? Kind.SAME :
                            Kind.CHANGED;

                        kinds.put(Relation.ONE_TWO, kind);
                    }
                }
            } else {
                if (left == null) {
                    // Left deleted the item. The outcome depends on whether right still matches
                    // the ancestor.
                    kinds.put(Relation.REF_ONE, Kind.DELETED);
                    if (right == null) {
                        kinds.put(Relation.REF_TWO, Kind.DELETED);
                        // Both sides deleted the item, so the sides agree with each other.
                        kinds.put(Relation.ONE_TWO, Kind.SAME);
                    } else {
                        DeltaNodeDetail detail = compareTwoWay(ancestor, right, pm);
                        details.put(Relation.REF_TWO, detail);

                        // If right is unchanged, this is a plain deletion on the left. If right
                        // modified the item that left deleted, the edit and the delete conflict.
                        if (detail.total == 0) {
                            kinds.put(Relation.REF_TWO, Kind.SAME);
                            kinds.put(Relation.ONE_TWO, Kind.DELETED);
                        } else {
                            kinds.put(Relation.REF_TWO, Kind.CHANGED);
                            kinds.put(Relation.ONE_TWO, Kind.CHANGED);
                            hasTrueConflicts = true;
                        }
                    }
                } else {
                    if (right == null) {
                        kinds.put(Relation.REF_TWO, Kind.DELETED);

                        DeltaNodeDetail detail = compareTwoWay(ancestor, left, pm);
                        details.put(Relation.REF_ONE, detail);

                        if (detail.total == 0) {
                            kinds.put(Relation.REF_ONE, Kind.SAME);
                            kinds.put(Relation.ONE_TWO, Kind.DELETED);
                        } else {
                            kinds.put(Relation.REF_ONE, Kind.CHANGED);
                            kinds.put(Relation.ONE_TWO, Kind.CHANGED);
                            hasTrueConflicts = true;
                        }
                    } else {
                        // diffAsText counts how many of up to three comparisons used the text
                        // method. Only when all three are textual does a three-way line diff
                        // decide whether changes really conflict. For example, if REF_ONE and
                        // REF_TWO are textual but ONE_TWO is byte-by-byte, the count is 2 and any
                        // difference is a conflict.
                        int diffAsText = 0;

                        DeltaNodeDetail detail = compareTwoWay(ancestor, left, pm);
                        details.put(Relation.REF_ONE, detail);
                        if (detail.method.contains(Method.AS_TEXT))
                            diffAsText++;

                        boolean noChanges_AL = detail.total == 0;

                        detail = compareTwoWay(ancestor, right, pm);
                        details.put(Relation.REF_TWO, detail);
                        if (detail.method.contains(Method.AS_TEXT))
                            diffAsText++;

                        boolean noChanges_AR = detail.total == 0;

                        // Only one side changed, so the sides differ but nothing conflicts.
                        if (noChanges_AL && !noChanges_AR) {
                            kinds.put(Relation.REF_ONE, Kind.SAME);
                            kinds.put(Relation.REF_TWO, Kind.CHANGED);
                            kinds.put(Relation.ONE_TWO, Kind.CHANGED);
                        } else if (!noChanges_AL && noChanges_AR) {
                            kinds.put(Relation.REF_ONE, Kind.CHANGED);
                            kinds.put(Relation.REF_TWO, Kind.SAME);
                            kinds.put(Relation.ONE_TWO, Kind.CHANGED);
                        } else if (!noChanges_AL && !noChanges_AR) {
                            kinds.put(Relation.REF_ONE, Kind.CHANGED);
                            kinds.put(Relation.REF_TWO, Kind.CHANGED);

                            // Both sides changed. If they made identical changes, ONE_TWO is SAME
                            // and no conflict is flagged.
                            detail = compareTwoWay(left, right, pm);
                            details.put(Relation.ONE_TWO, detail);
                            if (detail.method.contains(Method.AS_TEXT))
                                diffAsText++;

                            if (detail.total == 0) {
                                kinds.put(Relation.ONE_TWO, Kind.SAME);
                            } else {
                                if (diffAsText == 3) {
                                    hasTrueConflicts = hasTrueConflicts(ancestor, left, right);
                                    kinds.put(Relation.ONE_TWO, Kind.CHANGED);
                                } else {
                                    hasTrueConflicts = true;
                                    kinds.put(Relation.ONE_TWO, Kind.CHANGED);
                                }
                            }
                        } else {
                            // Neither side differs from the ancestor.
                            kinds.put(Relation.REF_ONE, Kind.SAME);
                            kinds.put(Relation.REF_TWO, Kind.SAME);
                            kinds.put(Relation.ONE_TWO, Kind.SAME);
                        }
                    }
                }
            }
        } else {
            // Two-way mode: ancestor against left only, reported under REF_ONE.
            if (ancestor == null) {
                if (left != null) {
                    kinds.put(Relation.REF_ONE, Kind.ADDED);
                } else {
                    assert false;
                }
            } else {
                if (left == null) {
                    kinds.put(Relation.REF_ONE, Kind.DELETED);
                } else {
                    DeltaNodeDetail detail = compareTwoWay(ancestor, left, pm);
                    details.put(Relation.REF_ONE, detail);

                    if (detail.total != 0) {
                        kinds.put(Relation.REF_ONE, Kind.CHANGED);
                    } else {
                        kinds.put(Relation.REF_ONE, Kind.SAME);
                    }
                }
            }
        }

        return new ResourceDelta(kinds, details, hasTrueConflicts);
    }

    /**
     * Counts the added, deleted and changed ranges of a two-input line diff. For example, ranges
     * [added, changed, changed] give 1, 0 and 2. Null inputs are invalid and assert; with
     * assertions off they count as one change.
     */
    private DeltaNodeDetail compareAsText(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            assert false;
            return new DeltaNodeDetail(EnumSet.of(Method.AS_TEXT), 1);
        }

        RangeDiff[] rgDiffs = findDiffs(o1, o2, null);
        // The contents could not be read. The item is reported as changed, with an unknown count.
        if (rgDiffs == null) {
            return new DeltaNodeDetail(EnumSet.of(Method.AS_TEXT), UNKNOWN_DIFF_COUNT);
        }

        int added = 0;
        int deleted = 0;
        int changed = 0;

        for (RangeDiff rgDiff : rgDiffs) {
            if (rgDiff.isAdded()) {
                added++;
            } else if (rgDiff.isDeleted()) {
                deleted++;
            } else if (rgDiff.isChanged()) {
                changed++;
            } else {
                assert false;
            }
        }

        return new DeltaNodeDetail(EnumSet.of(Method.AS_TEXT), added, deleted, changed);
    }

    /**
     * Compares two streams byte by byte. Two null streams are equal and one null stream is
     * unequal. Each chunk of up to 16 KiB read from is1 must be matched by exactly as many bytes
     * read fully from is2. Cancelling returns false, meaning "differ". The streams are not closed
     * here.
     */
    private boolean compareBbbUsingDataInputStream(InputStream is1, InputStream is2, IProgressMonitor pm)
            throws IOException {
        if (is1 == null && is2 == null) {
            return true;
        } else {
            if (is1 == null || is2 == null) {
                return false;
            } else {
                byte[] buff1 = new byte[16384];
                byte[] buff2 = new byte[16384];

                DataInputStream dis = new DataInputStream(is2);

                int b;
                while ((b = is1.read(buff1)) > 0) {
                    if (pm.isCanceled()) {
                        return false;
                    }

                    try {
                        // readFully fills exactly b bytes, so a short read from is2 cannot be
                        // mistaken for a mismatch.
                        dis.readFully(buff2, 0, b);
                    } catch (EOFException e) {
                        // The second stream is shorter, so the contents differ
                        return false;
                    }

                    for (int i = 0; i < b; i++) {
                        if (buff1[i] != buff2[i]) {
                            return false;
                        }
                    }
                }

                // Once is1 is exhausted, is2 must be too. For example, if is1 has 10 bytes and is2
                // has 11, the extra byte is found here and the result is false.
                if (dis.read() < 0) {
                    return true; // We're at EOF
                } else {
                    return false;
                }
            }
        }
    }

    private boolean compareBbbUsingFileChannel(InputStream is1, InputStream is2, IProgressMonitor pm) throws IOException {
        ReadableByteChannel rbc1 = Channels.newChannel(is1);
        ReadableByteChannel rbc2 = Channels.newChannel(is2);

        ByteBuffer buf1 = ByteBuffer.allocateDirect(64 * 1024);
        ByteBuffer buf2 = ByteBuffer.allocateDirect(64 * 1024);

        try {
            while (true) {
                if (pm.isCanceled()) {
                    return false;
                }

                int b1 = rbc1.read(buf1);
                int b2 = rbc2.read(buf2);

                if (b1 == -1 || b2 == -1) {
                    return b1 == b2;
                }

                buf1.flip();
                buf2.flip();

                for (int i = 0; i < Math.min(b1, b2); i++) {
                    if (buf1.get() != buf2.get()) {
                        return false;
                    }
                }

                buf1.compact();
                buf2.compact();
            }
        } finally {
            if (is1 != null) {
                is1.close();
            }
            if (is2 != null) {
                is2.close();
            }
        }
    }

    /**
     * Compares one pair. The same object or two nulls gives 0 differences; exactly one null gives
     * 1, both using the configured methods. Both providers must be IStructComparator. Resources go
     * through metadata, byte or text comparison; any other element is compared by its VALUE
     * property.
     */
    private DeltaNodeDetail compareTwoWay(IStructPropertyProvider left, IStructPropertyProvider right, IProgressMonitor pm) throws IOException {
        if (left == right || (left == null && right == null)) {
            return new DeltaNodeDetail(method, 0);
        } else {
            if (left == null || right == null) {
                return new DeltaNodeDetail(method, 1);
            } else {
                IStructElement el1 = ((IStructComparator) left).getElement();
                IStructElement el2 = ((IStructComparator) right).getElement();

                IResource resource1 = null;
                IResource resource2 = null;

                if (el1 instanceof IResource) {
                    resource1 = (IResource) el1;
                    // Assumes that when the first element is a resource, the second one is too.
                    resource2 = (IResource) el2;

                    // A directory on either side is reported with no difference at this level.
                    if (resource1.isDirectory() || resource2.isDirectory()) {
                        return new DeltaNodeDetail(method, 0);
                    }

                    // Unless content comparison is forced, the metadata result is returned as it
                    // is, except when its total equals the unsupported sentinel.
                    if (!byContent) {
                        DeltaNodeDetail detail = quickCompare(left, right);
                        if (detail.total != UNSUPPORTED_DIFF_COUNT) {
                            return new DeltaNodeDetail(detail.method,
                                detail.total,
                                detail.timeDelta);
                        }
                    }

                    boolean bbb = method.contains(Method.BYTE_BY_BYTE);

                    // Cheap check before reading any content. For example, sizes of 100 and 101
                    // bytes give one byte-by-byte difference straight away.
                    if (bbb && resource1.getSize() != resource2.getSize()) {
                        return new DeltaNodeDetail(EnumSet.of(Method.BYTE_BY_BYTE), 1);
                    }

                    String uri1 = resource1.getUri();
                    String uri2 = resource2.getUri();

                    // Items inside a virtual file system cannot be opened as java.io.File. Such
                    // pairs are compared through their streams.
                    boolean vfs1 = VfsUtil.hasVfsScheme(uri1);
                    boolean vfs2 = VfsUtil.hasVfsScheme(uri2);

                    DeltaNodeDetail detail;

                    DifferencerInput di1 = new DifferencerInput(left);
                    DifferencerInput di2 = new DifferencerInput(right);

                    // When byte-by-byte was not requested, large or binary content still switches
                    // to it.
                    if (!bbb) {
                        // Binary or large files are compared byte by byte
                        bbb = shouldCompareBbb(di1, di2, vfs1, vfs2);
                    }

                    InputStream is1 = null;

                    try {
                        // Both streams are opened before the local-versus-virtual choice is made.
                        // The nested finally blocks close them in reverse order, plus any streams
                        // the wrappers cached.
                        is1 = obtainInputStream(di1);

                        InputStream is2 = null;
                        try {
                            is2 = obtainInputStream(di2);

                            if (bbb) {
                                boolean same = false;

                                // Both items are local, so the file system compares the files
                                // directly, and is1 and is2 are not read on this path.
                                if (!vfs1 && !vfs2) {
                                    File f1 = new File(uri1);
                                    File f2 = new File(uri2);

                                    same = IO.fileSystem().compareByteByByte(f1, f2, pm);

                                    if (same) {
                                        // If the data forks are the same, we should
                                        // compare their respective resource forks too.

                                        long resSize1 = resource1.resourceForkSize();
                                        long resSize2 = resource2.resourceForkSize();

                                        // Equal data forks are not enough. Resource fork sizes
                                        // must match, and non-empty forks are compared through
                                        // their "/..namedfork/rsrc" paths.
                                        if (resSize1 != resSize2) {
                                            same = false;
                                        } else if (resSize1 > 0 || resSize2 > 0) {
                                            f1 = new File(uri1 + "/..namedfork/rsrc");
                                            f2 = new File(uri2 + "/..namedfork/rsrc");

                                            same = IO.fileSystem().compareByteByByte(f1, f2, pm);
                                        }
                                    }
                                } else {
                                    same = compareBbbUsingDataInputStream(is1, is2, pm);
                                }

                                // A byte-by-byte comparison only tells equal from unequal, so the
                                // total is 0 or 1.
                                int total = same ? 0 : 1;
                                detail = new DeltaNodeDetail(EnumSet.of(Method.BYTE_BY_BYTE), total);
                            } else {
                                // The line diff reads through the wrappers, which fetch their own
                                // streams separately from is1 and is2.
                                detail = compareAsText(di1, di2);
                            }
                        } finally {
                            StreamUtil.closeSilently(is2);
                        }
                    } finally {
                        StreamUtil.closeSilently(is1);
                        StreamUtil.closeSilently(di1.inputStream);
                        StreamUtil.closeSilently(di2.inputStream);
                    }

                    return detail;
                } else {
                    // Non-resource elements are compared by value equality. If either value is
                    // missing, they count as equal.
                    Object value1 = left.getValue(StructProperty.VALUE);
                    Object value2 = right.getValue(StructProperty.VALUE);

                    if (value1 != null && value2 != null) {
                        return new DeltaNodeDetail(EnumSet.of(Method.AS_TEXT), value1.equals(value2) ? 0 : 1);
                    } else {
                        return new DeltaNodeDetail(EnumSet.of(Method.AS_TEXT), 0);
                    }
                }
            }
        }
    }

    /**
     * Builds a line comparator for each non-null input, applying the text filters and case setting
     * and decoding with the instance charset by default. It returns null when reading fails and an
     * empty array when o1 or o2 is null. For a two-way diff o3 is null, so Role.TWO is mapped to
     * null.
     */
    private RangeDiff[] findDiffs(Object o1, Object o2, Object o3) {
        DocumentLineComparator dlComparison1 = null;
        DocumentLineComparator dlComparison2 = null;
        DocumentLineComparator dlComparison3 = null;

        try {
            if (o1 != null) {
                dlComparison1 = new DocumentLineComparator(getContents(o1, charset), filters, ignoreCase);
            }
            if (o2 != null) {
                dlComparison2 = new DocumentLineComparator(getContents(o2, charset), filters, ignoreCase);
            }
            if (o3 != null) {
                dlComparison3 = new DocumentLineComparator(getContents(o3, charset), filters, ignoreCase);
            }
        } catch (IOException e) {
            // A read failure is logged, not thrown, and yields null, so callers can tell it apart
            // from an empty diff array.
            LOG.error("findDiffs failed: " + e);
            return null;
        }

        RangeDiff[] deltas;

        if (dlComparison1 != null && dlComparison2 != null) {
            if (rgDifferencer == null) {
                rgDifferencer = new RangeDifferencer(prefs);
            }

            Map<Role, IRangeComparator> compars = new EnumMap<Role, IRangeComparator>(Role.class);

            compars.put(Role.REF, dlComparison1);
            compars.put(Role.ONE, dlComparison2);
            compars.put(Role.TWO, dlComparison3);
            // Line-level diff over the role map. The first argument passed is null.
            deltas = rgDifferencer.findTrueDeltas(null, compars, Target.LINES);
        } else {
            deltas = RangeDiff.EMPTY_ARRAY;
        }

        return deltas;
    }

    /**
     * Runs a three-way line diff of ancestor, left and right. Unreadable content is treated as a
     * conflict. Otherwise only a range flagged as a conflict and not as a pseudo-conflict counts.
     */
    private boolean hasTrueConflicts(Object o1, Object o2, Object o3) {
        RangeDiff[] deltas = findDiffs(o1, o2, o3);
        if (deltas == null) {
            return true;
        }

        for (RangeDiff delta : deltas) {
            if (delta.isConflict() && !delta.isPseudoConflict()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Detects the content type from the stream, the extension of the NAME property and the SIZE
     * property. NAME must be a String and SIZE a non-null Long, or the casts and unboxing fail.
     */
    private boolean isBinary(DifferencerInput di, InputStream is) throws IOException {
        if (di == null) {
            throw new NullPointerException("di");
        }
        if (is == null) {
            throw new NullPointerException("is");
        }

        IStructPropertyProvider spp = di.getStructurePropertyProvider();

        String name = (String) spp.getValue(StructProperty.NAME);
        long size = (Long) spp.getValue(StructProperty.SIZE);

        ContentType cType = App.instance().contentTypeBoss().detectType(is, FileUtil.getExtension(name), size);

        return cType.isBinary();
    }

    /**
     * Inclusive test. For example, a threshold of 1024 KiB is 1,048,576 bytes, and a file of
     * exactly that size qualifies.
     */
    private boolean isSizeOverBbbThreshold(DifferencerInput input) {
        IStructPropertyProvider spp = input.getStructurePropertyProvider();
        IResource resource = (IResource) ((IStructComparator) spp).getElement();

        if (resource != null && resource.getSize() >= bbbThreshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unmodifiable view of the set given to the constructor.
     */
    public Set<Method> method() {
        return umMethod;
    }

    /**
     * Opens a new stream through the IStreamProvider adapter, or returns null when there is none.
     * The caller owns and must close the stream.
     */
    private InputStream obtainInputStream(DifferencerInput input) throws IOException {
        InputStream is = null;
        IStructPropertyProvider spp = input.getStructurePropertyProvider();

        if (spp != null) {
            Object o = AdaptableUtil.getAdapter(spp, IStreamProvider.class);

            if (o instanceof IStreamProvider) {
                is = ((IStreamProvider) o).createInputStream(false);
            }
        }

        return is;
    }

    /**
     * Checks each enabled metadata method. Every mismatch adds that method, and the total is 1 if
     * there is any mismatch, however many methods differ. A null value on either side skips that
     * check. timeDelta is returned after the daylight and time-zone adjustments.
     */
    private DeltaNodeDetail quickCompare(IStructPropertyProvider p1, IStructPropertyProvider p2) {
        long timeDelta = 0;
        Set<Method> methods = EnumSet.noneOf(Method.class);

        if (method.contains(Method.SIZE)) {
            Object o1 = p1.getValue(StructProperty.SIZE);
            Object o2 = p2.getValue(StructProperty.SIZE);
            if (o1 != null && o2 != null && !o1.equals(o2)) {
                methods.add(Method.SIZE);
            }
        }

        if (method.contains(Method.DATE_MODIFIED)) {
            Object o1 = p1.getValue(StructProperty.DATE_MODIFIED);
            Object o2 = p2.getValue(StructProperty.DATE_MODIFIED);
            if (o1 != null && o2 != null) {
                // Modification dates must be Long values for these casts.
                timeDelta = Math.abs((long) o1 - (long) o2);

                // A difference within the threshold of one hour is reduced to its distance from
                // one hour. For example, with a threshold of 2000, a delta of 3,601,000 becomes
                // 1000. That is not above 2000, so the dates match.
                if (ignoreDaylight && timeDelta > 0 &&
                    timeDelta >= HOUR_MILLIS - dateThreshold &&
                    timeDelta <= HOUR_MILLIS + dateThreshold) {
                    timeDelta = Math.abs(timeDelta - HOUR_MILLIS);
                }

                if (ignoreTimezone && timeDelta > 0) {
                    // Tries each whole-hour offset from 1 to 25 (26 when daylight is also ignored)
                    // and subtracts the one within tolerance. For example, with a threshold of
                    // 2000, a delta of 7,200,500 matches i=2 and becomes 500.
                    int hours = ignoreDaylight ? 26 : 25;

                    for (int i = 1; i <= hours; i++) {
                        if (timeDelta >= i * HOUR_MILLIS - dateThreshold &&
                            timeDelta <= i * HOUR_MILLIS + dateThreshold) {
                            timeDelta = Math.abs(timeDelta - i * HOUR_MILLIS);
                        }
                    }
                }

                // Only what remains after the adjustments is tested. With a threshold of 0, a
                // delta of 1 already counts as a change.
                if (timeDelta > dateThreshold) {
                    methods.add(Method.DATE_MODIFIED);
                }
            }
        }

        if (method.contains(Method.ATTRIBUTES)) {
            Object o1 = p1.getValue(StructProperty.ATTRIBUTES);
            Object o2 = p2.getValue(StructProperty.ATTRIBUTES);
            if (o1 != null && o2 != null && !o1.equals(o2)) {
                methods.add(Method.ATTRIBUTES);
            }
        }

        return new DeltaNodeDetail(methods, methods.isEmpty() ? 0 : 1, timeDelta);
    }

    /**
     * Byte-by-byte is chosen when it is requested, or for a text comparison when either file
     * reaches the size threshold. Otherwise the content is sniffed: the first input's stream is
     * used unless it is in a virtual file system, in which case the second input's stream is used.
     * The name and size used for detection come from di1 either way.
     */
    private boolean shouldCompareBbb(DifferencerInput di1, DifferencerInput di2, boolean vfs1, boolean vfs2)
                                                                                                            throws IOException {
        if (method.contains(Method.BYTE_BY_BYTE)) {
            return true;
        }

        if (method.contains(Method.AS_TEXT) && compareBbb &&
            (isSizeOverBbbThreshold(di1) || isSizeOverBbbThreshold(di2))) {
            return true;
        }

        InputStream is = null;

        try {
            if (!vfs1) {
                is = obtainInputStream(di1);
            } else {
                is = obtainInputStream(di2);
            }

            return isBinary(di1, is);
        } finally {
            // The sniffing stream is closed here, separately from the streams compareTwoWay opens
            // afterwards for the comparison itself.
            StreamUtil.closeSilently(is);
        }
    }

}
