/*
 * Checks that the doc boss's list of comparisons survives a round trip through the saved state
 * file, and that re-creating a comparison under an existing id replaces its entry. The first test
 * creates a text comparison and saves the state as at shutdown. It then removes the doc and feeds
 * the "sessions" member of the saved JSON back into the boss's fromJson. The second test builds a
 * folder comparison, then a swapped one reusing its id. Both use the application's single doc
 * boss, so the assertions look only for entries matching a path or an id, never at total counts.
 */
package com.garmedor.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.App;
import com.garmedor.DeltaDoc;
import com.garmedor.StateBoss;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.script.Role;
import com.garmedor.structure.FolderDocFactory;
import com.garmedor.test.TestPlatform;
import com.garmedor.text.TextDocFactory;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.interfaces.IJsonState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history is written into the state file and read back from it, as at exit and start.
 */
@ExtendWith(TestPlatform.class)
class HistoryTest {

  /**
   * JUnit makes a fresh temporary directory for each test and deletes it afterwards; every file
   * these tests write lives under it.
   */
  @TempDir
  Path dir;

  @Test
  void comparisonInTheSavedStateIsBackInTheHistoryAfterLoading() throws Exception {
    // writeString returns the written path, so left holds the path string that the restored doc's
    // REF uri is later compared against.
    String left = Files.writeString(dir.resolve("left.txt"), "one\n").toString();
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(left, FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(Files.writeString(dir.resolve("right.txt"), "two\n").toString(), FileType.FILE));
    IDocBoss docBoss = App.instance().docBoss();
    // create both builds the document and registers it with the boss; that registration is why
    // left.txt shows up in the state written below.
    IDeltaDoc doc = docBoss.create(new DeltaDoc.Builder().uriInfos(uriInfos).contentType(ContentType.TEXT)
        .docFactories(new IDocFactory[] { new TextDocFactory() }), false);
    File state = dir.resolve("state.dws").toFile();
    // saved as at exit, when the window layout is no longer written
    StateBoss.INSTANCE.shutdown();
    StateBoss.INSTANCE.saveState(state, false);
    // A plain substring check: the reference file's path must appear somewhere in the written
    // JSON.
    assertTrue(Files.readString(state.toPath()).contains("left.txt"));

    // Removing the doc first means that finding it afterwards can only come from loading the
    // state, not from the entry create left behind.
    docBoss.remove(doc);
    // read back as the start-up load reads the sessions of the state file
    JsonObject root = JsonParser.parseString(Files.readString(state.toPath())).getAsJsonObject();
    ((IJsonState) docBoss).fromJson(new JsonReader(new StringReader(root.get("sessions").toString())));
    // A doc counts as restored when its REF side has the same uri string as the file written
    // above; the null check passes over docs without a reference side.
    boolean restored = docBoss.getAll().stream().anyMatch(d -> d.uriInfos().get(Role.REF) != null
        && left.equals(d.uriInfos().get(Role.REF).uri()));
    assertTrue(restored, "the comparison is listed in the history again");
  }

  @Test
  void swappedComparisonIsOneHistoryEntryUnderItsId() throws Exception {
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(Files.createDirectory(dir.resolve("L")).toString(), FileType.FOLDER));
    uriInfos.put(Role.ONE, new UriInfo(Files.createDirectory(dir.resolve("R")).toString(), FileType.FOLDER));
    IDocBoss docBoss = App.instance().docBoss();
    IDeltaDoc doc = docBoss.create(new DeltaDoc.Builder().uriInfos(uriInfos).contentType(ContentType.FOLDER)
        .docFactories(new IDocFactory[] { new FolderDocFactory() }), false);
    // File > Swap compares again under the doc's id with the sides exchanged, as ViewBoss.createMvc builds it
    Map<Role, UriInfo> swapped = new EnumMap<>(Role.class);
    // The two UriInfo objects are exchanged, so REF now points at folder R and ONE at folder L.
    swapped.put(Role.REF, uriInfos.get(Role.ONE));
    swapped.put(Role.ONE, uriInfos.get(Role.REF));
    // id(doc.getId()) makes the new doc carry the first doc's id, which the assertion below keys
    // on.
    IDeltaDoc swappedDoc = docBoss.create(new DeltaDoc.Builder().uriInfos(swapped).contentType(ContentType.FOLDER)
        .docFactories(new IDocFactory[] { new FolderDocFactory() }).id(doc.getId()), false);
    // Comparing the id-filtered list with a one-element list checks two things at once: the
    // original doc was dropped and no duplicate was added.
    assertEquals(List.of(swappedDoc), docBoss.getAll().stream().filter(d -> d.getId().equals(doc.getId())).toList());
  }
}
