/*
 * Holds one comparison session: a role-keyed set of URI infos, and one map of role to document for
 * each document factory (a triad). It also holds lazily created diff models, session preferences
 * and a filter set registered with the application's filter boss. A session is built either from a
 * Builder for a live comparison, or from a JsonReader when it is restored from history; the reader
 * path loads URI infos, preferences, filters and snapshot trees but builds no triads. toJson
 * writes back the keys the reader constructor reads. dispose first strips the session down to its
 * history state, then releases its filters and preferences only when the doc boss no longer tracks
 * it.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffDocListener;
import com.garmedor.interfaces.IDiffModel;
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
import com.norvabex.util.ArrayUtil;
import com.norvabex.util.Const;
import com.norvabex.util.OS;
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

import org.eclipse.core.commands.common.EventManager;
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
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener storage comes from EventManager. uriInfos, name, times and prefs survive
 * reduceToHistoryEntry; docTriads, models and the dimmed-image cache do not, so a disposed session
 * can still be written to history.
 */
public class DiffDoc extends EventManager implements IDiffDoc, IEditorInput, IJsonState {
    /**
     * Shared application singleton, used here for the doc boss, the filter boss and the content
     * type boss.
     */
    private final static IApp app = App.instance();

    private static final Logger LOG = LoggerFactory.getLogger(DiffDoc.class);
    private static final String NAME_SEPARATOR = " <--> ";
    /**
     * dimImage uses this as the transparency of unchanged items, so the dimmed image gets alpha 1
     * - 0.65 = 0.35.
     */
    public static final double SAME_TRANSPARENCY = 0.65;

    /**
     * Shortens long names with StringUtil.ellipsize, passing 30 (the rounded float) and 60, so
     * titles stay short in editor tabs and dialogs.
     */
    private static String constrainTitle(String title) {
        return StringUtil.ellipsize(title, Math.round(30.0F), 60);
    }

    /**
     * @return the session name if one is set, otherwise a title built from the names of the docs.
     */
    public static String constructFullTitle(IDiffDoc diffDoc, boolean requestBrackets) {
        if (!diffDoc.getName().isEmpty()) {
            return constrainTitle(diffDoc.getName());
        }

        // In two-way mode the title pairs the REF doc with the ONE doc of triad 0; a role with no
        // doc contributes an empty name.
        IDoc firstDoc = diffDoc.doc(0, Role.REF);
        IDoc prevDoc = diffDoc.doc(0, Role.ONE);
        if (!diffDoc.isThreeWay()) {
            String pattern = (requestBrackets) ? UIMsg.CompositeEditor_title2wayQuotes : UIMsg.CompositeEditor_title2way;
            // requestBrackets picks the quoted pattern variant; the arguments go in REF, ONE
            // order.
            return NLS.bind(pattern, new String[] { constrainTitle((firstDoc != null) ? firstDoc.getName() : ""), constrainTitle((prevDoc != null) ? prevDoc.getName() : "") });
        }

        // Three-way titles bind the names in ONE, REF, TWO order, so the REF name lands in the
        // middle placeholder.
        String pattern = (requestBrackets) ? UIMsg.CompositeEditor_title3wayQuotes : UIMsg.CompositeEditor_title3way;
        IDoc secondDoc = diffDoc.doc(0, Role.TWO);
        return NLS.bind(pattern, new String[]
                           { constrainTitle((prevDoc != null) ? prevDoc.getName() : ""),
                             constrainTitle((firstDoc != null) ? firstDoc.getName() : ""),
                             constrainTitle((secondDoc != null) ? secondDoc.getName() : "") });
    }

    /**
     * @param uriInfos {@code UriInfos} mapped by {@code Role}
     * @return {@code String}s mapped by {@code Role},
     *     where the {@code String} is the extension of the role's URI.
     */
    public static Map<Role, String> getFileExtensions(Map<Role, UriInfo> uriInfos) {
        // Produces one entry per role present in the input, so a role absent from uriInfos gets no
        // extension entry. Each UriInfo value must be non-null because its uri() is read directly.
        Map<Role, String> fileExtensions = new EnumMap<Role, String>(Role.class);
        for (Map.Entry<Role, UriInfo> uriInfo : uriInfos.entrySet()) {
            String image = FileUtil.getExtension(uriInfo.getValue().uri());
            fileExtensions.put(uriInfo.getKey(), image);
        }

        return fileExtensions;
    }

    /*
     * Dynamic Programming Longest Common Substring Implementation
     */
    public static String longestSubstring(String text1, String text2) {
        // Builds a table where cell [i][j] holds the length of the common run ending at text1[i]
        // and text2[j], tracking the longest run seen so far. Both inputs are lowercased first, so
        // the match ignores case and the result is lowercase. Example: "abcd" and "XBCz" give
        // "bc". At (1,1) 'b' starts a run of 1, so start becomes 1 and comon is "b". At (2,2) 'c'
        // extends the run to 2 with the same start, so 'c' is appended.
        StringBuilder comon = new StringBuilder();

        if ( text1 == null || text1.isEmpty() || text2 == null || text2.isEmpty()) {
            return "";
        }

        String text1Lower = text1.toLowerCase();
        String text2Lower = text2.toLowerCase();
        // Memory grows with the product of the two lengths, one int per character pair.
        int[][] length = new int[text1Lower.length()][text2Lower.length()];
        int maxSize = 0;

        int start = 0;
        for (int i = 0; i < text1Lower.length(); i++) {
            for (int j = 0; j < text2Lower.length(); j++) {
                if (text1Lower.charAt(i) == text2Lower.charAt(j)) {
                    // A match in the first row or column cannot extend a diagonal, so the run
                    // starts at 1.
                    if ((i == 0) || (j == 0)) {
                        length[i][j] = 1;
                    }
                    else {
                        length[i][j] = 1 + length[i - 1][j - 1];
                    }

                    if (length[i][j] > maxSize) {
                        maxSize = length[i][j];
                        int thisStart = i - length[i][j] + 1;
                        // When the new best run has the same start as the previous best, it is the
                        // same run grown by one character, so appending is enough; otherwise the
                        // whole run is copied out of text1Lower.
                        if (start == thisStart) {
                            comon.append(text1Lower.charAt(i));
                        }
                        else {
                            start = thisStart;
                            comon = new StringBuilder();
                            comon.append(text1Lower.substring(start, i + 1));
                        }
                    }
                }
            }
        }

        return comon.toString();
    }

