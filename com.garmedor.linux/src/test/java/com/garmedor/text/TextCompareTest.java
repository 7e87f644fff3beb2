/*
 * Tests text comparison and merging on real files in a temporary directory. compare makes a
 * resource per role and builds a text delta doc through TextDocFactory. It then creates a
 * TextDeltaModel and calls getDeltas(true) before returning it. The tests cover two-way deltas and
 * recomparison after an edit, while a job listener probes the model from another thread. Others
 * cover reading and saving in the detected encoding, copying between sides, switching three-way
 * off and on, moving over changes and conflicts, a disposed goto button, and merging into a merged
 * target. The merge test pumps the SWT display while it waits for the merge to reach the document.
 */
package com.garmedor.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.DeltaUtil;
import com.garmedor.UriInfo;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.internal.resources.local.LocalResourceFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.test.TestPlatform;
import com.garmedor.ui.GotoDiffButton;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares and merges text files through the text doc factory, its documents and its model.
 */
@ExtendWith(TestPlatform.class)
class TextCompareTest {

  /**
   * A fresh temporary directory per test, removed by JUnit afterwards.
   */
  @TempDir
  Path dir;

  /**
   * Returns the written file's path as a string, ready for a UriInfo.
   */
  private String uri(String name, String text) throws Exception {
    return Files.writeString(dir.resolve(name), text).toString();
  }

