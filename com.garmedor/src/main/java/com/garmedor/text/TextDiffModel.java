/*
 * Keeps the list of difference ranges between the role documents of one diff document and lets
 * callers read, navigate, merge and delete them. A RangeDifferencerJob computes the ranges in the
 * background, and its done callback appends them to a copy-on-write list. Editing a document
 * reschedules a recompute on a debounce timer. Filter changes and the pseudo-conflict preference
 * recompute at once. Merges and deletions edit the JFace documents through UiExecutor, walking the
 * ranges from last to first, while ignoreDocChanges keeps those edits from starting a refresh. The
 * lock on this instance guards rdJob and hasTrueDeltas, and modelDisposed tells a finishing job
 * whether its results are still wanted.
 */
package com.garmedor.text;

import com.garmedor.DiffModel;
import com.garmedor.DiffModelEvent;
import com.garmedor.LineEndingUtil;
import com.garmedor.MergeException;
import com.garmedor.NotifyUtil;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFiltersListener;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.interfaces.ITextDiffDoc;
import com.garmedor.interfaces.ITextDiffModel;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.garmedor.ui.IDiffSummary;
import com.norvabex.IAsyncResult;
import com.norvabex.ObjectUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.ui.concurrency.UiExecutor;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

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

/**
 * Text model over the role documents; delta listeners are kept in the inherited listener list, so
 * adding and removing them goes through addListenerObject and removeListenerObject.
 */
public class TextDiffModel extends DiffModel implements ITextDiffModel, IDeltaNotifier {
    private static final Logger LOG = LoggerFactory.getLogger(TextDiffModel.class);
    /**
     * Milliseconds the refresh timer waits after the last document change before it recomputes the
     * ranges.
     */
    public static final int UPDATE_DELAY = 500; /* in ms */

    /**
     * Removes the text of every unresolved range from the document of each given role. Each role
     * in roles must have a document in docs. The list is walked from its end, so deleting a later
     * range never shifts the offsets of earlier ranges still to be handled.
     */
    private static void deleteText(
        final List<DiffRange> deltas,
        final Set<Role> roles,
        final Map<Role, IDocument> docs,
        final IProgressMonitor pm ) throws BadLocationException {
        // The lambda cannot assign a local variable, so this one-element holder carries the
        // exception out and is checked once execute returns.
        final BadLocationException[] ex = new BadLocationException[1];

        UiExecutor.instance().execute(() -> {

                // Starting the iterator at size() makes the first previous() call yield the last
                // range.
                final ListIterator<DiffRange> deltaIt = deltas.listIterator( deltas.size() );

                try {
                    while ( deltaIt.hasPrevious() ) {
                        final DiffRange delta = deltaIt.previous();

                        // Cancelling stops at the current range without an exception; text already
                        // deleted stays deleted.
                        if ( pm != null && pm.isCanceled() )
                            return;

                        // Resolved ranges have already been merged or handled, so their positions
                        // are not deleted again.
                        if ( delta.isResolved() )
                            continue;

                        for ( final Role role : roles ) {
                            final IDocument doc = docs.get( role );
                            final Position pos = delta.position( role );
                            // Replacing the role's offset and length with the empty string deletes
                            // that span from the document.
                            doc.replace( pos.offset, pos.length, "" );
                        } /* end for */
                    } /* end while */
                } catch ( final BadLocationException e ) {
                    // The catch sits outside the loop, so the first bad position ends the whole
                    // pass, and earlier deletions are kept.
                    LOG.warn( "Couldn't delete the specified text", e );
                    ex[0] = e;
                } /* end try */
        });

        if ( ex[0] != null )
            throw ex[0];
    }

