/*
 * Holds one two- or three-way comparison: a map from role to UriInfo, a list of doc triads (one
 * role-to-doc map per doc factory), diff models created on demand, session preferences and a
 * session filter set kept in the filter boss under filtersId. A doc is built either from a
 * Builder, which copies its settings, detects the content type, creates the triads and picks or
 * clones filters, or from history JSON, which restores fields, prefs, filters, URIs and snapshot
 * trees without creating any docs. toJson writes the same short keys that the JSON constructor
 * reads. dispose always strips the doc to a history entry, and it releases filters and prefs only
 * when the doc is empty or no longer registered with the doc boss. Listeners are kept by
 * EventManager and are told of three-way switches and remote-load changes, while name changes go
 * through the doc boss.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.interfaces.IFilterBoss;
import com.garmedor.interfaces.IFilters;
import com.garmedor.internal.ui.DocWorkbenchAdapter;
import com.garmedor.resources.IResource;
import com.garmedor.script.HistoryEntry;
import com.garmedor.script.Role;
import com.garmedor.sessions.DocBoss;
import com.garmedor.structure.Sync2WayOp;
import com.garmedor.text.Filters;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.StringUtil;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileInfoEx;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.norvabex.io.StreamUtil;
import com.norvabex.io.StructFileInfo;
import com.norvabex.io.TextEncoding;
import com.norvabex.io.UriInfoKey;
import com.norvabex.jface.util.ImageDataUtil;
import com.norvabex.jface.util.SelectionDialogUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.ArrayUtil;
import com.norvabex.util.Const;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * A comparison of two or three documents. The documents are kept in triads
 * that map each role to its doc.
 */
public class DeltaDoc extends EventManager implements IDeltaDoc, IEditorInput, IJsonState {

   /**
    * Application singleton shared by every instance; it supplies the doc boss, the filter boss and
    * the content-type boss that this class talks to.
    */
   private static final IApp app = App.instance();
   private static final Logger LOG = LoggerFactory.getLogger(DeltaDoc.class);
   /**
    * Put between file names in displayName and between paths in displayPath, e.g. "a.txt <-->
    * b.txt".
    */
   private static final String NAME_SEPARATOR = " <--> ";
   /** Transparency of files considered to be not different. */
   public static final double SAME_TRANSPARENCY = 0.65d;

   /**
    * Shortens a title through StringUtil.ellipsize, passing 30 as the prefix length and 60 as the
    * second bound; Math.round on the float literal just yields the int 30.
    */
   private static String constrainTitle(String title) {
      int prefixLength = Math.round(30.0f);
      return StringUtil.ellipsize(title, prefixLength, 60);
   }

   /**
    * @return The title of an IDeltaDoc
    */
   public static String constructFullTitle(IDeltaDoc dDoc, boolean useQuotes) {

      // A user-given name takes precedence over the doc names, but it is shortened the same way.
      if (!dDoc.getName().isEmpty()) {
         return constrainTitle(dDoc.getName());
      }

      // Both docs come from triad 0, and triad() returns an empty map when there are no triads, so
      // either may be null; a null doc binds an empty name so that the message still gets all of
      // its arguments.
      IDoc ref = dDoc.doc(0, Role.REF);
      IDoc one = dDoc.doc(0, Role.ONE);

      // A two-way title binds REF then ONE, while a three-way title binds ONE, REF, TWO, which
      // puts the reference doc in the middle.
      if (!dDoc.isThreeWay()) {
         String msg = useQuotes ? UIMsg.CompositeEditor_title2wayQuotes : UIMsg.CompositeEditor_title2way;
         Object[] bindings = { constrainTitle(ref != null ? ref.getName() : ""),
                               constrainTitle(one != null ? one.getName() : "") };
         return NLS.bind(msg, bindings);

      } else {
         String msg = useQuotes ? UIMsg.CompositeEditor_title3wayQuotes : UIMsg.CompositeEditor_title3way;
         IDoc two = dDoc.doc(0, Role.TWO);
         Object[] bindings = { constrainTitle(one != null ? one.getName() : ""),
                               constrainTitle(ref != null ? ref.getName() : ""),
                               constrainTitle(two != null ? two.getName() : "") };

         return NLS.bind(msg, bindings);
      }
   }