    /**
     * Reads one JSON object describing a file entry and links it under a parent. When duples is
     * given, the parent is the entry of the same role taken from that map, and the role is
     * reported back through rl[0].
     */
    private static StructFileInfo readFileInfo(JsonReader reader, StructFileInfo parent,
        Map<Role, StructFileInfo> duples, Role[] rl) throws IOException {
        String nm = null;
        int at = 0;
        long lm = 0;
        long sz = 0;
        Long dt = null;
        Object ou = null;
        Object og = null;
        Long lo = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("rl")) {
                // rl is a one-element out-parameter; when the caller passes none, the role value
                // is consumed and dropped so the reader stays in step.
                if (rl != null) {
                    rl[0] = Role.fromInt(reader.nextInt());
                }
                else {
                    reader.skipValue();
                }
            }
            else if (key.equals("nm")) {
                nm = reader.nextString();
            }
            else if (key.equals("at")) {
                at = reader.nextInt();
            }
            else if (key.equals("lm")) {
                lm = reader.nextLong();
            }
            else if (key.equals("sz")) {
                sz = reader.nextLong();
            }
            else if (key.equals("dt")) {
                dt = reader.nextLong();
            }
            else if (key.equals("ou")) {
                // This value may be stored as a number or a string, so it is kept as an Integer or
                // a String, whichever token comes next.
                JsonToken peekToken = reader.peek();
                if (peekToken == JsonToken.NUMBER) {
                    ou = reader.nextInt();
                }
                else if (peekToken == JsonToken.STRING) {
                    ou = reader.nextString();
                }
                else {
                    assert false;
                }
            }
            else if (key.equals("og")) {
                JsonToken peekToken = reader.peek();
                if (peekToken == JsonToken.NUMBER) {
                    og = reader.nextInt();
                }
                else if (peekToken == JsonToken.STRING) {
                    og = reader.nextString();
                }
                else {
                    assert false;
                }
            }
            else if (key.equals("lo")) {
                lo = reader.nextLong();
            }
            else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unknown JSON key: " + key);
                }
                reader.skipValue();
            }
        }
        reader.endObject();

        // An entry without a name cannot be placed in a tree, so reading stops with an
        // IllegalStateException.
        if (StringUtil.isEmpty(nm)) {
            String msg = "StructFileInfo without a name?";
            LOG.error(msg);
            throw new IllegalStateException(msg);
        }

        // With duples present, the entry's parent is chosen per role. This relies on rl being
        // non-null and on the "rl" key having been read, because rl[0] is the lookup key.
        if (duples != null) {
            parent = duples.get(rl[0]);
        }
        FileInfo fileInfo;
        // The extended FileInfoEx is used only when at least one of the optional dt, lo, ou or og
        // fields was present; otherwise a plain FileInfo carries nm, at, sz and lm.
        if ((dt != null) || (lo != null) || (ou != null) || (og != null)) {
            fileInfo = new FileInfoEx(nm, at, sz, lm, lo, dt, ou, og);
        }
        else {
            fileInfo = new FileInfo(nm, at, sz, lm);
        }

        // The child is attached here, so callers need not add it to the parent themselves.
        StructFileInfo structFileInfo = new StructFileInfo(fileInfo, parent);
        if (parent != null) {
            parent.addChild(structFileInfo);
        }
        return structFileInfo;
    }

    /**
     * Reads a multi-role snapshot node. Each "el" entry carries its role and is attached under
     * that role's entry in parent. A following "nd" holds the children of the directory entries
     * just read. At the top level, where parent is null, the first map of entries is returned.
     */
    private static Map<Role, StructFileInfo> readNode(JsonReader reader, Map<Role, StructFileInfo> parent, Set<Role> roles)
        throws IOException {
        Map<Role, StructFileInfo> ret = null;
        Map<Role, StructFileInfo> children = null;
        Map<Role, StructFileInfo> childParent = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // Nested nodes use childParent, which is set only after a directory "el" is read, so a
            // directory's "el" must come before its "nd".
            if (key.equals("nd")) {
                children = readNode(reader, childParent, roles);
            }
            else if (key.equals("el")) {
                if (children == null) {
                    children = new EnumMap<Role, StructFileInfo>(Role.class);
                }

                Role[] rl = new Role[1];
                // All "el" entries of one node fill the same children map, one slot per role.
                StructFileInfo structFileInfo = readFileInfo(reader, null, parent, rl);
                children.put(rl[0], structFileInfo);

                // Top-level entries have no parent, and this map becomes the returned result.
                if (parent == null) {
                    ret = children;
                }

                // The first directory entry makes the current children map the parent map for the
                // next nested node.
                if (childParent != children) {
                    if (structFileInfo.isDirectory()) {
                        childParent = children;
                    }
                }
            }
            else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unknown JSON key: " + key);
                }
                reader.skipValue();
            }
        }
        reader.endObject();
        return ret != null ? ret : children;
    }

    /**
     * Single-role variant of readNode: each "el" is linked under parent, and a directory "el"
     * becomes the parent for the next "nd". Returns the top-level entry when parent is null,
     * otherwise the last entry read.
     */
    private static StructFileInfo readNode(JsonReader reader, StructFileInfo parent) throws IOException {
        StructFileInfo ret = null;
        StructFileInfo childParent = null;
        StructFileInfo structFileInfo = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("nd")) {
                // readFileInfo already attaches nested entries to childParent, so the result is
                // kept only as a fallback return value.
                structFileInfo = readNode(reader, childParent);
            }
            else if (key.equals("el")) {
                structFileInfo = readFileInfo(reader, parent, null, null);
                if (parent == null) {
                    ret = structFileInfo;
                }

                if (structFileInfo.isDirectory()) {
                    childParent = structFileInfo;
                }
            }
            else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unknown JSON key: " + key);
                }
                reader.skipValue();
            }
        }
        reader.endObject();
        return ret != null ? ret : structFileInfo;
    }

    /**
     * Asks which dirty documents to save, then saves the chosen ones. Returns true when the list
     * is empty, when nothing is chosen, or when every chosen doc saved. Returns false on cancel,
     * when a doc reports no save, or when any IOException occurs.
     */
    public static boolean saveDirtyDocs(AdaptableList dirtyDiffDocs) {
        if (dirtyDiffDocs.size() <= 0) {
            return true;
        }

        SelectionDialog dialog = SelectionDialogUtil.createSelectionDialog(UiUtil.getActiveWindowShell(), dirtyDiffDocs,
            new BaseWorkbenchContentProvider(), new LabelProvider(),
            Msg.DiffDoc_savePrompt, Msg.DiffDoc_save, Msg.DiffDoc_dontSave, true);
        // Every dirty doc starts selected, so pressing save without changes saves them all.
        dialog.setInitialSelections(dirtyDiffDocs.getChildren());
        dialog.setTitle(UIMsg.CompareEditorHelper_saveDialogTitle);

        if (dialog.open() == Window.CANCEL) {
            return false;
        }

        Object[] results = dialog.getResult();
        if ((results != null) && (results.length > 0)) {
            NullProgressMonitor monitor = new NullProgressMonitor();
            Map<IDoc, IOException> docExceptions = new HashMap<>();
            boolean saved = true;

            for (int i = 0; i < results.length; ++i) {
                // The dialog returns the elements of dirtyDiffDocs, so that list must hold
                // DocWorkbenchAdapter children.
                DocWorkbenchAdapter docAdapter = (DocWorkbenchAdapter) results[i];
                IPersistable doc = docAdapter.getPersistable();

                try {
                    // A doc that reports it did not save makes the result false; later selections
                    // are still saved.
                    if (!doc.doSave(monitor)) {
                        saved = false;
                    }
                }
                catch (IOException e) {
                    if (doc instanceof IDoc) {
                        docExceptions.put((IDoc) doc, e);
                    }
                }
            }

            // One failed save makes the whole result false, even when other docs saved.
            if (!docExceptions.isEmpty()) {
                app.docBoss().handleDocExceptions(docExceptions);
                return false;
            }
            return saved;
        }

        return true;
    }

    private boolean beInHistory = true;
    private ContentType cType = ContentType.UNKNOWN;
    /**
     * One role-to-doc map per doc factory; the index into this list is the triad number used
     * throughout.
     */
    private final List<Map<Role, IDoc>> docTriads = new CopyOnWriteArrayList<>();
    /**
     * Cached file extensions by role, filled lazily by fileExtensions() from the triad-0
     * resources.
     */
    private final Map<Role, String> extensions = new ConcurrentHashMap<>(Role.count());
    private boolean favorite = false;
    /**
     * Id of this session's filters in the filter boss; null means no session filters are
     * registered.
     */
    private UUID filtersId;
    private boolean hasOpenView;
    private HistoryEntry historyEntry;
    private UUID id = UUID.randomUUID();
    /**
     * Maps an original image to its dimmed copy; the copies are disposed in reduceToHistoryEntry.
     */
    private final Map<Image, Image> img2dimImg = new ConcurrentHashMap<>();
    private String jobName;
    private UriInfo mergedUI;
    /**
     * Diff models appended by diffModel in the order they are first requested.
     */
    private final List<IDiffModel> models = new CopyOnWriteArrayList<>();
    private String name = "";
    private IPreferenceStore prefs;
    private Sync2WayOp sync2WayOp = Sync2WayOp.NONE;
    private boolean threeWay;
    private long timeCreated;
    private long timeOpened;
    /**
     * URI info per role; survives reduceToHistoryEntry and is what toJson persists.
     */
    private final Map<Role, UriInfo> uriInfos = new ConcurrentHashMap<>(Role.count());

    private boolean working;




    /**
     * Builds a live session. The order matters. Preferences are set first, because the three-way
     * lookup and factory lookup read them. The content type is settled before the doc type is
     * derived from it. uriInfos are filled before the triads are created, because triad creation
     * reads and rewrites them. Filters are settled around triad creation, and the merged URI is
     * passed on only after the REF doc exists.
     */
    public DiffDoc(Builder builder) {
        timeOpened = builder.timeOpened;
        timeCreated = builder.timeCreated;
        historyEntry = builder.historyEntry;
        sync2WayOp = builder.sync2WayOp;

        assert extensions.isEmpty();
        extensions.putAll(builder.extensions);

        // An OverlayPrefStore is used as given; any other store is cloned with
        // PrefUtil.cloneSessionPrefs, and without one fresh session preferences are created.
        if (builder.prefs != null) {
            if (builder.prefs instanceof OverlayPrefStore) {
                setPreferences(builder.prefs);
            }
            else {
                IPreferenceStore copyPrefs = PrefUtil.cloneSessionPrefs(builder.prefs);
                setPreferences(copyPrefs);
            }
        }
        else {
            setPreferences(PrefUtil.createSessionPrefs());
        }

        name = builder.name;
        mergedUI = builder.mergedUI;
        // A builder without an id gets a new random UUID.
        id = (builder.docId != null) ? builder.docId : UUID.randomUUID();
        cType = builder.cType;
        // Type detection runs only when no content type was given and at least one URI is present;
        // with no URIs the type stays unknown.
        if (cType.isUnknown() && !(UriInfoUtil.isEmpty(builder.uriInfos))) {
            cType = app.contentTypeBoss().detectType(builder.uriInfos, null);
        }

        DocType docType = DocType.fromJson(cType.docTypeKey());
        // The builder's map is normalized in place before it is copied into this session.
        UriInfoUtil.makeUriInfosSafe(builder.uriInfos, null);

        assert uriInfos.isEmpty();
        uriInfos.putAll(builder.uriInfos);

        // Loads the snapshot tree from a file when some role has a snapshot path but no tree for
        // itself yet. The loop stops after the first such file, since readSnapshot fills the trees
        // of every role named in that snapshot.
        for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
            Role role =entry.getKey();
            UriInfo uriInfo = entry.getValue();
            if (!(uriInfo.snapshotPath().isEmpty())) {
                if (!uriInfo.snapshotTrees().containsKey(role)) {
                    readSnapshot(uriInfo.snapshotPath());
                    break;
                }
            }
        }

        boolean isNonEmptyUriInfos = !UriInfoUtil.isEmpty(uriInfos);
        // A forced three-way mode is written to the preferences without notifying listeners;
        // otherwise the stored preference decides the mode.
        if (builder.force3Way) {
            setThreeWayImpl(true, isNonEmptyUriInfos, false /* doNotify */);
        }
        else {
            threeWay = readThreeWayFromPrefs(isNonEmptyUriInfos);
        }

        IFilterBoss filterBoss = app.filterBoss();

        // Use the given filters, cloning them when the doc type needs its own copy.
        if (builder.filtersId != null) {
            IFilters filters = filterBoss.getSessionFilters(builder.filtersId);
            if (Filters.shouldCloneFilter(filters.docType(), docType)) {
                filters = filterBoss.cloneSessionFilters(filters, docType);
                filtersId = filters.id();
            }
            else {
                // Filters that need no clone are not reused: filtersId becomes null, so default
                // filters are created below.
                filtersId = null;
            }
        }
        // The triads come after uriInfos are filled, because createDocTriad may replace a role's
        // UriInfo to record a display URI.
        createDocTriads((IDocFactory[]) ArrayUtil.copyOf(builder.factories, builder.factories.length),
            (IResource[]) ArrayUtil.copyOf(builder.resources, builder.resources.length), uriInfos);

        // Create default filters if none were set above.
        if (filtersId == null) {
            // Structure types get FOLDER filters, and text, binary and unknown types get TEXT
            // filters. Any other type leaves filtersId null.
            DocType typeCreate = null;
            if (docType.isStructure()) {
                typeCreate = DocType.FOLDER;
            }
            else if (docType.isText() || (docType == DocType.BINARY) || (docType == DocType.UNKNOWN)) {
                typeCreate = DocType.TEXT;
            }

            if (typeCreate != null) {
                IFilters filters = filterBoss.createSessionFilters(typeCreate); // BINARY uses TEXT filters.
                filtersId = filters.id();
            }
        }

        beInHistory = builder.beInHistory;
        // The merged URI is passed to the REF doc of triad 0, so at least one triad must exist for
        // non-structure docs.
        if (!docType.isStructure() && (builder.mergedUI != null)) {
            doc(0, Role.REF).setMergedUriInfo(builder.mergedUI);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Constructed with Builder: " + builder);
        }
    }

    /**
     * Restores a session written by toJson. It reads keys in any order except where one depends on
     * another, derives the three-way mode from the loaded URI infos, and creates no doc triads.
     */
    public DiffDoc(JsonReader reader, String snapshotPath) throws IOException {
        // Preferences must exist before the loop, because readPrefs writes values into them.
        setPreferences(PrefUtil.createSessionPrefs());
        Set<Role> roles = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // This first "ver" branch consumes the value, so every "ver" key is skipped here.
            if (key.equals("ver")) {
                reader.skipValue();
            }
            else if (key.equals("dtp")) {
                DocType docType = DocType.fromString(reader.nextString());
                cType = docType.contentType();
            }
            else if (key.equals("tp")) {
                // The legacy "tp" key is used only while StateBoss.is(Pre.V_20) holds: a FOLDER
                // file type maps to the FOLDER doc type and anything else to TEXT.
                if (StateBoss.is(Pre.V_20)) {
                    FileType fileType = FileType.fromString(reader.nextString());
                    DocType docType = (fileType == FileType.FOLDER) ? DocType.FOLDER : DocType.TEXT;
                    cType = docType.contentType();
                }
                else {
                    reader.skipValue();
                }
            }
            else if (key.equals("nm")) {
                name = reader.nextString();
            }
            else if (key.equals("dt")) {
                timeCreated = reader.nextLong();
            }
            else if (key.equals("lo") || (StateBoss.is(Pre.V_21) && key.equals("lat"))) {
                timeOpened = reader.nextLong();
                if (LOG.isInfoEnabled()) {
                    LOG.info("READ: " + toString() + "     " + TimeFormatter.formatShort(timeOpened));
                }
            }
            else if (key.equals("fav")) {
                favorite = reader.nextBoolean();
            }
            else if (key.equals("op")) {
                hasOpenView = reader.nextBoolean();
            }
            else if (key.equals("s2")) {
                sync2WayOp = Sync2WayOp.fromInt(reader.nextInt());
            }
            else if (key.equals("prefs")) {
                // Filters read here use docType(), which with no triads falls back to cType, so a
                // "dtp" key read earlier gives them the stored type.
                readPrefs(reader);
            }
            else if (StateBoss.is(Pre.V_21) && key.equals("filters")) {
                IFilters filters = new Filters(reader, docType());
                filtersId = filters.id();
                app.filterBoss().addSessionFilters(filters);
            }
            else if (key.equals("io")) {
                assert uriInfos.isEmpty();
                uriInfos.putAll(UriInfoUtil.readUriInfos(reader));
            }
            else if (key.equals("ver")) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("snapshot version: " + reader.nextString());
                }
                else {
                    reader.skipValue();
                }
            }
            else if (key.equals("snapshot")) {
                // roles is still null here; the snapshot object supplies its own "roles", which
                // must precede its "nd" key.
                readSnapshot(reader, roles, snapshotPath);
            }
            else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unknown JSON key: " + key);
                }
                reader.skipValue();
            }
        }
        reader.endObject();
        // The mode follows from which roles have URI infos, not from the preferences.
        threeWay = UriInfoUtil.isThreeWay(uriInfos);

        // A history entry with no stored open time is treated as opened now.
        if (timeOpened == 0) {
            timeOpened = System.currentTimeMillis();
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Constructed from history: " + toString());
        }
    }

    @Override
    public void addDiffDocListener(IDiffDocListener listener) {
        addListenerObject(listener);
    }

    @Override
    public void allowReadOnlyEdit(boolean enable) {
        // Applies to every doc of every triad, not only triad 0.
        for (Map<Role, IDoc> docs : docTriads) {
            for (IDoc doc : docs.values()) {
                doc.allowReadOnlyEdit(enable);
            }
        }
    }

    @Override
    public void clearUriInfoErrors() {
        // Only roles of the current mode are checked, so a TWO entry keeps its error in two-way
        // mode.
        for (Role role : roles()) {
            UriInfo uriInfo = uriInfo(role);
            if (uriInfo.hasError()) {
                updateUriInfo(role, UriInfo.Field.ERROR, null);
            }
        }
    }

    @Override
    public int compareTo(IDiffDoc otherSession) {
        // Orders the most recently opened session first. For example, this opened at 2000 and the
        // other at 1000 gives 1000 > 0, so this returns -1. Ties fall back to creation time, then
        // to URIs, then to the ids.
        long result = timeOpened - otherSession.getTimeLastOpened();
        if (result == 0) {
            result = timeCreated - otherSession.getTimeCreated();
        }
        if (result != 0) {
            return (result > 0) ? -1 : 1;
        }

        // The sessions were created at the same time, so we resort to the order of the URIs.
        for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
            String uri1 = entry.getValue().uri();
            String uri2 = otherSession.uriInfo(entry.getKey()).uri();
            // URIs compare case-sensitively only on Linux. Each role of this session must have a
            // UriInfo in the other session.
            int uriResult = OS.LINUX ? uri1.compareTo(uri2) : uri1.compareToIgnoreCase(uri2);
            if (uriResult != 0) {
                return uriResult;
            }
        }

        return id.compareTo(otherSession.getId()); // ultimately, the UUIDs will differentiate.
    }

    @Override
    public ContentType contentType() {
        return cType.isUnknown() ? docType(0).contentType() : cType;
    }

    /**
     * Subclasses can override this to change doc creation; the stored cType is passed unchanged,
     * even when it is unknown.
     */
    protected IDoc createDoc(IDocFactory docFactory, Role role, IResource resource) {
        return docFactory.createDoc(this, role, resource, cType);
    }

    /**
     * Creates one doc per role from Relation.roles(true) with the same factory and appends the map
     * as a new triad. A resource whose display URI differs from its URI has that display URI
     * stored as a property on a rebuilt UriInfo.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void createDocTriad(IDocFactory docFactory, IResource[] resources) {
        Map<Role, IDoc> docTriad = new EnumMap<>(Role.class);
        for (Role role : Relation.roles(true)) {
            // Resources are indexed by role.toInt(), so the array must cover every role's index;
            // null entries are passed to the factory as they are.
            IResource resource = resources[role.toInt()];
            IDoc newDoc = createDoc(docFactory, role, resource);
            docTriad.put(role, newDoc);

            // Keep the resource's display URI when it differs from its URI.
            if (resource != null) {
                String uri = resource.getUri();
                String details = resource.getDisplayUri();
                if (!uri.equals(details)) {
                    // The role must already have a UriInfo, since its properties and file type are
                    // copied.
                    UriInfo uriInfo = uriInfos.get(role);
                    Map properties = uriInfo.properties();
                    Map updateProperties = new HashMap<>(properties);
                    updateProperties.put(UriInfoKey.DISPLAY_URI, details);
                    uriInfos.put(role, new UriInfo(uri, uriInfo.fileType(), updateProperties));
                }
            }
        }
        docTriads.add(docTriad);
    }

    /**
     * Creates one triad per factory, so triad index equals factory index. With no resources, an
     * all-null array of Role.count() entries is used. With no factories, they are looked up from
     * the URI infos and the follow-symlinks preference, so preferences must be set before this is
     * called.
     */
    protected void createDocTriads(IDocFactory[] factories, IResource[] resources, Map<Role, UriInfo> uriInfos) {
        IResource[] safeResources = resources;
        if (resources.length == 0) {
            safeResources = new IResource[Role.count()];
        }

        IDocFactory[] docFactories = factories;
        if (factories.length == 0) {
            docFactories = DocFactory.getFactories(uriInfos, safeResources, preferences().getBoolean(PrefKey.C_FOLLOW_SYMLINKS.toString()),
                FileType.FILE);
        }

        for (IDocFactory docFactory : docFactories) {
            createDocTriad(docFactory, safeResources);
        }
    }

    @Override
    public final IDiffModel diffModel(int triad) {
        // The range check uses the triad count, not the number of models, so an index past the
        // triads throws even when models exist.
        if ((triad < 0) || (triad >= triadCount())) {
            throw new IndexOutOfBoundsException("modelIx");
        }

        // A new model is appended at index models.size(), not at index triad. For example, with
        // two triads and no models, diffModel(1) appends a model at index 0 and then returns null,
        // since 1 is not below size 1. Requests in triad order keep the indexes aligned.
        if (triad >= models.size()) {
            IDocFactory factory = DocFactory.getFactory(docType(triad).factoryId());
            // The model is created once and added only when the factory supplies one.
            IDiffModel model = factory.createDiffModel(this);
            if (model != null) {
                models.add(model);
            }
        }

        // Returns null when the factory gave no model.
        return (triad < models.size()) ? models.get(triad) : null;
    }

    @Override
    public List<IDiffModel> diffModels() {
        return Collections.unmodifiableList(models);
    }

    /**
     * Returns a cached dimmed copy of an image, creating it on first use. The cache owns the
     * copies, and reduceToHistoryEntry disposes them.
     */
    @Override
    public Image dimImage(Image img) {
        Image ret = img2dimImg.get(img);
        if (ret == null) {
            // On macOS the dimmed copy is cached as well; on Retina the original image is returned
            // and not cached.
            if (OS.OSX) {
                // On Retina the caller's own image is returned and kept out of the cache, because
                // the cache disposes its values and would otherwise dispose an image it does not
                // own.
                ret = UiUtil.isRetina() ? img : img.createDimCopy(160);
                if (ret != img) {
                    img2dimImg.put(img, ret);
                }
                return ret;
            }

            // The alpha path runs on Windows, or when the alpha data has exactly one byte per
            // pixel (width times height). Otherwise SWT's disabled rendering is used instead.
            ImageData imgDimed = img.getImageData();
            // Use the alpha channel on Windows or when the alpha data covers the whole image; otherwise use a disabled copy.
            if (OS.WIN || ((imgDimed.alphaData != null) && (imgDimed.width * imgDimed.height == imgDimed.alphaData.length))) {
                imgDimed = ImageDataUtil.setAlpha(imgDimed, 1 - SAME_TRANSPARENCY);
                ret = new Image(img.getDevice(), imgDimed);
            }
            else {
                ret = new Image(img.getDevice(), img, SWT.IMAGE_DISABLE);
            }

            img2dimImg.put(img, ret);
        }

        return ret;
    }

    /**
     * @return The {@code IDocs} of type {@code IPersistable} that have been
     *     modified (in memory) but aren't written to disk/save-storage.
     */
    @Override
    public Map<Role, IDoc> dirtyDocs(int triad) {
        // Keeps the triad's role order, and only IPersistable docs can appear in the result.
        Map<Role, IDoc> docs = triad(triad);
        Map<Role, IDoc> ret = new LinkedHashMap<>();

        for (Map.Entry<Role, IDoc> doc : docs.entrySet()) {
            IDoc docx = doc.getValue();
            if ((docx instanceof IPersistable) && ((IPersistable) docx).isModified()) {
                ret.put(doc.getKey(), doc.getValue());
            }
        }

        return ret;
    }

    @Override
    public String displayCreationTime() {
        return TimeFormatter.formatShort(timeCreated);
    }

    @Override
    public String displayName() {
        // A session name wins. Otherwise the file names of the current roles' display URIs are
        // joined in role order with " <--> ". Each role must have a UriInfo.
        if (!getName().isEmpty()) {
            return getName();
        }

        if (UriInfoUtil.isEmpty(uriInfos)) {
            return "";
        }

        Iterator<Role> it = roles().iterator();
        boolean hasFilename = true;
        StringBuilder name = new StringBuilder();
        while (it.hasNext()) {
            Role role = it.next();
            String displayUri = uriInfos.get(role).displayUri();
            name.append(FileUtil.getFileName(displayUri));
            if (it.hasNext()) {
                name.append(NAME_SEPARATOR);
            }
        }

        if (hasFilename) {
            return name.toString();
        }
        else {
            return (name.toString() + "     :     " + displayPath());
        }
    }

    @Override
    public String displayPath() {
        // Returns the shared folder when every role's path stem is equal. Otherwise it returns the
        // common text of the first and last stems, followed by each stem with that text replaced
        // by "...". For example, stems "/home/u/proj1" and "/home/u/proj2" give "/home/u/proj
        // ...1 <--> ...2".
        Iterator<Role> it = roles().iterator();
        String pathRoot = FileUtil.getPathStem(uriInfos.get(it.next()).uri());
        boolean eqPaths = true;
        for (Role role : roles()) {
            String path = FileUtil.getPathStem(uriInfos.get(role).uri());
            if (!pathRoot.equals(path)) {
                eqPaths = false;
                break;
            }
        }

        if (eqPaths) {
            return pathRoot;
        }

        // longestSubstring returns lowercase text, so the comparison below uses regionMatches with
        // ignoreCase to still find it at the start of each stem.
        String common = longestSubstring(
            FileUtil.getPathStem(uriInfos.get(Relation.firstRole(threeWay)).uri()),
            FileUtil.getPathStem(uriInfos.get(Relation.lastRole(threeWay)).uri()));
        it = roles().iterator();
        String commonPath = FileUtil.getPathStem(uriInfos.get(it.next()).uri());
        String uriRoot = (!common.isEmpty()) ? common : "";
        StringBuilder name = new StringBuilder(uriRoot);
        boolean split = false;
        for (Role role : roles()) {
            String uri = uriInfos.get(role).uri();
            String path = FileUtil.getPathStem(uri);
            if (!path.isEmpty()) {
                // With no common text, the stems are appended back to back with no separator.
                if (common.isEmpty()) {
                    name.append(path);
                }
                else {
                    if (split) {
                        name.append(NAME_SEPARATOR);
                    }
                    else {
                        name.append("   ");
                    }
                    split = true;
                    // Each path is shown as "..." plus its part after the common text when it
                    // starts with that text, else whole.
                    name.append(path.regionMatches(true, 0, common, 0, common.length())
                        ? "..." + path.substring(common.length(), path.length()) : path);
                }
            }
        }

        return name.toString();
    }

    @Override
    public void dispose() {
        // Docs, models, listeners and images are always released. The session's filters and prefs
        // are released only when it is empty or the doc boss no longer holds its id, so a session
        // still in history keeps what toJson needs.
        reduceToHistoryEntry();

        if (isEmpty() || (app.docBoss().get(id) == null)) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Disposing: " + toString());
            }

            if (filtersId != null) {
                IFilterBoss filterBoss = app.filterBoss();
                filterBoss.removeSessionFilters(filtersId);
            }

            // After this, preferences() logs an error and returns null.
            prefs = null;
        }
    }

    @Override
    public IDoc doc(int triad, Role role) {
        // Returns null for a role missing from the triad. An empty session answers from an empty
        // map, but a bad index on a non-empty list throws.
        Map<Role, IDoc> docMap = triad(triad);
        IDoc doc = docMap.get(role);
        return doc;
    }

    @Override
    public DocType docType() {
        return docType(0);
    }

    @Override
    public DocType docType(int triad) {
        // Takes the first known type among the triad's docs; an empty session or a triad of
        // unknown docs uses the type of the stored content type.
        if (isEmpty()) {
            return DocType.fromJson(cType.docTypeKey());
        }

        for (IDoc doc : triad(triad).values()) {
            if ((doc != null) && (doc.docType() != DocType.UNKNOWN)) {
                return doc.docType();
            }
        }
        return DocType.fromJson(cType.docTypeKey());
    }

    @SuppressWarnings("rawtypes")
    public boolean exists() {
        return false;
    }

    @Override
    public Map<Role, String> fileExtensions() {
        // Seeds an empty entry for every role the first time, then fills empty entries from the
        // extensions of the triad-0 resources. The live map is returned, so later calls only
        // revisit entries that are still empty.
        if (extensions.isEmpty()) {
            for (Role role : Relation.roles(true)) {
                extensions.put(role, "");
            }
        }

        for (Map.Entry<Role, String> entry : extensions.entrySet()) {
            if (StringUtil.isEmpty(entry.getValue())) {
                IDoc doc = doc(0, entry.getKey());
                IResource resource = (doc != null) ? doc.resource() : null;
                if (resource != null) {
                    String extension = resource.getExtension();
                    if (!StringUtil.isEmpty(extension)) {
                        entry.setValue(extension);
                    }
                }
            }
        }

        return extensions;
    }

    @Override
    public FileType fileType() {
        // Based only on the stored content type, not on the docs.
        return cType.isStructure() ? FileType.FOLDER : FileType.FILE;
    }

    @Override
    public IFilters filters() {
        // With filtersId null, the result is whatever the filter boss returns for a null id.
        return app.filterBoss().getSessionFilters(filtersId);
    }

    public void fireComparing() {
        // The listener list comes from EventManager; objects that are not IDiffDocListener are
        // skipped.
        for (Object listener : getListeners()) {
            if (listener instanceof IDiffDocListener) {
                ((IDiffDocListener) listener).comparing();
            }
        }
    }

    public void fireDone() {
        for (Object listener : getListeners()) {
            if (listener instanceof IDiffDocListener) {
                ((IDiffDocListener) listener).done();
            }
        }
    }

    /**
     * The history change is posted to the UI thread and dropped if the display is disposed by the
     * time it runs.
     */
    private void fireNameChanged() {
        final DocBoss docBoss = (DocBoss) app.docBoss();
        final Display display = UiUtil.display();
        display.asyncExec(new Runnable() {
            @Override
            public void run () {
                if (!display.isDisposed()) {
                    docBoss.fireHistoryChanged(IDocBoss.ChangeEvent.Type.NAME, DiffDoc.this);
                }
            }
        });
    }

    protected void fireThreeWayChanged(boolean oldValue, boolean newValue) {
        // Listeners receive the current field value, which equals newValue when called from
        // setThreeWayImpl.
        if (oldValue == newValue) {
            return;
        }

        for (Object listener : getListeners()) {
            if (listener instanceof IDiffDocListener) {
                ((IDiffDocListener) listener).threeWayChanged(threeWay);
            }
        }
    }

    /**
     * Restoring from JSON happens in the JsonReader constructor; this method reads nothing.
     */
    @Override
    public void fromJson(JsonReader reader) throws IOException {
    }

    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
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
        return id;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        // Requires triad 0 to have a ONE doc. A FOLDER doc gets the folder-compare icon; every
        // other type gets the open icon.
        IDoc firstDoc = triad(0).get(Role.ONE);
        boolean doCompareFolders = (firstDoc.docType() == DocType.FOLDER);
        return ImageCache.getImageDescriptor(doCompareFolders ? ImageConst.COMPARE_SELECTED_FOLDERS : ImageConst.OPEN_SELECTED);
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
     * The bare preference key is used for sessions with URIs and when saving. Empty sessions use
     * the key plus "." plus the JSON name of FOLDER or TEXT, so new empty folder and text
     * comparisons keep separate defaults.
     */
    private String getThreeWayKey(boolean projectKey) {
        String key = PrefKey.C_THREE_WAY.toString();
        if (projectKey) {
            return key;
        }

        DocType docType = docType(0);
        String typePart = (docType.isStructure()) ? DocType.FOLDER.toJson() : DocType.TEXT.toJson();
        return key + "." + typePart;
    }

    @Override
    public long getTimeCreated() {
        return timeCreated;
    }

    @Override
    public long getTimeLastOpened() {
        return timeOpened;
    }

    protected String getTitle(IDoc doc) {
        return doc.getName();
    }

    @Override
    public String getToolTipText() {
        // Lists the first role's URI, the REF URI in three-way mode, and the last role's URI, one
        // per line. A role with an empty URI shows its doc name, so those docs must exist in triad
        // 0.
        if (docTriads.isEmpty()) {
            return "";
        }

        StringBuilder toolTip = new StringBuilder();

        String uri;
        IDoc doc = doc(0, Relation.firstRole(threeWay));
        String name = doc.uriInfo().uri();
            uri = (name.isEmpty()) ? doc.getName() : name;
            toolTip.append(uri + '\n');

        if (threeWay) {
            doc = doc(0, Role.REF);
            name = doc.uriInfo().uri();
                uri = (name.isEmpty()) ? doc.getName() : name;
                toolTip.append(uri + '\n');
        }

        doc = doc(0, Relation.lastRole(threeWay));
        name = doc.uriInfo().uri();
            uri = (name.isEmpty()) ? doc.getName() : name;
            toolTip.append(uri);

        return toolTip.toString();
    }

    @Override
    public String getUniqueName() {
        // Appends the formatted creation time, so two sessions with the same name still differ in
        // this text.
        return getName() + " " + TimeFormatter.formatShort(getTimeCreated());
    }

    public int hashCodeX() {
        // Combines the file type, the name and the UriInfo of each role with the usual 17/31
        // scheme; roles without a UriInfo add nothing.
        int ret = 17;
        ret = 31 * ret + fileType().hashCode();
        ret = 31 * ret + name.hashCode();
        for (Role role : Role.values()) {
            UriInfo uriInfo = uriInfo(role);
            if (uriInfo != null) {
                ret = 31 * ret + uriInfo.hashCode();
            }
         }
        return ret;
    }

    @Override
    public boolean hasSnapshot() {
        for (UriInfo uriInfo : uriInfos.values()) {
            if (!uriInfo.snapshotPath().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isEmpty() {
        // A session counts as empty only when its URI infos are empty and every doc of every triad
        // reports empty.
        if (!UriInfoUtil.isEmpty(uriInfos)) {
            return false;
        }

        boolean isAllDocsEmpty = true;
        for (Map<Role, IDoc> docTriad : docTriads) {
            for(IDoc doc : docTriad.values()) {
                if (!doc.isEmpty()) {
                    return false;
                }
            }
        }

        return isAllDocsEmpty;
    }

    @Override
    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public boolean isModified() {
        // True as soon as any IPersistable doc in any triad is modified.
        for (Map<Role, IDoc> docTriad : docTriads) {
            for(IDoc doc : docTriad.values()) {
                if ((doc instanceof IPersistable) && ((IPersistable) doc).isModified()) {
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
        return mergedUI;
    }

    @Override
    public IPreferenceStore preferences() {
        // A missing store is logged but still returned as null; this happens after dispose has
        // released it.
        if (prefs == null) {
            String msg = "'prefs' must be a valid object.";
            LOG.error(msg);
        }

        return prefs;
    }

    private void setPreferences(IPreferenceStore preferences) {
        if (preferences == null) {
            throw new IllegalArgumentException("prefs");
        }
        prefs = preferences;
    }

    /**
     * Reads the stored preference object. "contentTypes" goes to the content type boss. "filters"
     * creates and registers session filters and takes their id. Keys known to PrefKey are
     * deminified and stored as strings, and unknown keys are skipped with a warning.
     */
    private void readPrefs(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("contentTypes")) {
                 ((IJsonState) app.contentTypeBoss()).fromJson(reader);
            }
            else if (key.equals("filters")) {
                IFilters filters = new Filters(reader, docType());
                filtersId = filters.id();
                assert filtersId != null;
                app.filterBoss().addSessionFilters(filters);
            }
            else {
                PrefKey prefKey = PrefKey.fromString(key);
                if (prefKey != null) {
                    Object value = PrefKey.deminify(prefKey, reader.nextString());
                    prefs.putValue(key, value.toString());
                }
                else {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Unknown PrefKey: " + key);
                    }
                    reader.skipValue();
                }
            }
        }
        reader.endObject();
    }

    /**
     * Reads a snapshot object. "roles" names which roles have snapshot trees, and "nd" holds the
     * trees. Each named role then gets a UriInfo that carries the snapshot path and the whole map
     * of trees. The snapRoles argument is replaced by the "roles" value, so that key must come
     * before "nd".
     */
    private void readSnapshot(JsonReader reader, Set<Role> snapRoles, String snapshotPath) throws IOException {
        Map<Role, StructFileInfo> snaps = new EnumMap<>(Role.class);

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("roles")) {
                snapRoles = Relation.readRoles(reader);

                // Both constructors reach this before threeWay is set, so roles() is still
                // Relation.roles(false) here. A single snapshot role in that case also supplies
                // the UriInfo of the other role.
                if ((snapRoles.size() == 1) && (roles().size() == 2)) {
                    // Only one snapshot: the other role gets the same UriInfo.
                    Role snapRole = snapRoles.iterator().next();
                    Role other = Relation.others(snapRole, false).iterator().next();
                    uriInfos.put(other, uriInfos.get(snapRole));
                }
                else {
                    // Roles not in the snapshot get an empty FOLDER UriInfo, so they show as empty
                    // folders in the comparison.
                    for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
                        if (!snapRoles.contains(entry.getKey())) {
                            entry.setValue(new UriInfo("", FileType.FOLDER));
                        }
                    }
                }

            }
            else if (key.equals("nd")) {
               // One role uses the single-tree reader; several roles use the multi-role reader,
               // which returns one tree per role.
               if (snapRoles.size() == 1) {
                   StructFileInfo node = readNode(reader, null);
                   snaps.put(snapRoles.iterator().next(), node);
               }
               else {
                   Map<Role, StructFileInfo> nodes = readNode(reader, null, snapRoles);
                   for (Role role : snapRoles) {
                       snaps.put(role, nodes.get(role));
                   }
               }
            }
        }
        reader.endObject();

        if (snapRoles != null) {
            for (Iterator<Role> it = snapRoles.iterator(); it.hasNext(); ) {
                Role role = it.next();
                UriInfo uriInfo = uriInfos.get(role);
                uriInfo = uriInfo.cloneUpdateSnapshotPath(snapshotPath);
                uriInfo = uriInfo.cloneUpdateSnapshotTrees(snaps);
                uriInfos.put(role, uriInfo);
            }
        }
    }

    /**
     * Opens a snapshot file and hands its "snapshot" object to the reader overload. An IOException
     * is only logged, so the roles keep their trees missing, and the reader is closed in every
     * case.
     */
    private void readSnapshot(String snapshotPath) {
        JsonReader reader = null;
        try {
            reader = StateBoss.getJsonReader(new File(snapshotPath));
            Set<Role> roles = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("roles")) {
                    roles = Relation.readRoles(reader);
                }
                else if (key.equals("snapshot")) {
                   readSnapshot(reader, roles, snapshotPath);
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        catch (IOException e) {
            LOG.error("Couldn't open snapshot: " + snapshotPath, e);
        }
        finally {
            StreamUtil.closeSilently(reader);
        }
    }

    /**
     * For empty sessions, the type-specific key defaults to false before it is read, so a new
     * empty comparison starts two-way unless that key was set.
     */
    private boolean readThreeWayFromPrefs(boolean isNonEmptyUriInfos) {
        String key = getThreeWayKey(isNonEmptyUriInfos);
        IPreferenceStore preferences = preferences();

        if (!isNonEmptyUriInfos) {
            preferences.setDefault(key, false);
        }

        return preferences.getBoolean(key);
    }

    /**
     * Releases everything that belongs to open views while keeping the data written to history.
     * Listeners go first so disposal raises no events. Models are disposed before docs, and the
     * cached dimmed images are disposed last.
     */
    private void reduceToHistoryEntry() {
        if (LOG.isInfoEnabled()) {
            LOG.info("Reducing to history entry(): " + toString());
        }

        clearListeners();
        // Models are disposed newest first, in the reverse of their creation order.
        for (ListIterator<IDiffModel> it = models.listIterator(models.size()); it.hasPrevious(); ) {
            it.previous().dispose();
        }
        models.clear();

        for (Map<Role, IDoc> docTriad : docTriads) {
            for (IDoc doc : docTriad.values()) {
                doc.dispose();
            }
        }
        docTriads.clear();

        for (Image img : img2dimImg.values()) {
            img.dispose();
        }
        img2dimImg.clear();
    }

    @Override
    public void removeDiffDocListener(IDiffDocListener listener) {
        removeListenerObject(listener);
    }

    @Override
    public int roleCount() {
        // Follows the current mode only; the number of roles holding URI infos may differ.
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
        // The old filters are removed from the filter boss only when a new id replaces them;
        // setting null leaves the old set registered.
        if ((this.filtersId != null) && (filtersId != null)) {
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
        // Links the entry to this session by giving it the current id.
        this.historyEntry = historyEntry;
        setHistoryId(id);
    }

    @Override
    public void setId(UUID id) {
        // The old id is removed from the doc boss before the change, so the session is no longer
        // listed under it.
        if (this.id != null) {
            app.docBoss().remove(this.id);
        }
        this.id = id;
        setHistoryId(id);
    }

    /**
     * The parameter is ignored; the current id field is copied into the history entry, which must
     * be the internal HistoryEntry type.
     */
    private void setHistoryId(@SuppressWarnings("unused") UUID uuid) {
        if (historyEntry != null) {
            ((com.garmedor.internal.script.HistoryEntry) historyEntry).setId(id);
        }
    }

    @Override
    public void setName(String name) {
        // Listeners are notified only when the name actually changes.
        if (name == null) {
            throw new NullPointerException("'name' must be a valid string");
        }

        if (!this.name.equals(name)) {
            this.name = name;
            fireNameChanged();
        }
    }

    @Override
    public void setSync2WayOp(Sync2WayOp sync2WayOp) {
        this.sync2WayOp = sync2WayOp;
    }

    @Override
    public void setThreeWay(boolean threeWay) {
        // A non-empty session writes the bare preference key; an empty one writes the
        // type-specific key.
        boolean isNonEmptyUriInfos = !isEmpty();
        setThreeWayImpl(threeWay, isNonEmptyUriInfos, true /* doNotify */);
    }

    /**
     * Does nothing when the mode is unchanged. Switching to two-way clears the TWO role's URI,
     * which also clears the TWO docs of every triad. The new mode is stored in the preferences
     * before listeners are told.
     */
    private void setThreeWayImpl(boolean threeWay, boolean projectSetting, boolean doNotify) {
        boolean oldThreeWay = this.threeWay;
        if (oldThreeWay != threeWay) {
            this.threeWay = threeWay;
            if (!threeWay) {
                // Clear the URI of the TWO role when switching to two-way.
                updateUriInfo(Role.TWO, UriInfo.Field.URI, null);
            }

            // Update the preferences.
            String key = getThreeWayKey(projectSetting);
            preferences().setValue(key, threeWay);

            if (doNotify) {
                fireThreeWayChanged(oldThreeWay, threeWay);
            }
        }
    }

    @Override
    public void setTimeCreated(long time) {
        timeCreated = time;
    }

    @Override
    public void setTimeLastOpened(long time) {
        timeOpened = time;
    }

    @Override
    public void setWorking(boolean working, String jobName) {
        this.working = working;
        // The job name is passed through StringUtil.makeSafe.
        this.jobName = StringUtil.makeSafe(jobName);
    }

    @Override
    public boolean shouldBeInHistory() {
        // Sessions without URIs are never kept in history, whatever the builder asked.
        return (beInHistory && !UriInfoUtil.isEmpty(uriInfos)) ? true : false;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        // Writes names and values into an object the caller has opened and will close; an empty
        // session writes nothing at all.
        if (isEmpty()) {
            return;
        }

        // Stores the mode under the bare key so the preferences written below carry the current
        // state.
        prefs.setValue(getThreeWayKey(true /* global */), threeWay);

        DocType docType = docType();
        assert docType != DocType.UNKNOWN;
        writer.name("dtp").value(docType.toJson());
        writer.name("nm").value(name);
        writer.name("lo").value(getTimeLastOpened());
        if (LOG.isInfoEnabled()) {
            LOG.info("WRITE: timeOpened=" + timeOpened + " " + toString());
        }
        writer.name("dt").value(getTimeCreated());
        writer.name("fav").value(favorite);
        writer.name("op").value(hasOpenView);
        writer.name("s2").value(sync2WayOp.toInt());
        writer.name("io");
        UriInfoUtil.writeUriInfos(writer, uriInfos(), roles());
        writer.name("prefs");
        writePrefs(writer);
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // isCompact is fixed to true, so only the bracketed list of the current roles' URI infos
        // is printed.
        boolean isCompact = true;

        if (!isCompact) {
            ret.append("cType:").append(cType);
            if (filtersId != null) {
                ret.append(" filtersId:").append(filtersId);
            }

            if ((mergedUI != null) && !mergedUI.isEmpty()) {
                ret.append(" mergedUI:").append(mergedUI.uri());
            }

            ret.append(" docId:").append(id);
            ret.append(" filtersId:").append(filtersId);
            ret.append(" timeCreated:").append(timeCreated);
            ret.append(" timeOpened:").append(timeOpened);
        }

        if (!UriInfoUtil.isEmpty(uriInfos)) {
            if (ret.length() > 0) {
                ret.append(Const.LINE_ENDING);
            }

            ret.append('[');
            for (Iterator<Role> it = roles().iterator(); it.hasNext(); ) {
                Role role = it.next();
                ret.append(uriInfos.get(role));
                if (it.hasNext()) {
                    ret.append(", ");
                }
            }
            ret.append(']');
        }

        return ret.toString();
    }

    @Override
    public Map<Role, IDoc> triad(int triad) {
        // With no triads, an empty map is returned for any index. Otherwise the index must be
        // valid, and the triad is returned as a read-only view.
        if (docTriads.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(docTriads.get(triad));
    }

    @Override
    public int triadCount() {
        return docTriads.size();
    }

    /**
     * Replaces a role's UriInfo with an updated clone, since the infos are rebuilt rather than
     * changed in place. Except for ALL, the role must already have a UriInfo. A null ERROR value
     * clears the error, as clearUriInfoErrors uses it.
     */
    @Override
    public void updateUriInfo(Role role, UriInfo.Field field, Object value) {
        if (role == null) {
            throw new NullPointerException("role");
        }
        if (field == null) {
            throw new NullPointerException("field");
        }

        switch (field) {
        case ALL:
            uriInfos.put(role, (UriInfo) value);
          break;
        case ENCODING:
            uriInfos.put(role, uriInfos.get(role).cloneUpdateEncoding((TextEncoding) value));
          break;
        case ERROR:
            uriInfos.put(role, uriInfos.get(role).cloneUpdateError((Throwable) value));
          break;
        case LINE_ENDING:
            uriInfos.put(role, uriInfos.get(role).cloneUpdateLineEnding((String) value));
          break;
        case LOCALE:
            uriInfos.put(role, uriInfos.get(role).cloneUpdateLocale((Locale) value));
          break;
        case URI:
        {
            // Changing a URI also clears that role's doc in every triad, so stale content is not
            // shown for the new location.
            uriInfos.put(role, uriInfos.get(role).cloneUpdateUri((String) value, false));
            for (Map<Role, IDoc> docTriad : docTriads) {
                for (Map.Entry<Role, IDoc> entry : docTriad.entrySet()) {
                    if (entry.getKey() == role) {
                        entry.getValue().clear();
                    }
                }
            }
        }
          break;
        default:
          assert false;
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
        // The infos are normalized with the file type of triad 0's doc type before the live map is
        // returned.
        UriInfoUtil.makeUriInfosSafe(uriInfos, docType(0).fileType());
        return uriInfos;
    }

    private void writePrefs(JsonWriter writer) throws IOException {
        writer.beginObject();

        // Each session preference key is written with its current string value, then the session
        // filters if registered.
        for (PrefKey key : PrefKey.sessionKeys()) {
            key.toJsonWriter(writer, prefs.getString(key.toString()));
        }

        IFilters filters = app.filterBoss().getSessionFilters(filtersId);
        if (filters != null) {
            writer.name("filters");
            ((IJsonState) filters).toJson(writer);
        }

        writer.endObject();
    }

    /**
     * Collects the settings for a new session. Both times default to when the Builder was created,
     * and the empty factory and resource arrays are shared between builders.
     */
    public static class Builder {
        private static IDocFactory[] EMPTY_FACTORIES = new IDocFactory[0];
        private static IResource[] EMPTY_RESOURCES = new IResource[0];

        private boolean beInHistory = true;
        private ContentType cType = ContentType.UNKNOWN;
        private UUID docId = null;
        private Map<Role, String> extensions = new EnumMap<>(Role.class);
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
        private Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);

        public Builder beInHistory(boolean beInHistoryParam) {
            beInHistory = beInHistoryParam;
            return this;
        }

        /**
         * With factories, the last factory creates the session, so it can return its own subclass;
         * otherwise a plain DiffDoc is built.
         */
        public IDiffDoc build() {
            IDiffDoc diffDoc = (factories.length > 0) ?
                factories[factories.length - 1].createDiffDoc(this)
              : new DiffDoc(this);
            return diffDoc;
        }

        public Builder contentType(ContentType cTypeParam) {
            cType = cTypeParam;
            return this;
        }

        public IDocFactory[] docFactories() {
            return factories;
        }

        /**
         * A null array is ignored, so the previous factories stay in place.
         */
        public Builder docFactories(IDocFactory[] factoriesParam) {
            if (factoriesParam != null) {
                factories = factoriesParam;
            }
            return this;
        }

        public Map<Role, String> fileExtensions() {
            return extensions;
        }

        public Builder fileExtensions(Map<Role, String> extensionsParam) {
            extensions = extensionsParam;
            return this;
        }

        public UUID filtersId() {
            return filtersId;
        }

        public Builder filtersId(UUID filtersIdParam) {
            filtersId = filtersIdParam;
            return this;
        }

        public Builder force3Way(boolean force3WayParam) {
            force3Way = force3WayParam;
            return this;
        }

        public Builder historyEntry(HistoryEntry historyEntryParam) {
            historyEntry = historyEntryParam;
            return this;
        }

        public Builder id(UUID idParam) {
            docId = idParam;
            return this;
        }

        public Builder mergedUI(UriInfo mergedUIParam) {
            mergedUI = mergedUIParam;
            return this;
        }

        public String name() {
            return name;
        }

        public Builder name(String nameParam) {
            name = nameParam;
            return this;
        }

        public Builder prefs(IPreferenceStore prefsParam) {
            prefs = prefsParam;
            return this;
        }

        public IResource[] resources() {
            return resources;
        }

        public Builder resources(IResource[] resourcesParam) {
            if (resourcesParam != null) {
                resources = resourcesParam;
            }
            return this;
        }

        public Builder sync2WayOp(Sync2WayOp sync2WayOpParam) {
            sync2WayOp = sync2WayOpParam;
            return this;
        }

        public Builder timeCreated(long timeCreatedParam) {
            timeCreated = timeCreatedParam;
            return this;
        }

        public Builder timeOpened(long timeOpenedParam) {
            timeOpened = timeOpenedParam;
            return this;
        }

        @Override
        public String toString() {
            // isCompact is fixed to false, so factories, type, flags and times are printed. The
            // URI list follows the roles of force3Way, not a detected mode.
            boolean isCompact = false;

            StringBuilder ret = new StringBuilder();
            if (!isCompact) {
                if (factories.length > 0) {
                    ret.append(" [");
                    for (IDocFactory factory: factories) {
                        ret.append(factory.id() + " ");
                    }
                    ret.append(']');
                }

                ret.append(" cType:").append(cType);
                if (filtersId != null) {
                    ret.append(" filtersId:").append(filtersId);
                }
                if (force3Way) {
                    ret.append(" force3Way:").append(force3Way);
                }
                if ((mergedUI != null) && !mergedUI.isEmpty()) {
                    ret.append(" mergedUI:").append(mergedUI.uri());
                }
                if (docId != null) {
                    ret.append(" docId:").append(docId);
                }
                ret.append(" timeCreated:").append(timeCreated);
            }

            if (!UriInfoUtil.isEmpty(uriInfos)) {
                ret.append(Const.LINE_ENDING + "[");
                for (Iterator<Role> it = Relation.roles(force3Way).iterator(); it.hasNext(); ) {
                    Role role = it.next();
                    ret.append(uriInfos.get(role));
                    if (it.hasNext()) {
                        ret.append(", ");
                    }
                }
                ret.append(']');
            }
            else {
                ret.append(" empty doc");
            }

            return ret.toString();
        }

        /**
         * Returns the live map; the DiffDoc constructor normalizes it in place.
         */
        public Map<Role, UriInfo> uriInfos() {
            return uriInfos;
        }

        public Builder uriInfos(Map<Role, UriInfo> uriInfosParam) {
            uriInfos = uriInfosParam;
            return this;
        }
    }
}
