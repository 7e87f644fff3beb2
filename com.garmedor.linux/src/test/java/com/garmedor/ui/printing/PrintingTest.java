/*
 * Tests printing and print preview of a text comparison against the real SWT display and the
 * application's shared print boss. Each test starts from the same 300-line comparison, which the
 * setup opens in a diff view inside a 900 by 600 shell. SWT events are pumped with dispatchUntil
 * whenever a test waits for background work. The page setup and printer data live on the
 * application's single print boss, so tests that change them put their own switches back in
 * finally blocks.
 */
package com.garmedor.ui.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.App;
import com.garmedor.DeltaDoc;
import com.garmedor.PrefKey;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.interfaces.IPrintBoss;
import com.garmedor.internal.ui.dialogs.DeltaSummaryDialog;
import com.garmedor.internal.ui.printing.dialogs.HeaderFooterPreview;
import com.garmedor.internal.ui.printing.dialogs.PageMiniPreview;
import com.garmedor.internal.resources.local.LocalResourceFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.test.TestPlatform;
import com.garmedor.text.TextDocFactory;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.text.ui.TextViewFactory;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Prints a text comparison through the print boss to a file, and previews it in the print
 * preview window.
 */
@ExtendWith(TestPlatform.class)
class PrintingTest {

  @TempDir
  Path dir;

  private Display display;
  private Shell shell;
  private TextDeltaView view;
  private IDeltaDoc doc;

  @BeforeEach
  void compare() throws Exception {
    StringBuilder left = new StringBuilder();
    StringBuilder right = new StringBuilder();
    for (int i = 0; i < 300; i++) {
      left.append("line ").append(i).append('\n');
      right.append(i % 50 == 7 ? "changed " : "line ").append(i).append('\n');
    }
    Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    // Files.writeString returns the path it wrote, so each file is created and its path string
    // passed to UriInfo in one step.
    uriInfos.put(Role.REF, new UriInfo(Files.writeString(dir.resolve("a.txt"), left).toString(), FileType.FILE));
    uriInfos.put(Role.ONE, new UriInfo(Files.writeString(dir.resolve("b.txt"), right).toString(), FileType.FILE));
    // The array is sized by Role.count() and indexed by Role.toInt(), so only the REF and ONE
    // slots are filled and any other slots stay null.
    IResource[] resources = new IResource[Role.count()];
    for (Map.Entry<Role, UriInfo> entry : uriInfos.entrySet())
      resources[entry.getKey().toInt()] = LocalResourceFactory.getInstance().createResource(entry.getValue(), false, false);
    doc = new DeltaDoc.Builder().uriInfos(uriInfos).resources(resources).contentType(ContentType.TEXT)
        .docFactories(new IDocFactory[] { new TextDocFactory() }).build();
    display = Display.getDefault();
    shell = new Shell(display);
    shell.setLayout(new FillLayout());
    shell.setSize(900, 600);
    view = new TextViewFactory().createDiffView(shell, 0);
    view.setInput(doc);
    shell.open();
    // Pumps events for half a second with no stop condition so the view can lay out and paint
    // before a test starts.
    dispatchUntil(() -> false, 500);
  }

  @AfterEach
  void close() {
    // Both fields can still be null if the setup failed before assigning them.
    if (shell != null)
      shell.dispose();
    if (doc != null)
      doc.dispose();
  }

