/*
 * Computes line-level differences between the role-indexed documents as an Eclipse job, then
 * character-level inline differences for changed regions on a worker pool. run builds a line
 * comparator per role, asks RangeDifferencer for all ranges and turns their token indices into
 * document offsets, storing them for getDiffs. beginInlineDiffUpdate queues a runnable that calls
 * publishDiffs, which deduplicates through the pending list before computeInlineDiffs walks each
 * changed diff. Once dispose sets cancelMonitor, the worker checks stop further work and no new
 * inline updates are queued.
 */
package com.garmedor.rangedifferencer;

import com.garmedor.DiffType;
import com.garmedor.Messages;
import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.text.CharSequenceCharComparator;
import com.garmedor.text.DocumentLineComparator;
import com.garmedor.text.ITokenComparator;
import com.norvabex.IAsyncResult;
import com.norvabex.WorkerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

public class RangeDifferencerJob extends Job {

  private final boolean showInlineDiffs;
  /**
   * Indexed by Role.index(); the constructor copies Role.count() entries, so the caller's array
   * must be at least that long.
   */
  private final IDocument[] documents = new IDocument[Role.count()];

  /**
   * The positions of the regions to diff within the documents - must at all
   * times be of the same length as <code>documents</code>.
   */
  private final Position[] positions = new Position[Role.count()];

  /**
   * Holds only the filters that are both ITextFilter and enabled at construction time; later
   * enabling or disabling is not seen.
   */
  private final List textFilters = new ArrayList();
  private final boolean withAncestor;
  private final boolean ignoreCharCase;
  /**
   * Set to null by dispose, which beginInlineDiffUpdate treats as shutting down.
   */
  private WorkerPool workerPool = new WorkerPool(1);
  // Tells the worker thread to produce no new results
  private final IProgressMonitor cancelMonitor = new NullProgressMonitor();
  /**
   * Written by run and read through getDiffs; null until run has finished once.
   */
  private PositionDiff[] currentDiffs;

  private final RangeDifferencer differencer;
  /**
   * Diffs currently handed to computeInlineDiffs; every access is guarded by synchronizing on the
   * list itself.
   */
  private final List pending = new ArrayList();

  /**
   * Creates a new differencer job to compute diffs between the documents of
   * all roles (in the corresponding positions). Inline diffs are computed
   * asynchronously; therefore {@link #dispose()} should be called when done
   * with this differencer job.
   * 
   * @param documents
   *          the documents to diff, indexed by role
   * @param positions
   *          the positions that must be compared
   */
  public RangeDifferencerJob(final IDocument[] documents, final Position[] positions, boolean withAncestor,
      final IPreferenceStore store, IFilters textFilters) {
    super(Messages.Differencer_comparing);
    final int length = Role.count();
    // With null positions every slot stays null, so getRegion passes a null region to
    // createComparator.
    if (positions != null)
      System.arraycopy(positions, 0, this.positions, 0, length);
    System.arraycopy(documents, 0, this.documents, 0, length);
    this.withAncestor = withAncestor;
    this.showInlineDiffs = store.getBoolean(PrefKey.T_SHOW_INLINE_DIFFS.toString());
    this.ignoreCharCase = store.getBoolean(PrefKey.C_IGNORE_CHAR_CASE.toString());

    List filterList = (List) textFilters.getAll();
    for (Iterator it = filterList.iterator(); it.hasNext();) {
      final IFilter filter = (IFilter) it.next();
      if (filter instanceof ITextFilter && filter.enabled())
        this.textFilters.add((ITextFilter) filter);
    }

    this.differencer = new RangeDifferencer(store);
    // Since the job is not a user job, run passes a null monitor to findRanges.
    setUser(false);
  }

