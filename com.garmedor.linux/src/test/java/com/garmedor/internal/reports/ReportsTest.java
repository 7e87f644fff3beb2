package com.garmedor.internal.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.App;
import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.StateBoss;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.internal.PatchReportConfig;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.internal.resources.local.LocalResourceFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.FolderDocFactory;
import com.garmedor.test.TestPlatform;
import com.garmedor.text.TextDocFactory;
import com.garmedor.ui.actions.OpenReportJsonAction;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes HTML reports, patches and JSON snapshots of real comparisons with the program's
 * reporters, and reads a snapshot back.
 */
@ExtendWith(TestPlatform.class)
class ReportsTest {

  private static final String LEFT = "one\ntwo\nthree\nfour\nfive\nsix\nseven\neight\nnine\nten\n";
  private static final String RIGHT = "one\nTWO\nthree\nfour\nfive\nsix\nseven\neight\nnine\nten\neleven\n";

  @TempDir
  Path dir;

  private Path write(String path, String text) throws Exception {
    Path file = dir.resolve(path);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  private static IResource[] resources(Map<Role, UriInfo> uriInfos) throws Exception {
    IResource[] resources = new IResource[Role.count()];
    for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet())
      resources[entry.getKey().toInt()] = LocalResourceFactory.getInstance().createResource(entry.getValue(), false, false);
    return resources;
  }

  private IDeltaModel compareText(String left, String right) throws Exception {
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(write("a.txt", left).toString(), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(write("b.txt", right).toString(), FileType.FILE));
    TextDocFactory factory = new TextDocFactory();
    ITextDeltaDoc dDoc = factory.createDiffDoc(new DeltaDoc.Builder().uriInfos(uriInfos).resources(resources(uriInfos))
        .contentType(ContentType.TEXT).docFactories(new IDocFactory[] { factory }));
    IDeltaModel model = factory.createDiffModel(dDoc);
    ((com.garmedor.interfaces.ITextDeltaModel) model).getDeltas(true);
    return model;
  }

