/*
 * Runs a line-level diff over per-role document snapshots as an Eclipse background job, and
 * afterwards computes character-level inline diffs inside single changed ranges on demand. run()
 * builds line comparators over the snapshots, limited to optional per-role positions, and calls
 * findAllDeltas; createDiffs then turns token index ranges into character offsets held in
 * DiffRange objects. When forceChanged is set, comparison is skipped and one range spanning every
 * document is produced. beginInlineDeltaUpdate filters and dedups ranges against pendingRanges and
 * dCache, then queues an InlineDiffUpdateRunnable on a one-thread pool; the worker moves ranges
 * from pending into dCache while it diffs them. dispose cancels the shared monitor, which every
 * inline step checks.
 */
package com.garmedor.differencer.range;

import static com.norvabex.util.MemoryUtil.dumpMemoryUsage;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.text.CharSequenceCharComparator;
import com.garmedor.text.DocumentLineComparator;
import com.garmedor.text.DocumentSnapshot;
import com.garmedor.text.ITokenComparator;
import com.norvabex.IAsyncResult;
import com.norvabex.WorkerPool;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;

public class RangeDifferencerJob extends Job
{
    /**
     * Holds one inline difference found inside a parent range, with absolute document offsets per
     * role, until createInlineDiffs turns it into a child DiffRange; starts and ends are copied
     * into fresh EnumMaps so the caller can refill its own maps afterwards.
     */
    public static class InlineDiffCreationData
    {
        public final Map<Role, Integer> starts;
        public final Map<Role, Integer> ends;
        Map<Relation, Kind> kinds;

        public final DiffRange parent;

        public InlineDiffCreationData(DiffRange parent_,
            Map<Relation, Kind> kinds_,
            Map<Role, Integer> starts_,
            Map<Role, Integer> ends_)
        {
            parent = parent_;
            kinds = kinds_;
            starts = new EnumMap<Role, Integer>(starts_);
            ends = new EnumMap<Role, Integer>(ends_);
        }
    }

    /**
     * Work item queued on the worker pool: it runs guardedUpdateInlineDiffs for its ranges and
     * lets the caller that received it from beginInlineDeltaUpdate wait for completion.
     */
    private class InlineDiffUpdateRunnable
    implements IAsyncResult, Runnable
    {
        private static final int RUN_TIMEOUT = 100;
        private final DiffRange[] dRanges;
        private boolean run;
        public InlineDiffUpdateRunnable(DiffRange[] dRanges_)
        {
            dRanges = dRanges_;
        }

        /**
         * Waits in 100 ms slices until the run flag is set, so a missed notify only delays the
         * waiter until the next check.
         */
        @Override
        public synchronized void join()
            throws InterruptedException
        {
            while (!run)
                wait(RUN_TIMEOUT);
        }

        /**
         * Synchronized so that setting the flag and notifyAll happen under the monitor join waits
         * on; the finally block releases waiters even when the update throws.
         */
        @Override
        public synchronized void run()
        {
            try
            {
                if (LOG.isInfoEnabled())
                    LOG.info("-> guardedUpdateInlineDiffs ranges: " + (dRanges.length == 1 ? dRanges[0] : dRanges.length));
                RangeDifferencerJob.this.guardedUpdateInlineDiffs(dRanges);
                dumpMemoryUsage(LOG, "<- guardedUpdateInlineDiffs");
            }
            finally
            {
                run = true;
                this.notifyAll();
            }
        }

        @Override
        public String toString()
        {
            return "InlineDiffUpdate " + System.identityHashCode(this);
        }
    }

