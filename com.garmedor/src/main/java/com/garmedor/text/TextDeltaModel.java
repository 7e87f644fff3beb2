/*
 * Keeps the list of text difference ranges for a set of role-keyed documents, computes them with a
 * background RangeDifferencerJob, and merges or deletes text between the documents. Edits to the
 * watched documents go to a debouncer on one shared daemon thread, which then calls computeDeltas;
 * filter and pseudo-conflict preference changes call computeDeltas directly. computeDeltas
 * disposes the current ranges and job, then schedules a fresh job. That job's done callback fills
 * the list, resets the cached true-diff flag, rebuilds the summary and fires END_COMPARE. Merges
 * walk the ranges from last to first on the UI executor, with the model's own document listener
 * muted, and recompute once when they finish.
 */
package com.garmedor.text;

import com.garmedor.DeltaModel;
import com.garmedor.DeltaModelEvent;
import com.garmedor.LineEndingUtil;
import com.garmedor.MergeException;
import com.garmedor.NotifyUtil;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFiltersListener;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.interfaces.TextExtractionException;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.garmedor.ui.IDeltaSummary;
import com.norvabex.IAsyncResult;
import com.norvabex.ObjectUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Debouncer;
import com.norvabex.util.ThreadDumpUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class TextDeltaModel extends DeltaModel implements ITextDeltaModel, IDeltaNotifier {

  private static final Logger LOG = LoggerFactory.getLogger(TextDeltaModel.class);

  /** Default debounce delay for document-triggered compare scheduling. */
  public static final int UPDATE_DELAY = 500;

  /**
   * One scheduler thread is shared by every model instance. It is a daemon, so pending debounce
   * tasks never keep the JVM alive.
   */
  private static final ScheduledExecutorService DOCUMENT_CHANGE_SCHEDULER =
    createDocumentChangeScheduler();

  private static ScheduledExecutorService createDocumentChangeScheduler() {
    ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(
      1,
      r -> {
        Thread t = new Thread(r, "TextDeltaModel-document-debounce");
        t.setDaemon(true);
        return t;
      });
    // Cancelled tasks leave the queue at once, so a debounce that keeps rescheduling during fast
    // typing does not pile up dead tasks until their delays expire.
    exec.setRemoveOnCancelPolicy(true);
    return exec;
  }
  
  /** Stops the shared daemon thread that debounces document changes. */
  public static void shutdownDocumentChangeScheduler() {
    // The executor is static, so this affects all models at once, and a shut-down executor cannot
    // be restarted.
    DOCUMENT_CHANGE_SCHEDULER.shutdownNow();
  }

  /**
   * Works from the last range to the first, so removing a later span never shifts the offsets of
   * earlier ones still to be removed. A BadLocationException escapes the lambda through a
   * one-element array, because the lambda cannot throw a checked exception, and is rethrown below
   * once it has been set.
   */
  private static void deleteText(
    List<DiffRange> deltas, Set<Role> roles,
    Map<Role, IDocument> docs, IProgressMonitor pm)
    throws BadLocationException {
    BadLocationException[] ex = new BadLocationException[1];
    UiExecutor.instance().execute(() -> {
      ListIterator<DiffRange> deltaIt = deltas.listIterator(deltas.size());
      try {
        while (deltaIt.hasPrevious()) {
          DiffRange delta = deltaIt.previous();
          // Cancellation stops part way through. Text already removed stays removed, and no
          // exception is raised.
          if (pm != null && pm.isCanceled()) return;
          // Deleted ranges are not marked resolved here. Only ranges a merge resolved are skipped.
          if (delta.isResolved()) continue;
          for (Role role : roles) {
            IDocument doc = docs.get(role);
            Position pos = delta.position(role);
            // Each role in roles needs a document in docs, because the lookup result is used
            // without a check.
            doc.replace(pos.offset, pos.length, "");
          }
        }
      } catch (BadLocationException e) {
        LOG.warn("Couldn't delete the specified text", e);
        ex[0] = e;
      }
    });
    if (ex[0] != null) throw ex[0];
  }

  /**
   * Base merge logic that operates on a set of <code>IDocument</code> instances. Deltas are
   * modified so that they know when they are resolved.
   */
  private static void merge(MergeOp mergeOp, Map<Role, IDocument> documents,
    List<DiffRange> deltas, Role src, Role dst, IProgressMonitor pm)
    throws BadLocationException {
    // src may be null only for MERGE, which picks a source per delta. Every other operation needs
    // an explicit source.
    if (mergeOp == null) { throw new NullPointerException("'mergeOp' cannot be null."); }
    if (mergeOp != MergeOp.MERGE && src == null) {
      throw new NullPointerException("'src' cannot be null.");
    }
    if (documents == null) { throw new NullPointerException("'documents' cannot be null."); }
    if (documents.isEmpty()) {
      throw new IllegalArgumentException("'documents' cannot be empty.");
    }
    if (dst == null) { throw new NullPointerException("'dst' cannot be null."); }
    if (LOG.isInfoEnabled()) {
      LOG.info("merge(mergeOp=" + mergeOp + "src=" + src + ", dst=" + dst + ")");
    }
    // DELETE removes text only from the src document and never writes to dst, though dst must
    // still be non-null because of the check above.
    if (mergeOp == MergeOp.DELETE) {
      Map<Role, IDocument> docs = new EnumMap<>(Role.class);
      docs.put(src, documents.get(src));
      deleteText(deltas, EnumSet.of(src), docs, pm);
      return;
    }
    if (src == dst) {
      throw new IllegalArgumentException("Role." + src + " cannot be both a source and a destination.");
    }
    // For COPY-style operations this relation lets deltas where src and dst already agree be
    // skipped. MERGE has no fixed pair, so it gets null.
    Relation relation = mergeOp != MergeOp.MERGE ? Relation.fromRoles(src, dst) : null;
    Throwable[] ex = new Throwable[1];
    UiExecutor.instance().execute(() -> {
      try {
        // _src is a per-delta source for MERGE and keeps its value from one iteration to the next.
        Role _src = src;
        IDocument srcDoc = documents.get(src), dstDoc = documents.get(dst);
        // The preferred line ending may be null. In that case the first legal delimiter of the
        // destination is used, and it then stays set for the remaining deltas.
        String lnEnding = LineEndingUtil.fromPreferences();

        // Goes from the end backwards, so replacing one range with text of a different length
        // leaves the stored positions of earlier ranges valid.
        ListIterator<DiffRange> deltaIt = deltas.listIterator(deltas.size());
        while (deltaIt.hasPrevious()) {
          DiffRange delta = deltaIt.previous();
          // Identical, pseudo-conflict and already resolved deltas are never copied, so running a
          // merge twice does not duplicate text; a merge leaves true conflicts to the user.
          if (delta.isSame() || delta.isPseudoConflict() || delta.isResolved()
              || (mergeOp == MergeOp.MERGE && delta.isConflict())) continue;
          if (mergeOp == MergeOp.MERGE) {
            // MERGE copies from ONE when ONE differs from REF, and otherwise from TWO when TWO
            // differs. For example, a delta where only TWO changed takes its text from TWO.
            if (!delta.isSame(Relation.REF_ONE)) _src = Role.ONE;
            else if (!delta.isSame(Relation.REF_TWO)) _src= Role.TWO;
            srcDoc = documents.get(_src);
          } else if (delta.isSame(relation)) {
            continue;
          }

          Position srcPos = delta.position(_src), dstPos = delta.position(dst);
          int srcOffset = srcPos.offset, srcLength = srcPos.length;
          int dstOffset, dstLength;
          // APPEND inserts at the end of the destination range without removing anything. For
          // example, a range at offset 10 with length 5 receives the text at offset 15, with
          // length 0.
          if (mergeOp == MergeOp.APPEND) {
            dstOffset = dstPos.offset + dstPos.length;
            dstLength = 0;
          }
          else { // Replace
            dstOffset = dstPos.offset;
            dstLength = dstPos.length;
          }
          String content = srcDoc.get(srcOffset, srcLength);

          // Only the document's last line has a null delimiter, so an ending is prepended only
          // when the insertion point follows an unterminated last line. For example, with "a\nb"
          // and an insertion at offset 3, "\n" plus the content is inserted.
          if (dstOffset > 0) {
            boolean addEnding;
            try {
              int prevLine = dstDoc.getLineOfOffset(dstOffset - 1);
              addEnding = dstDoc.getLineDelimiter(prevLine) == null;
            } catch (BadLocationException e) {
              addEnding = false;
            }
            if (addEnding) {
              if (lnEnding == null) {
                String[] lnEndings = dstDoc.getLegalLineDelimiters();
                if (lnEndings != null && lnEndings.length > 0) lnEnding = lnEndings[0];
              }
              if (lnEnding != null) content = lnEnding + content;
            }
          }

          if (LOG.isDebugEnabled()) {
            LOG.debug("replacing: dstOffset=" + dstOffset + " dstLength=" + dstLength
              + " dstDocument.getLength()=" + dstDoc.getLength() + " \ncontent=" + content);
          }
          dstDoc.replace(dstOffset, dstLength, content);
          // The destination position now spans the inserted text, including any prepended ending.
          // Marking the delta resolved makes later merges and deletes skip it.
          dstPos.setOffset(dstOffset);
          dstPos.setLength(content.length());
          delta.setResolved(true);
        }
      } catch (Throwable t) {
        LOG.warn("Couldn't merge non-conflicting text differences", t);
        ex[0] = t;
      }
    });
    if (ex[0] instanceof BadLocationException) throw (BadLocationException) ex[0];
    if (ex[0] instanceof RuntimeException) throw (RuntimeException) ex[0];
    if (ex[0] instanceof Error) throw (Error) ex[0];
  }

  /**
   * Merges every non-conflicting delta into REF with no progress monitor. The array is wrapped as
   * a list, so the resolved flags land on the caller's DiffRange objects.
   */
  public static void mergeNonConflicts(Map<Role, IDocument> documents, DiffRange[] deltas)
    throws BadLocationException {
    merge(MergeOp.MERGE, documents, Arrays.asList(deltas), null, Role.REF, null);
  }

  /**
   * A copy-on-write list lets readers iterate while the job's done callback adds ranges or
   * disposeDeltas clears them from another thread.
   */
  private final List<DiffRange> deltas = new CopyOnWriteArrayList<>();

  /**
   * Caches whether any range differs. Null means not yet computed. It is read and reset only under
   * this object's lock.
   */
  private Boolean hasTrueDeltas;

  /**
   * Set when the deltas or the model are disposed, and cleared when a new job is created. Job and
   * inline callbacks check it and drop stale results.
   */
  private volatile boolean modelDisposed;

  /**
   * Raised while this model writes into its own documents during a merge, so those edits do not
   * schedule a recompute.
   */
  private volatile boolean ignoreDocChanges = false;

  private final Debouncer documentDebounce = Debouncer.onExecutor(DOCUMENT_CHANGE_SCHEDULER);

  private final IDocumentListener onDocument = new IDocumentListener() {
    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {}
    @Override
    public void documentChanged(DocumentEvent event) {
      if (ignoreDocChanges) return;
      // Every edit hands the recompute to the debouncer with an UPDATE_DELAY-millisecond delay.
      documentDebounce.schedule(UPDATE_DELAY, () -> runDebouncedRecompute());
    }
  };

  private void runDebouncedRecompute() {
    // The delayed task may run after dispose, which nulls dDoc, or after the deltas were disposed.
    if (modelDisposed || dDoc == null) return;
    computeDeltas();
  }

  private final IFiltersListener onFilters = new IFiltersListener() {
    @Override public void filtersChanged(Set<? extends IFilter> filters) {
      computeDeltas();
    }
  };

  private final IJobChangeListener onJob = new JobChangeAdapter() {
    // The start time is shared by aboutToRun and done, and is used for the debug timings of the
    // comparison and the rendering.
    long start = 0;

    public void aboutToRun(IJobChangeEvent event) {
      start = System.currentTimeMillis();
      clearSummary();
      fireUiEvent(DeltaModelEvent.Type.BEGIN_COMPARE, event.getJob());
      // The previous selection belongs to ranges about to be replaced.
      selDelta = null;
    }

    public void done(IJobChangeEvent event) {
      if (modelDisposed) return;
      boolean debugJobs = Boolean.getBoolean("com.garmedor.jobs.debug");
      long thresholdMs = Long.getLong("com.garmedor.jobs.debug.thresholdMs", 3000L);
      long t0 = System.currentTimeMillis();
      // Only RangeDifferencerJob instances get this listener, in beginGetDeltas, so the cast
      // holds. disposeDeltas empties the list before such a job starts, so addAll fills a fresh
      // list.
      DiffRange[] deltas = ((RangeDifferencerJob) event.getJob()).getDeltas();
      TextDeltaModel.this.deltas.addAll(Arrays.asList(deltas));
      synchronized (TextDeltaModel.this) {
        // The new ranges invalidate the cached flag. It is reset under the lock that hasTrueDiffs
        // uses.
        hasTrueDeltas = null;
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("### Computing deltas took: " + (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
      }
      setSummary(createSummary());
      LOG.info("[cmp-op] compare-engine-finished deltaCount=" + deltas.length
        + " dDoc=" + (dDoc != null ? dDoc.getId() : "null")
        + " historyEntry=" + (dDoc != null ? dDoc.getHistoryEntry() : "null")
        + " thread=" + Thread.currentThread().getName());
      fireUiEvent(DeltaModelEvent.Type.END_COMPARE, event.getJob().getResult());
      if (LOG.isDebugEnabled()) {
        LOG.debug("### Rendering deltas took: " + (System.currentTimeMillis() - start));
      }
      // Both settings come from system properties. A callback slower than the threshold, 3000 ms
      // by default, logs a dump of all threads.
      if (debugJobs) {
        long dt = System.currentTimeMillis() - t0;
        if (dt >= thresholdMs) {
          String jobName = event.getJob() != null ? event.getJob().getName() : "<null>";
          String threadName = Thread.currentThread().getName();
          LOG.warn("Slow IJobChangeListener callback (TextDeltaModel.onJob.done): " + dt
            + "ms, job=" + jobName + ", thread=" + threadName);
          LOG.warn(ThreadDumpUtil.dumpAllThreads("Slow job listener callback: TextDeltaModel.onJob.done, job="
            + jobName));
        }
      }
    }
  };

  private final IPropertyChangeListener onProp = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      String key = event.getProperty();
      // Each preference change needs the document's store, and a missing store is reported as an
      // illegal state.
      IPreferenceStore prefs = dDoc.preferences();
      if (prefs == null) {
        LOG.error("dDoc.preferences() returned null");
        throw new IllegalStateException("dDoc.preferences() returned null");
      }
      if (PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString().equals(key)) {
        showPseudo = prefs.getBoolean(PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString());
        // The pseudo-conflict setting changes which ranges the comparison yields, so the whole
        // list is recomputed.
        computeDeltas();
      } else if (PrefKey.T_DO_INLINE_DELTAS.toString().equals(key)) {
        if (rdJob != null) {
          boolean computeInlines = prefs.getBoolean(PrefKey.T_DO_INLINE_DELTAS.toString());
          // Toggling inline diffs changes only the current job's setting and discards the computed
          // child ranges. No full recompute takes place.
          if (rdJob.shouldComputeInlineDeltas() != computeInlines) {
            rdJob.setComputeInlineDeltas(computeInlines);
            for (DiffRange delta : deltas) {
              delta.disposeChildren();
            }
          }
        }
      }
    }
  };

  /**
   * The category name matches the one that installDocumentListeners adds to and removes from each
   * document.
   */
  private final IPositionUpdater posUpdater = new DefaultPositionUpdater("DocumentRangeCategory");

  private RangeDifferencerJob rdJob;

  private DiffRange selDelta;

  private boolean showPseudo;

  /**
   * A read-only live view of deltas. getDeltas hands it out, so callers see later fills and
   * clears.
   */
  private final List<DiffRange> umDeltas = Collections.unmodifiableList(deltas);

  /**
   * Listens to the preferences, to the documents of every role that Relation.roles(true) returns,
   * and to the filters. dispose removes the same listeners.
   */
  public TextDeltaModel(IDeltaDoc dDoc) {
    super(dDoc);
    IPreferenceStore prefs = dDoc.preferences();
    prefs.addPropertyChangeListener(onProp);
    showPseudo = prefs.getBoolean(PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString());
    for (Role role : Relation.roles(true)) {
      installDocumentListeners(textDoc(role).document(), true);
    }
    filters().addFilterListener(onFilters);
  }

  @Override
  public void addDeltaListener(IDeltaListener listener) {
    if (listener == null) { throw new NullPointerException("listener"); }
    addListenerObject(listener);
  }

  @Override
  public IAsyncResult beginGetDeltas() {
    IAsyncResult asyncResult = null;
    RangeDifferencerJob job = null;
    if (deltas.isEmpty()) {
      synchronized (TextDeltaModel.this) {
        // A non-null rdJob means a comparison is already pending, so no second job is started.
        if (rdJob == null && (rdJob = createJob()) != null) {
          rdJob.addJobChangeListener(onJob);
          // Clears the disposed flag set by disposeDeltas so that the new job's callbacks are
          // processed, before the job can finish.
          modelDisposed = false;
          RangeDifferencerJob startedJob = rdJob;
          job = startedJob;
          asyncResult = () -> {
            startedJob.join();
          };
        }
      }
    }
    // Scheduled outside the model lock: schedule waits for the job's listeners, and the job's done
    // callback takes that lock.
    if (job != null) job.schedule();
    return asyncResult;
  }

  @Override
  public IAsyncResult beginGetInlineDeltas(DiffRange delta) {
    IAsyncResult asyncResult = null;
    // Null means no work: the delta was already inline-checked, no job exists, or inline diffs are
    // turned off.
    if (!delta.isInlineChecked() && rdJob != null && rdJob.shouldComputeInlineDeltas()) {
      asyncResult = rdJob.beginInlineDeltaUpdate(new DiffRange[] { delta });
    }
    return asyncResult;
  }

  @Override
  public boolean canMergeNonConflicts() {
    // Merging non-conflicts needs a three-way comparison with at least one differing range.
    if (isThreeWay() && hasTrueDiffs()) return true;
    return false;
  }

  @Override
  public void computeDeltas() {
    // disposeDeltas leaves the list empty and rdJob null, which lets beginGetDeltas start a new
    // job.
    disposeDeltas();
    beginGetDeltas();
  }

  @Override
  public Collection<DiffRange> computeInlineDeltas(DiffRange delta) {
    IAsyncResult asyncResult = beginGetInlineDeltas(delta);
    if (asyncResult != null) {
      try {
        // An interrupt sets the thread's flag again, and the children returned may be incomplete.
        asyncResult.join();
      } catch (InterruptedException ex) {
        LOG.warn(ex.getLocalizedMessage());
        Thread.currentThread().interrupt();
      }
    }
    return delta.children();
  }

  @Override
  public void copy(Role src, Role dst, boolean move, IReplaceable replaceable) throws NullPointerException {
    if (src == null) { throw new NullPointerException("src"); }
    if (dst == null) { throw new NullPointerException("dst"); }
    ITextDeltaDoc tdDoc = deltaDoc();
    ITextDoc srcDoc = (ITextDoc) tdDoc.doc(0, src);
    ITextDoc dstDoc = (ITextDoc) tdDoc.doc(0, dst);
    // TODO replaceable -- also what to do if the this is not operating on the UI thread?
    dstDoc.document().set(srcDoc.document().get());
    if (move) srcDoc.document().set("");
  }

  private RangeDifferencerJob createJob() {
    ITextDeltaDoc dDoc = deltaDoc();
    // Returns null when the document has no triads, and beginGetDeltas then starts nothing.
    if (dDoc.triadCount() <= 0) return null;
    RangeDifferencerJob job = new RangeDifferencerJob(dDoc.documents(), null,
      isThreeWay(), dDoc.preferences(), dDoc.filters()) {
      @Override
      protected DiffRange[] createInlineDiffs(InlineDiffCreationData[] idcData) {
        // The inline diffs are computed as usual. Then one INLINE_DIFFS_CHANGED event lists the
        // distinct parent ranges in order, unless the model was disposed meanwhile.
        DiffRange[] inlineDiffs = super.createInlineDiffs(idcData);
        Set<DiffRange> deltas = new LinkedHashSet<>();
        for (InlineDiffCreationData datum : idcData) {
          deltas.add(datum.parent);
        }
        if (!deltas.isEmpty() && !modelDisposed) {
          fireEvent(DeltaModelEvent.Type.INLINE_DIFFS_CHANGED, new ArrayList<>(deltas));
        }
        return inlineDiffs;
      }
    };
    // When extraction failed for any input, the job is forced to report a change.
    job.setForceChanged(hasExtractionFailure());
    return job;
  }

  /**
   * A null map, or null entries in it, count as no failure. Only a TextExtractionException error
   * counts.
   */
  static boolean hasExtractionFailure(Map<Role, UriInfo> uriInfos) {
    if (uriInfos == null) return false;
    for (UriInfo uriInfo : uriInfos.values()) {
      if (uriInfo != null && uriInfo.error() instanceof TextExtractionException) return true;
    }
    return false;
  }

  /**
   * True if text extraction failed for any of the compared inputs; see {@link UriInfo#error()}.
   */
  private boolean hasExtractionFailure() {
    ITextDeltaDoc dDoc = deltaDoc();
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    // Only the roles used by the current two- or three-way mode are checked.
    for (Role role : Relation.roles(isThreeWay())) {
      uriInfos.put(role, dDoc.uriInfo(role));
    }
    return hasExtractionFailure(uriInfos);
  }

  @Override
  protected IDeltaSummary createSummary() {
    return new TextDeltaSummary(this);
  }

  @Override
  public void deleteText(List<DiffRange> deltas, Set<Role> roles, IProgressMonitor pm)
    throws BadLocationException {
    // Narrows the documents to the requested roles before the static deletion walks them.
    Map<Role, IDocument> docs = new EnumMap<>(Role.class);
    Map<Role, IDocument> documents = deltaDoc().documents();
    for (Role role : roles) {
      docs.put(role, documents.get(role));
    }
    deleteText(deltas, roles, docs, pm);
  }

  @Override
  public ITextDeltaDoc deltaDoc() {
    return (ITextDeltaDoc) super.deltaDoc();
  }

  @Override
  public void dispose() {
    // Listeners are removed first so late events cannot start a recompute on a model being torn
    // down. A debounce already queued finds dDoc null and returns.
    dDoc.preferences().removePropertyChangeListener(onProp);
    documentDebounce.cancel();
    for (Role role : Relation.roles(true)) {
      installDocumentListeners(textDoc(role).document(), false);
    }
    disposeDeltas();
    // The filters are reached through deltaDoc(), so this must happen before dDoc is cleared
    // below.
    IFilters filters = deltaDoc().filters();
    if (filters != null) filters.removeFilterListener(onFilters);
    dDoc = null;
  }

  private void disposeDeltas() {
    // The flag is set before the lock is taken, so a done callback racing with this call already
    // sees it and returns early.
    modelDisposed = true;
    synchronized (TextDeltaModel.this) {
      if (rdJob != null) {
        // The listener is removed before cancel, so the cancelled job's done callback cannot add
        // ranges to the list being cleared.
        rdJob.removeJobChangeListener(onJob); // ensure this job does not call back
        rdJob.cancel();
        rdJob.dispose();
        rdJob = null;
      }
    }
    // Each range is disposed before the list is emptied.
    for (DiffRange delta : deltas) {
      delta.dispose();
    }
    deltas.clear();
  }

  @Override
  public List<DiffRange> getDeltas() {
    return getDeltas(false);
  }

  @Override
  public List<DiffRange> getDeltas(boolean wait) {
    // An empty list starts a comparison. Without wait, the live view is returned at once and fills
    // when the job finishes.
    if (umDeltas.isEmpty()) {
      IAsyncResult asyncResult = beginGetDeltas();
      if (wait && asyncResult != null) {
        try {
          asyncResult.join();
        } catch (InterruptedException ex) {
          LOG.warn(ex.getMessage());
        }
      }
    }
    return umDeltas;
  }

  @Override
  public Set<DiffRange> getDeltasOfKind(Delta.Kind kind) {
    List<DiffRange> allDeltas = getDeltas();
    Set<DiffRange> deltas = new LinkedHashSet<>();
    for (DiffRange delta : allDeltas) {
      // Only the kind along REF_ONE is compared.
      if (delta.getKind(Relation.REF_ONE) == kind) {
        deltas.add(delta);
      }
    }
    return deltas;
  }

  @Override
  public Set<DiffRange> getDeltasOfOverallKind(com.garmedor.Delta delta) {
    List<DiffRange> allDeltas = getDeltas();
    Set<DiffRange> deltas = new LinkedHashSet<>();
    for (DiffRange _delta : allDeltas) {
      if (_delta.isOverallKind(delta)) {
        deltas.add(_delta);
      }
    }
    return deltas;
  }

  /**
   * Returns the first range that differs, or null when every range is the same.
   */
  private DiffRange getFirstTrueDiff() {
    for (DiffRange diff : getDeltas()) {
      if (!diff.isSame()) { return diff; }
    }
    return null;
  }

  /**
   * Returns the last range that differs, by scanning backwards.
   */
  private DiffRange getLastTrueDiff() {
    List<DiffRange> diffs = getDeltas();
    for (int dCount = diffs.size(), dIx = dCount - 1; dIx >= 0; --dIx) {
      if (!diffs.get(dIx).isSame()) { return diffs.get(dIx); }
    }
    return null;
  }

  @Override
  public DiffRange getSelected() {
    return selDelta;
  }

  @Override
  public List<DiffRange> getTrueDiffs() {
    List<DiffRange> dRanges = getDeltas();
    List<DiffRange> changes = new ArrayList<DiffRange>(dRanges.size());
    for (DiffRange dRange : dRanges) {
      if (!dRange.isSame()) changes.add(dRange);
    }
    return changes;
  }

  @Override
  public boolean gotoDelta(Goto go, boolean queryOnly, 
    Set<com.garmedor.Delta> deltas, DiffRange dPivot) {
    if (!hasTrueDiffs()) return false;

    DiffRange pivotDiff;
    // The pivot is the current selection, then dPivot. Without either, the first or last true diff
    // becomes the pivot and is itself a candidate; otherwise the scan starts one step past the
    // pivot.
    if (selDelta != null) pivotDiff = selDelta;
    else pivotDiff = dPivot;
    boolean selectPivot;
    if (pivotDiff == null) {
      pivotDiff = go == Goto.NEXT ? getFirstTrueDiff() : getLastTrueDiff();
      selectPivot = true;
    } else {
      selectPivot = false;
    }

    List<DiffRange> dRanges = getDeltas();
    int pivotIx = dRanges.indexOf(pivotDiff);
    // A pivot that is not in the current list, such as a range from an earlier comparison, yields
    // false.
    if (pivotIx == -1) return false;
    int endIx = go == Goto.NEXT ? dRanges.size() - 1 : 0;
    for (int dIx = pivotIx + (selectPivot ? 0 : go.toInt());
         go == Goto.NEXT ? dIx <= endIx : dIx >= endIx; dIx += go.toInt()) {
      DiffRange nextDelta = dRanges.get(dIx);
      if (!nextDelta.isSame()) {
        // A kind filter applies only when exactly one delta type is requested. An empty set or
        // several types accept any true diff; a conflict filter matches conflicts only.
        if (deltas.isEmpty() || deltas.size() > 1 || nextDelta.isOverallKind(deltas.iterator().next())) {
          // In query mode only the answer is returned, and the selection is left unchanged.
          if (!queryOnly) selectDelta(nextDelta, true, true);
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean hasTrueDiffs() {
    // getDeltas may schedule a comparison, whose done callback takes this lock: it is asked before
    // the lock is taken.
    List<DiffRange> deltas = getDeltas();
    synchronized (this) {
      // Only a true result is cached. A false or unknown one is recomputed on each call, over the
      // whole list.
      if (hasTrueDeltas == null || !hasTrueDeltas) {
        hasTrueDeltas = false;
        for (DiffRange delta : deltas) {
          if (!delta.isSame()) { hasTrueDeltas = true; }
        }
      }
      return hasTrueDeltas;
    }
  }

  private void installDocumentListeners(IDocument document, boolean install) {
    assert document != null;
    // The position category is added when absent and removed when present, regardless of install.
    // A failed removal is only printed.
    if (!document.containsPositionCategory("DocumentRangeCategory")) {
      document.addPositionCategory("DocumentRangeCategory");
    } else {
      try {
        document.removePositionCategory("DocumentRangeCategory");
      } catch (BadPositionCategoryException ex) {
        ex.printStackTrace();
      }
    }
    if (install) {
      document.addDocumentListener(onDocument);
      document.addPositionUpdater(posUpdater);
    } else {
      document.removeDocumentListener(onDocument);
      document.removePositionUpdater(posUpdater);
    }
  }

  @Override
  public boolean isEmpty() {
    return false; // TODO FileModel.isEmpty()
  }

  @Override
  public void merge(MergeOp mergeOp, List<DiffRange> deltas, Role src, Role dst, IProgressMonitor pm)
    throws BadLocationException {
    // While this model writes into its own documents, document events are ignored. The finally
    // block restores the listener and recomputes, even when the merge fails.
    ignoreDocChanges = true;
    try {
      merge(mergeOp, deltaDoc().documents(), deltas, src, dst, pm);
    } finally {
      ignoreDocChanges = false;
      computeDeltas();
    }
  }

  @Override
  protected void mergeNonConflicts(IProgressMonitor pm) throws MergeException {
    ignoreDocChanges = true;
    try {
      // Merges the current non-conflicting ranges into REF. Any throwable is wrapped in a
      // MergeException.
      merge(MergeOp.MERGE, deltaDoc().documents(), getDeltas(), null, Role.REF, pm);
    } catch (Throwable t) {
      throw new MergeException(t);
    } finally {
      ignoreDocChanges = false;
      computeDeltas();
    }
  }

  @Override
  public void removeDeltaListener(IDeltaListener listener) {
    if (listener == null) { throw new NullPointerException("listener"); }
    removeListenerObject(listener);
  }

  @Override
  public void selectDelta(DiffRange delta, boolean reveal, boolean notify) {
    // The selection changes, and listeners are notified, only when the new range differs from the
    // current one.
    if (!ObjectUtil.areEqual(selDelta, delta)) {
      selDelta = delta;
      if (notify) {
        NotifyUtil.fireDeltaSelectionChanged(getListeners(), reveal);
      }
    }
  }

  @Override
  public boolean shouldShowPseudoConflicts() {
    // Pseudo-conflicts exist only in three-way comparisons, so the preference alone is not enough.
    if (showPseudo && isThreeWay()) { return true; }
    return false;
  }

  private ITextDoc textDoc(Role role) {
    // Each role's text comes from the document at index 0.
    return (ITextDoc) deltaDoc().doc(0, role);
  }

}
