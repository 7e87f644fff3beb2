/*
 * Keeps the single in-memory history of script documents, opens them in the script editor, saves
 * the non-empty ones as a JSON array, and forwards comparison lifecycle events to the scripting
 * Comparison on the UI executor. The docs list is re-sorted after each add; a new document evicts
 * older ones with the same URI, and the list is then trimmed from its tail to a history size that
 * comes from the preferences and is capped at 10. Event forwarding is skipped until a JavaScript
 * runner has been created.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.internal.script.Comparison;
import com.garmedor.internal.script.ScriptAsyncDiagnostics;
import com.garmedor.internal.script.doc.ScriptDoc;
import com.garmedor.internal.script.ui.ScriptEditor;
import com.garmedor.script.ComparisonEvent;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.actions.ShowConsoleAction;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * The main controller of the script documents.
 * This class is a singleton.
 *
 */
public enum ScriptBoss implements IScriptBoss, IJsonState
{
	/**
	 * The only instance; its constructor runs once, on first use of ScriptBoss.
	 */
	INSTANCE;
	/**
	 * Enum statics are assigned only after INSTANCE is constructed, so code reached from the
	 * constructor must not use app or LOG; the constructor's ensureMaxSize call is harmless
	 * because docs is still empty then.
	 */
	private static final IApp app = App.instance();
	private static final Logger LOG = LoggerFactory.getLogger(ScriptBoss.class);
	/**
	 * Hard cap: setMaxHistorySize clamps any preference value above 10 down to 10.
	 */
	private static final int MAX_HISTORY_SIZE = 10;

	/** Comparison event types. */
	public enum Event
	{
		/** The comparison has ended. */
		COMPARE_ENDED,

		/** The comparison was started. */
		COMPARE_STARTED,

		/** The comparison was closed. */
		COMPARISON_CLOSED,

		/** The action filters have changed. */
		FILTERS_CHANGED,

		/** The merge operation has ended. */
		MERGE_ENDED,

		/** The merge operation has started. */
		MERGE_STARTED,

		/** The printing operation has ended. */
		PRINT_ENDED,

		/** The printing operation has started. */
		PRINT_STARTED,

		/** The report operation has ended. */
		REPORT_ENDED,

		/** The report operation has started. */
		REPORT_STARTED,

		/** User settings have changed. */
		SETTING_CHANGED,

		/** The synchronization operation has ended. */
		SYNC_ENDED,

		/** The synchronization operation has started. */
		SYNC_STARTED,

		/** The comparison is working. */
		WORKING
	}

	/** The scripts: sorted list of script documents. */
	private final List<IScriptDoc> docs = Collections.synchronizedList(new LinkedList<IScriptDoc>());

	/** Maximum script history size. If there are more documents than this number, then
	 * the last documents of {@link #docs} are removed. */
	private int maxHistorySize;

	/**
	 * Registers the listener before applying the stored value, so later edits to the history-size
	 * preference trim the list at once.
	 */
	private
	ScriptBoss()
	{
		IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
		prefs.addPropertyChangeListener(new IPropertyChangeListener() {
			public void
			propertyChange(PropertyChangeEvent event) {
				String name = event.getProperty();
				if (PrefKey.C_MAX_HISTORY_SIZE.toString().equals(name)) {
					// Reads the int from the store that fired rather than from the event's new
					// value.
					int maxHistorySize = ((IPreferenceStore)event.getSource()).getInt(name);
					setMaxHistorySize(maxHistorySize);
				}
			}
		});
		// A stored 0 equals the field's default, so nothing changes; a negative value throws
		// IllegalArgumentException here.
		setMaxHistorySize(prefs.getInt(PrefKey.C_MAX_HISTORY_SIZE.toString()));
	}

	/**
	 * Order matters: append, drop older docs with the same URI, sort, then trim from the tail; the
	 * trim follows the sort, so the removed docs are the last in sort order, which may include the
	 * one just added.
	 */
	private boolean
	add(IScriptDoc sDoc) {
		// LinkedList.add always returns true, so the branch below always runs.
		boolean added = docs.add(sDoc);
		if (added) {
			removeSimilar(sDoc);
			Collections.sort(docs);
			ensureMaxSize();
			if (LOG.isInfoEnabled())
			{
				LOG.info("Adding: " + sDoc.toString() + "   added: " + added + "     size: " + docs.size());
			}
		}
		return added;
	}

	/**
	 * Unlike docs.size(), leaves out documents that report isEmpty().
	 */
	public int
	count() {
		int count = 0;
		for (IScriptDoc doc : docs)
			if (!doc.isEmpty())
				count++;
		return count;
	}

	/** If there are more documents than the maximum history size,
	 * then the last documents of {@link #docs} are removed. */
	private void
	ensureMaxSize() {
		assert (maxHistorySize >= 0);
		// Removes from the end until the size fits; with a limit of 3 and 5 docs, indexes 4 and 3
		// go, and each removal saves application state through remove().
		int count = docs.size();
		int docIx = docs.size() - 1;
		while (docIx >= 0 && count > maxHistorySize) {
			IScriptDoc doc = docs.get(docIx);
			remove(doc);
			count--;
			docIx--;
		}
	}