    /**
     * Identity token answered by belongsTo, so job manager queries by family can find these jobs.
     */
    public static final Object JOB_FAMILY = new Object();
    private static final Logger LOG = LoggerFactory.getLogger(RangeDifferencerJob.class);
    /**
     * Null position yields a null region, which is what run passes when no sub-range was given for
     * a role.
     */
    static public IRegion getRegion(Position position){
        IRegion result=null;
        if(position!=null)
        result=new Region(position.offset,position.length);
        return result;
    }
    /**
     * Maps the half-open token range [start, end) to a character offset and length in the
     * comparator's text. Example: tokens starting at 0 (length 5), 5 (length 3) and 8 (length 4)
     * with start 1 and end 3 give offset 5 and length 8 + 4 - 5 = 7; an empty range gives length 0
     * at the start token's offset.
     */
    private static Position getTokenRangePosition(ITokenComparator compar,
        int start,
        int end)
    {
        int offset = compar.getTokenStart(start);
        int length;
        if (end - start == 0)
            length = 0;
        else
        {
            int tokenIx = end - 1;
            length = compar.getTokenStart(tokenIx) + compar.getTokenLength(tokenIx) - offset;
        }
        return new Position(offset, length);
    }
    private static final DiffRange[] NO_DELTAS = new DiffRange[0];
    /**
     * Ranges whose inline diff is currently being computed by the worker; every access
     * synchronizes on this list.
     */
    private final List<DiffRange> dCache = new ArrayList<DiffRange>();
    /**
     * Ranges queued but not yet picked up by the worker; synchronized because the painting caller
     * and the worker thread both touch it.
     */
    private final Set<DiffRange> pendingRanges = Collections.synchronizedSet(new HashSet<DiffRange>());
    /** Computed document deltas */
    private DiffRange[] deltas;

    private final RangeDifferencer differencer;

    private final Map<Role, IDocument> documents;

    /**
     * Snapshots of the documents; the worker (range diff + inline diff) reads
     * from these instead of the live {@link #documents}.
     */
    private final Map<Role, DocumentSnapshot> snapshots;
    /**
     * A single worker, so inline updates run one after another; set to null by dispose, after
     * which beginInlineDeltaUpdate returns null.
     */
    private WorkerPool dThreadPool = new WorkerPool(1, 500);
    private final List<ITextFilter> filters = new ArrayList<>();
    private final boolean ignoreCase;
    /**
     * Shared cancellation flag for inline work and the character diff; dispose sets it and each
     * inline step checks it.
     */
    private final IProgressMonitor pm = new NullProgressMonitor();
    /**
     * Optional per-role sub-range to compare; an empty map when none is given, in which case
     * getRegion receives null.
     */
    private final Map<Role, Position> ranges;
    /**
      * True iff three-way compare
      */
    private final boolean threeWay;
    /**
     * Volatile because the setters may be called from other threads while the job or the worker
     * reads these flags.
     */
    private volatile boolean computeInlines;
    private volatile boolean forceChanged;

    /**
     * Checked in findInlineRangeDiffs; a range whose sides exceed these character counts gets no
     * inline diffs and is then marked checked.
     */
    private static final int INLINE_BLOCK_CHAR_LIMIT = 20_000;
    private static final int INLINE_SINGLE_RANGE_CHAR_LIMIT = 4_000;

    /**
     * Snapshots are taken once here, so later edits to the live documents are not seen by run or
     * by inline work. Null documents, prefs or filters throw NullPointerException, while a null
     * ranges_ means no sub-ranges. Only enabled ITextFilter instances are kept, and they apply to
     * both line and character comparisons.
     */
    public RangeDifferencerJob(Map<Role, IDocument> documents,
        Map<Role, Position> ranges_, boolean threeWay_, IPreferenceStore prefs, IFilters filters_)
    {
        super(Msg.Differencer_comparing);
        if (documents == null)
            throw new NullPointerException("documents");
        if (prefs == null)
            throw new NullPointerException("prefs");
        if (filters_ == null)
            throw new NullPointerException("filters");
        this.documents = new EnumMap<Role, IDocument>(documents);
        snapshots = new EnumMap<>(Role.class);
        for (Entry<Role, IDocument> entry : this.documents.entrySet())
            snapshots.put(entry.getKey(), DocumentSnapshot.of(entry.getValue()));
        ranges = ranges_ != null
            ? new EnumMap<>(ranges_)
            : new EnumMap<Role, Position>(Role.class);
        threeWay = threeWay_;
        computeInlines = prefs.getBoolean(PrefKey.T_DO_INLINE_DELTAS.toString());
        ignoreCase = prefs.getBoolean(PrefKey.C_IGNORE_CHAR_CASE.toString());
        List<IFilter> allFilters = filters_.getAllAsList();
        for (IFilter filter: allFilters)
        {
            if ((filter instanceof ITextFilter) && (filter.isEnabled()))
            {
                this.filters.add((ITextFilter)filter);
            }
        }
        differencer = new RangeDifferencer(prefs);
        setUser(false);
    }