  /**
   * Schedules inline diff-computation for diffs that do not yet have inline
   * diffs.
   * 
   * @param diffs
   *          the diffs to compute
   * @return the scheduled computation, or <code>null</code> if nothing was
   *         scheduled
   */
  public IAsyncResult beginInlineDiffUpdate(PositionDiff[] diffs) {
    if (workerPool == null || cancelMonitor.isCanceled())
      return null; // shutting down

    // Stays true while each diff so far needs no inline diffs; the loop stops at the first one
    // that does.
    boolean allDone = true;
    for (PositionDiff diff : diffs) {
      if (!allDone)
        break;
      allDone = !needsInlineDiffs(diff);
    }

    if (allDone)
      return null;
    else {
      InlineDiffUpdateRunnable runnable = new InlineDiffUpdateRunnable(this, diffs);
      workerPool.queueAssignment(runnable);
      return runnable;
    }
  }

  private void addInlineCreationData(PositionDiff diff, List creationData) {
    ITokenComparator[] comparators = new ITokenComparator[Role.count()];
    // Fills comparators as a side effect, so tokenPosition below can map character indices back to
    // offsets.
    RangeDiff[] changes = computeRangeDiffs(diff, comparators);
    int changeCount = 0;
    for (RangeDiff change : changes) {
      int typeAndDirection = change.getTypeAndDirection();
      if (DiffType.SAME.value() != typeAndDirection) {
        int[] starts = new int[Role.count()];
        int[] ends = new int[Role.count()];
        Position[] positions = new Position[Role.count()];
        for (Role role : Role.values()) {
          if (!withAncestor && role == Role.ANCESTOR)
            continue;
          int p = role.index();
          Position tp = tokenPosition(comparators[p], change.getStart(role), change.getEnd(role));
          // make position relative to document, not region
          tp.offset += diff.getPosition(role).offset;
          starts[p] = tp.offset;
          ends[p] = tp.offset + tp.length;
          positions[p] = tp;
        }
        Position firstPosition = diff.getPosition(Role.FIRST);
        Position secondPosition = diff.getPosition(Role.SECOND);
        int firstStart = firstPosition.offset;
        int firstEnd = firstPosition.offset + firstPosition.length;
        int secondStart = secondPosition.offset;
        int secondEnd = secondPosition.offset + secondPosition.length;
        // A change that spans exactly the whole diff on both the first and second side would
        // repeat the diff itself, so it is dropped; for a first side at 10..20 and a change also
        // at 10..20, with the second side matching too, nothing is recorded.
        boolean mightAsWellDiff = starts[Role.FIRST.index()] != firstStart || ends[Role.FIRST.index()] != firstEnd
            || starts[Role.SECOND.index()] != secondStart || ends[Role.SECOND.index()] != secondEnd;
        if (mightAsWellDiff) {
          creationData.add(new InlinePositionDiffCreationData(diff, typeAndDirection, starts, ends));
          changeCount++;
        }
      }

    }
    // An empty array, unlike null, makes needsInlineDiffs report false, so this diff is not
    // computed again.
    if (changeCount == 0)
      diff.setInlineDiffs(new PositionDiff[0]);
  }

  protected ITokenComparator createComparator(final IDocument doc, IRegion region) {
    return new DocumentLineComparator(doc, region, textFilters, ignoreCharCase);
  }

  protected PositionDiff[] createInlinePositionDiffs(InlinePositionDiffCreationData[] creationData) {
    PositionDiff[] result = new PositionDiff[creationData.length];
    for (int i = 0; i < creationData.length; i++) {
      InlinePositionDiffCreationData data = creationData[i];
      // Each inline diff gets a fresh Position array and shares this job's documents.
      PositionDiff positionDiff = new PositionDiff(data.baseDiff, data.typeAndDirection, this.documents,
          new Position[Role.count()], data.starts, data.ends);
      result[i] = positionDiff;
    }

    return result;
  }