    /**
     * Applies one merge operation to the ranges. DELETE removes the src text. MERGE picks the
     * source side for each range. Any other operation copies from the fixed src role into dst, and
     * APPEND inserts after the dst range instead of overwriting it. Each applied range is marked
     * resolved, so a second pass skips it.
     */
    private static void merge(
        final MergeOp mergeOp,
        final Map<Role,IDocument> documents,
        final List<DiffRange> deltas,
        final Role src,
        final Role dst,
        final IProgressMonitor pm ) throws BadLocationException {
        // Preconditions: mergeOp, documents and dst are required even for DELETE. src may be null
        // only for MERGE, and documents must not be empty.
        if ( mergeOp == null )
            throw new NullPointerException( "'mergeOp' cannot be null." );
        else if ( mergeOp != MergeOp.MERGE && src == null )
            throw new NullPointerException( "'src' cannot be null." );
        else if ( documents == null )
            throw new NullPointerException( "'documents' cannot be null." );
        else if ( documents.isEmpty() )
            throw new IllegalArgumentException( "'documents' cannot be empty." );
        else if ( dst == null )
            throw new NullPointerException( "'dst' cannot be null." );

        if ( LOG.isInfoEnabled() ) {
            LOG.info( "merge(mergeOp=" + mergeOp + "src=" + src + ", dst=" + dst + ")" );
        } /* end if */

        // DELETE works on the src document alone, so only that document is passed on, and dst
        // plays no part.
        if ( mergeOp == MergeOp.DELETE ) {
            Map<Role,IDocument> docs = new EnumMap<>( Role.class );
            docs.put( src, documents.get( src ) );
            deleteText( deltas, EnumSet.of( src ), docs, pm );
            return;
        } /* end if */

        // Copying a role onto itself is rejected; for MERGE src is null, and dst was already
        // checked as non-null.
        if ( src == dst )
            throw new IllegalArgumentException( "Role." + src + " cannot be both a source and a destination." );

        // For fixed-source operations, the src-to-dst relation is used to skip ranges where both
        // sides already match; MERGE decides per range and needs none.
        final Relation relation = mergeOp != MergeOp.MERGE ? Relation.fromRoles( src, dst ) : null;

        /* Failures during the merge are logged and rethrown on the calling thread. */
        final Throwable[] ex = new Throwable[1];

        UiExecutor.instance().execute(() -> {
                try {
                    // For MERGE this starts as null and is set inside the loop for each range
                    // before it is used.
                    Role _src           = src;
                    IDocument srcDoc    = documents.get( src );
                    IDocument dstDoc    = documents.get( dst );
                    // The preferred line ending may be null; the destination document's own
                    // delimiters are then tried when one is needed.
                    final String lnEnding = LineEndingUtil.fromPreferences();

                    /* We keep traversing the deltas in a reverse manner.  The reason is that if
                     * a delta 'a' is located *before* another delta 'b', then by merging 'a'
                     * into its destination document, you're messing up the position of 'b'.  So
                     * we ask the collection to iterate in the opposite direction of the document
                     * in order to avoid this problem.
                     */
                    final ListIterator<DiffRange> deltaIt = deltas.listIterator( deltas.size() );

                    while ( deltaIt.hasPrevious() ) {
                        final DiffRange delta = deltaIt.previous();

                        // Ranges equal in every document, pseudo-conflicts and already resolved
                        // ranges have nothing to copy.
                        if ( delta.isSame() || delta.isPseudoConflict() || delta.isResolved() )
                            continue;

                        // Takes ONE's text whenever ONE differs from REF, and TWO's only when ONE
                        // matches REF. So where both sides changed, ONE's text wins.
                        if ( mergeOp == MergeOp.MERGE ) {
                            if ( !delta.isSame( Relation.REF_ONE ) )
                                _src = Role.ONE;

                            else if ( !delta.isSame( Relation.REF_TWO ) )
                                _src = Role.TWO;

                            srcDoc = documents.get( _src );
                        } else if ( delta.isSame( relation ) ) {
                            continue;
                        } /* end if */

                        // Both positions come from the same range, so they describe matching spans
                        // in the two documents.
                        final Position srcPos   = delta.position( _src );
                        final Position dstPos   = delta.position( dst );
                        final int srcOffset, dstOffset;
                        final int srcLength, dstLength;

                        srcOffset   = srcPos.offset;
                        srcLength   = srcPos.length;

                        // APPEND inserts at the end of the dst span and replaces nothing. For
                        // example, dst offset 10 and length 5 give an insert at 15 with length 0,
                        // while any other operation replaces offsets 10 to 14.
                        if ( mergeOp == MergeOp.APPEND ) {
                            dstOffset   = dstPos.offset + dstPos.length;
                            dstLength   = 0;
                        } else {
                            dstOffset   = dstPos.offset;
                            dstLength   = dstPos.length;
                        } /* end if */

                        String content  = srcDoc.get( srcOffset, srcLength );

                        // At offset 0 there is no preceding character, so no line ending is ever
                        // prepended there.
                        if (dstOffset > 0) {
                            /* check if the previous char is a newline.  If not, then insert an end
                             * of line sequence before the content. */
                            boolean addEnding;

                            try {
                                // An ending is added only when the line holding the preceding
                                // character has no delimiter, which for a JFace document is its
                                // last line. A lookup failure counts as not needing one.
                                final int prevLine = dstDoc.getLineOfOffset( dstOffset - 1 );
                                addEnding = dstDoc.getLineDelimiter( prevLine ) == null;
                            } catch ( final BadLocationException e ) {
                                addEnding = false;
                            } /* end try */

                            if ( addEnding ) {
                                String _lnEnding = lnEnding;

                                if ( _lnEnding == null ) {
                                    // Falls back to the first legal delimiter of the destination;
                                    // if there is none, the content is inserted unchanged.
                                    final String[] lnEndings    = dstDoc.getLegalLineDelimiters();

                                    if ( lnEndings != null && lnEndings.length > 0 )
                                        _lnEnding = lnEndings[0];
                                } /* end if */

                                if ( _lnEnding != null )
                                    content = _lnEnding + content;
                            } /* end if */
                        } /* end if */

                        if ( LOG.isDebugEnabled() ) {
                            LOG.debug(
                                    "replacing: " +
                                    "dstOffset=" + dstOffset + " " +
                                    "dstLength=" + dstLength + " " +
                                    "dstDocument.getLength()=" + dstDoc.getLength() + " " +
                                    "\ncontent=" + content
                                );
                        } /* end if */

                        // Because later ranges were handled first, this edit cannot move any range
                        // still waiting in the iteration.
                        dstDoc.replace(
                            dstOffset,
                            dstLength,
                            content
                        );

                        // The dst position now covers exactly the inserted text, including any
                        // prepended ending. For example, content "ab" appended at 15 after a "\n"
                        // is added gives offset 15 and length 3.
                        dstPos.setOffset( dstOffset );
                        dstPos.setLength( content.length() );
                        delta.setResolved( true );
                    } /* end while */
                } catch ( final Throwable t ) {
                    // Any failure, including BadLocationException, is logged and passed back to
                    // the caller once execute returns.
                    LOG.warn( "Couldn't merge non-conflicting text differences", t );
                    ex[0] = t;
                } /* end try */
        });

        // BadLocationException is rethrown under its own type, and unchecked exceptions and errors
        // are rethrown unchanged.
        if ( ex[0] instanceof BadLocationException )
            throw (BadLocationException) ex[0];
        else if ( ex[0] instanceof RuntimeException )
            throw (RuntimeException) ex[0];
        else if ( ex[0] instanceof Error )
            throw (Error) ex[0];
    }