    /**
     * Return true if the family parameter is {@link #JOB_FAMILY} or the
     * superclass reports a match.
     *
     * @param family family to test against
     * @return <code>true</code> if the receiver is in the given family
     */
    @Override
    public boolean belongsTo(Object family)
    {
        if (family == JOB_FAMILY || super.belongsTo(family))
            return true;
        return false;
    }

    /**
     * Returns null when disposed, canceled, when no range needs recomputing, or when every range
     * is already pending or in progress. Otherwise the whole array is queued, already pending ones
     * included, and the runnable is returned so the caller can join. Example: three ranges, two
     * already pending and one new, queue all three.
     */
    public IAsyncResult beginInlineDeltaUpdate(DiffRange[] deltas_)
    {
        if (dThreadPool != null) // may be disposed now
        {
            if (!pm.isCanceled())
            {
                // The scan stops at the first range that still needs an inline diff.
                boolean recompute = false;
                for (DiffRange delta : deltas_)
                    if (recompute)
                        break;
                    else
                        recompute = shouldRecomputeInlineDeltas(delta);

                if (!recompute)
                {
                    for (DiffRange delta : deltas_)
                        InlineDiffDiagnostics.logSkip("already-checked", delta);
                    return null;
                }

                boolean needsEnqueue = false;
                for (DiffRange delta : deltas_)
                {
                    boolean alreadyPending;
                    synchronized (dCache)
                    {
                        alreadyPending = dCache.contains(delta);
                    }
                    if (!alreadyPending && !pendingRanges.contains(delta))
                    {
                        needsEnqueue = true;
                        InlineDiffDiagnostics.logEnqueue("paint", delta, pendingRanges.size());
                    }
                    else
                        InlineDiffDiagnostics.logDedup(delta);
                }
                if (!needsEnqueue)
                    return null;
                // Marked pending before queueing so a second call made while this work waits sees
                // these ranges as pending.
                pendingRanges.addAll(Arrays.asList(deltas_));

                InlineDiffUpdateRunnable runnable = new InlineDiffUpdateRunnable(deltas_);
                dThreadPool.queueAssignment(runnable);
                return runnable;
            }
        }

        return null;
    }

    /**
     * Character-diffs the range's text for each role, converts every non-same diff to absolute
     * offsets and appends it to creationData. If nothing is appended, including when
     * findInlineRangeDiffs declined the range, the range is marked checked so it is not queued
     * again.
     */
    private void computeInlineDiffCreationData(DiffRange dRange, List<InlineDiffCreationData> creationData)
    {
        Map<Role, ITokenComparator> compars = new EnumMap<>(Role.class);
        RangeDiff[] rgDiffs = findInlineRangeDiffs(dRange, compars);

        int newCreationDataCount = 0;
        for(RangeDiff rgDiff : rgDiffs)
        {
            if (!rgDiff.isSame()) // create creation data
            {
                Map<Role, Integer> starts = new EnumMap<>(Role.class);
                Map<Role, Integer> ends = new EnumMap<>(Role.class);
                Set<Role> roles = Relation.roles(threeWay);
                for (Role role : roles)
                {
                    Position pos = getTokenRangePosition(compars.get(role),
                        rgDiff.start(role), rgDiff.end(role));

                    // Analyze the tokens and compute region. The offset has to be corrected again to be in document coordinates
                    pos.offset += dRange.position(role).offset;
                    starts.put(role, pos.offset);
                    ends.put(role, pos.offset + pos.length);
                }

                /*
                 * Avoid creating spurious data: skip a diff that spans the
                 * whole parent range on both REF and ONE.
                 */
                Position pos0, pos1;
                int start0, end0, start1, end1;

                pos0 = dRange.position(Role.REF);
                pos1 = dRange.position(Role.ONE);
                start0 = pos0.offset;
                end0 = pos0.offset + pos0.length;
                start1 = pos1.offset;
                end1 = pos1.offset + pos1.length;
                // A diff equal to the whole parent on both REF and ONE adds nothing the parent
                // does not already show, so it is not recorded; the TWO side is not part of this
                // test.
                if (starts.get(Role.REF) != start0 || ends.get(Role.REF) != end0
                    || starts.get(Role.ONE) != start1 || ends.get(Role.ONE) != end1)
                {
                    creationData.add(
                        new InlineDiffCreationData(dRange, rgDiff.getKinds(), starts, ends));
                    newCreationDataCount++;
                }
            }
        }

        // No children were recorded, so marking the range here stops it from being requested
        // again.
        if (newCreationDataCount == 0)
        {
            dRange.markInlineChecked();
            InlineDiffDiagnostics.logDone(dRange, 0, true);
        }
    }