  private PositionDiff[] toPositionDiffs(RangeDiff[] rangeDiffs, ITokenComparator[] comparators) {
    // A null result is replaced by one SAME diff covering every compared document from offset 0 to
    // its full length.
    if (rangeDiffs == null) {
      int[] ends = new int[Role.count()];
      for (Role role : Role.values()) {
        if (!withAncestor && role == Role.ANCESTOR)
          continue;
        int p = role.index();
        ends[p] = this.documents[p].getLength();
      }
      return new PositionDiff[] { new PositionDiff(DiffType.SAME.value(), this.documents, this.positions,
          new int[Role.count()], ends) };
    }
    final PositionDiff[] result = new PositionDiff[rangeDiffs.length];
    int length = Role.count();
    for (int i = 0; i < rangeDiffs.length; i++) {
      RangeDiff diff = rangeDiffs[i];
      int[] starts = new int[length];
      int[] ends = new int[length];

      for (Role role : Role.values()) {
        if (!withAncestor && role == Role.ANCESTOR)
          continue;
        int p = role.index();
        // Range indices are line tokens here; tokenPosition turns them into character offsets.
        final Position pos = tokenPosition(comparators[p], diff.getStart(role), diff.getEnd(role));
        starts[p] = pos.offset;
        ends[p] = (pos.offset + pos.length);
      }
      result[i] = new PositionDiff(diff.getTypeAndDirection(), this.documents, this.positions, starts, ends);
    }
    return result;
  }

  public void dispose() {
    // If running at all, we want to stop any processing ASAP.
    cancelMonitor.setCanceled(true);
    if (workerPool != null) {
      workerPool.beginShutdown();
      // Dropping the reference makes beginInlineDiffUpdate return null from now on.
      workerPool = null;
    }
    cancel(); // prevents jobs from running as well

  }

  private RangeDiff[] computeRangeDiffs(PositionDiff diff, ITokenComparator[] comparators) {
    if (comparators == null)
      comparators = new ITokenComparator[Role.count()];

    Position[] positions = new Position[Role.count()];
    // Fewer than two non-empty sides, such as a pure insertion, leave nothing to compare character
    // by character.
    int count = 0;
    for (Role role : Role.values()) {
      if (!withAncestor && role == Role.ANCESTOR)
        continue;
      Position p = diff.getPosition(role);
      positions[role.index()] = p;
      if (p.length != 0)
        count++;
    }
    if (count < 2)
      return RangeDiff.EMPTY_ARRAY;

    count = 0;
    for (int i = 0; i < positions.length; i++) {
      final Position pos = positions[i];
      if (pos != null) {
        String content;
        try {
          content = this.documents[i].get(pos.offset, pos.length);
          count++;
        } catch (BadLocationException e) {
          // won't happen since position was given by the doc
          content = "";
        }
        // Slots left null, such as the ancestor in a two-way job, make findDiffsX fall back to a
        // two-way comparison.
        comparators[i] = new CharSequenceCharComparator(content, this.textFilters, ignoreCharCase);
      }
    }
    if (count < 2)
      return RangeDiff.EMPTY_ARRAY;
    // Passing cancelMonitor lets the differencer see the cancellation that dispose sets.
    return this.differencer.findDiffsX(this.cancelMonitor, comparators);
  }

  /**
   * Returns the diffs computed by this job.
   * 
   * @return the diffs of this job
   */
  public PositionDiff[] getDiffs() {
    return this.currentDiffs;
  }

  /**
   * Computes the inline diffs of the given diffs unless they are all already
   * being processed. Threads: worker
   * 
   * @param diffs
   *          the diffs to asynchronously compute inline differences on.
   */
  private void publishDiffs(PositionDiff[] diffs) {
    if (cancelMonitor.isCanceled())
      return; // shutting down + stop worker thread ASAP.
    synchronized (pending) {
      int size = pending.size();
      for (PositionDiff diff : diffs) {
        // contains and remove rely on PositionDiff equality.
        if (!pending.contains(diff)) {
          pending.add(diff);
        }
      }
      // If no diff was added, every one is already being processed by another call, so this call
      // does no work.
      if (size == pending.size()) {
        // already been scheduled for diff computation
        return;
      }
    }
    try {
      computeInlineDiffs(diffs);
    } finally {
      // always clean up
      synchronized (pending) {
        for (int i = 0; i < diffs.length; i++) {
          pending.remove(diffs[i]);
        }
      }
    }
  }

  protected boolean isChange(PositionDiff diff) {
    if (DiffType.SAME.value() != diff.getTypeAndDirection())
      return true;
    return false;
  }

  private boolean needsInlineDiffs(PositionDiff diff) {
    // True only when the preference is on, the diff is a change and its inline diffs are still
    // null.
    if (showInlineDiffs && isChange(diff)) {
      if (diff.getInlineDiffs() != null)
        return false;
      else
        return true;
    }
    return false;
  }

