package com.garmedor.product.application.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program with -script= on a script that compares two files and two folders, prints the
 * differences to the console, writes a JSON snapshot and HTML reports and prints the folder
 * comparison, then quits it; and with a script that opens a folder snapshot.
 */
class ScriptRunTest {

    @TempDir
    Path dir;

    @Test
    void runsScriptGivenAtStart() throws Exception {
        File start = ApplicationStartTest.script();
        Files.writeString(dir.resolve("a.txt"), "one\ntwo\nthree\n");
        Files.writeString(dir.resolve("b.txt"), "one\nTWO\nthree\n");
        Files.createDirectories(dir.resolve("l"));
        Files.createDirectories(dir.resolve("r"));
        Files.writeString(dir.resolve("l/same.txt"), "x\n");
        Files.writeString(dir.resolve("r/same.txt"), "x\n");
        Files.writeString(dir.resolve("r/added.txt"), "new\n");
        String d = dir.toString().replace('\\', '/') + "/";
        Files.writeString(dir.resolve("job.js"), String.join("\n",
            "const Type = Java.type('com.garmedor.script.Comparison$Type');",
            "const ReportKind = Java.type('com.garmedor.script.ReportKind');",
            "const Role = Java.type('com.garmedor.script.Role');",
            "const text = dw.getComparisons().create(Type.TEXT, ['" + d + "a.txt', '" + d + "b.txt'], null);",
            "await text.compare();",
            "for (const r of text.getAllDeltas()) if (!r.isSame())",
            "  console.log('text delta: ' + text.getText(Role.REF, r.offset(Role.REF), r.length(Role.REF)).trim()",
            "      + ' / ' + text.getText(Role.ONE, r.offset(Role.ONE), r.length(Role.ONE)).trim());",
            "await text.report('" + d + "text.html', ReportKind.HTML, null);",
            "const folders = dw.getComparisons().create(Type.FOLDER, ['" + d + "l', '" + d + "r'], null);",
            "await folders.compare();",
            "for (const n of folders.getAllDeltas()) if (n.isAdded()) console.log('folder delta: ' + n.getPath());",
            "await folders.report('" + d + "folders.dwss', ReportKind.JSON, null, [Role.REF, Role.ONE]);",
            "await folders.report('" + d + "folders.html', ReportKind.HTML, null, null);",
            "await folders.print();",
            "console.log('script done');"));
        String[] printed = {""};
        String out = runScript(start, (robot, log) -> {
            // printed by the file printer, without a file name, to output.pdf in the program's folder
            long end = System.currentTimeMillis() + 60_000;
            while (!printed[0].contains("added.txt") && System.currentTimeMillis() < end) {
                Thread.sleep(1000);
                try (PDDocument pdf = Loader.loadPDF(dir.resolve("output.pdf").toFile())) {
                    printed[0] = new PDFTextStripper().getText(pdf);
                } catch (IOException ex) {
                    // not written yet
                }
            }
        });
        assertTrue(out.contains("text delta: two / TWO") || out.contains("text delta: TWO / two"), out);
        assertTrue(out.contains("folder delta: ") && out.contains("added.txt"), out);
        assertTrue(Files.readString(dir.resolve("text.html")).contains("TWO"));
        assertTrue(Files.readString(dir.resolve("folders.html")).contains("added.txt"));
        assertTrue(Files.readString(dir.resolve("folders.dwss")).contains("added.txt"));
        // each side's entries with their sizes
        assertTrue(printed[0].contains("same.txt") && printed[0].contains("added.txt") && printed[0].contains("4 bytes"), printed[0]);
    }

    @Test
    void createFromReportReturnsTheComparisonOfTheSnapshot() throws Exception {
        File start = ApplicationStartTest.script();
        String d = dir.toString().replace('\\', '/') + "/";
        // a snapshot of two folders that are not on disk, so its paths and differences come from the file
        Files.writeString(dir.resolve("snap.dwss"), """
            {"ver":"3.0.9","dtp":"d","did":"%s","io":{"REF":{"uri":"%sl","dtp":"d"},"ONE":{"uri":"%sr","dtp":"d"}},
            "snapshot":{"roles":["ONE","REF"],"nd":{"el":{"rl":1,"nm":"%sr","at":24051713},
            "el":{"rl":0,"nm":"%sl","at":24051713},"nd":{"el":{"rl":1,"nm":"added.txt","at":4915200,"sz":4}}}}}
            """.formatted(UUID.randomUUID(), d, d, d, d));
        Files.writeString(dir.resolve("job.js"), String.join("\n",
            "const snap = dw.getComparisons().createFromReport('" + d + "snap.dwss', null);",
            "console.log('snapshot paths: ' + (snap && snap.getPaths().join(' ')));",
            "if (snap) for (const n of snap.getAllDeltas()) if (n.isAdded()) console.log('snapshot delta: ' + n.getPath());",
            "console.log('missing: ' + dw.getComparisons().createFromReport('" + d + "none.dwss', null));",
            "console.log('script done');"));
        String out = runScript(start, (robot, log) -> { });
        assertTrue(out.contains("snapshot paths: " + d + "l " + d + "r"), out);
        assertTrue(out.contains("snapshot delta: /added.txt"), out);
        assertTrue(out.contains("missing: null"), out);
    }

    /**
     * Starts the program on job.js, waits for its "script done", takes the steps, quits and ends
     * what is left, so that no program stays on the display for the tests after it; the log.
     */
    private String runScript(File start, ApplicationStartTest.Steps steps) throws Exception {
        Path log = dir.resolve("out.log");
        Process process = ApplicationStartTest.launch(start, dir.resolve("home"), log, "-nomru", "-script=" + dir.resolve("job.js"));
        try {
            Robot robot = new Robot();
            ApplicationStartTest.awaitLog(robot, process, log, "script done", 180_000, "script did not finish");
            steps.run(robot, log);
            ApplicationStartTest.quit(robot);
            process.waitFor(60, TimeUnit.SECONDS);
        } finally {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
        return ApplicationStartTest.read(log);
    }
}