    /**
     * @param snapshot document snapshot to be parsed
     * @param r region to be parsed
     * @return a line comparator over the region
     */
    protected ITokenComparator createComparator(DocumentSnapshot snapshot, IRegion r)
    {//TODO Do I understand if the comparison made on selection should take filters into account?
        // Line comparator over region r of the snapshot, using the same filters and case setting
        // as the inline character comparators.
        return new DocumentLineComparator(snapshot.reader(r), filters, ignoreCase);
    }

    /**
     * Marks every relation of the active roles CHANGED; used only for the forced whole-document
     * range.
     */
    private Map<Relation, Kind> changedKinds()
    {
        Map<Relation, Kind> kinds = new EnumMap<>(Relation.class);
        kinds.put(Relation.REF_ONE, Kind.CHANGED);
        if (threeWay)
        {
            kinds.put(Relation.REF_TWO, Kind.CHANGED);
            kinds.put(Relation.ONE_TWO, Kind.CHANGED);
        }
        return kinds;
    }

    /**
     * When forced, or when no line result exists, returns one range from 0 to each snapshot's
     * length. The forced range gets CHANGED kinds and is marked checked, so no inline diff is
     * tried on it, while a missing result gives null kinds. Otherwise each RangeDiff's token range
     * is converted per role to character offsets through the line comparators.
     */
    private DiffRange[] createDiffs(final RangeDiff[] rgDeltas,
        Map<Role, IRangeComparator> compars, boolean forced)
    {
        {
            final Map<Role, Integer> starts = new EnumMap<>(Role.class);
            final Map<Role, Integer> ends = new EnumMap<>(Role.class);
            final Set<Role> roles = Relation.roles(threeWay);
            final DiffRange[] deltas;
            if (forced || rgDeltas == null)
            {
                for (Role role : roles)
                {
                    starts.put(role, 0);
                    ends.put(role, snapshots.get(role).length());
                }
                deltas = new DiffRange[] { new DiffRange(
                    forced ? changedKinds() : null,
                    documents, ranges, starts, ends) };
                if (forced)
                    deltas[0].markInlineChecked();
            } else
            {
                final int deltaCount = rgDeltas.length;
                deltas = new DiffRange[deltaCount];
                for (int deltaIx = 0; deltaIx < deltaCount; ++deltaIx)
                {
                    final RangeDiff delta = rgDeltas[deltaIx];
                    for (Role role : roles)
                    {
                        // The cast holds because run fills compars with results of
                        // createComparator.
                        ITokenComparator compar = (ITokenComparator)compars.get(role);
                        Position tokenPos = getTokenRangePosition(compar,
                            delta.start(role), delta.end(role));
                        starts.put(role, tokenPos.offset);
                        ends.put(role, tokenPos.offset + tokenPos.length);
                    }
                    deltas[deltaIx] = new DiffRange(delta.getKinds(), documents, ranges, starts, ends);
                    if (LOG.isDebugEnabled())
                        LOG.debug(deltas[deltaIx].toString());
                }
            }
            return deltas;
        }
    }

    /**
     * One child DiffRange per creation entry, in the same order, each built with its parent and an
     * empty ranges map.
     */
    protected DiffRange[] createInlineDiffs(InlineDiffCreationData[] creationData)
    {
        DiffRange[] deltas = new DiffRange[creationData.length];
        for (int dataIx = 0; dataIx < creationData.length; dataIx++)
        {
            InlineDiffCreationData data = creationData[dataIx];
            Map<Role, Position> ranges = new EnumMap<>(Role.class);
            deltas[dataIx] = new DiffRange(data.parent, data.kinds, documents,
                ranges, data.starts, data.ends);
        }

        return deltas;
    }