  public IStatus run() {
    return run(null);
  }


  protected IStatus run(IProgressMonitor monitor) {
    // Locking a class object shared across the whole JVM lets only one job instance run this block
    // at a time.
    synchronized (OutOfMemoryError.class) {
      ITokenComparator[] comparators = new ITokenComparator[Role.count()];
      for (int i = 0; i < comparators.length; i++) {
        if (!withAncestor && i == Role.ANCESTOR.index())
          continue;
        comparators[i] = createComparator(this.documents[i], getRegion(this.positions[i]));
      }
      RangeDiff[] foundRanges = this.differencer.findRanges(isUser() ? monitor : null, comparators);
      this.currentDiffs = toPositionDiffs(foundRanges, comparators);
    }
    return Status.OK_STATUS;
  }

  public static IRegion getRegion(Position pos) {
    Region region = null;
    if (pos != null)
      region = new Region(pos.offset, pos.length);
    return region;
  }


  /**
   * Collects the inline diff data of the diffs that need it and creates the
   * inline position diffs from it.
   */
  private void computeInlineDiffs(PositionDiff[] diffs) {
    ArrayList creationDatas = new ArrayList();
    for (PositionDiff diff : diffs) {
      // Checked once per diff, so a dispose during a long batch stops before the next diff.
      if (this.cancelMonitor.isCanceled())
        return; // abort computation
      if (this.needsInlineDiffs(diff))
        addInlineCreationData(diff, creationDatas);
    }
    if (!this.cancelMonitor.isCanceled())
      createInlinePositionDiffs((InlinePositionDiffCreationData[]) creationDatas
          .toArray(new InlinePositionDiffCreationData[creationDatas.size()]));
  }

  /**
   * Maps the token range [begin, end) to characters: for begin 2 and end 5, the offset is the
   * start of token 2 and the length runs to the end of token 4; an empty range has length 0 at the
   * start of token begin.
   */
  private static Position tokenPosition(ITokenComparator token, int begin, int end) {
    Position result;
    int offset = token.getTokenStart(begin);
    int length;
    if (end - begin == 0)
      length = 0;
    else {
      int last = end - 1;
      length = token.getTokenStart(last) + token.getTokenLength(last) - offset;
    }
    result = new Position(offset, length);
    return result;
  }

  static class InlineDiffUpdateRunnable implements IAsyncResult, Runnable {
    private final PositionDiff[] diffs;
    private boolean done;
    final RangeDifferencerJob job;

    public InlineDiffUpdateRunnable(final RangeDifferencerJob job, final PositionDiff[] diffs) {
      this.job = job;
      this.diffs = diffs;
    }

    /**
     * Waiting in 100 ms slices releases the monitor, so run can enter and set done; an interrupt
     * is rethrown unchecked.
     */
    public synchronized void join() {
      try {
        while (!this.done)
          this.wait(100);
      } catch (InterruptedException e) {
        throw sneakyThrow(e);
      }
    }

    public synchronized void run() {
      try {
        this.job.publishDiffs(this.diffs);
      } finally {
        // Set in finally so join returns even when publishDiffs throws.
        this.done = true;
        this.notifyAll();
      }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Generic erasure means the cast is not checked, so the checked exception escapes without a
      // throws clause.
      throw (T) thrown;
    }
  }

  public static class InlinePositionDiffCreationData {
    public final PositionDiff baseDiff;
    public final int[] ends;
    public final int[] starts;
    public final int typeAndDirection;

    public InlinePositionDiffCreationData(PositionDiff baseDiff, int typeAndDirection, int[] starts, int[] ends) {
      this.baseDiff = baseDiff;
      this.typeAndDirection = typeAndDirection;
      // Fresh arrays are used so later changes to the caller's arrays do not affect this data; the
      // inputs need at least Role.count() entries.
      this.ends = new int[Role.count()];
      this.starts = new int[Role.count()];
      System.arraycopy(starts, 0, this.starts, 0, Role.count());
      System.arraycopy(ends, 0, this.ends, 0, Role.count());
    }
  }

}