    /**
     * Merges every non-conflicting range into REF, choosing ONE or TWO per range, with no progress
     * monitor. Arrays.asList is a view of the array, so the resolved flags are set on the caller's
     * own range objects.
     */
    public static void mergeNonConflicts(
            final Map<Role, IDocument> documents,
            final DiffRange[] deltas ) throws BadLocationException {
        merge( MergeOp.MERGE, documents, Arrays.asList( deltas ), null, Role.REF, null );
    }

    /**
     * Live result list. It is copy-on-write so that readers iterating it do not fail while the
     * job's done callback appends to it on another thread.
     */
    private final List<DiffRange> deltas;
    /**
     * Cached answer for hasTrueDiffs; null means it must be worked out again.
     */
    private Boolean hasTrueDeltas;
    /**
     * Set when results are discarded, so a job that finishes afterwards leaves the list untouched;
     * cleared only when a new job is scheduled.
     */
    private volatile boolean modelDisposed;
    /**
     * True while this model is merging, so its own document edits do not schedule a refresh.
     */
    private volatile boolean ignoreDocChanges = false;

    /* Notifies the delta model when a document belonging to it has been updated.
     */
    private final IDocumentListener onDocument = new IDocumentListener() {

        public void    documentAboutToBeChanged( DocumentEvent event ) {
        }

        // Each change restarts the debounce, so only the last edit in a burst leads to a
        // recompute.
        public void    documentChanged( DocumentEvent event ) {
            /* ignore doc changes if e.g. merging in progress */
            if (ignoreDocChanges) {
                return;
            }

            // One daemon Timer is shared; the previous pending task is cancelled, so a
            // burst of edits triggers one recompute 500 ms after the last one.
            if ( refreshTimer == null )
                refreshTimer = new Timer( true );

            if ( refreshTask != null )
                refreshTask.cancel();

            // A new task is built each time because a cancelled TimerTask cannot be scheduled
            // again.
            refreshTask = new TimerTask() {

                @Override
                public void run() {
                    // dispose sets dDoc to null, so a task that fires after disposal does nothing.
                    if ( dDoc != null )
                        computeDeltas();
                } } ;

            refreshTimer.schedule( refreshTask, UPDATE_DELAY );
        }

    } ;

