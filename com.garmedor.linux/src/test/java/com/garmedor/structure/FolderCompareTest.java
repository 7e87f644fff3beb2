/*
 * Runs folder comparisons on real files in a temporary directory. Trees under a and b are built
 * with write, and the compare helpers turn them into a DeltaDoc and a StructDeltaModel. child then
 * finds the resulting nodes by name. Tests drive the model's synchronize, copy, move, delete and
 * rename, then check both the files on disk and the model's refreshed nodes. Others cover the
 * empty document, switching three-way off and on, the filter order, the content comparison
 * preferences and an exclude filter. Each compare call reads the disk anew, so a second call shows
 * the effect of earlier operations.
 */
package com.garmedor.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.internal.resources.local.LocalResourceFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Comparison.Method;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.test.TestPlatform;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares two folder trees through the folder doc factory and its model.
 */
@ExtendWith(TestPlatform.class)
class FolderCompareTest {

    /**
     * JUnit gives each test its own empty temporary directory and removes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Creates missing parent folders first, so a path like a/sub/changed.txt makes a and a/sub as
     * needed; returns the written file's path.
     */
    private Path write(String path, String text) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Plain comparison: no extra filter and no session preferences.
     */
    private StructDeltaModel compare() throws Exception {
        return compare(null);
    }

    /**
     * Adds one filter but keeps the default preferences by passing null.
     */
    private StructDeltaModel compare(com.garmedor.script.Filter extra) throws Exception {
        return compare(extra, null);
    }