  /**
   * Returns as soon as done is true or the deadline passes, whichever comes first, without telling
   * the caller which happened, so callers assert afterwards. When no event is waiting it sleeps 10
   * ms instead of spinning, and an interrupt ends the wait early.
   */
  private void dispatchUntil(BooleanSupplier done, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end)
      if (!display.readAndDispatch())
        try {
          Thread.sleep(10);
        } catch (InterruptedException ex) {
          return;
        }
  }

  /**
   * Depth-first search through the widget tree, returning the first PreviewPrinterComposite in
   * child order, or null if there is none.
   */
  private static PreviewPrinterComposite findPreview(Control control) {
    if (control instanceof PreviewPrinterComposite)
      return (PreviewPrinterComposite) control;
    if (control instanceof Composite)
      for (Control child : ((Composite) control).getChildren()) {
        PreviewPrinterComposite found = findPreview(child);
        if (found != null)
          return found;
      }
    return null;
  }

  private IPrintBoss printBossToFile(Path pdf) {
    PrinterData data = null;
    // The loop does not break, so the last printer whose name contains "file" in any case is the
    // one used.
    for (PrinterData printer : Printer.getPrinterList())
      if (printer.name != null && printer.name.toLowerCase().contains("file"))
        data = printer;
    assertNotNull(data, "the GTK file printer");
    data.printToFile = true;
    data.fileName = pdf.toString();
    IPrintBoss printBoss = App.instance().printBoss();
    // The printer data is set on the application's shared print boss, so it stays in effect for
    // later prints in the same run.
    printBoss.setPrinterData(data);
    return printBoss;
  }

  @Test
  void printsToFile() throws Exception {
    Path pdf = dir.resolve("out.pdf");
    printBossToFile(pdf).print(view, new NullProgressMonitor(), false);
    // Printing finishes in a job, so the wait lasts until the job manager is idle and the PDF
    // exists, for at most 20 seconds.
    dispatchUntil(() -> Job.getJobManager().isIdle() && Files.exists(pdf), 20000);
    dispatchUntil(() -> false, 500);

    // Reading as ISO-8859-1 maps every byte to one char, so binary PDF content cannot fail
    // decoding. The [^s] skips the "/Type /Pages" tree node and counts only page objects, for
    // example "/Type /Page\n".
    Matcher pages = Pattern.compile("/Type\\s*/Page[^s]").matcher(Files.readString(pdf, java.nio.charset.StandardCharsets.ISO_8859_1));
    int count = 0;
    while (pages.find())
      count++;
    // 300 lines of each side take several pages
    assertTrue(count > 1, "pages printed: " + count);
  }

  @Test
  void previewShowsThePages() {
    // The empty braces make an anonymous subclass of the window.
    PrintPreviewWindow window = new PrintPreviewWindow(shell, view) {
    };
    // Without blocking, open returns at once and the test keeps driving the event loop itself.
    window.setBlockOnOpen(false);
    window.open();
    try {
      PreviewPrinterComposite preview = findPreview(window.getShell());
      // the pages come from a background thread: wait until their count stays the same
      int count;
      long end = System.currentTimeMillis() + 30000;
      do {
        count = preview.getPageCount();
        dispatchUntil(() -> false, 1500);
      } while ((count == 0 || count != preview.getPageCount()) && System.currentTimeMillis() < end);
      assertTrue(count > 1, "preview pages: " + count);
    } finally {
      window.close();
    }
  }

  @Test
  void previewTurnsWithThePageSetup() {
    PrintPreviewWindow window = new PrintPreviewWindow(shell, view) {
    };
    window.setBlockOnOpen(false);
    window.open();
    PageSetup pageSetup = App.instance().printBoss().getPageSetup();
    // The original orientation is kept so that the finally block can restore it on the shared page
    // setup.
    int orientation = pageSetup.getOrientation();
    try {
      PreviewPrinterComposite preview = findPreview(window.getShell());
      dispatchUntil(() -> preview.getPageCount() > 0, 30000);
      Rectangle before = preview.getDeviceBounds();
      // Taken as the baseline so that the later check can show that switching devices leaves no
      // extra dispose listener behind.
      int disposeListeners = preview.getListeners(SWT.Dispose).length;
      pageSetup.setOrientation(orientation == PrinterData.LANDSCAPE ? PrinterData.PORTRAIT : PrinterData.LANDSCAPE);
      // as the view's preference listener does on a page setup change; the preview takes it once
      // the running job has ended
      dispatchUntil(() -> {
        // Called on every pass of the wait, because a single call made while the earlier job is
        // still running would not take effect.
        window.beginPreviewPrinting();
        return !before.equals(preview.getDeviceBounds());
      }, 10000);
      // Turning the page swaps width and height. For example, bounds of 0, 0, 600, 800 become 0,
      // 0, 800, 600.
      assertEquals(new Rectangle(0, 0, before.height, before.width), preview.getDeviceBounds());
      // the replaced device is freed and no longer listens to the preview
      assertEquals(disposeListeners, preview.getListeners(SWT.Dispose).length);
    } finally {
      pageSetup.setOrientation(orientation);
      // the window refuses to close while its preview job runs
      dispatchUntil(() -> {
        if (window.getShell() != null)
          window.getShell().close();
        return window.getShell() == null;
      }, 30000);
      // Closing again after the shell is gone covers the case where the 30-second wait ran out
      // first.
      window.close();
    }
  }

  @Test
  void printsTheComparisonSummary() {
    DeltaSummaryDialog summary = new DeltaSummaryDialog(shell);
    // The summary dialog takes its data from the view's delta model, and the print boss prints the
    // dialog directly.
    summary.setDiffSummaryProvider(view.deltaModel());
    Path pdf = dir.resolve("summary.pdf");
    printBossToFile(pdf).print(summary, new NullProgressMonitor(), false);
    dispatchUntil(() -> Job.getJobManager().isIdle() && Files.exists(pdf), 20000);
    // Only checks that a file was written, not how many pages it has.
    assertTrue(Files.exists(pdf), "summary printed");
  }

  @Test
  void footerFollowsItsOwnSwitch() {
    PageSetup pageSetup = App.instance().printBoss().getPageSetup();
    try {
      pageSetup.setPrintHeader(false);
      pageSetup.setPrintFooter(true);
      // With the header off and the footer on, the left footer key gives back the stored left
      // footer text.
      assertEquals(pageSetup.getFooterLeft(), pageSetup.getFooter(PrefKey.P_FOOTER_LEFT));
      pageSetup.setPrintHeader(true);
      pageSetup.setPrintFooter(false);
      // With the footer switched off, the same key yields an empty string even though the header
      // is on.
      assertEquals("", pageSetup.getFooter(PrefKey.P_FOOTER_LEFT));
    } finally {
      // Both switches are left on after the test, whatever they were before it.
      pageSetup.setPrintHeader(true);
      pageSetup.setPrintFooter(true);
    }
  }

  @Test
  void pageSetupPreviewFitsThePageToItsArea() {
    PageMiniPreview preview = new PageMiniPreview(shell, SWT.NONE);
    // at its own size, 48 by 64, the page is scaled by 48 / 64
    preview.setSize(preview.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    preview.layout(true);
    // The first child is the page widget, and it is given a size only by the layout call above.
    Point page = preview.getChildren()[0].getSize();
    assertTrue(page.x > 0 && page.y > 0, "page shown: " + page);
  }

  @Test
  void headerPreviewFreesItsImageWithTheDialog() throws Exception {
    Shell dialog = new Shell(shell);
    dialog.setLayout(new FillLayout());
    HeaderFooterPreview preview = new HeaderFooterPreview(dialog, SWT.NONE, HeaderFooterPreview.HEADER);
    dialog.setSize(600, 200);
    dialog.open();
    dispatchUntil(() -> false, 500);
    // the header is drawn once into a cached image
    Field field = HeaderFooterPreview.class.getDeclaredField("image");
    field.setAccessible(true);
    Image image = (Image) field.get(preview);
    assertNotNull(image, "header painted");
    // Disposing the parent shell must dispose the header image as well.
    dialog.dispose();
    assertTrue(image.isDisposed());
  }
}