	/** Report an application-wide event that any active comparison should listen to.
	 */
	public void
	fireEvent(Event event, final PropertyChangeEvent pevent, final IDeltaDoc dDoc) {
		// isRunning only checks whether a runner for that type has been created, so events before
		// the first runner() call are dropped.
		if (!isRunning("application/javascript")) {
			if (event == Event.COMPARE_ENDED) {
				LOG.info("[cmp-op] scriptboss-compare-ended-skip-no-js-engine dDoc=" + dDoc
						+ " thread=" + Thread.currentThread().getName());
			}
			return;
		}

		// The work runs later on the UI executor, so dDoc's history entry is read at run time, not
		// at fire time.
		UiExecutor.instance().execute(new Runnable() {
			public void
			run() {
				try {
					// A null dDoc or a history entry of another type throws here and ends in the
					// Throwable handler below.
					Comparison comp = (Comparison)dDoc.getHistoryEntry();
					if (comp == null) {
						if (event == Event.COMPARE_ENDED) {
							LOG.info("[cmp-op] scriptboss-compare-ended-comp-null"
									+ " dDoc=" + dDoc
									+ " historyEntry=" + (dDoc != null ? dDoc.getHistoryEntry() : "no-dDoc")
									+ " (no settlement — not a scripted comparison)"
									+ " thread=" + Thread.currentThread().getName());
						}
						return;
					}

					// Every event except FILTERS_CHANGED and SETTING_CHANGED becomes a
					// ComparisonEvent of the matching state; the merge, print, report and sync end
					// events also complete the current operation through done().
					switch (event) {
					case WORKING:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.WORKING, comp));
						break;
					case COMPARE_STARTED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.COMPARE_STARTED, comp));
						break;
					case COMPARISON_CLOSED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.CLOSED, comp));
						// Listeners receive CLOSED first; only then is the comparison marked
						// closed and its pending operation failed.
						comp.markClosed();
						comp.failPendingOp(comp.currentOpId(),
								"comparison closed while async operation was pending");
						break;
					case COMPARE_ENDED:
						LOG.info("[cmp-op] scriptboss-compare-ended-enter compId=" + comp.getId()
								+ " comp=Comparison@" + System.identityHashCode(comp)
								+ " thread=" + Thread.currentThread().getName());
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.COMPARE_ENDED, comp));
						ScriptAsyncDiagnostics.compareFuture("ScriptBoss COMPARE_ENDED — calling done() on Comparison@"
								+ System.identityHashCode(comp) + ", doc=" + comp.getId());
						LOG.info("[cmp-op] scriptboss-compare-ended-calling-done compId=" + comp.getId()
								+ " thread=" + Thread.currentThread().getName());
						// COMPARE_ENDED settles through compareEnded(dDoc) instead of done().
						comp.compareEnded(dDoc);
						break;
					case MERGE_STARTED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.MERGE_STARTED, comp));
						break;
					case MERGE_ENDED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.MERGE_ENDED, comp));
						comp.done(comp.currentOpId());
						break;
					case PRINT_STARTED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.PRINT_STARTED, comp));
						break;
					case PRINT_ENDED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.PRINT_ENDED, comp));
						comp.done(comp.currentOpId());
						break;
					case REPORT_STARTED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.REPORT_STARTED, comp));
						break;
					case REPORT_ENDED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.REPORT_ENDED, comp));
						comp.done(comp.currentOpId());
						break;
					case SYNC_STARTED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.SYNC_STARTED, comp));
						break;
					case SYNC_ENDED:
						comp.fireComparisonChanged(new ComparisonEvent(com.garmedor.script.Comparison.State.SYNC_ENDED, comp));
						comp.done(comp.currentOpId());
						break;
					case FILTERS_CHANGED: {
						break;
					}
					case SETTING_CHANGED: {
						((com.garmedor.internal.script.App)scriptApp()).fireSettingChanged(pevent, comp);
						break;
					}
					}
				}
				catch (UndeclaredThrowableException ex) {
					// Thrown by dynamic proxies when a checked exception escapes; the wrapped
					// cause is printed instead.
					Throwable throwable = ex.getUndeclaredThrowable();
					if (null != throwable)
						System.err.println(throwable.toString());
					else
						System.err.println("Undeclared variable inside the ComparisonListener body.");
				}
				catch (Throwable ex) {
					// Errors are printed and not rethrown, so a failing listener does not reach
					// the executor.
					System.err.println(ex.getMessage());
				}
			}
		});
	}

	public void
	fromJson(JsonReader jr) throws IOException {
		// Adds to the current history without clearing it; each element passes through add(), so
		// same-URI duplicates collapse and the size cap applies while loading.
		jr.beginArray();
		while (jr.hasNext())
			readScriptDoc(jr);
		jr.endArray();
	}

	public boolean
	isRunning(String mimeType) {
		// Never creates a runner; only runner() does.
		return ScriptRunnerFactory.getInstance().isInitialized(mimeType);
	}

	public IScriptDoc
	openScript(String pathname, boolean saveState) {
		// An empty pathname leaves a new, unloaded document.
		ScriptDoc sDoc = new ScriptDoc();
		if (!StringUtil.isEmpty(pathname))
			sDoc.doLoad(pathname, null);
		// The editor is opened before the document joins the history.
		viewDoc(sDoc, saveState);
		add(sDoc);
		return sDoc;
	}

	public void
	partClosed(IWorkbenchPart part) {
		if (part instanceof ScriptEditor) {
			ScriptEditor sEditor = (ScriptEditor)part;
			ScriptDoc sDoc = sEditor.getEditorInput();
			// A document with no resource leaves the history and is disposed; one with a resource
			// stays and is reduced to its session state.
			if (sDoc.resource() == null) {
				remove(sDoc);
				sDoc.dispose();
			}
			else
			{
				sDoc.reduceToSession();
			}
			part.dispose();
		}
	}

	/**
	 * Synchronized on INSTANCE; the ScriptDoc constructor consumes exactly one array element.
	 */
	private synchronized void
	readScriptDoc(JsonReader jr) throws IOException {
		IScriptDoc sDoc = new ScriptDoc(jr);
		add(sDoc);
	}

	public boolean
	remove(IScriptDoc sDoc) {
		if (sDoc == null)
			throw new NullPointerException("sDoc");
		// Application state is saved only when something was actually removed.
		boolean removed = docs.remove(sDoc);
		if (removed){
			if (LOG.isInfoEnabled())
				{
				LOG.info("Removing: " + sDoc.toString() + "   removed: " + removed + "     size: " + docs.size());
				}
			app.stateBoss().saveState();
		}
		return removed;
	}

	private void
	removeSimilar(IScriptDoc doc) {
		// Walks backwards so removing by index never shifts entries not yet visited; the identity
		// check keeps the new document itself.
		for (int docIx = docs.size() - 1; docIx >= 0; docIx--) {
			IScriptDoc oldDoc = docs.get(docIx);
			if (oldDoc != doc && ((ScriptDoc)doc).uriInfo().uri().equals(((ScriptDoc)oldDoc).uriInfo().uri())) {
				// Removes directly, so unlike remove() it neither logs nor saves state.
				docs.remove(docIx);
			}
		}
	}

	public IScriptRunner
	runner(String mimeType) {
		// The capability check runs before the runner is created; afterwards isRunning returns
		// true for that type.
		Capability.SCRIPTING.checkExecutable();
		return ScriptRunnerFactory.getInstance().getRunner(mimeType);
	}

	public com.garmedor.script.App
	scriptApp() {
		return com.garmedor.internal.script.App.instance();
	}

	public TreeSet<IScriptDoc>
	scriptDocs() {
		// Filters on an empty URI rather than isEmpty(), and the TreeSet keeps only one of any
		// docs that compare equal.
		TreeSet<IScriptDoc> nonEmptyDocs = new TreeSet<IScriptDoc>();
		for (IScriptDoc doc : docs)
			if (!((DocBase)doc).uriInfo().isEmpty())
				nonEmptyDocs.add(doc);
		return nonEmptyDocs;
	}

	public void
	setMaxHistorySize(int maxSize) {
		if (maxSize < 0)
			throw new IllegalArgumentException("maxSize");
		// Compares with the unclamped value: with 10 stored, a request for 15 still differs,
		// clamps back to 10 and re-runs the trim, which then removes nothing.
		if (maxHistorySize != maxSize) {
			maxHistorySize = Math.min(MAX_HISTORY_SIZE, maxSize);
			ensureMaxSize();
		}
	}

	public void
	toJson(JsonWriter jw) throws IOException {
		// Holds the list's lock for the whole write so concurrent adds and removes wait; empty
		// documents are skipped, so fromJson restores only non-empty ones.
		synchronized (docs)
		{
			jw.beginArray();
			for (IScriptDoc sDoc : docs)
			{
				if (!sDoc.isEmpty())
				{
					((IJsonState)sDoc).toJson(jw);
				}
			}
			jw.endArray();
		}
	}

	public void
	viewDoc(IScriptDoc sDoc, boolean saveState) {
		if (sDoc == null)
			throw new NullPointerException("sDoc");
		try {
			IWorkbenchPage page = UiUtil.getActiveWindow().getActivePage();
			IEditorPart editor = page.openEditor((IEditorInput)sDoc, ScriptEditor.ID);
			ShowConsoleAction.showConsole(page, false);
			page.activate(editor);
		} catch (PartInitException ex) {
			// Failure to open the editor is shown in a dialog, not thrown to the caller.
			ErrorDialog.openError(null, null, UIMsg.MvcBoss_errOpenFileComparison, ex.getStatus());
		}
	}
}