    /**
     * Always compares dir/a as REF with dir/b as ONE. The roots array is sized by Role.count() and
     * indexed by Role.toInt, so any role missing from the map, such as TWO, keeps a null slot. A
     * null prefs is handed to the builder unchanged.
     */
    private StructDeltaModel compare(com.garmedor.script.Filter extra, IPreferenceStore prefs) throws Exception {
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        uriInfos.put(Role.REF, new UriInfo(dir.resolve("a").toString(), FileType.FOLDER));
        uriInfos.put(Role.ONE, new UriInfo(dir.resolve("b").toString(), FileType.FOLDER));
        IResource[] roots = new IResource[Role.count()];
        for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
            roots[entry.getKey().toInt()] = LocalResourceFactory.getInstance()
                .createResource(entry.getValue(), false, false);
        }
        // the document as the factory builds it, without the extension registry's lookups
        IDeltaDoc dDoc = new DeltaDoc(new DeltaDoc.Builder().uriInfos(uriInfos).resources(roots)
            .contentType(ContentType.FOLDER).docFactories(new IDocFactory[] { new FolderDocFactory() }).prefs(prefs));
        // The extra filter joins the doc's filter list before the model is built, so it already
        // applies to the first listing.
        if (extra != null) {
            dDoc.filters().add(extra);
        }
        return (StructDeltaModel) new FolderDocFactory().createDiffModel(dDoc);
    }

    /**
     * Searches only the direct children, by name. A missing name fails the test with an
     * AssertionError carrying that name instead of returning null.
     */
    private static IDiffNode child(IDiffNode node, String name) {
        for (IDiffNode child : node.getChildren()) {
            if (((DiffNode) child).getName().equals(name)) {
                return child;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void comparesTreesAndSyncs() throws Exception {
        write("a/same.txt", "x");
        write("b/same.txt", "x");
        // by date and size: equal files written a millisecond apart would differ
        Files.setLastModifiedTime(dir.resolve("b/same.txt"), Files.getLastModifiedTime(dir.resolve("a/same.txt")));
        write("a/sub/changed.txt", "old");
        write("b/sub/changed.txt", "new text");
        write("a/deleted.txt", "gone");
        write("b/added.txt", "new");

        StructDeltaModel model = compare();
        IDiffNode root = model.getRoot();
        assertTrue(child(root, "same.txt").isSame());
        // deleted.txt exists only under a (REF), so from REF to ONE it is DELETED; added.txt, only
        // under b, is ADDED.
        assertEquals(Kind.DELETED, ((com.garmedor.Delta) child(root, "deleted.txt")).getKind(com.garmedor.Relation.REF_ONE));
        assertEquals(Kind.ADDED, ((com.garmedor.Delta) child(root, "added.txt")).getKind(com.garmedor.Relation.REF_ONE));
        IDiffNode sub = child(root, "sub");
        // sub exists on both sides, yet it counts as changed because its child differs.
        assertTrue(sub.isChanged());
        assertTrue(child(sub, "changed.txt").isChanged());
        // the changed pair opened as a text comparison
        assertTrue(child(sub, "changed.txt").createTextDiffModel().getDeltas(true).stream()
            .anyMatch(range -> !range.isSame()));
        // same.txt is equal and is not among them; the four are deleted.txt, added.txt,
        // sub/changed.txt and sub itself.
        assertEquals(4, model.getAllDeltas().size()); // three files and the changed folder

        // mirroring the reference to the modified side leaves no differences
        model.synchronize(com.garmedor.script.SyncOp.MIRROR, java.util.Set.of(root), Role.REF, Role.ONE,
            new com.garmedor.internal.script.SyncProgressMonitor(null));
        // The mirror made ONE match REF: the ONE-only added.txt is removed and changed.txt takes
        // the REF text.
        assertFalse(Files.exists(dir.resolve("b/added.txt")));
        assertEquals("old", Files.readString(dir.resolve("b/sub/changed.txt")));
        // A fresh comparison of the disk proves the files themselves now match, which also needs
        // deleted.txt to have been copied into b.
        assertTrue(compare().isEmpty());
    }

    @Test
    void emptyDocumentOfTheCompareViewHasAnEmptyTree() {
        // the folder document that the Compare view holds before any folders are chosen
        DeltaDoc dDoc = (DeltaDoc) new FolderDocFactory().createDiffDoc(new DeltaDoc.Builder()
            .contentType(ContentType.FOLDER).docFactories(new IDocFactory[] { new FolderDocFactory() }));
        // diffModel(0) must exist even with no roots, and must list zero children rather than
        // fail.
        assertEquals(0, ((StructDeltaModel) dDoc.diffModel(0)).getRoot().getChildren().length);
    }

    @Test
    void twoWayAndBackDropsTheThirdFolder() throws Exception {
        // Each folder is named after its role: REF and ONE hold the same same.txt, and only TWO
        // holds only.txt.
        write("ONE/same.txt", "x");
        write("REF/same.txt", "x");
        write("TWO/only.txt", "z");
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        IResource[] roots = new IResource[Role.count()];
        // Unlike compare, this loops over every role, so TWO gets a folder and a resource too.
        for (Role role : Role.values()) {
            uriInfos.put(role, new UriInfo(dir.resolve(role.name()).toString(), FileType.FOLDER));
            roots[role.toInt()] = LocalResourceFactory.getInstance().createResource(uriInfos.get(role), false, false);
        }
        FolderDocFactory factory = new FolderDocFactory();
        IDeltaDoc dDoc = factory.createDiffDoc(new DeltaDoc.Builder().uriInfos(uriInfos).resources(roots)
            .contentType(ContentType.FOLDER).docFactories(new IDocFactory[] { factory }).force3Way(true));
        // Window > Two-way comparison, then Three-way comparison: the right folder's rows go with its path
        dDoc.setThreeWay(false);
        dDoc.setThreeWay(true);
        // One row is left after the round trip, so TWO's only.txt no longer adds a row of its own.
        assertEquals(1, ((StructDeltaModel) dDoc.diffModel(0)).getRoot().getChildren().length);
        assertEquals(DocType.FOLDER, dDoc.doc(0, Role.TWO).docType()); // its empty path field reads Right Folder
    }

    @Test
    void copiesMovesAndDeletesSelectedFiles() throws Exception {
        write("a/copy.txt", "1");
        write("a/move.txt", "2");
        write("b/delete.txt", "3");
        StructDeltaModel model = compare();
        IDiffNode root = model.getRoot();
        // Only the selected node takes part; copy with false keeps the source, while the later
        // call with true moves it.
        child(root, "copy.txt").setSelected(true);
        model.copy(Role.REF, Role.ONE, false, null);
        model.select(root, false, true, false);
        child(root, "move.txt").setSelected(true);
        model.copy(Role.REF, Role.ONE, true, null);
        // delete takes its nodes and roles as explicit sets rather than reading the selection.
        model.delete(java.util.Set.of(child(root, "delete.txt")), java.util.Set.of(Role.ONE),
            new com.garmedor.internal.script.SyncProgressMonitor(null), null);

        assertEquals("1", Files.readString(dir.resolve("b/copy.txt")));
        assertTrue(Files.exists(dir.resolve("a/copy.txt")));
        assertTrue(child(root, "copy.txt").isSame());
        assertEquals("2", Files.readString(dir.resolve("b/move.txt")));
        assertFalse(Files.exists(dir.resolve("a/move.txt")));
        // After the move the file exists only in b, so it now reads ADDED rather than same.
        assertEquals(Kind.ADDED, ((com.garmedor.Delta) child(root, "move.txt")).getKind(com.garmedor.Relation.REF_ONE));
        assertFalse(Files.exists(dir.resolve("b/delete.txt")));
        // Two rows remain, copy.txt and move.txt; delete.txt existed only on ONE and has left the
        // tree.
        assertEquals(2, root.getChildren().length);
    }

    @Test
    void deletesAndRenamesInOnePaneAsTheViewDoes() throws Exception {
        write("a/old.txt", "1");
        write("b/old.txt", "1");
        write("b/taken.txt", "2");
        write("b/gone.txt", "3");
        StructDeltaModel model = compare();
        IDiffNode root = model.getRoot();
        // the view's Delete: the selected nodes, in the focused pane
        child(root, "gone.txt").setSelected(true);
        // The selection is copied into a LinkedHashSet, keeping the order getSelected returns,
        // before delete changes the model.
        model.delete(new java.util.LinkedHashSet<>(model.getSelected()), java.util.EnumSet.of(Role.ONE),
            new com.norvabex.io.NullSyncProgressMonitor(), null);
        assertFalse(Files.exists(dir.resolve("b/gone.txt")));

        // a name in use is refused and nothing moves
        assertThrows(java.io.IOException.class, () -> model.rename(child(root, "old.txt"), Role.ONE, "taken.txt"));
        // taken.txt still holds its own text, so the refused rename overwrote nothing.
        assertEquals("2", Files.readString(dir.resolve("b/taken.txt")));
        model.rename(child(root, "old.txt"), Role.ONE, "new.txt");
        assertTrue(Files.exists(dir.resolve("b/new.txt")));
        assertFalse(Files.exists(dir.resolve("b/old.txt")));
        // the folder is listed again: the old name stays on the left only, the new one on the right only
        assertEquals(Kind.DELETED, ((com.garmedor.Delta) child(model.getRoot(), "old.txt")).getKind(com.garmedor.Relation.REF_ONE));
        assertEquals(Kind.ADDED, ((com.garmedor.Delta) child(model.getRoot(), "new.txt")).getKind(com.garmedor.Relation.REF_ONE));
        // Three rows: old.txt on the left only, new.txt on the right only, and taken.txt; gone.txt
        // was deleted.
        assertEquals(3, model.getRoot().getChildren().length);
    }

    @Test
    void copyMakesTheFoldersThatTheTargetLacks() throws Exception {
        write("a/new/deep/f.txt", "1");
        write("a/new/deep/other.txt", "2");
        write("b/keep.txt", "3");
        StructDeltaModel model = compare();
        java.util.List<com.garmedor.DiffModelEvent.Type> events = new java.util.ArrayList<>();
        // The listener records each event type so the test can check that the model announced new
        // children.
        model.addModelListener(event -> events.add(event.getType()));
        // Only f.txt, three levels down, is selected; its folders new and deep exist under a only.
        child(child(child(model.getRoot(), "new"), "deep"), "f.txt").setSelected(true);
        model.copy(Role.REF, Role.ONE, false, null);

        assertEquals("1", Files.readString(dir.resolve("b/new/deep/f.txt")));
        assertFalse(Files.exists(dir.resolve("b/new/deep/other.txt"))); // the folder's other files stay
        // Looked up afresh, the node is same, so the model updated the whole path after creating
        // the folders.
        assertTrue(child(child(child(model.getRoot(), "new"), "deep"), "f.txt").isSame());
        assertTrue(events.contains(com.garmedor.DiffModelEvent.Type.CHILDREN_CHANGED)); // the view refreshes
    }

    @Test
    void topFolderFilterMovedUpStaysInTheList() throws Exception {
        write("a/f.txt", "1");
        write("b/f.txt", "1");
        com.garmedor.interfaces.IFilters filters = compare().deltaDoc().filters();
        // A copy taken before the move, to compare against afterwards.
        java.util.List<com.garmedor.interfaces.IFilter> before = new java.util.ArrayList<>(filters.getAllAsList());
        // The first filter whose docType is FOLDER; orElseThrow fails the test if there is none.
        com.garmedor.interfaces.IFilter top = before.stream().filter(f -> f.docType() == DocType.FOLDER)
            .findFirst().orElseThrow();
        // a script's filters.moveUpDown on the first folder filter: there is no place above it
        assertEquals(-1, filters.moveUpDown(top, true));
        // The refused move leaves both the members and their order as they were.
        assertEquals(before, filters.getAllAsList());
    }

    @Test
    void byContentFindsChangesOfEqualSizeAndDate() throws Exception {
        write("a/f.txt", "ab");
        write("b/f.txt", "ac");
        // Both files get one fixed timestamp, and each is two bytes long, so comparing by date and
        // size cannot tell them apart.
        FileTime time = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(dir.resolve("a/f.txt"), time);
        Files.setLastModifiedTime(dir.resolve("b/f.txt"), time);
        assertTrue(child(compare().getRoot(), "f.txt").isSame()); // by date and size

        // These session preferences reach the doc through compare's builder and apply only to the
        // comparisons they are passed to.
        IPreferenceStore prefs = PrefUtil.createSessionPrefs();
        prefs.setValue(PrefKey.D_COMP_BY_CONTENT.toString(), true);
        assertTrue(child(compare(null, prefs).getRoot(), "f.txt").isChanged()); // byte by byte
        // The method preference holds the int from toInt; with by-content still on, the files are
        // still found changed.
        prefs.setValue(PrefKey.D_COMP_METHOD.toString(), Method.SIZE.toInt());
        assertTrue(child(compare(null, prefs).getRoot(), "f.txt").isChanged()); // as text
    }

    @Test
    void excludeFilterHidesMatchingFiles() throws Exception {
        write("a/keep.txt", "1");
        // One byte against two, so keep.txt differs by size.
        write("b/keep.txt", "22"); // by date and size, as the settings choose: the sizes differ
        write("a/skip.log", "1");
        write("b/skip.log", "2");

        // Excludes FILES matching *.log; as the extra filter it keeps skip.log out of the tree
        // from the first listing.
        StructDeltaModel model = compare(new PathFilter(FolderFilter.Action.EXCLUDE,
            FolderFilter.Target.FILES, "*.log", false, false, true));
        // Only keep.txt is left: skip.log differs in content but is hidden.
        assertEquals(1, model.getRoot().getChildren().length);
        assertTrue(child(model.getRoot(), "keep.txt").isChanged());
    }
}
