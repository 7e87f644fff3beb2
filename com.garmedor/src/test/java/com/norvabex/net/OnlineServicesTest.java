/*
 * Starts OnlineServer on a loopback HTTP server over a temporary folder, points the update,
 * feedback, registration, promotion and tutorial URLs at it through system properties, and
 * exercises each client. Tests write files into that folder to shape what the server answers and
 * read back from it what the server stored, so the server and folder are shared by the whole
 * class. TestPlatform runs before the tests, as the extension on the class.
 */
package com.norvabex.net;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.internal.registration.RegistrationHttp;
import com.garmedor.test.TestPlatform;
import com.garmedor.ui.WelcomeTutorials;
import com.garmedor.update.UpdateService;
import com.garmedor.update.UpdateState;
import com.norvabex.garmedor.promo.PromoConfig;
import com.norvabex.garmedor.promo.PromoService;
import com.norvabex.io.NullSyncProgressMonitor;
import com.norvabex.util.ModuleInfo;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

import stub.online.OnlineServer;

/**
 * The program's online clients against the stand-in server (stubs/online-server) on this machine.
 */
@ExtendWith(TestPlatform.class)
class OnlineServicesTest {

    @TempDir
    static Path dir;

    static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // The port actually bound is read back from the server, so the URLs below point at it.
        server = OnlineServer.start(0, dir);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // All four properties get the same base URL.
        for (String p : new String[] { "garmedor.update.url", "garmedor.feedback.url", "garmedor.registration.url",
                "garmedor.promo.url" }) {
            System.setProperty(p, base);
        }
        System.setProperty("dw.welcome.tutorialsUrl", base + "/embed/tutorials");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Builds the file name for a version from the running module: prefix, version, normalized OS
     * and architecture names joined by hyphens, then .bin.
     */
    private static String updateName(ModuleInfo m, Version v) {
        return "garmedor-" + v + "-" + HttpSubmitter.normalizeUpdateApiOs(m.getOsFamily().toProto()) + "-"
                + HttpSubmitter.normalizeUpdateApiArch(m.getOsArch().toProto()) + ".bin";
    }

    @Test
    void updateCheckOffersNewerVersionAndDownloadsIt() throws Exception {
        ModuleInfo current = ModuleInfo.getCurrent();
        Version v = current.getModuleVersion();
        Path updates = dir.resolve("updates");
        Files.writeString(updates.resolve(updateName(current, v)), "same");
        URL base = new URL(HttpSubmitter.updateBaseUrl());
        // A file for the running version alone must produce no offer.
        assertTrue(HttpSubmitter.getDWUpdates(current, base, null).isEmpty(), "an equal version is up to date");

        // One major version above the current one, with minor and micro zero.
        Version newer = new Version(v.getMajor() + 1, 0, 0);
        Files.writeString(updates.resolve(updateName(current, newer)), "installer bytes");
        Set<DownloadFile> offered = HttpSubmitter.getDWUpdates(current, base, null);
        // The assertion below requires the first offered file to be this newer version.
        DownloadFile df = offered.iterator().next();
        assertEquals(newer, df.getFileVersion());
        assertTrue(df.isForModuleUpdate(current));
        // The downloaded file's contents must equal those written into the server folder.
        Path file = HttpSubmitter.downloadDWUpdate(df, new NullSyncProgressMonitor());
        assertEquals("installer bytes", Files.readString(file));
    }