    /* Notifies the delta model when a filter has changed. */
    private final IFiltersListener onFilters = new IFiltersListener() {
        @Override
        public void filtersChanged(final Set<? extends IFilter> filters) {
            // A filter change affects every range, so the whole list is recomputed rather than
            // patched.
            computeDeltas();
        }
    };

    /* Listens to the RangeDifferencerJob and uses its data to create difference
     * ranges.
     */

    private final IJobChangeListener onJob = new JobChangeAdapter() {
        // Start time shared by aboutToRun and done; done resets it, so the second log measures
        // only summary and event work.
        long start = 0;

        @Override
        public void aboutToRun(final IJobChangeEvent event) {
            start = System.currentTimeMillis();
            // The old summary and selection refer to the previous results, so both are dropped
            // before the new comparison begins.
            clearSummary();
            fireUiEvent(DiffModelEvent.Type.BEGIN_COMPARE, event.getJob());
            selDelta = null;
        }

        @Override
        public void done( final IJobChangeEvent event ) {
            /* Results of a job belonging to a disposed model are ignored.
             */
            if ( modelDisposed )
                return;

            // Optionally warn on slow job listener callbacks
            final boolean debugJobs = Boolean.getBoolean("com.garmedor.jobs.debug");
            // Read on each callback, so the system properties can be changed while the program
            // runs.
            final long thresholdMs = Long.getLong("com.garmedor.jobs.debug.thresholdMs", 3000);
            final long t0 = System.currentTimeMillis();

            /* Convert the job results into accessible difference ranges for subsequent
             * display.
             */
            final RangeDifferencerJob rdJob = (RangeDifferencerJob) event.getJob();
            final DiffRange[] deltas        = rdJob.getDeltas();
            // The list was emptied before this job was created, so appending yields exactly this
            // job's results.
            TextDiffModel.this.deltas.addAll(Arrays.asList(deltas));

            if (LOG.isDebugEnabled()) {
                LOG.debug("### Computing deltas took: " + (System.currentTimeMillis() - start));
                start = System.currentTimeMillis();
            }

            // Notify
            setSummary(createSummary());
            fireUiEvent(DiffModelEvent.Type.END_COMPARE, event.getJob().getResult());

            // mark as dirty.
            synchronized (TextDiffModel.this) {
                // Reset under the instance lock because hasTrueDiffs is synchronized on the same
                // object.
                hasTrueDeltas = null;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("### Rendering deltas took: " + (System.currentTimeMillis() - start));
            }

            // Enabled by the system property com.garmedor.jobs.debug; the callback is reported
            // along with a thread dump when it takes at least the threshold, 3000 ms by default.
            if (debugJobs) {
                final long dt = System.currentTimeMillis() - t0;
                if (dt >= thresholdMs) {
                    final String jobName = event.getJob() != null ? event.getJob().getName() : "<null>";
                    final String threadName = Thread.currentThread().getName();
                    LOG.warn("Slow IJobChangeListener callback (TextDiffModel.onJob.done): " + dt
                            + "ms, job=" + jobName
                            + ", thread=" + threadName);
                    LOG.warn(ThreadDumpUtil.dumpAllThreads("Slow job listener callback: TextDiffModel.onJob.done, job=" + jobName));
                }
            }

        }

    } ;

    private final IPropertyChangeListener onProp = new IPropertyChangeListener() {

        @Override
        public void propertyChange( final PropertyChangeEvent event ) {
            final String key            = event.getProperty();
            // A null store is logged and thrown from inside the listener.
            final IPreferenceStore prefs= dDoc.preferences();

            if (prefs == null) {
                LOG.error("dDoc.preferences() returned null");
                throw new IllegalStateException("dDoc.preferences() returned null");
            }

            // Showing or hiding pseudo-conflicts changes which ranges exist, so everything is
            // recomputed.
            if ( PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString().equals( key ) ) {
                showPseudo = prefs.getBoolean( PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString() );
                computeDeltas();
            } else if ( PrefKey.T_DO_INLINE_DELTAS.toString().equals( key ) && rdJob != null ) {
                final boolean computeInlines= prefs.getBoolean( PrefKey.T_DO_INLINE_DELTAS.toString() );

                if ( rdJob.shouldComputeInlineDeltas() != computeInlines ) {
                    rdJob.setComputeInlineDeltas( computeInlines );

                    for ( final DiffRange delta : TextDiffModel.this.deltas ) {
                        delta.disposeChildren();
                    }
                }
            }
        } /* end propertyChange() */
    } ;

