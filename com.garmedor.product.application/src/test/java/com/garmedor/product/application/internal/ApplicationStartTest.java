package com.garmedor.product.application.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.garmedor.StateBoss;

/**
 * Starts the assembled runtime through the start script (under the test's X display), answers the
 * licence dialog with Cancel, waits for the workbench, quits it with Ctrl+Q as a user would, then
 * checks the exit status and the log.
 */
class ApplicationStartTest {

    @TempDir
    Path data;

    @Test
    void startsAndQuitsCleanly() throws Exception {
        Process process = startRunAndQuit((robot, log) -> Thread.sleep(2000), "-nomru");
        String out = read(data.resolve("out.log"));
        assertEquals(0, process.exitValue(), out);
        assertFalse(out.contains("\tat "), out);
        assertFalse(out.contains(" SEVERE "), out);
        assertFalse(out.matches("(?s).*!ENTRY \\S+ 4 .*"), out);
        // the state it wrote names a version whose layout the next start reads (2.1 or newer)
        String state = read(data.resolve("home/workspace/state.dws"));
        assertFalse(StateBoss.isVersionOlderThan(state.replaceFirst("(?s)^\\{\"ver\":\"([^\"]*)\".*", "$1"), 2.1), state);
    }

    /**
     * Two comparisons in tabs, the second handed over by a second start: once Ctrl+W closes the one
     * compared last, Alt+Left (copy the selected difference to the left) and Ctrl+S act on the one
     * now in front.
     */
    @Test
    void actionsFollowTheComparisonInFront() throws Exception {
        Path a1 = Files.writeString(data.resolve("a1.txt"), "one\ntwo\n");
        Path b1 = Files.writeString(data.resolve("b1.txt"), "one\nTWO\n");
        Path a2 = Files.writeString(data.resolve("a2.txt"), "x\ny\n");
        Path b2 = Files.writeString(data.resolve("b2.txt"), "x\nY\n");
        startRunAndQuit((robot, log) -> {
            awaitLine(log, "compare-ended.*" + Pattern.quote(a1.toString()));
            Process second = launch(script(), data.resolve("home"), data.resolve("second.log"), a2.toString(), b2.toString());
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), () -> read(data.resolve("second.log")));
            awaitLine(log, "compare-ended.*" + Pattern.quote(a2.toString()));
            Thread.sleep(2000);
            robot.mouseMove(600, 400);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.keyPress(KeyEvent.VK_CONTROL);
            type(robot, KeyEvent.VK_W);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            awaitLine(log, "WorkbenchPartAdapter\\.dispose");
            Thread.sleep(1000);
            robot.keyPress(KeyEvent.VK_ALT);
            type(robot, KeyEvent.VK_LEFT);
            robot.keyRelease(KeyEvent.VK_ALT);
            // saved once the copy is made and compared again
            long end = System.currentTimeMillis() + 15_000;
            while (!Files.readString(a1).equals("one\nTWO\n") && System.currentTimeMillis() < end) {
                Thread.sleep(1000);
                robot.keyPress(KeyEvent.VK_CONTROL);
                type(robot, KeyEvent.VK_S);
                robot.keyRelease(KeyEvent.VK_CONTROL);
            }
            Thread.sleep(1000);
            assertEquals("one\nTWO\n", Files.readString(a1), () -> read(log));
        }, "-nomru", a1.toString(), b1.toString());
    }

    /**
     * A second start hands over a file whose folder's name holds "-merged=": the running program
     * compares that file, no merged file is cut out of its path.
     */
    @Test
    void handedOverFileWhosePathHoldsTheMergedOptionIsCompared() throws Exception {
        Path a = Files.writeString(Files.createDirectories(data.resolve("in-merged=x")).resolve("a.txt"), "x\ny\n");
        Path b = Files.writeString(data.resolve("b.txt"), "x\nY\n");
        startRunAndQuit((robot, log) -> {
            Process second = launch(script(), data.resolve("home"), data.resolve("second.log"), a.toString(), b.toString());
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), () -> read(data.resolve("second.log")));
            awaitLine(log, "compare-ended.*" + Pattern.quote(a + " "));
        }, "-nomru");
    }

    /**
     * Compare files on the Welcome page of a first start, then the Base field's history (Alt+Down):
     * its one entry, "(history is empty)", once clicked, puts no path into the field, so Compare
     * (F5) then compares no such file.
     */
    @Test
    void emptyHistoryEntryPutsNoPathIntoTheField() throws Exception {
        startRunAndQuit((robot, log) -> {
            Thread.sleep(3000);
            click(robot, 55, 160);
            click(robot, 200, 174);
            robot.keyPress(KeyEvent.VK_ALT);
            type(robot, KeyEvent.VK_DOWN);
            robot.keyRelease(KeyEvent.VK_ALT);
            Thread.sleep(1000);
            click(robot, 87, 206);
            type(robot, KeyEvent.VK_F5);
            Thread.sleep(3000);
            assertFalse(read(log).contains("is empty)"), () -> read(log));
        }, "-nomru");
    }

    /**
     * A folder comparison: Alt+Down (Next Difference) selects the changed file and Enter opens it
     * in its own text comparison.
     */
    @Test
    void nextDifferenceSelectsTheChangedFileOfAFolderComparison() throws Exception {
        Path a = Files.createDirectories(data.resolve("a"));
        Path b = Files.createDirectories(data.resolve("b"));
        Files.writeString(a.resolve("y.txt"), "one\n");
        Files.writeString(b.resolve("y.txt"), "one two\n");
        startRunAndQuit((robot, log) -> {
            Thread.sleep(3000);
            openNextDifference(robot, log, a.resolve("y.txt"));
        }, "-nomru", a.toString(), b.toString());
    }

    /**
     * A three-way folder comparison: Navigate > Next Conflict is offered once the comparison is
     * done, passes the file changed on one side and selects the file changed on both, which Enter
     * opens.
     */
    @Test
    void nextConflictSelectsTheConflictingFileOfAThreeWayFolderComparison() throws Exception {
        Path[] sides = new Path[3];
        String[] names = {"left", "right", "base"};
        for (int i = 0; i < 3; i++) {
            sides[i] = Files.createDirectories(data.resolve(names[i]));
            Files.writeString(sides[i].resolve("a.txt"), i == 0 ? "one changed\n" : "one\n");
            Files.writeString(sides[i].resolve("c.txt"), i == 0 ? "left\n" : i == 1 ? "right side\n" : "b\n");
            // one time for all, as folders are compared by date and size: the right a.txt is then the base's
            for (String name : new String[] {"a.txt", "c.txt"}) {
                Files.setLastModifiedTime(sides[i].resolve(name), java.nio.file.attribute.FileTime.fromMillis(1_000_000_000_000L));
            }
        }
        startRunAndQuit((robot, log) -> {
            Thread.sleep(3000);
            click(robot, 200, 300); // the left tree, below its rows
            Thread.sleep(1000);
            // Navigate > Next Conflict from the menu bar (F10), with no modifier key pressed first
            keys(robot, KeyEvent.VK_F10, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN,
                KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
            Thread.sleep(1000);
            type(robot, KeyEvent.VK_ENTER);
            awaitLine(log, "compare-ended.*" + Pattern.quote(sides[0].resolve("c.txt").toString()));
        }, "-nomru", sides[0].toString(), sides[1].toString(), sides[2].toString());
    }

    /**
     * A folder comparison whose files differ only in content: once Compare file contents is ticked
     * on its own page of Edit > Preferences and applied, Next Difference selects the file, which
     * Enter opens.
     */
    @Test
    void appliedComparisonSettingComparesTheFoldersAgain() throws Exception {
        Path a = Files.createDirectories(data.resolve("a"));
        Path b = Files.createDirectories(data.resolve("b"));
        Path y = Files.writeString(a.resolve("y.txt"), "one\n");
        Files.setLastModifiedTime(Files.writeString(b.resolve("y.txt"), "two\n"), Files.getLastModifiedTime(y));
        startRunAndQuit((robot, log) -> {
            Thread.sleep(3000);
            // the search for the setting, the comparison's tab (the third), the box that the
            // search marks there, Apply and Close
            openPreferences(robot);
            click(robot, 400, 58); // the dialog's search field, below the tabs
            for (char c : "file contents".toCharArray()) {
                type(robot, KeyEvent.getExtendedKeyCodeForChar(c));
            }
            click(robot, 590, 17); // the comparison's tab
            clickMarkedSetting(robot);
            type(robot, KeyEvent.VK_ENTER);
            Thread.sleep(3000);
            openNextDifference(robot, log, y);
        }, "-nomru", a.toString(), b.toString());
    }

    /**
     * A folder comparison with a file on the left alone: once the filter that excludes *.obj files
     * is ticked on the comparison's Folder Filters page of Edit > Preferences and applied, the
     * file's row (light red, deleted) leaves the tree.
     */
    @Test
    void appliedFolderFilterHidesTheFilesItExcludes() throws Exception {
        Path a = Files.createDirectories(data.resolve("a"));
        Path b = Files.createDirectories(data.resolve("b"));
        Files.writeString(a.resolve("z.obj"), "o\n");
        startRunAndQuit((robot, log) -> {
            Thread.sleep(3000);
            assertTrue(showsDeletedRow(robot), "z.obj at start");
            openPreferences(robot);
            // the dialog, at the top of the screen: the comparison's tab, its Folder Filters page,
            // the box of the third filter (Exclude *.cab;…;*.obj;…), Apply and Close
            click(robot, 590, 17);
            click(robot, 407, 182);
            click(robot, 519, 213);
            click(robot, 823, 638);
            Thread.sleep(2000);
            assertFalse(showsDeletedRow(robot), () -> read(log));
        }, "-nomru", a.toString(), b.toString());
    }

    /**
     * Clicks into the left tree of a folder comparison, below its rows, takes Next Difference
     * (Alt+Down) and opens the selected file with Enter; the file's own comparison must end.
     */
    private static void openNextDifference(Robot robot, Path log, Path file) throws Exception {
        click(robot, 300, 300);
        robot.keyPress(KeyEvent.VK_ALT);
        type(robot, KeyEvent.VK_DOWN);
        robot.keyRelease(KeyEvent.VK_ALT);
        Thread.sleep(1000);
        type(robot, KeyEvent.VK_ENTER);
        awaitLine(log, "compare-ended.*" + Pattern.quote(file.toString()));
    }

    /** Opens Edit > Preferences... (the menu's last item) from the keyboard. */
    private static void openPreferences(Robot robot) throws InterruptedException {
        click(robot, 300, 300);
        for (int key : new int[] {KeyEvent.VK_F10, KeyEvent.VK_RIGHT, KeyEvent.VK_UP}) {
            type(robot, key);
            Thread.sleep(1000);
        }
        type(robot, KeyEvent.VK_ENTER);
        Thread.sleep(3000);
    }

    /** Whether the left tree of a folder comparison shows a row of a deleted file (light red). */
    private static boolean showsDeletedRow(Robot robot) {
        BufferedImage image = robot.createScreenCapture(new Rectangle(0, 150, 560, 250));
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xffffff) == 0xF4B2B2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks the setting that the search of the Settings dialog marks with its light orange. */
    private static void clickMarkedSetting(Robot robot) throws Exception {
        for (int i = 0; i < 10; i++, Thread.sleep(1000)) {
            BufferedImage image = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    if ((image.getRGB(x, y) & 0xffffff) == 0xFFE194) {
                        click(robot, x + 30, y + 5);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no marked setting");
    }

    /**
     * An XML comparison: the status line shows the summary of the tab in front alone, after the
     * structure tab, a click into the text tab's pane and the structure tab again.
     */
    @Test
    void statusLineShowsTheSummaryOfTheTabInFront() throws Exception {
        Path a = Files.writeString(data.resolve("a.xml"), "<?xml version=\"1.0\"?>\n<a><price>1</price><title>x</title></a>\n");
        Path b = Files.writeString(data.resolve("b.xml"), "<?xml version=\"1.0\"?>\n<a><price>2</price><title>y</title></a>\n");
        startRunAndQuit((robot, log) -> {
            awaitLine(log, "compare-ended.*" + Pattern.quote(a.toString()));
            Thread.sleep(2000);
            int[] panels = deletedPanels(robot);
            assertEquals(1, panels[0], "text summary at start");
            // the tabs (Text, XML) stand just above the status line, at its left
            int tabY = panels[1] - 20;
            click(robot, 94, tabY);
            click(robot, 39, tabY);
            click(robot, 300, 300);
            click(robot, 94, tabY);
            assertEquals(1, deletedPanels(robot)[0], () -> read(log));
        }, "-nomru", a.toString(), b.toString());
    }

    /**
     * A text comparison of three files made two-way through Window > Two-way comparison: the third
     * pane is hidden, and its paints and caret blinks log no exception while the caret moves.
     */
    @Test
    void twoWayAfterThreeWayLogsNoException() throws Exception {
        Path left = Files.writeString(data.resolve("left.txt"), "a\nB\nc\nd1\n");
        Path right = Files.writeString(data.resolve("right.txt"), "a\nb\nc\nd2\n");
        Path base = Files.writeString(data.resolve("base.txt"), "a\nb\nc\nd\n");
        Process process = startRunAndQuit((robot, log) -> {
            awaitLine(log, "compare-ended.*" + Pattern.quote(base.toString()));
            Thread.sleep(2000);
            click(robot, 300, 300);
            robot.keyPress(KeyEvent.VK_ALT);
            type(robot, KeyEvent.VK_W);
            robot.keyRelease(KeyEvent.VK_ALT);
            Thread.sleep(1000);
            // the Window menu opens on Welcome; Two-way comparison is next
            type(robot, KeyEvent.VK_DOWN);
            type(robot, KeyEvent.VK_ENTER);
            // compared again two-way: the base on the left, the left file on the right
            awaitLine(log, "compare-ended.*" + Pattern.quote(base.toString()) + ".*" + Pattern.quote(left.toString()));
            Thread.sleep(1000);
            type(robot, KeyEvent.VK_DOWN);
            type(robot, KeyEvent.VK_END);
            Thread.sleep(2000);
        }, "-nomru", left.toString(), right.toString(), base.toString());
        String out = read(data.resolve("out.log"));
        assertEquals(0, process.exitValue(), out);
        assertFalse(out.contains("\tat "), out);
    }

    /**
     * A text comparison of three files in the mixed layout, which the settings hold (no menu offers
     * it): Window > Three-way comparison lays the three panes side by side, so no pane's
     * differences show across the lower half any more.
     */
    @Test
    void threeWayComparisonLeavesTheMixedLayout() throws Exception {
        Path left = Files.writeString(data.resolve("left.txt"), "a\nB\nc\nd1\n");
        Path right = Files.writeString(data.resolve("right.txt"), "a\nb\nc\nd2\n");
        Path base = Files.writeString(data.resolve("base.txt"), "a\nb\nc\nd\n");
        Path settings = Files.createDirectories(data.resolve("home/workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings"));
        Files.writeString(settings.resolve("com.garmedor.prefs"), "TextDeltaViewc.lo=768\n");
        startRunAndQuit((robot, log) -> {
            awaitLine(log, "compare-ended.*" + Pattern.quote(base.toString()));
            Thread.sleep(2000);
            assertTrue(lowerHalfShowsDifferences(robot), "mixed layout at start");
            click(robot, 300, 300);
            robot.keyPress(KeyEvent.VK_ALT);
            type(robot, KeyEvent.VK_W);
            robot.keyRelease(KeyEvent.VK_ALT);
            Thread.sleep(1000);
            // the Window menu opens on Welcome; Three-way comparison is the second below it
            keys(robot, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
            Thread.sleep(2000);
            assertFalse(lowerHalfShowsDifferences(robot), () -> read(log));
        }, "-nomru", left.toString(), right.toString(), base.toString());
    }

    /** Whether a pane shows a difference's colour (light orange, light blue) across the lower half. */
    private static boolean lowerHalfShowsDifferences(Robot robot) {
        BufferedImage image = robot.createScreenCapture(new Rectangle(0, 470, 1180, 230));
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                if (Math.abs((rgb >> 16 & 0xff) - (rgb & 0xff)) > 40) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A text comparison long enough that its report takes a while: File > Report > HTML Report...,
     * then the menu again while the report is written, which updates the item to greyed; once the
     * report is written the item is enabled again in the open menu, with no F5 between, and writes
     * a second report.
     */
    @Test
    void htmlReportIsOfferedAgainOnceWritten() throws Exception {
        Path a = Files.writeString(data.resolve("a.txt"), "line\n".repeat(100_000));
        Path b = Files.writeString(data.resolve("b.txt"), ("line\n".repeat(9) + "LINE\n").repeat(10_000));
        // File > Report, fifth from the bottom, from the menu bar
        int[] reportMenu = {KeyEvent.VK_F10, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_UP,
            KeyEvent.VK_UP, KeyEvent.VK_RIGHT};
        startRunAndQuit((robot, log) -> {
            awaitLine(log, "compare-ended.*" + Pattern.quote(a.toString()));
            Thread.sleep(2000);
            click(robot, 300, 300);
            keys(robot, reportMenu);
            keys(robot, KeyEvent.VK_ENTER); // HTML Report...
            Thread.sleep(2000);
            keys(robot, KeyEvent.VK_TAB, KeyEvent.VK_TAB, KeyEvent.VK_SPACE); // Open in browser unticked
            saveReport(robot, "r1");
            awaitReport(data.resolve("r1.html"), false);
            keys(robot, reportMenu);
            awaitReport(data.resolve("r1.html"), true);
            Thread.sleep(1000);
            click(robot, 418, 544); // HTML Report... in the open menu
            saveReport(robot, "r2");
            awaitReport(data.resolve("r2.html"), true);
            // with no window manager the key bindings (Ctrl+Q) stay off after the file dialog: File > Exit
            keys(robot, KeyEvent.VK_F10, KeyEvent.VK_UP, KeyEvent.VK_ENTER);
        }, "-nomru", a.toString(), b.toString());
    }

    /** Saves the report under {@code name}: Save, then the name in place of the selected TReport. */
    private static void saveReport(Robot robot, String name) throws InterruptedException {
        type(robot, KeyEvent.VK_ENTER);
        Thread.sleep(2000);
        for (char c : name.toCharArray()) {
            type(robot, KeyEvent.getExtendedKeyCodeForChar(c));
        }
        type(robot, KeyEvent.VK_ENTER);
    }

    /** Waits until the report is begun, or written to its end. */
    private static void awaitReport(Path report, boolean written) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!(written ? read(report).contains("</html>") : Files.exists(report))) {
            assertTrue(System.currentTimeMillis() < end, report + " not written");
            Thread.sleep(50);
        }
    }

    private static void keys(Robot robot, int... keys) throws InterruptedException {
        for (int key : keys) {
            type(robot, key);
            Thread.sleep(300);
        }
    }

    /** Two PSD images, whose reader the image bundle names, are read and compared. */
    @Test
    void comparesPsdImages() throws Exception {
        Path left = Files.write(data.resolve("a.psd"), psd(0));
        Path right = Files.write(data.resolve("b.psd"), psd(255));
        Process process = startRunAndQuit((robot, log) -> {
            awaitLine(log, "Add image on pos 0: @\\d+ 3x2");
            Thread.sleep(2000);
        }, "-nomru", left.toString(), right.toString());
        assertEquals(0, process.exitValue(), read(data.resolve("out.log")));
    }

    /** A 3x2 RGB Photoshop file, uncompressed, its first pixel's red set to {@code red}. */
    private static byte[] psd(int red) {
        byte[] head = { '8', 'B', 'P', 'S', 0, 1, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 3, 0, 8, 0, 3 };
        byte[] file = new byte[head.length + 12 + 2 + 18];
        System.arraycopy(head, 0, file, 0, head.length);
        file[head.length + 14] = (byte) red;
        return file;
    }

    /**
     * Two ICO images, then two PPM images handed over by a second start, whose readers the image
     * bundle names, are read and compared.
     */
    @Test
    void comparesIcoAndPnmImages() throws Exception {
        Path leftIco = Files.write(data.resolve("a.ico"), ico(0));
        Path rightIco = Files.write(data.resolve("b.ico"), ico(255));
        Path leftPpm = Files.write(data.resolve("a.ppm"), ppm(0));
        Path rightPpm = Files.write(data.resolve("b.ppm"), ppm(255));
        Process process = startRunAndQuit((robot, log) -> {
            awaitLine(log, "Add image on pos 0: @\\d+ 2x2");
            Process second = launch(script(), data.resolve("home"), data.resolve("second.log"), leftPpm.toString(),
                rightPpm.toString());
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), () -> read(data.resolve("second.log")));
            awaitLine(log, "Add image on pos 0: @\\d+ 3x2");
            Thread.sleep(2000);
        }, "-nomru", leftIco.toString(), rightIco.toString());
        assertEquals(0, process.exitValue(), read(data.resolve("out.log")));
    }

    /** A 2x2 icon of opaque 32 bit pixels, its first pixel's red set to {@code red}. */
    private static byte[] ico(int red) {
        byte[] head = { 0, 0, 1, 0, 1, 0, 2, 2, 0, 0, 1, 0, 32, 0, 64, 0, 0, 0, 22, 0, 0, 0,
            40, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 1, 0, 32, 0 };
        byte[] file = new byte[head.length + 24 + 16 + 8];
        System.arraycopy(head, 0, file, 0, head.length);
        for (int i = 0; i < 4; i++) {
            file[head.length + 24 + 4 * i + 3] = (byte) 255;
        }
        file[head.length + 24 + 2] = (byte) red;
        return file;
    }

    /** A 3x2 binary PPM, its first pixel's red set to {@code red}. */
    private static byte[] ppm(int red) {
        byte[] head = "P6\n3 2\n255\n".getBytes();
        byte[] file = new byte[head.length + 18];
        System.arraycopy(head, 0, file, 0, head.length);
        file[head.length] = (byte) red;
        return file;
    }

    /** A user's steps in the started program, given the robot and the program's log. */
    interface Steps {
        void run(Robot robot, Path log) throws Exception;
    }

    /**
     * Starts the program on {@code args}, its settings and log in the test's folder, waits for the
     * workbench, takes {@code steps}, quits and waits for the end; a failed try leaves no program on
     * the display for the tests after it.
     */
    private Process startRunAndQuit(Steps steps, String... args) throws Exception {
        Path log = data.resolve("out.log");
        Process process = launch(script(), data.resolve("home"), log, args);
        try {
            Robot robot = new Robot();
            awaitLog(robot, process, log, "[startup] workbench started", 120_000, "no workbench");
            steps.run(robot, log);
            quit(robot);
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), () -> "still running:\n" + read(log));
        } finally {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
        return process;
    }

    /** The start script, the test skipped when the runtime is not assembled. */
    static File script() {
        File script = new File(System.getProperty("garmedor.start", "garmedor.sh"));
        assumeTrue(script.isFile() && new File(script.getParentFile(), "com.garmedor.product.application/target/runtime").isDirectory(),
            "runtime not assembled");
        return script;
    }

    private static void click(Robot robot, int x, int y) throws InterruptedException {
        robot.mouseMove(x, y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(2000);
    }

    /**
     * Counts the status line's panels of deleted differences by their icon's light red fill (Light
     * theme): one for each summary shown. Returns the count and the row where it was found.
     */
    private static int[] deletedPanels(Robot robot) {
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        BufferedImage image = robot.createScreenCapture(screen);
        int[] found = { 0, 0 };
        for (int y = image.getHeight() - 100; y < image.getHeight(); y++) {
            int count = 0;
            for (int x = 0, last = -100; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xffffff) == 0xF4B2B2) {
                    count += x - last > 20 ? 1 : 0;
                    last = x;
                }
            }
            if (count > found[0]) {
                found = new int[] { count, y };
            }
        }
        return found;
    }

    /** Waits until a line of the log matches {@code regex}. */
    private static void awaitLine(Path log, String regex) throws InterruptedException {
        Pattern line = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 30_000;
        while (!line.matcher(read(log)).find()) {
            assertTrue(System.currentTimeMillis() < end, () -> "no line " + regex + ":\n" + read(log));
            Thread.sleep(500);
        }
    }

    private static void type(Robot robot, int key) {
        robot.keyPress(key);
        robot.keyRelease(key);
    }

    /**
     * The licence dialog opens before the workbench, alone on the black root window: its bounds
     * are those of the non-black pixels, and Cancel sits left of OK in its bottom right corner.
     */
    static void cancelLicenceDialog(Robot robot) {
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        BufferedImage image = robot.createScreenCapture(screen);
        int x1 = -1, y1 = -1;
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                if ((image.getRGB(x, y) & 0xffffff) != 0) {
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        if (x1 > 0 && (image.getRGB(0, 0) & 0xffffff) == 0) {
            robot.mouseMove(x1 - 184, y1 - 33);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
    }

    /**
     * Starts the program through the start script, its settings under {@code home}, its output to {@code log},
     * in the folder of {@code log} (where a print to the file printer lands).
     */
    static Process launch(File script, Path home, Path log, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("bash", script.getAbsolutePath()));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile())
            .directory(log.toAbsolutePath().getParent().toFile());
        pb.environment().put("GARMEDOR_DATA", home.toString());
        try (ServerSocket free = new ServerSocket(0)) { // a stand-in of its own, not one already running
            pb.environment().put("GARMEDOR_STUB_PORT", String.valueOf(free.getLocalPort()));
        }
        return pb.start();
    }

    /** Waits until {@code log} shows {@code marker}, answering the licence dialog meanwhile. */
    static void awaitLog(Robot robot, Process process, Path log, String marker, long millis, String failure)
            throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Files.readString(log).contains(marker)) {
            assertTrue(process.isAlive(), () -> "ended early:\n" + read(log));
            assertTrue(System.currentTimeMillis() < end, () -> failure + ":\n" + read(log));
            Thread.sleep(1000);
            cancelLicenceDialog(robot);
        }
    }

    /** Clicks into the workbench window and presses Ctrl+Q, as a user quits. */
    static void quit(Robot robot) {
        robot.mouseMove(600, 400);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_Q);
        robot.keyRelease(KeyEvent.VK_Q);
        robot.keyRelease(KeyEvent.VK_CONTROL);
    }

    static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (Exception e) {
            return e.toString();
        }
    }
}