    @Test
    void anOfferWithdrawnWhileItsInstallerDownloadsIsNotMadeReadyToInstall() throws Exception {
        ModuleInfo current = ModuleInfo.getCurrent();
        // Two majors up, and the offer is picked by version below, so files that other tests leave
        // in the folder do not matter.
        Version newer = new Version(current.getModuleVersion().getMajor() + 2, 0, 0);
        Files.writeString(dir.resolve("updates").resolve(updateName(current, newer)), "installer bytes");
        DownloadFile df = HttpSubmitter.getDWUpdates(current, new URL(HttpSubmitter.updateBaseUrl()), null).stream()
                .filter(d -> newer.equals(d.getFileVersion())).findFirst().get();
        UpdateService service = UpdateService.get();
        // The banner refreshes go to this thread's display, which the test does not dispatch.
        Display.getDefault();
        IJobManager jobs = Job.getJobManager();
        // Suspending the job manager keeps the download job from running until the offer has been
        // withdrawn.
        jobs.suspend();
        try {
            // Both calls run on another thread and are joined, so they have returned before the
            // offer is cleared here.
            Thread starter = new Thread(() -> {
                service.setCurrentUpdate(df);
                service.downloadUpdate(df);
            });
            starter.start();
            starter.join();
            // the next check finds no offer before the download job has run
            service.setCurrentUpdate(null);
        } finally {
            // Resuming in finally keeps a failure from leaving jobs suspended for later tests.
            jobs.resume();
        }
        // Polls every 50 ms for up to 20 seconds for the job manager to go idle; the state is
        // checked even after a timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!jobs.isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // With the offer withdrawn, the finished download must leave the service idle, not ready
        // to install.
        assertEquals(UpdateState.IDLE, service.getState());
        // the queued banner refreshes find no workbench here; they are run off, so no later test meets them
        for (boolean more = true; more; ) {
            try {
                more = Display.getDefault().readAndDispatch();
            } catch (SWTException ex) {
                // An SWTException from a refresh counts as more work, so dispatching goes on until
                // the queue is empty.
                more = true;
            }
        }
    }

    @Test
    void feedbackIsStoredWithItsAttachments() throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("product", "garmedor");
        payload.addProperty("message", "hello");
        // The result's id names the folder in which the server keeps this submission and its
        // attachments.
        HttpSubmitter.PlatformFeedbackSubmitResult r = HttpSubmitter.postPlatformFeedbackSubmit(payload);
        Path log = Files.writeString(dir.resolve("garmedor.log"), "log line");
        HttpSubmitter.postPlatformFeedbackAttachments(r,
                List.of(new HttpSubmitter.PlatformFeedbackAttachment(log, "garmedor.log", "text/plain")));
        Path stored = dir.resolve("feedback").resolve(r.id);
        assertTrue(Files.readString(stored.resolve("feedback.json")).contains("\"hello\""));
        assertEquals("log line", Files.readString(stored.resolve("garmedor.log")));
    }

    @Test
    void registrationIsStored() throws Exception {
        // A JSON body is accepted, and the server writes it as a file under registrations.
        assertTrue(RegistrationHttp.postSubmit("{\"licenseKey\":\"K\"}"));
        try (var files = Files.list(dir.resolve("registrations"))) {
            // Takes the first file listed; try-with-resources closes the directory stream.
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("\"K\""));
        }
        // Text that is not JSON is refused, so postSubmit returns false.
        assertFalse(RegistrationHttp.postSubmit("not json"), "a refused registration stays queued");
    }

    @Test
    void promotionsAreFetchedFromTheFile() throws Exception {
        // Schema version 2 with one promotion, whose id the welcome view must then report.
        Files.writeString(dir.resolve("promos.json"), "{\"schemaVersion\":2,\"promos\":[{\"id\":\"p1\",\"title\":\"Sale\","
                + "\"message\":\"m\",\"cta\":{\"label\":\"Buy\",\"url\":\"https://shop.example/\"}}]}");
        PromoService service = new PromoService(dir.resolve("promo-cache.json"), PromoConfig.getActivePromoPostUrl());
        // refreshAsync returns at once; the loop waits up to 5 seconds, in 50 ms steps, for the
        // cache file given to the constructor to appear.
        service.refreshAsync();
        for (int i = 0; i < 100 && !Files.exists(dir.resolve("promo-cache.json")); i++) {
            Thread.sleep(50);
        }
        assertEquals("p1", service.getCurrentPromoForWelcome().getId());
    }

    @Test
    void tutorialsPageListsTheFolder() throws Exception {
        // The page must show first-steps as "first steps" and leave folder-sync out.
        Files.writeString(dir.resolve("tutorials").resolve("first-steps.html"), "<p>step</p>");
        Files.writeString(dir.resolve("tutorials").resolve("folder-sync.html"), "<p>sync</p>");
        // White as the background colour, with both flags off.
        String url = WelcomeTutorials.url(false, new org.eclipse.swt.graphics.RGB(255, 255, 255), false);
        assertTrue(WelcomeTutorials.isReachable(url));
        String page = new String(new URL(url).openStream().readAllBytes());
        assertTrue(page.contains("first steps"));
        assertFalse(page.contains("folder sync"), "folder sync is left out when it is not offered");
    }
}