    /**
     * The monitor is canceled first so a running worker and later begin calls stop. The pool is
     * nulled so beginInlineDeltaUpdate returns null, and pending ranges are cleared before the job
     * itself is canceled.
     */
    public void dispose()
    {
        pm.setCanceled(true);
        if (dThreadPool != null)
        {
            dThreadPool.beginShutdown();
            dThreadPool = null;
        }
        pendingRanges.clear();
        cancel();
    }

    /**
     * Returns no diffs when fewer than two roles have non-empty ranges, when a side exceeds the
     * character limits, or when memory runs out. Otherwise it builds character comparators over
     * snapshot substrings and runs findTrueDeltas. compars is also output: the caller uses its
     * comparators to convert token indexes to offsets.
     */
    private RangeDiff[] findInlineRangeDiffs(DiffRange dRange, Map<Role, ITokenComparator> compars)
    {
        assert compars != null;

        Map<Role, Position> positions = new EnumMap<>(Role.class);
        int nonEmptyCount = 0;
        Set<Role> roles = Relation.roles(threeWay);
        for (Role role : roles)
        {
            Position pos = dRange.position(role);
            positions.put(role, pos);
            if (pos.length != 0)
                ++nonEmptyCount;
        }
        // Example: in a two-way compare with REF length 0 and ONE length 12, the count is 1, so
        // there is nothing to compare inside the range.
        if (nonEmptyCount < 2)
            return RangeDiff.EMPTY_ARRAY;

        int maxRequestedChars = 0;
        for (Role role : roles)
        {
            Position pos = positions.get(role);
            if (pos != null)
                maxRequestedChars = Math.max(maxRequestedChars, pos.length);
        }
        if (maxRequestedChars > INLINE_BLOCK_CHAR_LIMIT)
            return RangeDiff.EMPTY_ARRAY;

        // Skip if any single side is too large
        for (Role role : roles)
        {
            Position pos = positions.get(role);
            if (pos != null && pos.length > INLINE_SINGLE_RANGE_CHAR_LIMIT)
                return RangeDiff.EMPTY_ARRAY;
        }

        nonEmptyCount = 0;
        for (Role role : roles)
        {
            String chars;
            Position position = positions.get(role);
            if (position == null)
                continue;

            try
            {
                // snapshot instead of document.get() -> no UI lock needed
                chars = snapshots.get(role).get(position.offset,
                    position.length);
                ++nonEmptyCount;
            }
            catch (BadLocationException ex)
            {
                // A failed read compares that side as empty text and does not count it toward the
                // non-empty total.
                chars = "";
            }
            catch (OutOfMemoryError ex)
            {
                LOG.warn("Out of memory while building inline diff text; "
                    + "skipping inline diffs for this region.", ex);
                return RangeDiff.EMPTY_ARRAY;
            }
            compars.put(role, new CharSequenceCharComparator(chars, filters,
                ignoreCase));
        }
        // Recounted because reads can fail after the length check passed.
        if (nonEmptyCount < 2)
            return RangeDiff.EMPTY_ARRAY;

        RangeDiff[] trueDeltas = differencer.findTrueDeltas(pm, compars, RangeDifferencer.Target.CHARS);
        dumpMemoryUsage(LOG, "<- findInlineRangeDiffs");
        return trueDeltas;
    }

    public DiffRange[] getDeltas()
    {
        // Never null; before run has finished, or after it ran out of memory, callers get an empty
        // array.
        return deltas != null ? deltas : NO_DELTAS;
    }

