/*
 * Runs a hand-off between two starts of the program inside one JVM. It points the listener's
 * static port file at a temporary file, then starts one listener and reads back the port it
 * advertises. A second listener is built, and an advisor is expected to find the running one and
 * send it launch arguments. Once the running listener stops, the port file must be gone. A port
 * file written by hand after that must count as no running program, and must be deleted.
 */
package com.garmedor.product.application.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hand-off between a second start and the running program on localhost (ports 7777-7786, the
 * port file in the instance area).
 */
class LaunchHandOffTest {

    @Test
    void secondStartFindsTheRunningOneAndHandsOff(@TempDir Path dir) throws Exception {
        File portFile = dir.resolve(".GarmeDor").toFile();
        // The field is static and is set with a null target, so the redirect holds for every
        // listener made afterwards in this JVM; it must happen before the first one starts.
        Field f = LaunchRequestListener.class.getDeclaredField("portFile");
        f.setAccessible(true);
        f.set(null, portFile);

        LaunchRequestListener running = new LaunchRequestListener();
        running.start();
        int port = LaunchAdvisor.advertisedPort(portFile);
        assertTrue(port >= 7777 && port < 7787);

        // This listener is only constructed and stopped, never started; the next assertions
        // require that neither step rewrites or deletes the running one's port file.
        LaunchRequestListener other = new LaunchRequestListener(); // a start with -mi
        assertEquals(port, LaunchAdvisor.advertisedPort(portFile), "the running one keeps the port file");
        other.stopListening();
        assertTrue(portFile.exists());

        LaunchAdvisor second = new LaunchAdvisor();
        assertTrue(second.isGarmeDorRunning());
        second.sendLaunchArguments(List.of("ACTIVATE_APP_ON_FRONT"));

        running.stopListening();
        running.join(5000); // the socket closes once the blocked accept returns
        assertFalse(portFile.exists());
        // Writes back the same port after its listener is gone, so the file names a port where
        // nothing answers.
        Files.writeString(portFile.toPath(), port + "\n");
        assertFalse(new LaunchAdvisor().isGarmeDorRunning(), "a stale port file is no running program");
        assertFalse(portFile.exists());
    }
}