  /**
   * threeWay goes to force3Way and merged to mergedUI; roles missing from uriInfos leave null
   * resource slots. The getDeltas(true) result is discarded: the call runs the first comparison
   * before the model is handed back.
   */
  private TextDeltaModel compare(Map<Role, UriInfo> uriInfos, boolean threeWay, UriInfo merged) throws Exception {
    TextDocFactory factory = new TextDocFactory();
    IResource[] resources = new IResource[Role.count()];
    for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
      resources[entry.getKey().toInt()] = LocalResourceFactory.getInstance().createResource(entry.getValue(), false, false);
    }
    DeltaDoc.Builder builder = new DeltaDoc.Builder().uriInfos(uriInfos).resources(resources).contentType(ContentType.TEXT)
        .docFactories(new IDocFactory[] { factory }).force3Way(threeWay).mergedUI(merged);
    ITextDeltaDoc dDoc = factory.createDiffDoc(builder);
    TextDeltaModel model = (TextDeltaModel) factory.createDiffModel(dDoc);
    model.getDeltas(true);
    return model;
  }

  /**
   * Counts the ranges that are not same, that is, the differences.
   */
  private static long changes(List<DiffRange> deltas) {
    return deltas.stream().filter(d -> !d.isSame()).count();
  }

  @Test
  void comparesTwoFiles() throws Exception {
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(uri("a.txt", "one\ntwo\nthree\n"), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(uri("b.txt", "one\nTWO\nthree\nfour\n"), FileType.FILE));
    TextDeltaModel model = compare(uriInfos, false, null);
    // Two changes: the second line replaced, and "four" appended.
    assertEquals(2, changes(model.getDeltas()));
    // The ONE document holds the right file's text as read from disk.
    assertEquals("one\nTWO\nthree\nfour\n",
        ((ITextDoc) model.deltaDoc().doc(0, Role.ONE)).document().get());
  }

  @Test
  void typingRecomparesWithoutHoldingTheModelWhileTheJobIsScheduled() throws Exception {
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(uri("t1.txt", "a\nb\nc\nd\n"), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(uri("t2.txt", "a\nB\nc\nd\n"), FileType.FILE));
    TextDeltaModel model = compare(uriInfos, false, null);
    // While the job manager notifies the listeners of a scheduled comparison (whose done callback
    // takes the model), the UI asking hasTrueDiffs must still get the model.
    List<Boolean> answered = new CopyOnWriteArrayList<>();
    // A one-element array lets the anonymous listener read whichever model asked[0] points to,
    // since the slot is swapped later.
    TextDeltaModel[] asked = { model };
    int typed = 0;
    // On each scheduled RangeDifferencerJob, hasTrueDiffs runs on another thread with two seconds
    // to answer. A timeout completes with null, which is recorded as false.
    IJobChangeListener probe = new JobChangeAdapter() {
      @Override
      public void scheduled(IJobChangeEvent event) {
        if (event.getJob() instanceof RangeDifferencerJob) {
          answered.add(CompletableFuture.supplyAsync(asked[0]::hasTrueDiffs)
              .completeOnTimeout(null, 2, TimeUnit.SECONDS).join() != null);
        }
      }
    };
    // The probe is registered on the global job manager, so the finally block must remove it.
    Job.getJobManager().addJobChangeListener(probe);
    try {
      ((ITextDoc) model.deltaDoc().doc(0, Role.ONE)).document().replace(6, 1, "D");
      long end = System.currentTimeMillis() + 10000;
      // the recompare has begun once its job is scheduled; its deltas replace the disposed ones
      while ((answered.isEmpty() || changes(model.getDeltas()) != 2) && System.currentTimeMillis() < end) {
        Thread.sleep(10);
      }
      // a new view asks its model whether it differs before anything compared it
      typed = answered.size();
      // A new model on the same doc, which has not compared anything yet.
      asked[0] = new TextDeltaModel(model.deltaDoc());
      asked[0].hasTrueDiffs();
      asked[0].getDeltas(true);
    } finally {
      Job.getJobManager().removeJobChangeListener(probe);
    }
    // The recompare replaced the deltas: the B and D lines differ.
    assertEquals(2, changes(model.getDeltas()));
    // typed > 0 shows the edit scheduled a job, and a larger count afterwards shows the new model
    // scheduled one too.
    assertTrue(typed > 0 && answered.size() > typed);
    // No false means every hasTrueDiffs call answered within its two seconds.
    assertFalse(answered.contains(false));
  }

  @Test
  void readsAndSavesTheDetectedEncoding() throws Exception {
    String text = "Le café est très chaud ce matin.\nLa crème brûlée était délicieuse à la fête.\n"
        + "Où est la bibliothèque? Elle est près de l'église.\nLe garçon a reçu un cadeau pour Noël.\n";
    // Written as ISO-8859-1, so each accented letter is a single byte that is not valid UTF-8 on
    // its own.
    Path left = Files.write(dir.resolve("l1.txt"), text.getBytes(StandardCharsets.ISO_8859_1));
    Path right = Files.write(dir.resolve("r1.txt"), text.replace("chaud", "froid").getBytes(StandardCharsets.ISO_8859_1));
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(left.toString(), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(right.toString(), FileType.FILE));
    TextDeltaModel model = compare(uriInfos, false, null);
    // Reading decodes the bytes back to the original string.
    assertEquals(text, ((ITextDoc) model.deltaDoc().doc(0, Role.REF)).document().get());
    TextDoc one = (TextDoc) model.deltaDoc().doc(0, Role.ONE);
    // ONE gets the same text as REF, so saving it in the detected encoding must reproduce the left
    // file's bytes.
    one.document().set(text);
    assertTrue(one.doSave(new NullProgressMonitor()));
    assertArrayEquals(Files.readAllBytes(left), Files.readAllBytes(right));
  }

  @Test
  void readsAUtf32LittleEndianFileByItsByteOrderMarkNotAsUtf16() throws Exception {
    String text = "one\ntwo\n";
    // The byte order mark is encoded too, so the file starts with the UTF-32LE mark, whose first
    // two bytes match the UTF-16LE mark.
    Path left = Files.write(dir.resolve("l32.txt"), ("\uFEFF" + text).getBytes("UTF-32LE"));
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(left.toString(), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(uri("r32.txt", text), FileType.FILE));
    TextDeltaModel model = compare(uriInfos, false, null);
    // The text reads back without the mark character.
    assertEquals(text, ((ITextDoc) model.deltaDoc().doc(0, Role.REF)).document().get());
    // No differences from the plain right file, so the mark did not become part of the text.
    assertEquals(0, changes(model.getDeltas()));
  }

  @Test
  void copiesRightToLeft() throws Exception {
    // getDefault creates the default display on first use, so one exists before the copy.
    Display.getDefault();
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(uri("l.txt", "one\ntwo\n"), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(uri("r.txt", "one\nTWO\n"), FileType.FILE));
    TextDeltaModel model = compare(uriInfos, false, null);
    model.copy(Role.ONE, Role.REF, false, null);
    TextDoc left = (TextDoc) model.deltaDoc().doc(0, Role.REF);
    assertEquals("one\nTWO\n", left.document().get());
    // The copy changed only the document in memory; the left file has not been saved.
    assertTrue(left.isModified());
  }

  @Test
  void twoWayAndBackEmptiesTheThirdSide() throws Exception {
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    uriInfos.put(Role.REF, new UriInfo(uri("base.txt", "a\n"), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(uri("left.txt", "b\n"), FileType.FILE));
    uriInfos.put(Role.TWO, new UriInfo(uri("right.txt", "c\n"), FileType.FILE));
    // true forces three-way, so TWO is loaded too.
    ITextDeltaDoc dDoc = compare(uriInfos, true, null).deltaDoc();
    // Window > Two-way comparison, then Three-way comparison: the right side's text goes with its path
    dDoc.setThreeWay(false);
    dDoc.setThreeWay(true);
    // TWO has lost both its uri and its text.
    assertTrue(dDoc.uriInfo(Role.TWO).isEmpty());
    assertEquals("", dDoc.document(Role.TWO).get());
  }

  @Test
  void nextChangePassesOverTheConflict() throws Exception {
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    // REF is the base; ONE changes b and d, TWO changes d and f, so d is a conflict with one
    // change on each side.
    uriInfos.put(Role.REF, new UriInfo(uri("base.txt", "a\nb\nc\nd\ne\nf\ng\n"), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(uri("left.txt", "a\nB\nc\nd1\ne\nf\ng\n"), FileType.FILE));
    uriInfos.put(Role.TWO, new UriInfo(uri("right.txt", "a\nb\nc\nd2\ne\nF\ng\n"), FileType.FILE));
    TextDeltaModel model = compare(uriInfos, true, null);
    // Go to Next Change (Ctrl+Shift) from the left change goes to the right change, not the conflict
    assertTrue(model.gotoDelta(Goto.NEXT, false, Set.of(DeltaUtil.CHANGED), null));
    assertTrue(model.gotoDelta(Goto.NEXT, false, Set.of(DeltaUtil.CHANGED), null));
    assertFalse(model.getSelected().isConflict());
  }

  @Test
  void aDisposedGotoButtonNoLongerFollowsTheAction() {
    Shell shell = new Shell(Display.getDefault());
    try {
      // a view's next-difference button and an action in the place of the view's, which its
      // controller makes only in a workbench part; the action outlives the button
      Action next = new Action() {
      };
      GotoDiffButton button = new GotoDiffButton(shell, Goto.NEXT);
      button.initialize(next);
      // After dispose, the action's later setEnabled must not reach the disposed widget. There is
      // no assertion: the test passes if nothing is thrown.
      button.dispose();
      // the action's state changes, as when the last difference is reached
      next.setEnabled(false);
    } finally {
      // Disposing the shell in finally frees it even when a step fails.
      shell.dispose();
    }
  }

  @Test
  void mergesThreeFilesAndSavesToMergedTarget() throws Exception {
    Display display = Display.getDefault();
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    // ONE changes b to B and d to d1 and adds h; TWO changes d to d2 and f to F.
    uriInfos.put(Role.REF, new UriInfo(uri("base.txt", "a\nb\nc\nd\ne\nf\ng\n"), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(uri("left.txt", "a\nB\nc\nd1\ne\nf\ng\nh\n"), FileType.FILE));
    uriInfos.put(Role.TWO, new UriInfo(uri("right.txt", "a\nb\nc\nd2\ne\nF\ng\n"), FileType.FILE));
    Path merged = dir.resolve("merged.txt");
    TextDeltaModel model = compare(uriInfos, true, new UriInfo(merged.toString(), FileType.FILE));
    // Four changes: B, the conflict at d, F, and the appended h.
    assertEquals(4, changes(model.getDeltas()));
    // The appended h is last and counts as added.
    assertTrue(model.getDeltas().get(model.getDeltas().size() - 1).isAdded());
    assertTrue(model.gotoDelta(Goto.NEXT, false, Set.of(DeltaUtil.CONFLICT), null));
    assertTrue(model.getSelected().isConflict());
    assertTrue(model.canMergeNonConflicts());

    // The REF document is the side that receives the merge; saving it writes merged.txt, not
    // base.txt.
    TextDoc ref = (TextDoc) model.deltaDoc().doc(0, Role.REF);
    model.mergeNonConflicts();
    // the merge job hands its edits to the UI thread
    long end = System.currentTimeMillis() + 10000;
    // readAndDispatch runs the pending UI work; the loop only sleeps when there is none and gives
    // up after ten seconds.
    while (!ref.isModified() && System.currentTimeMillis() < end) {
      if (!display.readAndDispatch()) {
        Thread.sleep(10);
      }
    }
    // the conflict on the fourth line stays for the user
    assertEquals("a\nB\nc\nd\ne\nF\ng\nh\n", ref.document().get());
    assertTrue(ref.isModified());
    // doSave returns true when the write succeeded.
    assertTrue(ref.doSave(new NullProgressMonitor()));
    assertEquals("a\nB\nc\nd\ne\nF\ng\nh\n", Files.readString(merged));
    // The base file keeps its original text, so the save went only to the merged target.
    assertEquals("a\nb\nc\nd\ne\nf\ng\n", Files.readString(dir.resolve("base.txt")));
  }
}