    /**
     * Guarded inline update run: the ranges are held in dCache while they are
     * being updated.
     *
     * @param dRanges ranges to update
     */
    private void guardedUpdateInlineDiffs(DiffRange[] dRanges)
    {
        if (pm.isCanceled())
            return;

        // Moves the ranges from pending into dCache under one lock. If none was newly added,
        // another run already holds all of them and this call does no work.
        synchronized (dCache)
        {
            pendingRanges.removeAll(Arrays.asList(dRanges));
            int initialSize = dCache.size();
            for (DiffRange delta : dRanges)
                if (!dCache.contains(delta))
                    dCache.add(delta);
            if (initialSize == dCache.size())
                return;
        }

        InlineDiffDiagnostics.logBegin(dRanges);
        try
        {
            unguardedUpdateInlineDiffs(dRanges);
        }
        finally
        {
            // Removal runs even on failure, so these ranges can be requested again.
            synchronized (dCache)
            {
                for (int diffIx = 0; diffIx < dRanges.length; ++diffIx)
                    dCache.remove(dRanges[diffIx]);
            }
        }
    }

    public IStatus run()
    {
        // No monitor is passed to the line diff in this path.
        return run(null);
    }

    protected IStatus run(IProgressMonitor pm_)
    {
        dumpMemoryUsage(LOG, "Start RangeDiffJob");
        try
        {
        final Map<Role, IRangeComparator> compars = new EnumMap<>(Role.class);

        // Read once so a concurrent setForceChanged cannot mix modes within one run.
        final boolean forced = forceChanged;
        // In forced mode no comparators are built; createDiffs ignores compars in that branch.
        if (!forced)
            for (Role role : Relation.roles(threeWay))
            {
                IRangeComparator c = createComparator(snapshots.get(role),
                    getRegion(this.ranges.get(role)));
                compars.put(role, c);
            }
        dumpMemoryUsage(LOG, "Before findAllDeltas");
        final RangeDiff[] lineDiffs = forced ? null
            : differencer.findAllDeltas(pm_, compars, RangeDifferencer.Target.LINES);
        dumpMemoryUsage(LOG, "Before createDiffs");
        // deltas is replaced only when the diff succeeds; after an out-of-memory error the job
        // returns CANCEL_STATUS and deltas keeps its previous value.
        deltas = createDiffs(lineDiffs, compars, forced);
        dumpMemoryUsage(LOG, "Finish RangeDiffJob");
        return Status.OK_STATUS;
        }
        catch (OutOfMemoryError ex)
        {
            LOG.warn("Out of memory during line diff comparison; "
                + "returning no deltas.", ex);
            return Status.CANCEL_STATUS;
        }
    }

    public void setComputeInlineDeltas(boolean doit)
    {
        computeInlines = doit;
    }

    public void setForceChanged(boolean forcesChanged)
    {
        forceChanged = forcesChanged;
    }

    public boolean shouldComputeInlineDeltas()
    {
        return computeInlines;
    }

    /**
     * Needs inline deltas enabled, a range that is not the same on all sides, and one not yet
     * checked.
     */
    private boolean shouldRecomputeInlineDeltas(DiffRange delta)
    {
        return computeInlines &&
            !delta.isSame() && !delta.isInlineChecked();
    }

    /**
     * Gathers creation data for the ranges that still need it, stopping early on cancel, then
     * builds the child ranges. It then marks every range still unchecked as checked, including
     * those that gained children, so a later paint does not queue them again.
     */
    private void unguardedUpdateInlineDiffs(DiffRange[] dRanges)
    {
        List<InlineDiffCreationData> data = new ArrayList<>();

        // determine all the new ranges to compute
        for (DiffRange dRange : dRanges)
        {
            if (pm.isCanceled())
                break;

            if (shouldRecomputeInlineDeltas(dRange))
                computeInlineDiffCreationData(dRange, data);
        }

        if (!pm.isCanceled())
        {
            DiffRange[] inlineDiffs = createInlineDiffs(
                data.toArray(new InlineDiffCreationData[data.size()]));

            for (DiffRange dRange : dRanges)
            {
                if (!pm.isCanceled() && !dRange.isInlineChecked())
                {
                    dRange.markInlineChecked();
                    int childCount = (dRange.children() == null ? 0 : dRange.children().size());
                    InlineDiffDiagnostics.logDone(dRange, childCount, true);
                }
            }

            if (LOG.isInfoEnabled())
                LOG.info("<- unguardedUpdateInlineDiffs created " + (inlineDiffs != null
                    ? inlineDiffs.length
                    : 0) + " inline diffs from " + dRanges.length + " ranges");
        }
    }
}