   /**
    * Builds one extension per role from that role's URI. Because the result is an EnumMap, it
    * iterates in Role declaration order whatever the order of the input map.
    */
   public static Map<Role, String> getFileExtensions(Map<Role, UriInfo> uriInfos) {
      Map<Role, String> extensions = new EnumMap<Role, String>(Role.class);
      for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
         String extension = FileUtil.getExtension(entry.getValue().uri());
         extensions.put(entry.getKey(), StringUtil.makeSafe(extension));
      }
      return extensions;
   }

   /**
    * Computes the longest substring of 2 ignoring the case. The matching
    * substrings are put in lower case.
    * 
    * @return The longest substring or an empty string.
    */
   public static String longestSubstring(String str1, String str2) {
      // Dynamic programming: num[i][j] is the length of the common run that ends at str1[i] and
      // str2[j], so memory grows as length1 times length2. Example with "Report" and "port": the
      // first 'r' gives a run of 1 that begins at 0 and is appended; 'o' at i=3 gives a run of 2
      // that begins at 2, so sb is rebuilt as "po"; then 'r' and 't' extend the run from begin 2
      // to "por" and then "port", which is returned.
      StringBuilder sb = new StringBuilder();
      // A null or empty input on either side returns "" before the matrix is allocated, so no
      // zero-length dimension is ever built.
      if (str1 == null || str1.isEmpty() || str2 == null || str2.isEmpty()) {
         return "";
      }

      // ignore case
      str1 = str1.toLowerCase();
      str2 = str2.toLowerCase();

      // java initializes them already to 0
      int[][] num = new int[str1.length()][str2.length()];
      int maxlen = 0;
      int lastSubsBegin = 0;

      for (int i = 0; i < str1.length(); i++) {
         for (int j = 0; j < str2.length(); j++) {
            if (str1.charAt(i) == str2.charAt(j)) {
               if ((i == 0) || (j == 0)) {
                  num[i][j] = 1;
               } else {
                  num[i][j] = 1 + num[i - 1][j - 1];
               }

               if (num[i][j] > maxlen) {
                  maxlen = num[i][j];
                  // generate substring from str1 => i
                  int thisSubsBegin = i - num[i][j] + 1;
                  // When the new maximum run starts at the same index of str1 as the stored one,
                  // it is the stored run grown by one character; otherwise sb is rebuilt from str1
                  // between the run's start and i.
                  if (lastSubsBegin == thisSubsBegin) {// old is substring of
                                                       // new
                     sb.append(str1.charAt(i));
                  } else { // new is substring of old
                     lastSubsBegin = thisSubsBegin;
                     sb = new StringBuilder();
                     sb.append(str1.substring(lastSubsBegin, i + 1));
                  }
               }
            }
         }
      }
      return sb.toString();
   }

   /**
    * Parses one "el" object into a StructFileInfo. role is an out-parameter: when it is given, the
    * "rl" value is written into role[0] for the caller, and otherwise "rl" is skipped. Unknown
    * keys are logged and skipped, so extra fields do not stop the read.
    */
   private static StructFileInfo readFileInfo(JsonReader jr,
                                              StructFileInfo parent,
                                              Map<Role, StructFileInfo> parentNode,
                                              Role[] role) throws IOException {
      String name = null;
      int attrib = 0;
      long size = 0, timeModified = 0;
      Long timeOpened = null;
      Long timeCreated = null;
      Object uid = null;
      Object gid = null;

      jr.beginObject();
      while (jr.hasNext()) {
         String key = jr.nextName();
         if (key.equals("rl")) {
            if (role != null) {
               role[0] = Role.fromInt(jr.nextInt());
            } else {
               jr.skipValue();
            }
         } else if (key.equals("nm")) {
            name = jr.nextString();
         } else if (key.equals("at")) {
            attrib = jr.nextInt();
         } else if (key.equals("lm")) {
            timeModified = jr.nextLong();
         } else if (key.equals("sz")) {
            size = jr.nextLong();
         } else if (key.equals("dt")) {
            timeCreated = jr.nextLong();
         } else if (key.equals("ou")) {
            JsonToken token = jr.peek();
            if (token == JsonToken.NUMBER) {
               uid = jr.nextInt();
            } else if (token == JsonToken.STRING) {
               uid = jr.nextString();
            } else {
               assert (false);
            }
         } else if (key.equals("og")) {
            JsonToken token = jr.peek();
            if (token == JsonToken.NUMBER) {
               gid = jr.nextInt();
            } else if (token == JsonToken.STRING) {
               gid = jr.nextString();
            } else {
               assert (false);
            }
         } else if (key.equals("lo")) {
            timeOpened = jr.nextLong();
         } else {
            if (LOG.isWarnEnabled()) {
               LOG.warn("Unknown JSON key: " + key);
            }
            jr.skipValue();
         }
      }
      jr.endObject();

      // A nameless entry aborts the whole read with an unchecked exception instead of yielding a
      // node without a name.
      if (StringUtil.isEmpty(name)) {
         LOG.error("StructFileInfo without a name?");
         throw new IllegalStateException("StructFileInfo without a name?");
      }

      // In multi-role trees, the parent is looked up by the role just read, replacing the parent
      // argument, so each role's entry hangs under that role's directory. This requires role to be
      // non-null whenever parentNode is given, and it needs "rl" to have been read.
      if (parentNode != null) {
         parent = parentNode.get(role[0]);
      }

      FileInfo fi;
      // The plain FileInfo is used only when none of the extended fields appeared; otherwise
      // FileInfoEx receives null for each one that is absent.
      if (timeCreated == null && timeOpened == null && uid == null && gid == null) {
         fi = new FileInfo(name, attrib, size, timeModified);

      } else {
         fi = new FileInfoEx(name, attrib, size, timeModified, timeOpened, timeCreated, uid, gid);
      }

      // The child both records its parent and is added to the parent's children, so the tree can
      // be walked in both directions.
      StructFileInfo sfi = new StructFileInfo(fi, parent);
      if (parent != null) {
         parent.addChild(sfi);
      }
      return sfi;
   }

   /**
    * Reads one node object for several roles at once: each "el" entry adds one role's file info to
    * the node map, and a nested "nd" is read with the directory map found so far as its parent.
    * The "el" entries must come before any "nd" in the JSON, because dirParent is still null until
    * a directory entry has been read.
    */
   private static Map<Role, StructFileInfo> readNode(JsonReader jr,
                                                     Map<Role, StructFileInfo> parent,
                                                     Set<Role> roles) throws IOException {

      // top-level dir returns itself
      Map<Role, StructFileInfo> root = null;

      Map<Role, StructFileInfo> node = null;
      Map<Role, StructFileInfo> dirParent = null;

      jr.beginObject();
      while (jr.hasNext()) {
         String key = jr.nextName();
         if (key.equals("nd")) {
            // node now refers to the nested result. A nested call therefore hands back its last
            // nested node, while the top-level call returns root, which is kept separately.
            node = readNode(jr, dirParent, roles);

         } else if (key.equals("el")) {
            if (node == null) {
               node = new EnumMap<Role, StructFileInfo>(Role.class);
            }
            Role[] role = new Role[1];
            StructFileInfo sfi = readFileInfo(jr, null, parent, role);
            node.put(role[0], sfi);

            // At the top level, root is the same map object that later "el" entries keep filling,
            // so the caller gets the roots of all roles in one map.
            if (parent == null) {
               root = node;
            }

            // Once any role's entry in this node is a directory, the whole role map becomes the
            // parent of nested nodes; readFileInfo then selects the entry of the matching role
            // from it.
            if (dirParent != node && sfi.isDirectory()) {
               dirParent = node;
            }

         } else {
            if (LOG.isWarnEnabled()) {
               LOG.warn("Unknown JSON key: " + key);
            }
            jr.skipValue();
         }
      }
      jr.endObject();

      return (root != null) ? root : node;
   }

   /**
    * Single-role twin of the reader above. Here each "el" replaces node instead of being merged
    * into a map, and the parent is passed straight to readFileInfo.
    */
   private static StructFileInfo readNode(JsonReader jr, StructFileInfo parent) throws IOException {

      // top-level dir returns itself
      StructFileInfo root = null;

      StructFileInfo node = null;
      StructFileInfo dirParent = null;

      jr.beginObject();
      while (jr.hasNext()) {
         String key = jr.nextName();
         if (key.equals("nd")) {
            node = readNode(jr, dirParent);

         } else if (key.equals("el")) {
            node = readFileInfo(jr, parent, null, null);

            if (parent == null) {
               root = node;
            }

            // Only a directory becomes the parent of the nodes nested after it; a file entry
            // leaves dirParent unchanged.
            if (node.isDirectory()) {
               dirParent = node;
            }

         } else {
            if (LOG.isWarnEnabled()) {
               LOG.warn("Unknown JSON key: " + key);
            }
            jr.skipValue();
         }
      }
      jr.endObject();

      return (root != null) ? root : node;
   }

   /**
    * Lets the user pick the unsaved docs to save and saves them.
    * 
    * @return false when the user has cancelled or a doc could not be saved.
    */
   public static boolean saveDirtyDocs(AdaptableList descriptors) {
      // With nothing to offer, no dialog is shown and the call counts as a success.
      if (descriptors.size() <= 0) {
         return true;
      }

      Shell shell = UiUtil.getActiveWindowShell();
      SelectionDialog dialog =
            SelectionDialogUtil.createSelectionDialog(shell,
                                            descriptors,
                                            new BaseWorkbenchContentProvider(),
                                            new LabelProvider(),
                                            Msg.DiffDoc_savePrompt,
                                            Msg.DiffDoc_save,
                                            Msg.DiffDoc_dontSave,
                                            true);

      // Every descriptor starts out checked, so confirming the dialog without changes saves all of
      // them.
      dialog.setInitialSelections(descriptors.getChildren());
      dialog.setTitle(UIMsg.CompareEditorHelper_saveDialogTitle);

      int result = dialog.open();
      if (result == Window.CANCEL) {
         return false;
      }

      Object[] selection = dialog.getResult();
      // Confirming with nothing checked means no doc is to be saved, so the caller may go on as if
      // everything had succeeded.
      if (selection == null || selection.length <= 0) {
         return true; // no one selected
      }

      IProgressMonitor pm = new NullProgressMonitor();
      Map<IDoc, Exception> doc2ex = new HashMap<IDoc, Exception>();
      boolean saved = true;
      for (int docIx = 0; docIx < selection.length; ++docIx) {
         // Each selected element must be a DocWorkbenchAdapter; any other type makes the cast
         // throw a ClassCastException.
         DocWorkbenchAdapter wa = (DocWorkbenchAdapter)selection[docIx];
         IPersistable doc = wa.getPersistable();
         
         try {
            // A save that returns false makes the result false; the rest are still saved.
            if (!doc.doSave(pm)) {
               saved = false;
            }
            
         } catch (IOException ex) {
            if (doc instanceof IDoc) {
               doc2ex.put((IDoc)doc, ex);
            }
         }
      }
      
      // All save errors are handed to the doc boss in one batch, and any error makes the result
      // false even if every other save returned true.
      if (!doc2ex.isEmpty()) {
         app.docBoss().handleDocExceptions(doc2ex);
         return false;
      }

      return saved;
   }

   /**
    * When false, shouldBeInHistory answers false whatever URIs the doc has.
    */
   private boolean beInHistory = true;
   /**
    * UNKNOWN means the content type is taken from the docs of triad 0; see contentType().
    */
   private ContentType cType = ContentType.UNKNOWN;
   /**
    * One role-to-doc map per doc factory, and most callers use only index 0. Iterations over the
    * copy-on-write list see a snapshot, so clearing it in reduceToHistoryEntry does not break a
    * loop that is running.
    */
   private final List<Map<Role, IDoc>> docTriads = new CopyOnWriteArrayList<Map<Role, IDoc>>();

   /**
    * The extension of the displayed file.
    */
   private final Map<Role, String> extensions = new ConcurrentHashMap<Role, String>(Role.count());
   private boolean favorite = false;
   /**
    * Volatile so that filters() and preferences() see a completed dispose from any thread.
    */
   private volatile boolean disposed;
   /**
    * Key of this doc's session filters in the filter boss. The doc removes them when the key is
    * replaced with a non-null one and, when dispose releases the doc, on dispose.
    */
   private UUID filtersId;
   private boolean hasOpenView;
   private HistoryEntry historyEntry;
   /**
    * This random value is overwritten by both constructors: by the builder's id or a fresh one,
    * and by the persisted "did" when that parses.
    */
   private UUID id = UUID.randomUUID();
   /**
    * Shared counter across all instances; each new DeltaDoc takes the next value.
    */
   private static final AtomicLong SEQ = new AtomicLong();
   
   /**
    * Used as a last resort by {@link #compareTo} so that there can be no ties.
    */
   private final long seq = SEQ.incrementAndGet();
   
   /**
    * Maps images to small dimmed images for this doc.
    */
   private final Map<Image, Image> img2dimImg = new ConcurrentHashMap<Image,Image>();
   /**
    * Job label set by setWorking, which stores it through StringUtil.makeSafe.
    */
   private String jobName;

   /* uri info of the merged file */
   private UriInfo mergedUI;
   /**
    * Diff models, created on demand by diffModel().
    */
   private final List<IDeltaModel> models = new CopyOnWriteArrayList<IDeltaModel>();
   /**
    * Empty means no user name, so titles and display names fall back to file names.
    */
   private String name = "";
   private IPreferenceStore prefs;
   private Sync2WayOp sync2WayOp = Sync2WayOp.NONE;
   /**
    * Decides roles() and roleCount(), and which roles the tooltip and displayPath consider.
    */
   private boolean threeWay;
   /** creation time of the diff. */
   private long timeCreated;
   /** time the diff has been opened last. */
   private long timeOpened;
   /**
    * UriInfos are either passed in by the builder or read from JSON. They
    * contain encoding, line-endings, errors and various URIs.
    */
   private final Map<Role, UriInfo> uriInfos =
         new ConcurrentHashMap<Role, UriInfo>(Role.count());
   /**
    * Set together with jobName by setWorking.
    */
   private boolean working;

   /**
    * Number of remote text loads in flight. Listeners hear only of the 0 to 1 and 1 to 0
    * transitions.
    */
   private final AtomicInteger remoteTextContentLoads = new AtomicInteger();
   
   /**
    * Normal constructor, able to restore history state or duplicate an existing
    * session.
    * @param builder The settings of the new comparison
    */
   public DeltaDoc(Builder builder) {
      // Without explicit values, both times come from when the builder was created.
      this.timeOpened = builder.timeOpened;
      this.timeCreated = builder.timeCreated;
      this.historyEntry = builder.historyEntry;
      this.sync2WayOp = builder.sync2WayOp;
      assert (this.extensions.isEmpty());
      // The builder's extension map is copied, so later changes on either side do not leak across.
      this.extensions.putAll(builder.extensions);

      // An OverlayPrefStore is adopted as it is, any other store is cloned into fresh session
      // prefs, and no store yields default session prefs. Prefs must be set this early because
      // readThreeWayFromPrefs and createDocTriads read preferences().
      if (builder.prefs != null) {
         if (builder.prefs instanceof OverlayPrefStore) {
            setPreferences(builder.prefs);

         } else {
            setPreferences(PrefUtil.cloneSessionPrefs(builder.prefs));
         }

      } else {
         setPreferences(PrefUtil.createSessionPrefs());
      }

      this.name = builder.name;
      this.mergedUI = builder.mergedUI;
      // Keeping the builder's id lets a restored or duplicated session keep its identity;
      // otherwise a new random id is used.
      this.id = (builder.docId != null) ? builder.docId : UUID.randomUUID();
      this.cType = builder.cType;
      // Detection from the URIs runs only when the type is unknown and there is at least one URI
      // to detect from.
      if (cType.isUnknown() && !UriInfoUtil.isEmpty(builder.uriInfos)) {
         cType = app.contentTypeBoss().detectType(builder.uriInfos, null);
      }
      DocType docType = DocType.fromJson(cType.docTypeKey());

      UriInfoUtil.makeUriInfosSafe(builder.uriInfos, null);
      assert (uriInfos.isEmpty());
      this.uriInfos.putAll(builder.uriInfos);

      // Needs uriInfos filled first, since it looks for snapshot paths in them.
      readMissingSnapshot();

      // With URIs, the three-way flag is read and written under the session key; without them,
      // under the per-type key from getThreeWayKey.
      boolean sessionScope = !UriInfoUtil.isEmpty(uriInfos);
      if (builder.force3Way) {
         // Goes through setThreeWayImpl so that the capability check and the preference write
         // happen, but nothing fires because no listener can be registered yet.
         setThreeWayImpl(true, sessionScope, false); // force 3 way

      } else { // try to restore a persisted 3-way state
         // A restored flag is assigned directly, without writing it back, and only holds when the
         // three-way capability is executable.
         this.threeWay = readThreeWayFromPrefs(sessionScope) &&
            Capability.THREE_WAY.isExecutable();
      }

      // clone the given session filters if they fit this doc type
      IFilterBoss filterBoss = app.filterBoss();
      // The builder's filters are cloned only when they exist and suit this doc type. The clone's
      // id is used, so the two sessions never share one filter object; otherwise filtersId stays
      // null and defaults are created below.
      if (builder.filtersId != null) {
         IFilters filters = filterBoss.getSessionFilters(builder.filtersId);
         if (filters != null && Filters.shouldCloneFilter(filters.docType(), docType)){
            this.filtersId = filterBoss.cloneSessionFilters(filters, docType).id();

         } else {
            this.filtersId = null;
         }
      }
      
      IDocFactory[] factories =
            ArrayUtil.copyOf(builder.factories, builder.factories.length);
      IResource[] resources =
            ArrayUtil.copyOf(builder.resources, builder.resources.length);

      // createDocTriad may replace entries of this.uriInfos to record a display URI, so it has to
      // get this doc's map and not the builder's.
      createDocTriads(factories, resources, this.uriInfos);
      // Default filters depend on the doc type: structures get FOLDER filters, and text, binary or
      // unknown types get TEXT filters. Any other type keeps filtersId null until filters()
      // creates a set on demand.
      if (filtersId == null) {
         DocType sessionDocType = null;
         if (docType.isStructure()) {
            sessionDocType = DocType.FOLDER;

         } else if (docType.isText() || docType == DocType.BINARY || docType == DocType.UNKNOWN) {
            sessionDocType = DocType.TEXT;
         }
         
         if (sessionDocType != null) {
            filtersId = filterBoss.createSessionFilters(sessionDocType).id();
         }
      }
      
      this.beInHistory = builder.beInHistory;

      // The merged location is given only to the REF doc of triad 0, and never for folder
      // comparisons.
      if (!docType.isStructure() && builder.mergedUI != null) {
         doc(0, Role.REF).setMergedUriInfo(builder.mergedUI);
      }

      if (LOG.isInfoEnabled()) {
         LOG.info("Constructed with Builder: " + builder);
      }
   }

   /**
    * DeltaDoc<br>
    * {         <br>
    *    ver,<br>
    *    dtp,<br>
    *    did,<br>
    *    nm,<br>
    *    fav,
    *    op,
    *    lo,<br>
    *    dt,<br>
    *    s2,<br>
    *    [ filters ],<br>
    *    [ snapshot ],<br>
    *    io,<br>
    *    prefs<br>
    * }
    */
   public DeltaDoc(JsonReader jr, String path) throws IOException {
      // Prefs must exist before the loop, because readPrefs writes each restored value into them.
      setPreferences(PrefUtil.createSessionPrefs());
      // Stays null here; readSnapshot obtains the role set from the snapshot's own "roles" key.
      Set<Role> roles = null;
      jr.beginObject();
      while (jr.hasNext()) {
         String key = jr.nextName();
         if (key.equals("ver")) {
            jr.skipValue();

         } else if (key.equals("dtp")) {
            // Later keys "filters" and "prefs" call docType(), which returns a type derived from
            // cType while no triads exist, so "dtp" must precede them in the JSON for filters to
            // get the right doc type.
            this.cType = DocType.fromString(jr.nextString()).contentType();

         } else if (key.equals("did")) {
            String idStr = jr.nextString();
            try {
               this.id = UUID.fromString(idStr);

            } catch (IllegalArgumentException ex) {
               if (LOG.isWarnEnabled()) {
                  LOG.warn("Ignoring malformed persisted docId: " + idStr);
               }
            }

         } else if (key.equals("tp")) { // restore 2.0 workspace versions
            // "tp" is honoured only when StateBoss.is(Pre.V_20) holds: a folder file type becomes
            // the FOLDER content type and every other type becomes TEXT.
            if (StateBoss.is(Pre.V_20)) {
               FileType fType = FileType.fromString(jr.nextString());
               DocType docType = (fType == FileType.FOLDER) ? DocType.FOLDER : DocType.TEXT;
               cType = docType.contentType();
               
            } else {
               jr.skipValue();
            }

         } else if (key.equals("nm")) {
            this.name = jr.nextString(); 

         } else if (key.equals("dt")) {
            this.timeCreated = jr.nextLong();

         } else if (key.equals("lo") || (StateBoss.is(Pre.V_21) && key.equals("lat"))) {
            this.timeOpened = jr.nextLong(); 
            if (LOG.isInfoEnabled()) {
               LOG.info("READ: " + toString() + "     " + TimeFormatter.formatShort(timeOpened));
            }

         } else if (key.equals("fav")) {
            this.favorite = jr.nextBoolean();

         } else if (key.equals("op")) {
            this.hasOpenView = jr.nextBoolean();

         } else if (key.equals("s2")) {
            this.sync2WayOp = Sync2WayOp.fromInt(jr.nextInt());
            
         } else if (key.equals("prefs")) {
            readPrefs(jr);

         } else if (StateBoss.is(Pre.V_21) && key.equals("filters")) {
            IFilters filters = new Filters(jr, docType());
            this.filtersId = filters.id();
            app.filterBoss().addSessionFilters(filters);
            
         } else if (key.equals("io")) {
            // "snapshot" must come after "io", because readSnapshot rewrites the uriInfos entries
            // of the snapshot roles.
            assert (uriInfos.isEmpty());
            this.uriInfos.putAll(UriInfoUtil.readUriInfos(jr));

         } else if (key.equals("ver")) {
            if (LOG.isInfoEnabled()) {
               LOG.info("snapshot version: " + jr.nextString());
            } else {
               jr.skipValue();
            }

         } else if (key.equals("snapshot")) {
            // The history file's own path becomes the snapshot path stored in each snapshot role's
            // UriInfo.
            readSnapshot(jr, roles, path);

         } else {
            if (LOG.isWarnEnabled()) {
               LOG.warn("Unknown JSON key: " + key);
            }
            jr.skipValue();
         }
      }
      jr.endObject();

      // The three-way state of a restored doc follows its URIs, not the prefs. When the capability
      // is missing, role TWO is dropped so that the doc becomes two-way.
      this.threeWay = UriInfoUtil.isThreeWay(this.uriInfos);
      if (threeWay && !Capability.THREE_WAY.isExecutable()) { // three-way not available in this edition
         threeWay = false;
         uriInfos.remove(Role.TWO);
      }

      // A zero value, as when "lo" is absent, is taken to mean opened now.
      if (timeOpened == 0) {
         timeOpened = System.currentTimeMillis();     
      } 
      // A history entry keeps its snapshot's path, not its trees: they are read here, before a
      // view makes the resources from this doc's URIs.
      readMissingSnapshot();

      if (LOG.isInfoEnabled()) {
         LOG.info("Constructed from history: " + this);
      }
   }

   @Override
   public void addDiffDocListener(IDeltaDocListener listener) {
      if (LOG.isInfoEnabled()) {
         LOG.info("addDiffDocListener() to doc: '" + toString() + "' listener " + listener.toString());
      }
      addListenerObject(listener);
   }

   @Override
   public void allowReadOnlyEdit(boolean allow) {
      // Applies the setting to every doc of every triad, not just triad 0.
      for (Map<Role, IDoc> docs : docTriads) {
         for (IDoc doc : docs.values()) {
            doc.allowReadOnlyEdit(allow);
         }
      }
   }

   @Override
   public void clearUriInfoErrors() {
      // Only the roles of the current mode are checked; for each one with an error, the error is
      // replaced by null through updateUriInfo.
      Set<Role> roles = roles();
      for (Role role : roles) {
         if (uriInfo(role).hasError()) {
            updateUriInfo(role, UriInfo.Field.ERROR, null);
         }
      }
   }

   @Override
   public int compareTo(IDeltaDoc other) {
      // Orders by recency: the doc opened later sorts first, and equal open times fall back to the
      // creation time. Example: opened at 2000 against 1000 gives a delta of 1000, which is
      // greater than 0 and so returns -1, putting this doc first.
      long timeDelta = timeOpened - other.getTimeLastOpened();
      if (timeDelta == 0) {
         timeDelta = timeCreated - other.getTimeCreated();
      }
      if (timeDelta != 0) {
         return (timeDelta > 0) ? -1 : 1;
      }

      int result;
      for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
         String uri = entry.getValue().uri();
         String _uri = other.uriInfo(entry.getKey()).uri();
         // URIs are compared per role, with case only on Linux, so on other systems two URIs that
         // differ only in case count as equal and the id decides.
         result = OS.LINUX ? uri.compareTo(_uri) : uri.compareToIgnoreCase(_uri);
         if (result != 0) {
            return result;
         }
      }

      // the uris are equal, now check for id
      result = id.compareTo(other.getId());
      if (result != 0) {
         return result;
      }
      
      // Equal ids can only come from the same object or from two docs with a shared id; the
      // identity test keeps compareTo(this) at 0.
      if (this == other) {
         return 0;
      }
      
      // seq breaks every remaining tie among DeltaDocs, so distinct instances never compare as 0.
      // The identity hash is the last resort for other implementations, and it can collide.
      if (other instanceof DeltaDoc) {
         return Long.compare(this.seq, ((DeltaDoc)other).seq);
      }
      
      return Integer.compare(System.identityHashCode(this),
                             System.identityHashCode(other));
   }

   @Override
   public ContentType contentType() {
      // A type restored or given as unknown is taken from the first known doc type of triad 0, or
      // from cType's own key when none is known.
      return cType.isUnknown() ? docType(0).contentType() : cType;
   }

   // called from the constructor via createDocTriads()
   protected IDoc createDoc(IDocFactory factory, Role role, IResource resource) {
      return factory.createDoc(this, role, resource, cType);
   }

   /**
    * Creates a doc for every role of the three-way set, even in a two-way session, so every triad
    * has an entry for each role. resources is indexed by role.toInt() and must be at least that
    * long.
    */
   protected void createDocTriad(IDocFactory factory, IResource[] resources) {
      Map<Role, IDoc> docs = new EnumMap<Role, IDoc>(Role.class);
      for (Role role : Relation.roles(true)) {
         IResource resource = resources[role.toInt()];

         IDoc doc = createDoc(factory, role, resource);
         docs.put(role, doc);

         // A role without a resource still gets its doc, but its UriInfo is left unchanged.
         if (resource == null) {
            continue;
         }
         String uri = resource.getUri();
         String displayUri = resource.getDisplayUri();
         // When the resource shows a different URI, the role's UriInfo is rebuilt with a
         // DISPLAY_URI property, and a pending error is carried over. The role must already have a
         // UriInfo; the properties are copied into a new HashMap before the put.
         if (!uri.equals(displayUri)) { // keep the display uri of the resource
            UriInfo uriInfo = uriInfos.get(role);
            Map<UriInfoKey, Object> props = uriInfo.properties();
            props = new HashMap<UriInfoKey, Object>(props);
            props.put(UriInfoKey.DISPLAY_URI, displayUri);
            UriInfo withDisplayUri = new UriInfo(uri, uriInfo.fileType(), props);
            if (uriInfo.hasError()) {
               withDisplayUri = withDisplayUri.cloneUpdateError(uriInfo.error());
            }
            uriInfos.put(role, withDisplayUri);
         }
      }
      docTriads.add(docs);
   }

   protected void createDocTriads(IDocFactory[] factories,
                                  IResource[] resources,
                                  Map<Role, UriInfo> uriInfos) {
      // No resources means an array of nulls sized Role.count(), so indexing by role.toInt() in
      // createDocTriad stays within bounds.
      if (resources.length == 0) {
         resources = new IResource[Role.count()];
      }

      // Without factories, they are chosen from the URIs and resources, honouring the
      // follow-symlinks preference; one triad is made per factory, in array order.
      if (factories.length == 0) {
         boolean followLinks = preferences().getBoolean(PrefKey.C_FOLLOW_SYMLINKS.toString());
         factories = DocFactory.getFactories(
               uriInfos, resources, followLinks, FileType.FILE);
      }
      for (IDocFactory factory : factories) {
         createDocTriad(factory, resources);
      }
   }

   @Override
   public final IDeltaModel diffModel(int modelIx) {
      if (modelIx < 0 && modelIx >= triadCount()) {
         throw new IndexOutOfBoundsException("modelIx");
      }

      // create diff models on demand
      if (modelIx >= models.size()) {
         DocType docType = docType(modelIx);
         IDocFactory factory = DocFactory.getFactory(docType.factoryId());
         IDeltaModel model = factory.createDiffModel(this);
         if (model != null)
            models.add(model);
      }
      return (modelIx >= models.size()) ? null : models.get(modelIx);
   }

   @Override
   public List<IDeltaModel> diffModels() {
      // Read-only view of the live list, so models added later appear in it.
      return (Collections.unmodifiableList(models));
   }

   @Override
   public Image dimImage(Image image) {
      // Each source image gets one dimmed copy, cached here; the copies belong to this doc and are
      // disposed in reduceToHistoryEntry, so callers must not dispose them.
      Image imgDimmed = img2dimImg.get(image);
      if (imgDimmed == null) {
         ImageData imgData = image.getImageData();

         // Usable alpha means one alpha byte per pixel, e.g. 256 bytes for a 16x16 icon. Off
         // Windows, an image without such data gets the SWT disabled look instead of scaled alpha.
         if (!OS.WIN && (imgData.alphaData == null ||
             imgData.width * imgData.height != imgData.alphaData.length)) {

            // icons without usable alpha data get the disabled look
            imgDimmed = new Image(image.getDevice(), image, SWT.IMAGE_DISABLE);

         } else {
            imgDimmed = new Image(image.getDevice(),
                                  ImageDataUtil.setAlpha(imgData, 0.35));
         }
         img2dimImg.put(image, imgDimmed);
      }
      return imgDimmed;
   }

   @Override
   public Map<Role, IDoc> dirtyDocs(int triadIx) {
      // A LinkedHashMap keeps the triad's role order. When there are no triads, triad() returns an
      // empty map and the result is empty.
      Map<Role, IDoc> docs = triad(triadIx);
      Map<Role, IDoc> dirtyDocs = new LinkedHashMap<Role, IDoc>();
      for (Map.Entry<Role, IDoc> entry : docs.entrySet()) {
         IDoc doc = entry.getValue();
         if (doc instanceof IPersistable && ((IPersistable)doc).isModified()) {
            dirtyDocs.put(entry.getKey(), entry.getValue());
         }
      }
      return dirtyDocs;
   }

   @Override
   public String displayCreationTime() {
      return TimeFormatter.formatShort(timeCreated);
   }

   @Override
   public String displayName() {
      if (!getName().isEmpty()) {
         return getName();
      }

      // Without a name or any URI there is nothing to show, so the result is "".
      if (UriInfoUtil.isEmpty(uriInfos)) {
         return "";
      }

      // File names of the display URIs of each current role, joined with the separator, e.g.
      // "a.txt <--> b.txt".
      Iterator<Role> it = roles().iterator();
      StringBuilder sbNames = new StringBuilder();
      while (it.hasNext()) {
         Role role = it.next();
         sbNames.append(FileUtil.getFileName(uriInfos.get(role).displayUri()));
         if (it.hasNext()) {
            sbNames.append(NAME_SEPARATOR);
         }
      }
      // Always true, so the path part after the names is never appended.
      boolean namesOnly = true;
      return (namesOnly) ? sbNames.toString() : sbNames.toString() +
                                                "     :     " + displayPath();
   }

   @Override
   public String displayPath() {
      boolean sameNames = true;
      // roles() is assumed non-empty, since next() is called without a check.
      Iterator<Role> it = roles().iterator();
      String pathStem = FileUtil.getPathStem(uriInfos.get(it.next()).uri());
      for (Role role : roles()) {
         if (!pathStem.equals(FileUtil.getPathStem(uriInfos.get(role).uri()))) {
            sameNames = false;
            break;
         }
      }
      // When all stems are equal, that stem is returned. Otherwise the common substring comes
      // first and each path follows, with a leading match of it replaced by "...".
      if (sameNames) {
         return pathStem;
      }

      // otherwise show the paths with their longest common substring
      // replaced by ellipses
      String s1 = FileUtil.getPathStem(uriInfos.get(Relation.firstRole(threeWay)).uri());
      String s2 = FileUtil.getPathStem(uriInfos.get(Relation.lastRole(threeWay)).uri());
      String lcs = longestSubstring(s1, s2);
      it = roles().iterator();
      String path = FileUtil.getPathStem(uriInfos.get(it.next()).uri());

      // Three spaces that separate the common part from the first path.
      String matchSubsIne = "   ";
      StringBuilder sbPath = new StringBuilder((!lcs.isEmpty()) ? lcs : "");

      it = roles().iterator();
      boolean append = false;
      while (it.hasNext()) {
         Role role = it.next();
         path = FileUtil.getPathStem(uriInfos.get(role).uri());
         if (path.isEmpty()) {
            continue; // we do not write empty paths
         }

         // Without a common substring, the paths are appended one after the other with nothing
         // between them.
         if (lcs.isEmpty()) {
            sbPath.append(path);

         } else {
            if (append) {
               sbPath.append(NAME_SEPARATOR);
            } else {
               sbPath.append(matchSubsIne);
            }
            append = true;
            // Example: stems "/p/q/a" and "/p/q/b" share "/p/q/", so the result is "/p/q/   ...a
            // <--> ...b". The prefix test ignores case because the substring itself was
            // lowercased.
            if (path.regionMatches(true, 0, lcs, 0, lcs.length())) {
               sbPath.append("..." + path.substring(lcs.length(), path.length()));
            } else {
               sbPath.append(path);
            }
         }
      }

      return sbPath.toString();
   }

   @Override
   public void dispose() {
      // Always strips listeners, models, docs and dimmed images, even when the doc stays
      // registered as a history entry.
      reduceToHistoryEntry();

      // After the reduction only the URIs decide isEmpty. Filters and prefs are released only for
      // an empty doc or one that the doc boss no longer holds under this id; a registered history
      // entry keeps both.
      if (isEmpty() || app.docBoss().get(id) == null) {
         if (LOG.isInfoEnabled()) {
            LOG.info(NLS.bind("Disposing: {0}", toString()));
         }

         if (filtersId != null) {
            app.filterBoss().removeSessionFilters(filtersId);
         }
         prefs = null;
         disposed = true;
      }
   }

   @Override
   public IDoc doc(int triadIx, Role role) {
      // Returns null for a role with no doc, and throws for an index past the triads unless there
      // are none.
      return triad(triadIx).get(role);
   }

   @Override
   public DocType docType() {
      return docType(0);
   }

   @Override
   public DocType docType(int triadIx) {
      // History entries have no triads and come here; the type then depends on cType alone.
      if (isEmpty()) { // history entries come this way
         return DocType.fromJson(cType.docTypeKey());
      }

      // The first known type among the triad's docs, in role order, wins; otherwise the type from
      // cType's key.
      Map<Role, IDoc> docs = triad(triadIx);
      for (IDoc doc : docs.values()) {
         if (doc != null && doc.docType() != DocType.UNKNOWN) {
            return doc.docType();
         }
      }
      return DocType.fromJson(cType.docTypeKey());
   }

   public boolean exists() {
      return false;
   }
   
   @Override
   public Map<Role, String> fileExtensions() {
      // An empty map is first seeded with "" for all three roles, so that every role has an entry
      // to fill.
      if (extensions.isEmpty()) {
         Set<Role> roles = Relation.roles(true);
         for (Role role : roles) {
            extensions.put(role, "");
         }
      }
      // Empty entries are filled from the resource of triad 0's doc for that role. Example: a role
      // mapped to "" whose resource reports "txt" becomes "txt"; entries that are already set are
      // kept. The live map is returned.
      for (Map.Entry<Role, String> entry : extensions.entrySet()) {
         if (StringUtil.isEmpty(entry.getValue())) {
            IDoc doc = doc(0, entry.getKey());
            IResource resource = (doc != null) ? doc.resource() : null;
            if (resource != null) {
               String fileExt = resource.getExtension();
               if (!StringUtil.isEmpty(fileExt))
                  entry.setValue(fileExt);
            }
         }
      }
      return extensions;
   }

   @Override
   public FileType fileType() {
      // Derived only from cType, not from the docs.
      return cType.isStructure() ? FileType.FOLDER : FileType.FILE;
   }

   @Override
   public IFilters filters() {
      // A disposed doc answers with a fresh, empty filter set that is not registered with the
      // filter boss.
      if (disposed) {
         return new Filters(Collections.emptyList(), docType());
      }
      
      IFilters filters = app.filterBoss().getSessionFilters(filtersId);

      // Filters that are missing, including a null filtersId, are replaced by new default session
      // filters whose id is adopted, so later calls find the same set.
      if (filters == null) {
         LOG.warn("Session filters missing for filtersId=" + filtersId + "; creating default session filters");
         DocType dt = docType();
         DocType sessionDocType = dt.isStructure() ? DocType.FOLDER : DocType.TEXT;
         filters = app.filterBoss().createSessionFilters(sessionDocType);
         filtersId = filters.id();
      }
      return filters;
   }

   public void fireComparing() {
      // getListeners() returns a snapshot, so a listener may unregister itself during the
      // callback.
      for (Object listener : getListeners()) {
         if (listener instanceof IDeltaDocListener) {
            ((IDeltaDocListener)listener).comparing();
         }
      }
   }

   public void fireDone() {
      for (Object listener : getListeners()) {
         if (listener instanceof IDeltaDocListener) {
            ((IDeltaDocListener)listener).done();
         }
      }
   }

   @Override
   public void beginRemoteTextContentLoad() {
      // Only the first concurrent load fires. Example: two loads begin, and only the first begin
      // notifies; when both end, only the second end notifies.
      if (remoteTextContentLoads.incrementAndGet() == 1) {
         fireRemoteTextContentLoadingChanged();
      }
   }

   @Override
   public void endRemoteTextContentLoad() {
      if (remoteTextContentLoads.decrementAndGet() == 0) {
         fireRemoteTextContentLoadingChanged();
      }
   }

   @Override
   public boolean hasRemoteTextContentLoading() {
      // True while at least one begun load has not yet ended.
      if (remoteTextContentLoads.get() > 0) {
         return true;
      }
      return false;         
   }

   private void fireRemoteTextContentLoadingChanged() {
      Display display = UiUtil.display();
      Runnable r = () -> {
         for (Object listener : getListeners()) {
            if (listener instanceof IDeltaDocListener) {
               ((IDeltaDocListener)listener).remoteTextContentLoadingChanged();
            }
         }
      };
      // Runs inline when already on the display thread; otherwise it is posted asynchronously, so
      // listeners always run on the UI thread.
      if (Thread.currentThread() == display.getThread()) {
         r.run();

      } else {
         UiExecutor.instance().asyncExec(display, r);
      }         
   }

   /**
    * The doc boss must be a DocBoss, since its history event is fired. The event is always posted
    * asynchronously and dropped if the display is disposed by then.
    */
   private void fireNameChanged() {
      final DocBoss docBoss = (DocBoss)app.docBoss();
      final Display display = UiUtil.display();
      UiExecutor.instance().asyncExec(display, () -> {
         if (!display.isDisposed()) {
            docBoss.fireHistoryChanged(IDocBoss.ChangeEvent.Type.NAME, this);
         }
      });
   }

   /**
    * Inform listeners of threeWay changes.
    * @param newValue New 3-way status
    */
   protected void fireThreeWayChanged(boolean oldValue, boolean newValue) {
      // Listeners receive the current field value and not newValue, so this must be called after
      // the field has been assigned.
      if (oldValue == newValue) {
         return;
      }

      for (Object listener : getListeners()) {
         if (listener instanceof IDeltaDocListener) {
            ((IDeltaDocListener)listener).threeWayChanged(threeWay);
         }
      }
   }

   @Override
   public void fromJson(JsonReader jr) throws IOException {
      // state is read by the JsonReader constructor
   }

   public <T> T getAdapter(Class<T> adapter) {
      return null;
   }

   @Override
   public UUID getFiltersId() {
      return filtersId;
   }

   @Override
   public boolean getHasOpenView() {
      return hasOpenView;
   }

   @Override
   public HistoryEntry getHistoryEntry() {
      return historyEntry;
   }

   @Override
   public UUID getId() {
      return this.id;
   }

   @Override
   public ImageDescriptor getImageDescriptor() {
      // Folder comparisons get the folder-compare image and every other type the open image.
      DocType docType = docType(0);
      String imgDesc = (docType == DocType.FOLDER) ?
            ImageConst.COMPARE_SELECTED_FOLDERS() : ImageConst.OPEN_SELECTED();

      return ImageCache.getImageDescriptor(imgDesc);
   }

   @Override
   public String getName() {
      return name;
   }

   public IPersistableElement getPersistable() {
      return null;
   }

   @Override
   public Sync2WayOp getSync2WayOp() {
      return sync2WayOp;
   }

   /**
    * A session doc uses the plain three-way key; a doc without URIs uses the key plus '.' plus the
    * JSON name of FOLDER or TEXT, so folders and texts each keep their own global setting.
    */
   private String getThreeWayKey(boolean session) {
      String key = PrefKey.C_THREE_WAY.toString();
      key = session ? key : (key + '.' +
            (docType(0).isStructure() ? DocType.FOLDER.toJson() : DocType.TEXT.toJson()));
      return key;
   }

   @Override
   public long getTimeCreated() {
      return timeCreated;
   }

   @Override
   public long getTimeLastOpened() {
      return timeOpened;
   }

   protected String getTitle(IDoc comparable) {
      return comparable.getName();
   }

   @Override
   public String getToolTipText() {
      // An empty string stands for a doc without triads.
      if (docTriads.isEmpty()) {
         return "";
      }

      StringBuilder sb = new StringBuilder();
      // Lists the first role, then REF in three-way mode, then the last role, one per line. A role
      // with an empty URI shows its doc's name; createDocTriad makes docs for all roles, so these
      // lookups find a doc.
      IDoc doc = doc(0, Relation.firstRole(threeWay));
      String path = doc.uriInfo().uri();
      if (path.isEmpty()) {
         path = doc.getName();
      }
      sb.append(path + '\n');
      if (threeWay) {
         doc = doc(0, Role.REF);
         path = doc.uriInfo().uri();
         if (path.isEmpty()) {
            path = doc.getName();
         }
         sb.append(path + '\n');
      }
      doc = doc(0, Relation.lastRole(threeWay));
      path = doc.uriInfo().uri();
      if (path.isEmpty()) {
         path = doc.getName();
      }
      sb.append(path);

      return sb.toString();
   }

   @Override
   public String getUniqueName() {
      // Joins the name and the short creation time with a space, so docs that share a name still
      // differ unless they were created at the same displayed time.
      return getName() + " " + TimeFormatter.formatShort(getTimeCreated());
   }

   /**
    * Not hashCode itself, so equality stays identity-based. Combines the file type, the name and
    * every present role's UriInfo with the usual 31 multiplier; roles without a UriInfo add
    * nothing.
    */
   public int hashCodeX() {
      final int prime = 31;
      int result = 17;
      result = prime * result + fileType().hashCode();
      result = prime * result + name.hashCode();
      for (Role role : Role.values()) {
         UriInfo uriInfo = uriInfo(role);
         if (uriInfo != null) {
            result = prime * result + uriInfo.hashCode();
         }
      }
      return result;
   }

   @Override
   public boolean hasSnapshot() {
      // True as soon as any role carries a snapshot path, whether or not its trees were read.
      for (UriInfo uriInfo : uriInfos.values()) {
         if (!uriInfo.snapshotPath().isEmpty()) {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean isEmpty() {
      // Any URI makes the doc non-empty; only without URIs do the docs' own contents decide.
      if (!UriInfoUtil.isEmpty(uriInfos)) {
         return false;
      }

      for (Map<Role, IDoc> docs : docTriads) {
         for (IDoc doc : docs.values()) {
            if (!doc.isEmpty()) {
               return false;
            }
         }
      }

      return true;
   }

   @Override
   public boolean isFavorite() {
      return favorite;
   }

   @Override
   public boolean isModified() {
      // True if any persistable doc in any triad has changes; docs that are not IPersistable never
      // count.
      for (Map<Role, IDoc> docs : docTriads) {
         for (IDoc doc : docs.values()) {
            if (doc instanceof IPersistable && ((IPersistable)doc).isModified()) {
               return true;
            }
         }
      }
      return false;
   }

   @Override
   public boolean isThreeWay() {
      return threeWay;
   }

   @Override
   public boolean isWorking() {
      return working;
   }

   @Override
   public String jobName() {
      return jobName;
   }

   @Override
   public UriInfo mergedUriInfo() {
      return this.mergedUI;
   }

   @Override
   public IPreferenceStore preferences() {
      // A missing store falls back to the global prefs, logged at debug level after dispose and as
      // a warning otherwise.
      if (prefs == null) {
         if (disposed) {
            LOG.debug("Preferences of a disposed comparison requested");

         } else {
            LOG.warn("'prefs' must be a valid object.");
         }
         return PrefUtil.getGlobalPrefs();
      }
      return prefs;
   }

   /**
    * Reads the session preferences, content types and filters.
    */
   private void readPrefs(JsonReader jr) throws IOException {
      // Each key is one of three kinds: content types, which the content-type boss restores
      // globally; filters, which are registered as new session filters whose id is adopted; or a
      // PrefKey, whose value is stored as a string in the session prefs. Anything else is logged
      // and skipped. prefs must already be set.
      jr.beginObject();

      while (jr.hasNext()) {
         String key = jr.nextName();

         if (key.equals("contentTypes")) {
            ((IJsonState)app.contentTypeBoss()).fromJson(jr);
            
         } else if (key.equals("filters")) {
            IFilters filters = new Filters(jr, docType()); 
            this.filtersId = filters.id();
            assert (this.filtersId != null);
            app.filterBoss().addSessionFilters(filters);
            
         } else {
            PrefKey prefKey = PrefKey.fromString(key);
            if (prefKey != null) {
               String value = PrefUtil.readPrefValueFromJson(jr, prefKey);
               prefs.putValue(key, value);

            } else {
               if (LOG.isWarnEnabled()) {
                  LOG.warn("Unknown PrefKey: " + key);
               }
               jr.skipValue();
            }
         }
      }

      jr.endObject();
   }

   private void readSnapshot(JsonReader jr, Set<Role> roles, String path) throws IOException {
      // Reads "roles" and "nd" from a snapshot object; "roles" must come first, because the "nd"
      // branch needs the role set.
      Map<Role, StructFileInfo> trees = new EnumMap<Role, StructFileInfo>(Role.class);
      
      jr.beginObject();
      while (jr.hasNext()) {
         String key = jr.nextName();
         if (key.equals("roles")) {
            roles = Relation.readRoles(jr);
            // A one-role snapshot in a 2-way comparison shares its URI, live, with the other role.
            if (roles.size() == 1 && roles().size() == 2) {
               Role ssRole = roles.iterator().next(); // there is only one
               Role other = Relation.others(ssRole, false).iterator().next();
               uriInfos.put(other, UriInfoUtil.clearSnapshotProperties(uriInfos.get(ssRole)));

            } else {
               // Roles outside the snapshot get an empty FOLDER UriInfo. Example: a three-way doc
               // with snapshot roles REF and ONE has TWO replaced.
               for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
                  if (!roles.contains(entry.getKey())) {
                     entry.setValue(new UriInfo("", FileType.FOLDER));
                  }
               }
            }
         } else if (key.equals("nd")) {
            // One role uses the single-role tree reader; several roles use the multi-role reader
            // and take each role's root from its map.
            if (roles.size() == 1) {
               StructFileInfo root = readNode(jr, null);
               trees.put(roles.iterator().next(), root);

            } else {
               Map<Role, StructFileInfo> root = readNode(jr, null, roles);
               for (Role role : roles) {
                  trees.put(role, root.get(role));
               }
            }
         }
      }
      jr.endObject();
      
      // Every snapshot role gets the snapshot path and the whole trees map, so each UriInfo can
      // reach the tree of any role.
      if (roles != null) {
         for (Role role : roles) {
            UriInfo uriInfo = uriInfos.get(role);
            uriInfo = uriInfo.cloneUpdateSnapshotPath(path);
            uriInfo = uriInfo.cloneUpdateSnapshotTrees(trees);
            uriInfos.put(role, uriInfo);
         }
      }
   }

   /**
    * Reads the snapshot file of the first role that has a snapshot path but not its tree.
    */
   private void readMissingSnapshot() {
      for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
         Role role = entry.getKey();
         UriInfo ui = entry.getValue();
         // The test asks whether the role's own tree is missing; a single read fills the trees of
         // all snapshot roles, which is why the loop stops after the first read.
         if (!ui.snapshotPath().isEmpty() && (!ui.snapshotTrees().containsKey(role))) {
            readSnapshot(ui.snapshotPath());
            break; // only one node reconstructs the tree
         }
      }
   }

   private void readSnapshot(String path) {
      JsonReader jr = null;
      // The audit phase is closed by try-with-resources, while the reader is closed separately in
      // finally because it is opened inside the block.
      try ( RestoreAudit.PhaseScope phase = RestoreAudit.beginPhase("snapshot.read path=" + path)) {
         jr = StateBoss.getJsonReader(new File(path));
         // A null reader means there is nothing to read, and the trees stay missing.
         if (jr == null) {
            return;
         }

         Set<Role> roles = null;
         jr.beginObject();
         while (jr.hasNext()) {
            String key = jr.nextName();
            if (key.equals("roles")) {
               // The file's top-level role set is handed to the nested snapshot reader, which
               // reads its own "roles" key as well.
               roles = Relation.readRoles(jr);

            } else if (key.equals("snapshot")) {
               readSnapshot(jr, roles, path);

            } else {
               jr.skipValue();
            }
         }
         jr.endObject();
      } catch (IOException ex) {
         // An I/O failure is only logged, so the constructors go on with snapshot paths but no
         // trees.
         LOG.error("Couldn't open snapshot: " + path, ex);

      } finally {
         StreamUtil.closeSilently(jr);
      }
   }

   /**
    * Reads the persisted 3-way state of this doc.
    */
   private boolean readThreeWayFromPrefs(boolean sessionScope) {
      String key = getThreeWayKey(sessionScope);
      IPreferenceStore prefs = this.preferences();

      // The global per-type key gets a default of false. The session key gets none and so reads as
      // false when unset, the preference store's usual default for booleans.
      if (!sessionScope) { // never override this value
         prefs.setDefault(key, false);
      }
      return prefs.getBoolean(key);
   }

   private void reduceToHistoryEntry() {
      if (LOG.isInfoEnabled()) {
         LOG.info("Reducing to history entry(): " + toString());
      }
      // Listeners go first, then the models in reverse creation order, then every doc, then the
      // dimmed images; the URIs, id, prefs and filters are kept for the history entry.
      clearListeners();
      for (ListIterator<IDeltaModel> it = models.listIterator(models.size());
         it.hasPrevious();) {
         it.previous().dispose();
      }
      models.clear();

      for (Map<Role, IDoc> docs : docTriads) {
         for (IDoc doc : docs.values()) {
            doc.dispose();
         }
      }
      docTriads.clear();

      for (Image image : img2dimImg.values()) {
         image.dispose();
      }
      img2dimImg.clear();
   }

   @Override
   public void removeDiffDocListener(IDeltaDocListener listener) {
      removeListenerObject(listener);
   }

   @Override
   public int roleCount() {
      // Two roles normally, three in three-way mode; see roles().
      return threeWay ? 3 : 2;
   }

   @Override
   public Set<Role> roles() {
      return Relation.roles(threeWay);
   }

   @Override
   public void setFavorite(boolean favorite) {
      this.favorite = favorite;
   }

   @Override
   public void setFiltersId(UUID filtersId) {
      // Replacing an existing id with a non-null one removes the old session filters from the
      // boss; setting null only forgets the id and removes nothing.
      if (this.filtersId != null && filtersId != null) {
         app.filterBoss().removeSessionFilters(this.filtersId);
      }
      this.filtersId = filtersId;
   }

   @Override
   public void setHasOpenView(boolean hasOpenView) {
      this.hasOpenView = hasOpenView;
   }

   @Override
   public void setHistoryEntry(HistoryEntry historyEntry) {
      this.historyEntry = historyEntry;
      // The history entry is given this doc's id so that it points back to it.
      setHistoryId(this.id); // care about the backpointer
   }

   private void setHistoryId(UUID id) {
      // The entry must be the internal HistoryEntry implementation, or the cast fails. It always
      // receives this.id, which setId has already updated.
      if (historyEntry != null) {
         ((com.garmedor.internal.script.HistoryEntry)historyEntry).setId(this.id);
      }
   }

   @Override
   public void setId(UUID id) {
      // A null id is rejected, and an unchanged id does nothing.
      if (id == null) {
         throw new NullPointerException("id");
      }

      if (id.equals(this.id)) {
         return;
      }

      // Any other doc registered under the new id is removed from the doc boss, so that the id is
      // held by one doc only.
      IDeltaDoc displaced = app.docBoss().get(id);
      if (displaced != null && displaced != this) {
         app.docBoss().remove(displaced);
      }

      this.id = id;
      setHistoryId(this.id); // care about the backpointer
   }

   @Override
   public void setId(UUID id, IDeltaDoc docToClone) {
      // After this, both docs refer to the same filtersId, history entry and sync operation; this
      // doc's previous filters are removed by setFiltersId.
      setId(id);
      setFiltersId(docToClone.getFiltersId());
      setHistoryEntry(docToClone.getHistoryEntry());
      setSync2WayOp(docToClone.getSync2WayOp());
   }

   @Override
   public void setName(String name) {
      if (name == null) {
         throw new NullPointerException("'name' must be a valid string");
      }
      // Listeners are told only when the name actually changes; the comparison needs the current
      // name to be non-null.
      if (!this.name.equals(name)) {
         this.name = name;
         fireNameChanged();
      }
   }

   private void setPreferences(IPreferenceStore prefs) {
      if (prefs == null) {
         throw new IllegalArgumentException("prefs");
      }
      this.prefs = prefs;
   }

   @Override
   public void setSync2WayOp(Sync2WayOp op) {
      this.sync2WayOp = op;
   }

   @Override
   public void setThreeWay(boolean threeWay) {
      // A doc with content stores the flag under the session key, an empty doc under the global
      // per-type key; listeners are told.
      setThreeWayImpl(threeWay, !isEmpty(), true);
   }
   
   private void setThreeWayImpl(boolean threeWay, boolean sessionScope, boolean fire) {
      // Refused three-way mode is turned into two-way, and role TWO's URI is cleared if it is set.
      if (threeWay && !Capability.THREE_WAY.isExecutable()) {
         LOG.info("Three-way comparison refused: not available in this edition");
         threeWay = false;
         if (uriInfos.containsKey(Role.TWO) && !uriInfos.get(Role.TWO).isEmpty()) {
            updateUriInfo(Role.TWO, UriInfo.Field.URI, null);
         }
      }
      boolean oldValue = this.threeWay;
      if (oldValue != threeWay) {
         this.threeWay = threeWay;
         // Leaving three-way mode clears TWO's URI, which through updateUriInfo also clears TWO's
         // docs in every triad.
         if (!threeWay) {
            updateUriInfo(Role.TWO, UriInfo.Field.URI, null);
         }
         // The flag is stored only on a real change, under the key of the given scope.
         preferences().setValue(getThreeWayKey(sessionScope), threeWay);
         if (fire) {
            fireThreeWayChanged(oldValue, threeWay);
         }
      }
   }

   @Override
   public void setTimeCreated(long time) {
      this.timeCreated = time;
   }

   @Override
   public void setTimeLastOpened(long time) {
      this.timeOpened = time;
   }

   @Override
   public void setWorking(boolean working, String jobName) {
      this.working = working;
      // The job name is passed through StringUtil.makeSafe before it is stored.
      this.jobName = StringUtil.makeSafe(jobName);
   }
   
   @Override
   public boolean shouldBeInHistory() {
      // Requires both the builder's flag and at least one URI; a doc without URIs never enters the
      // history.
      if (beInHistory && !UriInfoUtil.isEmpty(uriInfos)) {
         return true;
      }
      return false;
   }

   @Override
   public void toJson(JsonWriter jw) throws IOException {
      // An empty doc writes no fields at all.
      if (isEmpty()) {
         return;
      }
      // The three-way flag is copied into the session prefs so that writePrefs below stores it
      // with them.
      prefs.setValue(getThreeWayKey(true), threeWay);

      DocType docType = docType();
      assert (docType != DocType.UNKNOWN);
      
      // These keys mirror what the JSON constructor reads; "io" is written only for the roles of
      // the current mode.
      jw.name("dtp").value(docType.toJson());
      jw.name("did").value(id.toString());
      jw.name("nm").value(name);
      jw.name("lo").value(getTimeLastOpened());
      
      if (LOG.isInfoEnabled()) {
         LOG.info("WRITE: timeOpened=" + timeOpened + " " + toString());
      }
      jw.name("dt").value(getTimeCreated());
      jw.name("fav").value(favorite);
      jw.name("op").value(hasOpenView);
      jw.name("s2").value(sync2WayOp.toInt());

      jw.name("io");
      UriInfoUtil.writeUriInfos(jw, uriInfos(), roles());
      
      jw.name("prefs");
      writePrefs(jw);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      if (!UriInfoUtil.isEmpty(uriInfos)) {
         // The header with docId and type is added once before the bracketed UriInfos, e.g. "
         // docId:<id>, type=<type>, [<ui1>, <ui2>]". A doc without URIs prints "".
         if (sb.length() > 0) {
            sb.append(Const.LINE_ENDING);

         } else {
            sb.append(" docId:").append(id).
            append(", type=").append(docType()).append(", ");
         }

         sb.append('[');
         Iterator<Role> it = roles().iterator();
         while (it.hasNext()) {
            Role role = it.next();
            sb.append(uriInfos.get(role));
            if (it.hasNext()) {
               sb.append(", ");
            }
         }
         sb.append(']');
      }

      return sb.toString();
   }

   @Override
   public Map<Role, IDoc> triad(int triadIx) {
      // No triads gives an empty map instead of an index error; otherwise the map is an
      // unmodifiable view of the stored triad.
      if (docTriads.isEmpty()) {
         return Collections.emptyMap();
      }
      return Collections.unmodifiableMap(docTriads.get(triadIx));
   }

   @Override
   public int triadCount() {
      return docTriads.size();
   }

   /**
    * Replaces the given field of the uri info of a role. Setting the URI
    * clears the docs of that role.
    */
   @Override
   public void updateUriInfo(Role role, UriInfo.Field field, Object value) {
      if (role == null) {
         throw new NullPointerException("role");
      }
      if (field == null) {
         throw new NullPointerException("field");
      }

      // Each case replaces the role's UriInfo with an updated clone; every case but ALL needs the
      // role to have an entry already.
      switch (field) {
         case ALL:
            uriInfos.put(role, (UriInfo)value);
            break;

         case ENCODING:
            uriInfos.put(role, uriInfos.get(role).cloneUpdateEncoding((TextEncoding)value));
            break;

         case ERROR:
            uriInfos.put(role, uriInfos.get(role).cloneUpdateError((Throwable)value));
            break;

         case LINE_ENDING:
            uriInfos.put(role, uriInfos.get(role).cloneUpdateLineEnding((String)value));
            break;

         case LOCALE:
            uriInfos.put(role, uriInfos.get(role).cloneUpdateLocale((Locale)value));
            break;

         case URI:
            uriInfos.put(role, uriInfos.get(role).cloneUpdateUri((String)value, false));

            // the docs of this role no longer match the uri
            for (Map<Role, IDoc> docs : docTriads) {
               for (Map.Entry<Role, IDoc> r2Doc : docs.entrySet()) {
                  if (r2Doc.getKey() == role) {
                     r2Doc.getValue().clear();
                  }
               }
            }
            break;

         default:
            assert (false);
      }
   }

   @Override
   public UriInfo uriInfo(Role role) {
      if (role == null) {
         throw new NullPointerException("role");
      }
      return uriInfos.get(role);
   }

   @Override
   public Map<Role, UriInfo> uriInfos() {
      // The stored map itself is returned after being made safe with triad 0's file type, so
      // callers see and can change the live entries.
      UriInfoUtil.makeUriInfosSafe(uriInfos, docType(0).fileType());
      return uriInfos;
   }

   private void writePrefs(JsonWriter jw) throws IOException {
      jw.beginObject();
      // Every session key is written, followed by the filters under "filters", which is where
      // readPrefs expects them.
      for (PrefKey prefKey : PrefKey.sessionKeys()) {
         prefKey.toJsonWriter(jw, prefs.getString(prefKey.toString()));
      }
      
      IFilters filters = app.filterBoss().getSessionFilters(filtersId);
      if (filters != null) {
         jw.name("filters");
         ((IJsonState)filters).toJson(jw);
      }
      jw.endObject();
   }

   /**
    * Collects the settings for a DeltaDoc; defaults are empty arrays, UNKNOWN content type, an
    * empty name and both times taken when the builder is created.
    */
   public static class Builder {

      /**
       * Shared empty arrays stand for no factories and no resources; the setters ignore null so
       * these are never replaced by null.
       */
      private static IDocFactory[] EMPTY_FACTORIES = {};
      private static IResource[] EMPTY_RESOURCES = {};
      private boolean beInHistory = true;
      private ContentType cType = ContentType.UNKNOWN;
      private UUID docId = null;
      private Map<Role, String> extensions = new EnumMap<Role, String>(Role.class);
      private IDocFactory[] factories = EMPTY_FACTORIES;
      private UUID filtersId = null;
      private boolean force3Way = false;
      private HistoryEntry historyEntry;
      private UriInfo mergedUI;
      private String name = "";
      private IPreferenceStore prefs = null;
      private IResource[] resources = EMPTY_RESOURCES;
      private Sync2WayOp sync2WayOp = Sync2WayOp.NONE;
      private long timeCreated = System.currentTimeMillis();
      private long timeOpened = System.currentTimeMillis();
      private Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
      
      public Builder() {}

      public Builder beInHistory(boolean beInHistory) {
         this.beInHistory = beInHistory;
         return this;
      }

      /**
       * With factories, the last one builds the doc and may return its own subclass; without any,
       * a plain DeltaDoc is built.
       */
      public IDeltaDoc build() {
         if (factories.length > 0) {
            return factories[factories.length - 1].createDiffDoc(this);            

         } else {
            return new DeltaDoc(this);
         }
      }

      public Builder contentType(ContentType cType) {
         this.cType = cType;
         return this;
      }
      
      public IDocFactory[] docFactories() {
         return factories;
      }
      
      public Builder docFactories(IDocFactory[] factories) {
         if (factories != null) {
            this.factories = factories;
         }
         return this;
      }

      public Map<Role, String> fileExtensions() {
         return extensions;
      }
      
      /**
       * The map is stored by reference, and the DeltaDoc constructor copies it.
       */
      public Builder fileExtensions(Map<Role, String> extensions) {
         this.extensions = extensions;
         return this;
      }

      public UUID filtersId() {
         return filtersId;
      }
      
      public Builder filtersId(UUID filtersId) {
         this.filtersId = filtersId;
         return this;
      }

      public Builder force3Way(boolean force3Way) {
         this.force3Way = force3Way;
         return this;
      }

      public Builder historyEntry(HistoryEntry entry) {
         historyEntry = entry;
         return this;
      }

      public Builder id(UUID docId) {
         this.docId = docId;
         return this;
      }

      public Builder mergedUI(UriInfo mergedUI) {
         this.mergedUI = mergedUI;
         return this;
      }
      
      public String name() {
         return name;
      }
      
      public Builder name(String name) {
         this.name = name;
         return this;
      }
      
      public Builder prefs(IPreferenceStore prefs) {
         this.prefs = prefs;
         return this;
      }
      
      public IResource[] resources() {
         return resources;
      }
      
      public Builder resources(IResource[] resources) {
         if (resources != null) {
            this.resources = resources;
         }
         return this;
      }
      
      public Builder sync2WayOp(Sync2WayOp op) {
         this.sync2WayOp = op;
         return this;
      }

      public Builder timeCreated(long time) {
         this.timeCreated = time;
         return this;
      }

      public Builder timeOpened(long time) {
         this.timeOpened = time;
         return this;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         if (factories.length > 0) {
            sb.append(" [");
            for (IDocFactory factory : factories) {
               sb.append(factory.id() + " ");
            }
            sb.append(']');
         }

         sb.append(" cType:" + cType);

         if (filtersId != null) {
            sb.append(" filtersId:" + filtersId);
         }
         
         if (force3Way) {
            sb.append(" force3Way:" + force3Way);
         }

         if (mergedUI != null && !mergedUI.isEmpty()) {
            sb.append(" mergedUI:" + mergedUI.uri());
         }

         if (docId != null) {
            sb.append(" docId:" + docId);
         }

         sb.append(" timeCreated:" + timeCreated);

         if (!UriInfoUtil.isEmpty(uriInfos)) {
            sb.append(Const.LINE_ENDING + "[");

            // Lists the three-way roles only when force3Way is set, otherwise the two-way roles.
            Iterator<Role> it = Relation.roles(force3Way).iterator();
            while (it.hasNext()) {
               Role role = it.next();
               sb.append(uriInfos.get(role));
               if (it.hasNext()) {
                  sb.append(", ");
               }
            }

            sb.append(']');

         } else {
            sb.append(" empty doc");
         }
         
         return sb.toString();
      }
      
      public Map<Role, UriInfo> uriInfos() {
         return uriInfos;
      }
      
      /**
       * The map is stored by reference; the DeltaDoc constructor applies makeUriInfosSafe to it
       * before copying its entries.
       */
      public Builder uriInfos(Map<Role, UriInfo> uriInfos) {
         this.uriInfos = uriInfos;
         return this;
      }
   }
}
