package com.garmedor.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.internal.resources.local.LocalResourceFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares two folder trees through the folder doc factory and its model.
 */
class FolderCompareTest {

    @TempDir
    Path dir;

    private Path write(String path, String text) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private StructDeltaModel compare() throws Exception {
        return compare(null);
    }

    private StructDeltaModel compare(com.garmedor.script.Filter extra) throws Exception {
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        uriInfos.put(Role.REF, new UriInfo(dir.resolve("a").toUri().toString(), FileType.FOLDER));
        uriInfos.put(Role.ONE, new UriInfo(dir.resolve("b").toUri().toString(), FileType.FOLDER));
        IResource[] roots = new IResource[Role.count()];
        for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
            roots[entry.getKey().toInt()] = LocalResourceFactory.getInstance()
                .createResource(entry.getValue(), false, false);
        }
        // the document as the factory builds it, without the extension registry's lookups
        IDeltaDoc dDoc = new DeltaDoc(new DeltaDoc.Builder().uriInfos(uriInfos).resources(roots)
            .contentType(ContentType.FOLDER).docFactories(new IDocFactory[] { new FolderDocFactory() }));
        if (extra != null) {
            dDoc.filters().add(extra);
        }
        return (StructDeltaModel) new FolderDocFactory().createDiffModel(dDoc);
    }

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
        write("a/sub/changed.txt", "old");
        write("b/sub/changed.txt", "new text");
        write("a/deleted.txt", "gone");
        write("b/added.txt", "new");

        StructDeltaModel model = compare();
        IDiffNode root = model.getRoot();
        assertTrue(child(root, "same.txt").isSame());
        assertEquals(Kind.DELETED, ((com.garmedor.Delta) child(root, "deleted.txt")).getKind(com.garmedor.Relation.REF_ONE));
        assertEquals(Kind.ADDED, ((com.garmedor.Delta) child(root, "added.txt")).getKind(com.garmedor.Relation.REF_ONE));
        IDiffNode sub = child(root, "sub");
        assertTrue(sub.isChanged());
        assertTrue(child(sub, "changed.txt").isChanged());
        assertEquals(4, model.getAllDeltas().size()); // three files and the changed folder

        // mirroring the reference to the modified side leaves no differences
        model.synchronize(com.garmedor.script.SyncOp.MIRROR, java.util.Set.of(root), Role.REF, Role.ONE,
            new com.garmedor.internal.script.SyncProgressMonitor(null));
        assertFalse(Files.exists(dir.resolve("b/added.txt")));
        assertEquals("old", Files.readString(dir.resolve("b/sub/changed.txt")));
        assertTrue(compare().isEmpty());
    }

    @Test
    void excludeFilterHidesMatchingFiles() throws Exception {
        write("a/keep.txt", "1");
        write("b/keep.txt", "2");
        write("a/skip.log", "1");
        write("b/skip.log", "2");

        StructDeltaModel model = compare(new PathFilter(FolderFilter.Action.EXCLUDE,
            FolderFilter.Target.FILES, "*.log", false, false, true));
        assertEquals(1, model.getRoot().getChildren().length);
        assertTrue(child(model.getRoot(), "keep.txt").isChanged());
    }
}