    /**
     * Moves positions in the DocumentRangeCategory as the text is edited; it is added and removed
     * together with the document listener.
     */
    private final IPositionUpdater posUpdater = new DefaultPositionUpdater( "DocumentRangeCategory" );
    /**
     * Current differencing job, or null when none is running or kept; read and replaced under the
     * instance lock in beginGetDeltas and disposeDeltas.
     */
    private RangeDifferencerJob rdJob;
    private TimerTask refreshTask;
    /**
     * Created lazily on the first document change as a daemon timer, so it does not keep the JVM
     * alive, and cancelled in dispose.
     */
    private Timer refreshTimer;
    /**
     * Selected range; cleared whenever a new comparison starts.
     */
    private DiffRange selDelta;
    private boolean showPseudo;
    /**
     * Read-only view of deltas returned by getDeltas; it shows later additions and clears without
     * being handed out again.
     */
    private final List<DiffRange> umDeltas;

    /**
     * Creates the list first, because the registered listeners use it. Listeners go on the
     * preference store, on each role's document and on the filters. No job starts here; the first
     * call to getDeltas or beginGetDeltas starts one.
     */
    public TextDiffModel(final IDiffDoc dDoc ) {
        super( dDoc );

        deltas = new CopyOnWriteArrayList<>();
        umDeltas = Collections.unmodifiableList(deltas);

        IPreferenceStore prefs = dDoc.preferences();
        prefs.addPropertyChangeListener( onProp );
        showPseudo = prefs.getBoolean( PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString() );

        for ( final Role role : Relation.roles( true ) ) {
            installDocumentListeners( textDoc( role ).document(), true );
        } /* end for */

        filters().addFilterListener( onFilters );
    }

    @Override
    public void addDeltaListener( final IDeltaListener listener ) {
        // Null is rejected here, so the listener list never holds a null entry.
        if ( listener == null )
            throw new NullPointerException( "listener" );

        addListenerObject( listener );
    }

    /**
     * Starts a job only when there are no results and no job exists, and returns a handle that
     * joins that job. It returns null when results are present, a job is already running, or
     * createJob returns null for lack of triads.
     */
    @Override
    public IAsyncResult beginGetDeltas() {
        IAsyncResult asyncResult = null;

        if ( deltas.isEmpty() ) {
            synchronized( this ) {
                /* Clear the disposed flag so that the new job's results are accepted
                 * by onJob.done(). */
                if ( rdJob == null && (rdJob = createJob()) != null ) {
                    rdJob.addJobChangeListener( onJob );
                    // Cleared before scheduling and inside the lock, so the new job's done()
                    // accepts its results.
                    modelDisposed = false;
                    rdJob.schedule();

                    // The job is captured in a local so that the handle still joins it after
                    // disposeDeltas sets rdJob to null.
                    final RangeDifferencerJob job = rdJob;
                    asyncResult = () -> job.join();
                } /* end if */
            }
        } /* end if */

        return asyncResult;
    } /* end beginGetDeltas() */

    @Override
    public IAsyncResult beginGetInlineDeltas( final DiffRange delta ) {
        IAsyncResult asyncResult= null;

        // Inline work starts only for a range with no children yet, with a job present and inline
        // computing switched on; otherwise null is returned and nothing runs.
        if ( delta.children() == null && rdJob != null && rdJob.shouldComputeInlineDeltas() ) {
            asyncResult = rdJob.beginInlineDeltaUpdate( new DiffRange[] { delta } );
        } /* end if */

        return asyncResult;
    } /* end beginGetInlineDeltas() */

    @Override
    public boolean canMergeNonConflicts() {
        // Only a three-way comparison with at least one real difference has anything to merge
        // automatically.
        if ( isThreeWay() && hasTrueDiffs() )
            return true;

        return false;
    }

    @Override
    public void computeDeltas() {
        // disposeDeltas empties the list and drops the job, which makes beginGetDeltas schedule a
        // new one.
        disposeDeltas();
        beginGetDeltas();
    }

    @Override
    public Collection<DiffRange> computeInlineDeltas( final DiffRange delta ) {
        // Blocks until the inline job ends. On interrupt it restores the flag and returns whatever
        // children the range has, possibly null.
        final IAsyncResult asyncResult = beginGetInlineDeltas( delta );

        if ( asyncResult != null ) {
            try {
                asyncResult.join();
            } catch ( final InterruptedException ex ) {
                Thread.currentThread().interrupt();
                LOG.warn( ex.getLocalizedMessage() );
            } /* end try */
        } /* end if */

        return delta.children();
    } /* end computeInlineDeltas() */

