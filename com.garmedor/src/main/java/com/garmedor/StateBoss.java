/*
 * Persists and restores the application's session state as one JSON file holding the version,
 * window layout, preferences, editor sessions, restore quarantine and scripts. Loading runs in a
 * background job that reads and parses the file and deserializes the quarantine and sessions
 * there. It then hands the parsed root to the UI thread through asyncExec, which applies the
 * remaining keys. saveState() does nothing until a load has been applied, merges overlapping calls
 * through an atomic flag, and writes on a single daemon thread into a temporary sibling that is
 * then moved over the state file. The previous file's version is kept in static flags that is(Pre)
 * answers from.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.license.v3.V3Grace;
import com.garmedor.ui.AppWindowLayout;
import com.garmedor.ui.UiUtil;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.io.IO;
import com.norvabex.io.StreamUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Checker;
import com.norvabex.util.Const;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.internal.StartupThreading;

public enum StateBoss implements IStateBoss
{
  /**
   * Single enum constant, so every field below is shared by all callers of StateBoss.INSTANCE.
   */
  INSTANCE;

  private static final Logger LOG = LoggerFactory.getLogger(StateBoss.class);

  /**
   * Old version should be the version of the previously saved state file
   */
  private static String oldVersion = "";
  /**
   * Looked up both in the instance location and in the old home-folder location by stateFile().
   */
  private static final String STATE_FILE_NAME = "state.dws";
  /**
   * These flags are derived by initializeVersions from oldVersion and stay false until a "ver" key
   * has been read.
   */
  private static boolean PRE_1993;
  private static boolean PRE_1997;
  private static boolean PRE_20;
  private static boolean PRE_21;
  /**
   * Background saves pass this value, so they write compact JSON with no indentation.
   */
  public static final boolean PRETTY_PRINT = false;
  // Listener registered on the editor preference store by initGlobalEditorSettings.
  private static IPropertyChangeListener editorPrefsListener;

  // saveState() schedules the actual write on a single-threaded background
  // executor so disk I/O doesn't block the UI thread.
  private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(r ->
  {
    final Thread t = new Thread(r, "StateBoss-SaveThread");
    // A daemon thread does not keep the JVM from exiting.
    t.setDaemon(true);
    return t;
  });
  // Coalesces saveState() calls: only one write is ever pending at a time.
  private final AtomicBoolean saveScheduled = new AtomicBoolean(false);
  // Guards against writing state before the initial state has been loaded and
  // applied. Without this, a premature close could overwrite state.dws with
  // empty/default content.
  private volatile boolean stateAppliedThisSession = false;
  // When true, saveStateInFile() omits the "wnd" block so the on-disk window
  // layout is preserved for the next session. Set by shutdown().
  private volatile boolean shuttingDown = false;

  // True while the startup restore is in progress; see isStartupRestoreActive().
  private static volatile boolean startupRestoreActive;

  // True iff sessions were already deserialised off the UI thread while
  // reading state.dws. Set by deserializeSessionsOffUi(JsonObject), read by
  // applyLoadedState(JsonObject, IWorkbenchWindow).
  private volatile boolean sessionsDeserializedOffUi;

  // Restore quarantine, persisted under the top-level "rqu" JSON key.
  private final RestoreQuarantine restoreQuarantine = new RestoreQuarantine();

  /**
   * State file used to store editor sessions and workspace view layout
   */
  private File stateFile;
  /**
   * Application window
   */
  private IWorkbenchWindow wbWnd;

  /**
   * Filled by readWindowLayout and read back by saveWindowStateImpl for the application window
   * bounds.
   */
  private AppWindowLayout wndLayout = new AppWindowLayout();

  /**
   * Returns null when the path cannot be canonicalized, is not a regular file, is empty, or cannot
   * be opened. Otherwise it returns a reader over a buffered UTF-8 stream, which the caller owns
   * and must close.
   */
  public static JsonReader getJsonReader(final File file)
  {
    final File canonical;
    try
    {
      canonical = file.getCanonicalFile();
      if (!canonical.isFile())
      {
        LOG.info(NLS.bind("Couldn't find {0}.", file));
        return null;
      }
    }
    catch (IOException ex)
    {
      LOG.error(NLS.bind("Couldn't canonicalize {0}.", file), ex);
      return null;
    }
    // An empty file is treated like a missing one.
    if (canonical.length() == 0)
    {
      return null;
    }
    FileInputStream fis = null;
    JsonReader jr = null;
    try
    {
      fis = new FileInputStream(canonical);
      jr = new JsonReader(new BufferedReader(new InputStreamReader(fis, "UTF-8")));
      return jr;
    }
    catch (Throwable ex)
    {
      LOG.error("Couldn't load: " + canonical, ex);
      StreamUtil.closeSilently(jr);
      return null;
    }
  }

  /**
   * Should be called only after JSON state is loaded
   */
  private static void initializeVersions()
  {
    // Each flag short-circuits the next ones: once an older threshold is true, every newer
    // threshold is also true. For example, with oldVersion "1.995", PRE_1993 is false because
    // 1.995 >= 1.993, while PRE_1997 is true, so PRE_20 and PRE_21 become true without parsing
    // again.
    PRE_1993 = isOldVersionOlderThan(1.993);
    PRE_1997 = (PRE_1993 ? true : isOldVersionOlderThan(1.997));
    PRE_20 = (PRE_1997 ? true : isOldVersionOlderThan(2.0));
    PRE_21 = (PRE_20 ? true : isOldVersionOlderThan(2.1));
  }

  /**
   * @see StateBoss#initializeVersions()
   *
   * @param ver
   * @return true when version is older than ver
   */
  public static boolean is(final Pre ver)
  {
    // Returns the cached flag from the last initializeVersions call, which is false for all values
    // before any version was read.
    switch (ver)
    {
      case V_1993:
        return PRE_1993;
      case V_1997:
        return PRE_1997;
      case V_20:
        return PRE_20;
      case V_21:
        return PRE_21;
      default:
        throw new IllegalArgumentException("ver");
    }
  }

  public static boolean isOldVersionOlderThan(final double version)
  {
    return isVersionOlderThan(oldVersion, version);
  }

  public static boolean isVersionOlderThan(String verToTest, final double ver)
  {
    // With no recorded version nothing counts as older, so all checks answer false.
    if (verToTest == null || verToTest.isEmpty())
    {
      return false;
    }
    // For example, "2.0.5" becomes 2.05, and 2.05 < 2.1 gives true.
    final double _verToTest = versionStringToDouble(verToTest);
    // older if loaded is less than tested
    if (_verToTest < ver)
    {
      return true;
    }
    return false;
  }

  /**
   * Keeps leading digits and the first dot, drops any further dots, and stops at the first other
   * character. For example, "2.0.5-beta" becomes "2.05", which parses to 2.05. An empty input
   * becomes "1.0". If nothing usable precedes the first character, as in "v2", the builder stays
   * empty, parseDouble throws, the error is logged and 1.0 is returned.
   */
  public static double versionStringToDouble(String strVersion)
  {
    double version = 1d;
    if (StringUtil.isEmpty(strVersion))
    {
      strVersion = Double.toString(version);
    }
    try
    {
      StringBuilder sb = new StringBuilder();
      boolean firstPoint = true;
      for (int charIx = 0; charIx < strVersion.length(); charIx++)
      {
        char ch = strVersion.charAt(charIx);
        // 48 == '0', 57 == '9', 46 == '.'
        if (ch >= '0' && ch <= '9' || ch == '.')
        {
          if (ch == '.')
          {
            if (firstPoint)
            {
              firstPoint = false;
            }
            else // ignore surplus 2nd dots
            {
              continue;
            }
          }
          sb.append(ch);
        }
        else // stop on 1st unknown ch
        {
          break;
        }
      }
      // On a parse failure the default 1.0 set above is returned.
      version = Double.parseDouble(sb.toString());
    }
    catch (Throwable t)
    {
      LOG.error("Cannot parse version string: " + strVersion, t);
    }
    return version;
  }

  /**
   * True between {@link StateBoss#beginStartupRestore()} and
   * {@link StateBoss#endStartupRestore()} during the startup restore.
   */
  public static boolean isStartupRestoreActive()
  {
    // The flag is volatile, so any thread reads the latest value set by begin/endStartupRestore.
    return startupRestoreActive;
  }

  /** Open the startup-restore scratch scope (see {@link #isStartupRestoreActive()}). */
  public static void beginStartupRestore()
  {
    // Set by scheduleLoadJob before the load job is scheduled.
    startupRestoreActive = true;
  }

  /** Close the startup-restore scratch scope. */
  public static void endStartupRestore()
  {
    startupRestoreActive = false;
  }

  public RestoreQuarantine restoreQuarantine()
  {
    return restoreQuarantine;
  }

  /**
   * Used only to choose the debug message in saveState().
   */
  private boolean isUiThread()
  {
    return UiExecutor.instance().isUiThread();
  }

  @Override
  public AppWindowLayout appWindowLayout()
  {
    return wndLayout;
  }

  @Override
  public void loadState(final File file, final IWorkbenchWindow wbWnd)
  {
    scheduleLoadJob(file, wbWnd, null);
  }

  @Override
  public void loadState(final IWorkbenchWindow wbWnd, final Runnable afterLoad)
  {
    // The state file path is resolved on the calling thread before the job is scheduled.
    scheduleLoadJob(stateFile(), wbWnd, afterLoad);
  }

  /**
   * The window is chosen now on the calling thread, and the job only captures it. The off-UI flag
   * is reset first, so a value left from an earlier load cannot make applyLoadedState skip this
   * load's sessions.
   */
  private void scheduleLoadJob(final File file, final IWorkbenchWindow wbWnd, final Runnable afterLoad)
  {
    final IWorkbenchWindow window = wbWnd != null ? wbWnd : UiUtil.getActiveWindow();
    beginStartupRestore();
    sessionsDeserializedOffUi = false;
    final Job loadJob = new Job("Loading state")
    {
      @SuppressWarnings("resource")
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        JsonObject root = null;
        Throwable error = null;
        try
        {
          // A missing, non-regular or empty file leaves root null, which applyLoadedState treats
          // as having nothing to restore.
          if (file != null && file.isFile() && file.length() > 0)
          {
            try (RestoreAudit.PhaseScope ioPhase = RestoreAudit.beginPhase("stateFile.read"))
            {
              final String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
              // getAsJsonObject throws when the top-level value is not an object, leaving root
              // null. A failure in deserializeSessionsOffUi instead happens after root is set, so
              // the partly used root is still applied.
              root = JsonParser.parseString(json).getAsJsonObject();
            }
            if (root != null)
            {
              deserializeSessionsOffUi(root);
            }
          }
        }
        catch (Throwable t)
        {
          error = t;
          LOG.error("Error loading state " + file, t);
        }
        final JsonObject result = root;
        final Throwable err = error;
        final Runnable runAfter = afterLoad;
        // Errors are reported through a dialog on the UI thread, so the job itself always ends
        // with OK_STATUS.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() ->
        {
          if (err != null)
          {
            UiUtil.showError(NLS.bind(Msg.StateBoss_readError, err.getMessage()));
          }
          // Runs whether or not an error occurred, so the session is marked as loaded either way.
          applyLoadedState(result, window);
          if (runAfter != null)
          {
            // The callback runs on the UI thread, after the state has been applied.
            runAfter.run();
          }
        });
        return Status.OK_STATUS;
      }
    };
    loadJob.schedule();
  }

  /**
   * Reads the {@code "rqu"} restore-quarantine and {@code "sessions"} subtrees
   * of the loaded state off the UI thread. When the sessions were read here,
   * {@link #applyLoadedState(JsonObject, IWorkbenchWindow)} skips them later.
   * Other keys (window layout, prefs, scripts) are handled on the UI thread in
   * {@link #applyLoadedState(JsonObject, IWorkbenchWindow)}.
   */
  private void deserializeSessionsOffUi(final JsonObject root)
  {
    // The version is set before any subtree is read, so is(Pre) already reflects this file during
    // those reads.
    final JsonElement verEl = root.get("ver");
    if (verEl != null)
    {
      oldVersion = verEl.getAsString();
      initializeVersions();
    }
    final JsonElement quarantineEl = root.get("rqu");
    if (quarantineEl != null)
    {
      try (RestoreAudit.PhaseScope phase = RestoreAudit.beginPhase("restoreQuarantine.fromJson"))
      {
        // The subtree is turned back into text and streamed, because fromJson consumes a
        // JsonReader. The quarantine is read whether or not a sessions key exists.
        try (JsonReader jr = new JsonReader(new StringReader(quarantineEl.toString())))
        {
          restoreQuarantine.fromJson(jr);
        }
        catch (IOException ex)
        {
          LOG.error("Error reading restore quarantine", ex);
        }
      }
    }

    final JsonElement sessionsEl = root.get("sessions");
    if (sessionsEl == null)
    {
      // With no sessions key the flag stays false, so applyLoadedState reads "rqu" a second time
      // on the UI thread.
      return;
    }
    try (RestoreAudit.PhaseScope phase = RestoreAudit.beginPhase("docBoss.fromJson"))
    {
      try (JsonReader jr = new JsonReader(new StringReader(sessionsEl.toString())))
      {
        ((IJsonState) App.instance().docBoss()).fromJson(jr);
        // Set only after fromJson returns normally. On an IOException it stays false, and
        // applyLoadedState reads the sessions again on the UI thread. Other exceptions propagate
        // to the job's catch.
        sessionsDeserializedOffUi = true;
      }
      catch (IOException ex)
      {
        LOG.error("Error reading sessions off UI thread", ex);
      }
    }
  }

  /**
   * Synchronized on INSTANCE together with saveStateImpl and stateFile, so a save cannot
   * interleave with applying. Keys are handled in file order. Each subtree gets its own reader, so
   * an IOException in one is logged and the rest still load. Any other exception leaves
   * stateAppliedThisSession false.
   */
  private synchronized void applyLoadedState(JsonObject root, final IWorkbenchWindow wbWnd)
  {
    // Kept for saveWindowState, which reads the shell from this window.
    this.wbWnd = wbWnd != null ? wbWnd : UiUtil.getActiveWindow();
    // null means state file missing, empty or unreadable — no user data to overwrite
    if (root == null)
    {
      // With no file data to protect, saves are allowed right away.
      stateAppliedThisSession = true;
      V3Grace.markLoaded();
      return;
    }
    IApp app = App.instance();
    for (Map.Entry<String, JsonElement> entry : root.entrySet())
    {
      final String key = entry.getKey();
      final JsonElement el = entry.getValue();

      if (key.equals("ver"))
      {
        // Read again here, so the flags are set even when the off-UI step did not run.
        oldVersion = el.getAsString();
        initializeVersions();
      }
      else if (key.equals("wnd"))
      {
        try (JsonReader jr = new JsonReader(new StringReader(el.toString())))
        {
          // Fills wndLayout; the application bounds are applied only once the whole object has
          // been read.
          readWindowLayout(jr);
        }
        catch (IOException ex)
        {
          LOG.error("Error reading window layout", ex);
        }
      }
      else if (key.equals("prefs"))
      {
        try (RestoreAudit.PhaseScope phase = RestoreAudit.beginPhase("prefUtil.readPrefs"))
        {
          try (JsonReader jr = new JsonReader(new StringReader(el.toString())))
          {
            final IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
            // The prefs are loaded into the global store and then mirrored into the text editor
            // store.
            PrefUtil.readPrefs(jr, prefs);
            initGlobalEditorSettings(prefs);
          }
          catch (IOException ex)
          {
            LOG.error("Error reading prefs", ex);
          }
        }
      }
      else if (key.equals("sessions"))
      {
        if (sessionsDeserializedOffUi)
        {
          // Already consumed off the UI thread by deserializeSessionsOffUi.
          if (LOG.isInfoEnabled())
          {
            LOG.info("Sessions already deserialized off UI thread — skipping");
          }
        }
        else
        {
          try (RestoreAudit.PhaseScope phase = RestoreAudit.beginPhase("docBoss.fromJson.ui"))
          {
            try (JsonReader jr = new JsonReader(new StringReader(el.toString())))
            {
              ((IJsonState) app.docBoss()).fromJson(jr);
            }
            catch (IOException ex)
            {
              LOG.error("Error reading sessions", ex);
            }
          }
        }
      }
      else if (key.equals("rqu"))
      {
        // Restore-quarantine list. Already read off-UI by deserializeSessionsOffUi
        // when the sessions were loaded there; fall back to the UI-thread read otherwise.
        if (!sessionsDeserializedOffUi)
        {
          try (JsonReader jr = new JsonReader(new StringReader(el.toString())))
          {
            restoreQuarantine.fromJson(jr);
          }
          catch (IOException ex)
          {
            LOG.error("Error reading restore quarantine", ex);
          }
        }
      }
      else if (key.equals("scripts"))
      {
        try (JsonReader jr = new JsonReader(new StringReader(el.toString())))
        {
          ((IJsonState) app.scriptBoss()).fromJson(jr);
        }
        catch (IOException ex)
        {
          LOG.error("Error reading scripts", ex);
        }
      }
      else
      {
        // Unknown keys are only logged; each value is already a parsed tree, so nothing has to be
        // skipped.
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Unknown JSON key: " + key);
        }
      }

    }
    // Reached only after every key has been handled; this is what unblocks saveState().
    stateAppliedThisSession = true;
    V3Grace.markLoaded();
  }

  /**
   * Initialize global Document View Prefs.
   */
  private static void initGlobalEditorSettings(final IPreferenceStore prefs)
  {
    // Copies three booleans into the text editor store and always turns text drag and drop off.
    IPreferenceStore editorPrefs = EditorsUI.getPreferenceStore();
    boolean showLineNumbers = prefs.getBoolean(PrefKey.T_SHOW_LINE_NUMBERS.toString());
    editorPrefs.setValue("lineNumberRuler", showLineNumbers);

    boolean highlightCurrentLine =
      prefs.getBoolean(PrefKey.T_HILIGHT_CURRENT_LINE.toString());
    editorPrefs.setValue("currentLine", highlightCurrentLine);

    boolean wrapLines = prefs.getBoolean(PrefKey.T_WRAP_LINES.toString());
    editorPrefs.setValue("wordwrap.enabled", wrapLines);

    editorPrefs.setValue("textDragAndDropEnabled", false);

    // Removes the previous listener, so repeated prefs loads keep at most one registered.
    if (editorPrefsListener != null)
    {
      editorPrefs.removePropertyChangeListener(editorPrefsListener);
    }
    // Mirrors only currentLine and lineNumberRuler back into the prefs this call received, as
    // strings; wordwrap changes are not copied back.
    editorPrefsListener = (PropertyChangeEvent pce) ->
    {
      String property = pce.getProperty();
      if (property.equals("currentLine"))
      {
        prefs.putValue(PrefKey.T_HILIGHT_CURRENT_LINE.toString(), pce.getNewValue().toString());
      }
      else if (property.equals("lineNumberRuler"))
      {
        prefs.putValue(PrefKey.T_SHOW_LINE_NUMBERS.toString(), pce.getNewValue().toString());
      }
    };
    editorPrefs.addPropertyChangeListener(editorPrefsListener);
  }

  @Override
  public void loadState(IWorkbenchWindow wbWnd)
  {
    // Delegates to the two-argument overload, so no afterLoad callback runs.
    loadState(stateFile(), wbWnd);
  }

  /**
   * Keys that are absent leave their field at 0. Unknown keys are skipped, so the reader stays on
   * the enclosing object's structure.
   */
  private Rectangle readCompareView(JsonReader jr) throws IOException
  {
    Rectangle rcWnd = new Rectangle(0, 0, 0, 0);
    jr.beginObject();
    while (jr.hasNext())
    {
      final String key = jr.nextName();
      if (key.equals("x"))
      {
        rcWnd.x = jr.nextInt();
      }
      else if (key.equals("y"))
      {
        rcWnd.y = jr.nextInt();
      }
      else if (key.equals("w"))
      {
        rcWnd.width = jr.nextInt();
      }
      else if (key.equals("h"))
      {
        rcWnd.height = jr.nextInt();
      }
      else
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Unknown JSON key: " + key);
        }
        jr.skipValue();
      }
    }
    jr.endObject();
    return rcWnd;
  }

  /**
   * Reads the same x/y/w/h shape as readCompareView, for the "cnv" block.
   */
  private Rectangle readConsoleView(JsonReader jr) throws IOException
  {
    Rectangle rcWnd = new Rectangle(0, 0, 0, 0);
    jr.beginObject();
    while (jr.hasNext())
    {
      final String key = jr.nextName();
      if (key.equals("x"))
      {
        rcWnd.x = jr.nextInt();
      }
      else if (key.equals("y"))
      {
        rcWnd.y = jr.nextInt();
      }
      else if (key.equals("w"))
      {
        rcWnd.width = jr.nextInt();
      }
      else if (key.equals("h"))
      {
        rcWnd.height = jr.nextInt();
      }
      else
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Unknown JSON key: " + key);
        }
        jr.skipValue();
      }
    }
    jr.endObject();
    return rcWnd;
  }

  private void readWindowLayout(JsonReader jr) throws IOException
  {
    // Missing coordinates stay 0 in the bounds. The flags below are written into wndLayout only
    // when their key is present, otherwise they keep their previous values.
    Rectangle rcAppWnd = new Rectangle(0, 0, 0, 0);
    jr.beginObject();
    while (jr.hasNext())
    {
      final String key = jr.nextName();
      if (key.equals("x"))
      {
        rcAppWnd.x = jr.nextInt();
      }
      else if (key.equals("y"))
      {
        rcAppWnd.y = jr.nextInt();
      }
      else if (key.equals("w"))
      {
        rcAppWnd.width = jr.nextInt();
      }
      else if (key.equals("h"))
      {
        rcAppWnd.height = jr.nextInt();
      }
      else if (key.equals("ee"))
      {
        wndLayout.hasEmptyCompareEditor = jr.nextBoolean();
      }
      else if (key.equals("ev"))
      {
        wndLayout.hasEmptyCompareView = jr.nextBoolean();
      }
      else if (key.equals("ese"))
      {
        wndLayout.hasEmptyScriptEditor = jr.nextBoolean();
      }
      else if (key.equals("cmv"))
      {
        wndLayout.setCompareViewBounds(readCompareView(jr));
      }
      else if (key.equals("cnv"))
      {
        wndLayout.setConsoleViewBounds(readConsoleView(jr));
      }
      else if (key.equals("mxd"))
      {
        wndLayout.maximized = jr.nextBoolean();
      }
      else if (key.equals("mnd"))
      {
        wndLayout.minimized = jr.nextBoolean();
      }
      else if (key.equals("fs"))
      {
        wndLayout.fullScreen = jr.nextBoolean();
      }
      else
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Unknown JSON key: " + key);
        }
        jr.skipValue();
      }
    }
    jr.endObject();

    LOG.info("rcAppWnd=" + rcAppWnd);
    // Set once, after the whole object has been consumed.
    wndLayout.setAppWindowBounds(rcAppWnd);
  }

  @Override
  public void saveState()
  {
    // Never write state before the initial load has been applied for this
    // session. A close during startup would otherwise overwrite an existing
    // state.dws with empty/default content.
    if (!stateAppliedThisSession)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("saveState() skipped — initial load not yet applied");
      }
      return;
    }

    if (isUiThread() && LOG.isDebugEnabled())
    {
      LOG.debug("saveState() invoked from UI thread — scheduling background write");
    }

    // Coalesce: if a write is already scheduled, skip this call entirely.
    if (!saveScheduled.compareAndSet(false, true))
    {
      return;
    }

    saveExecutor.execute(() ->
    {
      // Cleared before the write starts, so a call made during the write queues another one
      // and a failed write does not block later saves. The path is resolved here, on the save
      // thread: a caller on the UI thread would wait for the running write's lock while that
      // write waits for the UI thread.
      saveScheduled.set(false);
      try
      {
        saveState(stateFile(), PRETTY_PRINT);
      }
      catch (Throwable ex)
      {
        LOG.error(null, ex);
      }
    });
  }

  /**
   * This overload is not gated by stateAppliedThisSession, runs on the caller's thread, and logs
   * every failure instead of throwing it.
   */
  @Override
  public void saveState(final File file, final boolean prettyPrint)
  {
    try
    {
      saveStateImpl(file, prettyPrint);
    }
    catch (Throwable ex)
    {
      LOG.error("Couldn't save state file: " + file, ex);
    }
  }

  /**
   * Writes to a sibling named "tmp_" plus the file name, so "state.dws" becomes "tmp_state.dws",
   * and then moves it over the target. If writing fails, the existing target is left as it was.
   * The finally block removes any leftover temporary file.
   */
  public synchronized void saveStateImpl(final File file, final boolean prettyPrint) throws IOException
  {
    Checker.notNull(file, "file");
    final Path path = file.toPath();

    final Path tmp = path.resolveSibling("tmp_" + path.getFileName().toString());

    try
    {
      saveStateInFile(tmp, prettyPrint);
      // replace state file
      if (LOG.isInfoEnabled())
      {
        LOG.info("Replace JSON state: " + path);
      }
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException ex)
    {
      // The IOException is logged here, so only non-IO failures reach saveState(File, boolean).
      LOG.error("Error saving state " + path, ex);
    }
    finally
    {
      // clean up
      IO.fileSystem().delete(tmp.toFile(), false);
    }
  }

  private void saveStateInFile(final Path file, final boolean prettyPrint) throws IOException
  {
    // The timer starts only when info logging is on, matching the guard on the elapsed-time log.
    long start = 0;
    if (LOG.isInfoEnabled())
    {
      start = System.currentTimeMillis();
      LOG.info("-> Saving JSON state: " + file);
    }
    // wrap primary stream in buffering writer
    BufferedWriter bw = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                                                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    try
    {
      JsonWriter jw = new JsonWriter(bw);
      try
      {
        if (prettyPrint)
        {
          jw.setIndent("  ");
        }
        jw.beginObject();
        IApp app = App.instance();
        // "ver" is written first, so when applyLoadedState walks the keys in file order, the
        // version flags are set before the other subtrees are applied.
        jw.name("ver").value(app.version());
        // omit wnd during shutdown so prev state.dws layout persists
        if (!shuttingDown)
        {
          saveWindowState(jw);
        }
        final IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        jw.name("prefs");
        PrefUtil.writePrefs(jw, prefs);
        jw.name("sessions");
        ((IJsonState) app.docBoss()).toJson(jw);
        // Omitted when empty; on load, a missing "rqu" leaves the quarantine unchanged.
        if (!restoreQuarantine.entriesView().isEmpty())
        {
          jw.name("rqu");
          restoreQuarantine.toJson(jw);
        }
        jw.name("scripts");
        ((IJsonState) app.scriptBoss()).toJson(jw);
        jw.endObject();
        if (LOG.isInfoEnabled())
        {
          LOG.info("Saved JSON state: " + (System.currentTimeMillis() - start) + " ms");
        }
      }
      finally
      {
        StreamUtil.closeSilently(jw);
      }
    }
    finally
    {
      StreamUtil.closeSilently(bw);
    }
  }

  private void saveWindowState(final JsonWriter jw) throws IOException
  {
    // Writes nothing when no window was recorded or its shell is null or disposed; otherwise the
    // write is handed to UiExecutor for the UI thread.
    StartupThreading.runWithoutExceptions(new StartupThreading.StartupRunnable()
    {
      @Override
      public void runWithException()
      {
        if (wbWnd != null && wbWnd.getShell() != null && !wbWnd.getShell().isDisposed())
        {
          UiExecutor.instance().execute(() ->
          {
            try
            {
              saveWindowStateImpl(jw);
            }
            catch (IOException ex)
            {
              LOG.error("Error saving window state", ex);
            }
          });
        }
      }
    });
  }

  /**
   * Must be called on UI thread.
   */
  private void saveWindowStateImpl(JsonWriter jw) throws IOException
  {
    // The bounds come from wndLayout, while maximized, minimized and full-screen are read from the
    // live shell.
    Rectangle rcWnd = wndLayout.getAppWindowBounds();
    try
    {
      jw.name("wnd");
      jw.beginObject();
      jw.name("x").value(rcWnd.x);
      jw.name("y").value(rcWnd.y);
      jw.name("w").value(rcWnd.width);
      jw.name("h").value(rcWnd.height);
      final Shell shell = wbWnd.getShell();
      jw.name("mxd").value(shell.getMaximized());
      jw.name("mnd").value(shell.getMinimized());
      jw.name("fs").value(shell.getFullScreen());
      jw.name("ee").value(UiUtil.hasSingleEmptyDeltaEditor(wbWnd));
      jw.name("ev").value(UiUtil.hasSingleEmptyDeltaView(wbWnd));
      jw.name("ese").value(UiUtil.hasSingleEmptyScriptEditor(wbWnd));
    }
    finally
    {
      // The wnd object is closed even when one of the shell or UiUtil queries throws.
      jw.endObject();
    }
  }

  /**
   * @return - file where state is saved
   */
  @Override
  public final synchronized File stateFile()
  {
    // Resolved lazily and cached, even if the migration below fails. When no state file exists in
    // the instance location but one exists in ".garmedor" under the user home, it copies that file
    // and any dw_log.properties there, then deletes the old folder.
    if (stateFile == null)
    {
      // getFile() takes the path part of the instance location URL.
      final File instanceArea = new File(Platform.getInstanceLocation().getURL().getFile());
      stateFile = new File(instanceArea, STATE_FILE_NAME);
      // state itself
      if (!stateFile.isFile())
      {
        // check the old .garmedor folder in the user home
        final File oldInstanceArea = new File(Const.USER_HOME, ".garmedor");
        final File oldState = new File(oldInstanceArea, STATE_FILE_NAME);
        if (oldState.isFile())
        {
          // relocate
          try
          {
            IO.fileSystem().copyFile(oldState.getCanonicalPath(), stateFile.getCanonicalPath(), null);
            // copy logging file too
            final File oldLog = new File(Const.USER_HOME, ".garmedor/dw_log.properties");
            final File newLog = new File(instanceArea, "dw_log.properties");
            if (oldLog.isFile())
            {
              IO.fileSystem().copyFile(oldLog.getCanonicalPath(), newLog.getCanonicalPath(), null);
            }
            IO.fileSystem().delete(oldInstanceArea, true);
          }
          catch (IOException ex)
          {
            // On failure the new path is still returned, and a load then finds no file there.
            LOG.error("Couldn't copy old state file" + ex);
          }
        }
      }
    }
    return stateFile;
  }

  /**
   * Marks the shutdown, so the window layout is no longer written, and stops
   * the save executor from accepting new writes; already queued writes still run.
   */
  public void shutdown()
  {
    // Set before the executor shuts down, so queued writes omit "wnd".
    shuttingDown = true;
    if (LOG.isInfoEnabled())
    {
      LOG.info("Shutting down StateBoss save executor");
    }
    // Later saveState() submissions are rejected by the executor; saveState(File, boolean) still
    // writes on the caller's thread.
    saveExecutor.shutdown();
  }

}