  private IDeltaModel compareFolders() throws Exception {
    write("a/same.txt", "x");
    write("b/same.txt", "x");
    write("a/sub/changed.txt", "old");
    write("b/sub/changed.txt", "new text");
    write("a/deleted.txt", "gone");
    write("b/added.txt", "new");
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(dir.resolve("a").toString(), FileType.FOLDER));
    uriInfos.put(Role.ONE, new UriInfo(dir.resolve("b").toString(), FileType.FOLDER));
    // the live comparison joins the history, as the program adds it
    IDeltaDoc dDoc = App.instance().docBoss().create(new DeltaDoc.Builder().uriInfos(uriInfos).resources(resources(uriInfos))
        .contentType(ContentType.FOLDER).docFactories(new IDocFactory[] { new FolderDocFactory() }), false);
    return new FolderDocFactory().createDiffModel(dDoc);
  }

  private static TagReportConfig config(DocType docType, TagReportConfig.Format format) {
    return new TagReportConfig(docType, format, Relation.roles(false), Linked.NONE, "UTF-8", false,
        new NullProgressMonitor());
  }

  /** Name of each node below the root, with its difference to the reference and each side's size and date. */
  private static void kinds(IDiffNode node, String path, Map<String, String> out) {
    for (IDiffNode child : node.getChildren(false)) {
      String name = path + "/" + child.getElement(child.getElement(Role.REF) != null ? Role.REF : Role.ONE).getName();
      String kind = String.valueOf(((com.garmedor.Delta) child).getKind(Relation.REF_ONE));
      for (Role role : Relation.roles(false))
        if (child.getElement(role) instanceof IResource resource)
          kind += " " + resource.getSize() + "@" + resource.getLastModifiedTime();
      out.put(name, kind);
      kinds(child, name, out);
    }
  }

  @Test
  void writesHtmlReportsOfTextAndFolders() throws Exception {
    File text = dir.resolve("text.html").toFile();
    new TextHtmlReporter(config(DocType.TEXT, TagReportConfig.Format.HTML), List.of(compareText(LEFT, RIGHT)), text.getPath())
        .generateReport();
    String html = Files.readString(text.toPath());
    assertTrue(html.contains("<html") && html.contains("TWO") && html.contains("eleven"), html);

    File folder = dir.resolve("folder.html").toFile();
    new FolderHtmlReporter(config(DocType.FOLDER, TagReportConfig.Format.HTML), List.of(compareFolders()),
        folder.getPath(), true).generateReport();
    html = Files.readString(folder.toPath());
    assertTrue(html.contains("changed.txt") && html.contains("added.txt") && html.contains("deleted.txt"), html);
  }

  @Test
  void htmlReportWritesAChangedLineOnceWithItsInlineMarks() throws Exception {
    File text = dir.resolve("inline.html").toFile();
    new TextHtmlReporter(config(DocType.TEXT, TagReportConfig.Format.HTML),
        List.of(compareText("a b c d e f g h i j\n", "A b C d E f G h I j\n")), text.getPath()).generateReport();
    String html = Files.readString(text.toPath());
    String plain = html.replaceAll("<[^>]*>", "");
    assertEquals(1, plain.split("A b C d E f G h I j", -1).length - 1, html);
    assertEquals(1, plain.split("a b c d e f g h i j", -1).length - 1, html);
  }

  @Test
  void htmlReportGivesTheGapOfAnAddedLineItsOwnColourOnly() throws Exception {
    File text = dir.resolve("gap.html").toFile();
    new TextHtmlReporter(config(DocType.TEXT, TagReportConfig.Format.HTML), List.of(compareText(LEFT, RIGHT)), text.getPath())
        .generateReport();
    String html = Files.readString(text.toPath());
    // the empty cell beside "eleven" took the class of the cell before it as well as its own
    assertFalse(html.matches("(?s).*<td[^>]* class=\"[^\"]*\" class=.*"), html);
  }

  @Test
  void patchAppliesBackToTheRightHandFile() throws Exception {
    for (PatchReportConfig.Kind kind : new PatchReportConfig.Kind[] { PatchReportConfig.Kind.UNIFIED,
        PatchReportConfig.Kind.CONTEXT, PatchReportConfig.Kind.NORMAL })
      assertPatchApplies(kind, 3, LEFT, RIGHT);
  }

  @Test
  void patchKeepsAChangedLastLineThatHasNoLineEnd() throws Exception {
    // the hunk counted the last line but left out its text, so patch refused it as malformed; and
    // with no "\ No newline at end of file" a left side without a line end did not apply and a right
    // side without one gained one
    String left = LEFT.replace("ten\n", "ten"), right = LEFT.replace("ten\n", "TEN");
    for (PatchReportConfig.Kind kind : new PatchReportConfig.Kind[] { PatchReportConfig.Kind.UNIFIED,
        PatchReportConfig.Kind.CONTEXT, PatchReportConfig.Kind.NORMAL }) {
      assertPatchApplies(kind, 3, left, right);
      assertPatchApplies(kind, 3, left, right + "\n");
      assertPatchApplies(kind, 3, left + "\n", right);
      assertPatchApplies(kind, 3, left, left.replace("nine", "NINE"));
    }
  }

  @Test
  void contextPatchWithoutContextLinesKeepsTheHeaderOfAnEmptySide() throws Exception {
    // the hunk that adds "eleven" has no left lines; without its "*** 10 ****" line patch found garbage
    assertPatchApplies(PatchReportConfig.Kind.CONTEXT, 0, LEFT, RIGHT);
  }

  @Test
  void patchOfAnEmptyLeftFileAppliesToAnEmptyFile() throws Exception {
    // the empty file was counted as one line (@@ -1,1 ...) that the hunk never wrote
    assertPatchApplies(PatchReportConfig.Kind.UNIFIED, 3, "", RIGHT);
  }

  /** Writes the patch of left to right and applies it with patch to a file that holds left. */
  private void assertPatchApplies(PatchReportConfig.Kind kind, int context, String left, String right) throws Exception {
    Path patch = dir.resolve(kind + ".patch");
    new TextPatchReporter(new PatchReportConfig(DocType.TEXT, kind, context, "UTF-8", false, new NullProgressMonitor()),
        List.of(compareText(left, right)), patch.toString()).generateReport();
    Path target = write("target-" + kind + ".txt", left);
    // the headers name the compared files; the target is given to patch instead
    Process process = new ProcessBuilder("patch", "-s", target.toString(), patch.toString())
        .redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor(), kind + ": " + output + Files.readString(patch));
    assertEquals(right, Files.readString(target), kind + ": " + Files.readString(patch));
  }

  /** The JSON snapshot of both sides of a folder comparison, as File > Report > JSON Snapshot... writes it. */
  private Path writeSnapshot(IDeltaModel model, String name) throws Exception {
    Path snapshot = dir.resolve(name);
    new JsonReporter(config(DocType.FOLDER, TagReportConfig.Format.JSON), List.of(model), snapshot.toString())
        .generateReport();
    return snapshot;
  }

  @Test
  void snapshotReopensWithTheSameDifferences() throws Exception {
    IDeltaModel model = compareFolders();
    Path snapshot = writeSnapshot(model, "folders.dwss");
    Map<String, String> expected = new TreeMap<>();
    kinds(((com.garmedor.interfaces.IStructDeltaModel) model).getRoot(), "", expected);
    // the live file changes after the snapshot; the snapshot keeps the stored size and date
    Files.setLastModifiedTime(write("b/sub/changed.txt", "a longer live text"), FileTime.fromMillis(0));

    IDeltaDoc entry = App.instance().docBoss().create(StateBoss.getJsonReader(snapshot.toFile()), snapshot.toString());
    // opened as the program opens a history entry: a new document from the entry's URIs
    IDeltaDoc reopened = new FolderDocFactory().createDiffDoc(new DeltaDoc.Builder()
        .uriInfos(new EnumMap<Role, UriInfo>(entry.uriInfos())).contentType(ContentType.FOLDER)
        .docFactories(new IDocFactory[] { new FolderDocFactory() }));
    Map<String, String> actual = new TreeMap<>();
    kinds(((com.garmedor.interfaces.IStructDeltaModel) reopened.diffModel(0)).getRoot(), "", actual);
    assertEquals(expected, actual);
    assertTrue(reopened.doc(0, Role.REF).isSnapshot() && !reopened.doc(0, Role.REF).canEverWrite());
  }

  @Test
  void snapshotOpenedAgainNeverTakesTheIdOfTheComparisonItWasTakenFrom() throws Exception {
    IDeltaModel model = compareFolders();
    Path snapshot = writeSnapshot(model, "both.dwss");
    // a view is found by its doc's id
    for (int open = 0; open < 2; open++)
      assertNotEquals(model.deltaDoc().getId(),
          App.instance().docBoss().create(StateBoss.getJsonReader(snapshot.toFile()), snapshot.toString()).getId());
    // a JSON file that is not a snapshot opens nothing
    assertNull(OpenReportJsonAction.open(write("foo.json", "{\"foo\":1}").toString()));
  }

  @Test
  void liveComparisonStaysInTheHistoryWhenItsSnapshotIsAdded() throws Exception {
    IDeltaModel model = compareFolders();
    Path snapshot = writeSnapshot(model, "both.dwss");
    // the snapshot compares the same folders, but it is not the live comparison
    IDeltaDoc opened = App.instance().docBoss().create(StateBoss.getJsonReader(snapshot.toFile()), snapshot.toString());
    assertTrue(opened.hasSnapshot());
    assertEquals(model.deltaDoc(), App.instance().docBoss().get(model.deltaDoc().getId()));
  }

  @Test
  void htmlReportOfAReopenedSnapshotListsEveryRow() throws Exception {
    Path snapshot = writeSnapshot(compareFolders(), "folders.dwss");
    IDeltaDoc entry = App.instance().docBoss().create(StateBoss.getJsonReader(snapshot.toFile()), snapshot.toString());
    IDeltaDoc reopened = new FolderDocFactory().createDiffDoc(new DeltaDoc.Builder()
        .uriInfos(new EnumMap<Role, UriInfo>(entry.uriInfos())).contentType(ContentType.FOLDER)
        .docFactories(new IDocFactory[] { new FolderDocFactory() }));
    File report = dir.resolve("snapshot.html").toFile();
    // a snapshot holds no file content: its files are reported from the stored details alone
    new FolderHtmlReporter(config(DocType.FOLDER, TagReportConfig.Format.HTML), List.of(reopened.diffModel(0)),
        report.getPath(), true).generateReport();
    String html = Files.readString(report.toPath());
    for (String name : new String[] { "same.txt", "changed.txt", "deleted.txt", "added.txt", "</html>" })
      assertTrue(html.contains(name), name + " in " + html);
  }

  @Test
  void snapshotRestoredAtStartShowsTheSnapshotBesideTheLiveFolder() throws Exception {
    IDeltaModel model = compareFolders();
    Path snapshot = dir.resolve("base.dwss");
    new JsonReporter(new TagReportConfig(DocType.FOLDER, TagReportConfig.Format.JSON, EnumSet.of(Role.REF), Linked.NONE,
        "UTF-8", false, new NullProgressMonitor()), List.of(model), snapshot.toString()).generateReport();
    IDeltaDoc opened = App.instance().docBoss().create(StateBoss.getJsonReader(snapshot.toFile()), snapshot.toString());
    // the state file keeps the entry with its snapshot's path, not its trees
    StringWriter state = new StringWriter();
    JsonWriter jw = new JsonWriter(state);
    jw.beginObject();
    ((IJsonState) opened).toJson(jw);
    jw.endObject();
    write("a/new.txt", "added after the snapshot");

    IDeltaDoc restored = App.instance().docBoss().create(new JsonReader(new StringReader(state.toString())), "");
    // reopened as ViewBoss.createMvc opens it: the resources are made from the entry's URIs first
    Map<Role, UriInfo> uriInfos = new EnumMap<>(restored.uriInfos());
    IResource[] resources = new IResource[Role.count()];
    IDocFactory[] factories = DocFactory.getFactories(uriInfos, resources, false, FileType.FOLDER);
    IDeltaDoc reopened = App.instance().docBoss().create(new DeltaDoc.Builder().uriInfos(uriInfos).resources(resources)
        .contentType(ContentType.FOLDER).docFactories(factories), false);
    Map<Role, List<String>> names = new EnumMap<>(Role.class);
    for (IDiffNode child : ((IStructDeltaModel) reopened.diffModel(0)).getRoot().getChildren(false))
      for (Role role : Relation.roles(false))
        if (child.getElement(role) != null)
          names.computeIfAbsent(role, r -> new ArrayList<>()).add(child.getElement(role).getName());
    assertFalse(names.get(Role.REF).contains("new.txt"), names.toString());
    assertTrue(names.get(Role.ONE).contains("new.txt"), names.toString());
  }
}