    @Override
    public void copy(   final Role src,
                        final Role dst,
                        final boolean move,
                        final IReplaceable replaceable ) throws NullPointerException {
        // replaceable is not consulted; the whole text is copied.
        if ( src == null )
            throw new NullPointerException( "src" );

        else if ( dst == null )
            throw new NullPointerException( "dst" );

        final ITextDiffDoc tdDoc= deltaDoc();
        final ITextDoc srcDoc   = (ITextDoc) tdDoc.doc( 0, src );
        final ITextDoc dstDoc   = (ITextDoc) tdDoc.doc( 0, dst );

        // Replaces the entire destination text. Since ignoreDocChanges is false here, the document
        // listener schedules a refresh afterwards.
        dstDoc.document().set( srcDoc.document().get() );

        if ( move )
            srcDoc.document().set( "" );
    }

    /**
     * Returns null when the document has no triads. The returned job fires INLINE_DIFFS_CHANGED
     * once per distinct parent range; the LinkedHashSet drops repeats and keeps input order.
     */
    private RangeDifferencerJob createJob() {
        final ITextDiffDoc dDoc   = deltaDoc();
        RangeDifferencerJob _rdJob = null;

        if ( dDoc.triadCount() > 0 ) {
            _rdJob = new RangeDifferencerJob(
                    dDoc.documents(),
                    null,
                    isThreeWay(),
                    dDoc.preferences(),
                    dDoc.filters() ) {
                @Override
                protected DiffRange[]  createInlineDiffs(final InlineDiffCreationData[] idcData) {
                    final DiffRange[] inlineDiffs = super.createInlineDiffs(idcData);
                    final Set<DiffRange> deltas = new LinkedHashSet<>();

                    for (final InlineDiffCreationData datum : idcData) {
                        deltas.add(datum.parent);
                    }

                    if (!deltas.isEmpty()) {
                        TextDiffModel.this.fireEvent(DiffModelEvent.Type.INLINE_DIFFS_CHANGED, new ArrayList<>(deltas));
                    }

                    return inlineDiffs;
                }
            };
        }

        return _rdJob;
    }

    @Override
    protected IDiffSummary createSummary() {
        return new TextDiffSummary( this );
    }

    /**
     * Copies the documents into an EnumMap; a null map leaves it empty. ignoreDocChanges is not
     * set, so these deletions schedule a refresh.
     */
    @Override
    public void deleteText(
        final List<DiffRange> deltas,
        final Set<Role> roles,
        final IProgressMonitor pm) throws BadLocationException {
        final Map<Role, IDocument> docs = new EnumMap<>(Role.class);
        final Map<Role, IDocument> documents = deltaDoc().documents();
        if (documents != null) {
            docs.putAll(documents);
        }
        deleteText(deltas, roles, docs, pm);
    }

    @Override
    public ITextDiffDoc deltaDoc() {
        return (ITextDiffDoc) super.deltaDoc();
    }

    @Override
    public void dispose() {
        // Listeners are removed and the timer is stopped before the ranges are disposed, so no
        // refresh can start during teardown. dDoc is cleared last because the earlier steps still
        // read it.
        dDoc.preferences().removePropertyChangeListener( onProp );

        if ( refreshTask != null ) {
            refreshTask.cancel();
            refreshTask = null;
        } /* end if */

        if ( refreshTimer != null ) {
            refreshTimer.cancel();
            refreshTimer = null;
        } /* end if */

        for ( final Role role : Relation.roles( true ) )
            installDocumentListeners( textDoc( role ).document(), false );

        disposeDeltas();

        final IFilters filters = deltaDoc().filters();
        if ( filters != null ) {
            filters.removeFilterListener( onFilters );
        }

        dDoc = null;
    }

    /**
     * Sets modelDisposed before taking the lock, so a done callback already running drops its
     * results. The job listener is removed before cancelling, and every range is disposed before
     * the list is emptied.
     */
    private void disposeDeltas() {
        modelDisposed = true;

        synchronized( this ) {
            if ( rdJob != null ) {
                rdJob.removeJobChangeListener( onJob );
                rdJob.cancel();
                rdJob.dispose();
                rdJob = null;
            }
        }

        for ( final DiffRange delta : deltas )
            delta.dispose();

        deltas.clear();
    } /* end disposeDeltas() */

    @Override
    public List<DiffRange> getDeltas() {
        // Does not wait, so while a job runs this may return an empty view that fills in later.
        return getDeltas(false);
    }

