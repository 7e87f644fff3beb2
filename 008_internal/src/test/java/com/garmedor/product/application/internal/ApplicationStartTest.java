package com.garmedor.product.application.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the assembled runtime through the start script (under the test's X display), waits for
 * the workbench, quits it with Ctrl+Q as a user would, then checks the exit status and the log.
 */
class ApplicationStartTest {

    @TempDir
    Path data;

    @Test
    void startsAndQuitsCleanly() throws Exception {
        File script = new File(System.getProperty("garmedor.start", "garmedor.sh"));
        assumeTrue(script.isFile() && new File(script.getParentFile(), "008_internal/target/runtime").isDirectory(),
            "runtime not assembled");
        Path log = data.resolve("out.log");
        ProcessBuilder pb = new ProcessBuilder("bash", script.getAbsolutePath(), "-nomru")
            .redirectErrorStream(true).redirectOutput(log.toFile());
        pb.environment().put("GARMEDOR_DATA", data.resolve("home").toString());
        Process process = pb.start();
        try {
            long end = System.currentTimeMillis() + 120_000;
            while (!Files.readString(log).contains("[startup] workbench started")) {
                assertTrue(process.isAlive(), () -> "ended early:\n" + read(log));
                assertTrue(System.currentTimeMillis() < end, () -> "no workbench:\n" + read(log));
                Thread.sleep(250);
            }
            Thread.sleep(2000);
            Robot robot = new Robot();
            robot.mouseMove(600, 400);
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_Q);
            robot.keyRelease(KeyEvent.VK_Q);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), () -> "still running:\n" + read(log));
        } finally {
            process.destroyForcibly();
        }
        String out = read(log);
        assertEquals(0, process.exitValue(), out);
        assertFalse(out.contains("Exception"), out);
        assertFalse(out.matches("(?s).*!ENTRY \\S+ 4 .*"), out);
    }

    private static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (Exception e) {
            return e.toString();
        }
    }
}