    @Override
    public List<DiffRange> getDeltas(final boolean wait) {
        // An empty list starts a job. With wait set, it blocks until that job ends; an interrupt
        // is only logged.
        if ( umDeltas.isEmpty() ) {
            final IAsyncResult asyncResult= beginGetDeltas();

            if ( wait && asyncResult != null ) {
                try {
                    asyncResult.join();
                } catch ( final InterruptedException ex ) {
                    LOG.warn( ex.getMessage() );
                }
            }
        }

        return umDeltas;
    }

    @Override
    public Set<DiffRange> getDeltasOfKind(final Delta.Kind kind) {
        final List<DiffRange> allDeltas = getDeltas();
        final Set<DiffRange> deltas = new LinkedHashSet<>();

        for (final DiffRange delta : allDeltas) {
            // Matches on the kind seen by the REF_ONE relation only; the set keeps list order.
            if (delta.getKind(Relation.REF_ONE) == kind) {
                deltas.add(delta);
            }
        }

        return deltas;
    }

    @Override
    public Set<DiffRange> getDeltasOfOverallKind(final com.garmedor.Delta delta) {
        final List<DiffRange> allDeltas = getDeltas();
        final Set<DiffRange> deltas = new LinkedHashSet<>();

        for (final DiffRange _delta : allDeltas) {
            // Range order is kept through the LinkedHashSet.
            if (_delta.isOverallKind(delta))  {
                deltas.add(_delta);
            }
        }

        return deltas;
    }

    /**
     * Returns the first range that is not the same in all documents, or null when there is none.
     */
    private DiffRange getFirstTrueDiff() {
        final List<DiffRange> diffs = getDeltas();

        for ( final DiffRange diff : diffs ) {
            if (  diff.isSame() )
                continue;

            return diff;
        } /* end for */

        return null;
    }

    private DiffRange getLastTrueDiff() {
        final List<DiffRange> diffs = getDeltas();
        final int dCount            = diffs.size();

        // Scans from the end, so the result is the last differing range, or null.
        for ( int dIx = dCount - 1; dIx >= 0; --dIx ) {
            if ( !diffs.get( dIx ).isSame() )
                return diffs.get( dIx );
        } /* end for */
        return null;
    }

    @Override
    public DiffRange getSelected() {
        return selDelta;
    }

    @Override
    public List<DiffRange> getTrueDiffs() {
        final List<DiffRange> dRanges = getDeltas();
        final List<DiffRange> changes = new ArrayList<>(dRanges.size());

        for ( final DiffRange dRange : dRanges ) {
            if ( !dRange.isSame() ) {
                changes.add( dRange );
            }
        }

        return changes;
    }

    /**
     * Moves the selection to the next or previous true range. The pivot is the selection, then
     * dPivot, then the first or last true range, which may itself be chosen. With queryOnly set,
     * it only reports whether such a range exists.
     */
    @Override
    public boolean gotoDelta(
            final Goto go,
            final boolean queryOnly,final Set<com.garmedor.Delta> deltas,
            final DiffRange dPivot) {
        if ( !hasTrueDiffs() )
            return false;
        DiffRange pivotDiff;

        if ( selDelta != null )
            pivotDiff = selDelta;

        else
            pivotDiff = dPivot;

        final boolean selectPivot;

        if ( pivotDiff == null ) {
            // With no pivot, the scan starts on the chosen end range itself (offset 0), because
            // nothing is selected yet to step past.
            pivotDiff = go == Goto.NEXT ? getFirstTrueDiff() : getLastTrueDiff();
            selectPivot = true;
        } else {
            selectPivot = false;
        } /* end if */

        /* Now find out the position the delta resides at
         * and then select the next or previous true one
         */
        final List<DiffRange> dRanges = getDeltas();
        // A pivot missing from the current list, such as one from earlier results, ends the search
        // with false.
        final int pivotIx = dRanges.indexOf( pivotDiff );

        if ( pivotIx == -1 )
            return false;
        else {
            final int endIx = go == Goto.NEXT ? dRanges.size() - 1 : 0;

            // Steps by go.toInt() from the pivot toward the end given by go. For example, with
            // pivot index 3 and NEXT, the scan starts at 4 when a pivot was given and at 3 when it
            // was chosen here.
            for ( int dIx = pivotIx + ( selectPivot ? 0 : go.toInt() ); go == Goto.NEXT ? dIx <= endIx : dIx >= endIx; dIx += go.toInt() ) {
                final DiffRange nextDelta = dRanges.get( dIx );

                if ( nextDelta.isSame() )
                    continue;
                else {
                    Delta.Kind kind = null;

                    // A single requested Delta filters by its REF_ONE kind; an empty set or
                    // several accept any true range.
                    if ( deltas.size() == 1 ) {
                        final com.garmedor.Delta delta= deltas.iterator().next();
                        kind = delta.getKind( Relation.REF_ONE );
                    } /* end if */

                    if ( deltas.isEmpty() || deltas.size() > 1 || nextDelta.isOverallKind( kind ) ) {
                        if ( !queryOnly )
                            selectDelta( nextDelta, true, true );
                        return true;
                    } /* end if */
                } /* end if */
            } /* end for */
        } /* end if */

        return false;
    } /* end gotoDelta() */

    @Override
    public synchronized boolean hasTrueDiffs() {
        // Only a cached true is trusted; null or false rescans, and getDeltas may start a job if
        // the list is empty.
        if ( hasTrueDeltas == null || !hasTrueDeltas ) {
            hasTrueDeltas = false;
            List<DiffRange> deltas = getDeltas();
            for ( DiffRange delta : deltas ) {
                if ( !delta.isSame() )
                    hasTrueDeltas = true;
            }
        } /* end if */

        return hasTrueDeltas;
    }

    private void installDocumentListeners( final IDocument document, final boolean install ) {
        assert document != null;

        // Toggles the category: it adds it when absent and removes it when present, so the
        // constructor and dispose calls pair up.
        if ( !document.containsPositionCategory( "DocumentRangeCategory" ) )
            document.addPositionCategory( "DocumentRangeCategory" );

        else {
            try {
                document.removePositionCategory( "DocumentRangeCategory" );
            } catch ( final BadPositionCategoryException ex ) {
                ex.printStackTrace();
            }
        } /* end if */

        if ( install ) {
            document.addDocumentListener( onDocument );
            document.addPositionUpdater( posUpdater );
        } else {
            document.removeDocumentListener( onDocument );
            document.removePositionUpdater( posUpdater );
        } /* end if */
    } /* end installDocumentListeners() */

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void merge(
            final MergeOp mergeOp,
            final List<DiffRange> deltas,
            final Role src,
            final Role dst,
            final IProgressMonitor pm) throws BadLocationException {

        // Set before editing so the document listener ignores this merge. The finally block clears
        // it even when the merge fails.
        ignoreDocChanges= true;

        try {
            merge(mergeOp,
                deltaDoc().documents(),
                deltas,
                src,
                dst,
                pm);
        } finally {
            ignoreDocChanges= false;
            // The edited documents no longer match the old ranges, so they are recomputed right
            // away instead of waiting for the timer, even after a failed merge.
            computeDeltas();
        }
    }

    @Override
    protected void mergeNonConflicts( final IProgressMonitor pm ) throws MergeException {
        // Merges all current ranges into REF, choosing the source per range, and wraps any
        // failure, unchecked ones included, in MergeException.
        ignoreDocChanges= true;

        try {
            merge( MergeOp.MERGE,
                deltaDoc().documents(),
                getDeltas(),
                null,
                Role.REF,
                pm );
        } catch ( final Throwable t ) {
            throw new MergeException( t );
        } finally {
            ignoreDocChanges= false;
            computeDeltas();
        } /* end try */
    } /* end mergeNonConflicts() */

    @Override
    public void removeDeltaListener(final IDeltaListener listener) {
        if ( listener == null )
            throw new NullPointerException( "listener" );

        removeListenerObject( listener );
    } /* end removeDeltaListener() */

    @Override
    public void selectDelta(final DiffRange delta, final boolean reveal, final boolean notify) {
        // Reselecting the same range does nothing, and listeners are told only when notify is set,
        // with reveal passed on.
        if ( !ObjectUtil.areEqual( selDelta, delta ) ) {
            selDelta = delta;

            if ( notify )
                NotifyUtil.fireDeltaSelectionChanged( getListeners(), reveal );
        } /* end if */
    } /* end selectDelta() */

    @Override
    public boolean shouldShowPseudoConflicts() {
        // Pseudo-conflicts exist only in three-way comparisons, so the preference alone is not
        // enough.
        if ( showPseudo && isThreeWay() ) {
            return true;
        } /* end if */

        return false;
    } /* end shouldShowPseudoConflicts() */

    /**
     * Text document for the role at index 0 of the diff document.
     */
    private ITextDoc textDoc(final Role role) {
        return (ITextDoc) deltaDoc().doc( 0, role );
    } /* end textDoc() */

} /* end class */
