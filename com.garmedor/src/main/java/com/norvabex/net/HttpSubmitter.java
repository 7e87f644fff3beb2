/*
 * Sends the program's HTTP requests through one shared java.net.http client and turns the JSON
 * answers into objects. Every request goes through send, which restores the interrupt flag on
 * interruption and turns any non-2xx status into an IOException, so HTTP errors reach callers as
 * IOException. Update checks parse the service's list into DownloadFile entries, and a download
 * then streams one entry to a temporary file while hashing it. Feedback is submitted first, and
 * the id it returns names the target of each later attachment upload. Telemetry posts run in the
 * background and log IOExceptions instead of throwing them.
 */
package com.norvabex.net;

import com.norvabex.io.NullSyncProgressMonitor;
import com.norvabex.net.http.HttpParamList;
import com.norvabex.util.ModuleInfo;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.OperationCanceledException;
import org.osgi.framework.Version;

/**
 * The program's calls to its online services: update checks and downloads with their telemetry,
 * feedback with attachments, and form posts. Each service's base URL is a placeholder that a
 * system property overrides (<code>garmedor.update.url</code>, <code>garmedor.feedback.url</code>),
 * so that a server on this machine can stand in.
 * <p>
 * The exchanges, all JSON unless said otherwise:
 * <ul>
 * <li><code>GET {update}/api/updates?product=&amp;version=&amp;os=&amp;arch=[&amp;licence=]</code>
 * answers <code>{"updates":[{"version","url","changesUrl","os","arch","size","sha256","force"}]}</code>;
 * URLs may be relative to the base.</li>
 * <li><code>POST {update}/api/telemetry/update-check</code> and
 * <code>POST {update}/api/telemetry/download-start</code> take
 * <code>{"product","version","os","arch","offered"}</code>.</li>
 * <li><code>POST {feedback}/api/feedback/submit</code> takes the feedback object and answers
 * <code>{"id","requestId"}</code>;
 * <code>POST {feedback}/api/feedback/{id}/attachments?name=</code> takes one file as its body.</li>
 * </ul>
 */
public final class HttpSubmitter {

    /**
     * A file to attach to submitted feedback.
     */
    public static final class PlatformFeedbackAttachment {

        /**
         * Sent as the upload's Content-Type header.
         */
        public final String contentType;

        /**
         * Sent URL-encoded as the name query parameter.
         */
        public final String fileName;

        /**
         * Read as the request body when uploading.
         */
        public final Path path;

        public PlatformFeedbackAttachment(Path path, String fileName, String contentType) {
            this.path = path;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }

    /**
     * The feedback service's answer to a submission.
     */
    public static final class PlatformFeedbackSubmitResult {

        /**
         * Used, URL-encoded, as the path segment for attachment uploads.
         */
        public final String id;

        /** May be <code>null</code>. */
        public final String requestId;

        public PlatformFeedbackSubmitResult(String id, String requestId) {
            this.id = id;
            this.requestId = requestId;
        }
    }

    /**
     * Shared by all requests; connecting may take up to 15 seconds, and redirects are followed
     * except from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    private static final Logger LOG = LoggerFactory.getLogger(HttpSubmitter.class);

    /**
     * Sent as product in update queries and telemetry.
     */
    private static final String PRODUCT = "garmedor";

    /**
     * Downloads an update into a new temporary folder, telling the monitor the bytes received;
     * a given SHA-256 digest is checked.
     *
     * @return the downloaded file
     * @throws OperationCanceledException if the monitor cancels
     */
    public static Path downloadDWUpdate(DownloadFile df, NullSyncProgressMonitor pm) throws IOException {
        // A new temporary folder is made for each call, so equal file names from earlier downloads
        // don't collide; the name is the last path segment of the URL.
        Path file = Files.createTempDirectory("garmedor-update").resolve(df.getFileName());
        HttpRequest request = HttpRequest.newBuilder(toUri(df.getUrl())).GET().build();
        HttpResponse<InputStream> response = send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Content-Length takes precedence over the size the service listed; with neither, the
        // monitor gets -1.
        long size = response.headers().firstValueAsLong("Content-Length").orElse(df.getSize());
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
        pm.beginTask(df.getFileName(), size, 1);
        try (InputStream is = response.body(); OutputStream os = Files.newOutputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int read;
            while ((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
                // The digest is updated from the same buffer, so the file is hashed without a
                // second read.
                digest.update(buf, 0, read);
                if (!pm.bytesTransferred(read)) {
                    // OperationCanceledException is unchecked, so the catch below deletes the
                    // partial file before it propagates.
                    throw new OperationCanceledException();
                }
            }
        } catch (IOException | RuntimeException ex) {
            // Any read, write or cancel failure removes the partial file and rethrows the same
            // exception.
            Files.deleteIfExists(file);
            throw ex;
        }
        String sha256 = df.getSha256();
        // Checked only when the service gave a digest; hex case is ignored, so "AB12" matches
        // "ab12".
        if (sha256 != null && !sha256.isEmpty() && !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(sha256)) {
            Files.deleteIfExists(file);
            throw new IOException("Checksum mismatch for " + df.getUrl());
        }
        // The monitor is told of completion only after the digest check passes.
        pm.itemTransferred();
        pm.done();
        return file;
    }

    private static String feedbackBaseUrl() {
        // Read on each call, so setting the property affects the next request.
        return System.getProperty("garmedor.feedback.url", "https://feedback.example");
    }

    /**
     * Asks the update service which updates there are for the running module.
     */
    public static Set<DownloadFile> getDWUpdates(ModuleInfo current, URL baseUrl, String licence) throws IOException {
        // Only the licence is URL-encoded; version, os and arch go in as they are.
        StringBuilder query = new StringBuilder("/api/updates?product=").append(PRODUCT)
                .append("&version=").append(current.getModuleVersion())
                .append("&os=").append(normalizeUpdateApiOs(current.getOsFamily().toProto()))
                .append("&arch=").append(normalizeUpdateApiArch(current.getOsArch().toProto()));
        if (licence != null) {
            query.append("&licence=").append(URLEncoder.encode(licence, StandardCharsets.UTF_8));
        }
        URI base = toUri(baseUrl);
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + query.toString())).GET().build();
        String body = send(request, HttpResponse.BodyHandlers.ofString()).body();
        // Keeps the service's order and drops entries that are equal by version and URL.
        Set<DownloadFile> files = new LinkedHashSet<>();
        try {
            JsonArray updates = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("updates");
            // A missing "updates" member yields an empty set.
            if (updates != null) {
                for (JsonElement element : updates) {
                    JsonObject u = element.getAsJsonObject();
                    files.add(new DownloadFile(Version.parseVersion(u.get("version").getAsString()),
                            base.resolve(u.get("url").getAsString()).toURL(),
                            u.has("changesUrl") ? base.resolve(u.get("changesUrl").getAsString()).toURL() : null,
                            normalizeUpdateApiOs(u.get("os").getAsString()),
                            normalizeUpdateApiArch(u.get("arch").getAsString()),
                            u.has("size") ? u.get("size").getAsLong() : -1,
                            u.has("sha256") ? u.get("sha256").getAsString() : null,
                            u.has("force") && u.get("force").getAsBoolean()));
                }
            }
        } catch (RuntimeException ex) {
            // Wrong types, missing required members or a bad version string come out as
            // IOException.
            throw new IOException("Unexpected answer from the update service", ex);
        }
        return files;
    }

    /**
     * @return the operating system's name as the services know it
     */
    public static String normalizeUpdateApiOs(String os) {
        // "Mac OS X" and "darwin" give "macos", "Windows 11" gives "windows", "Linux" gives
        // "linux", and null or blank gives "unknown".
        String s = os == null ? "" : os.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.startsWith("mac") || s.equals("darwin") || s.equals("osx")) {
            return "macos";
        }
        if (s.startsWith("win")) {
            return "windows";
        }
        return s.isEmpty() ? "unknown" : s;
    }

    /**
     * @return the CPU architecture's name as the services know it
     */
    public static String normalizeUpdateApiArch(String arch) {
        String s = arch == null ? "" : arch.trim().toLowerCase(java.util.Locale.ROOT);
        // "AMD64" and "x64" give "x86_64", "arm64" gives "aarch64", "x86" stays "x86", and null or
        // blank gives "unknown".
        if (s.equals("amd64") || s.equals("x64") || s.equals("x86-64")) {
            return "x86_64";
        }
        if (s.equals("arm64")) {
            return "aarch64";
        }
        return s.isEmpty() ? "unknown" : s;
    }

    /**
     * Uploads each attachment to the submitted feedback.
     */
    public static void postPlatformFeedbackAttachments(PlatformFeedbackSubmitResult submitted,
            List<PlatformFeedbackAttachment> parts) throws IOException {
        // Sends one POST per attachment in list order; the first failure throws and the remaining
        // files are not sent, and an empty list sends nothing.
        for (PlatformFeedbackAttachment part : parts) {
            URI uri = URI.create(feedbackBaseUrl() + "/api/feedback/" + URLEncoder.encode(submitted.id, StandardCharsets.UTF_8)
                    + "/attachments?name=" + URLEncoder.encode(part.fileName, StandardCharsets.UTF_8));
            HttpRequest request = HttpRequest.newBuilder(uri).header("Content-Type", part.contentType)
                    .POST(HttpRequest.BodyPublishers.ofFile(part.path)).build();
            send(request, HttpResponse.BodyHandlers.discarding());
        }
    }

    /**
     * Submits feedback.
     */
    public static PlatformFeedbackSubmitResult postPlatformFeedbackSubmit(JsonObject payload) throws IOException {
        String body = postJson(URI.create(feedbackBaseUrl() + "/api/feedback/submit"), payload);
        try {
            JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
            JsonElement requestId = answer.get("requestId");
            // A missing id fails and becomes IOException; a missing or JSON-null requestId gives
            // null.
            return new PlatformFeedbackSubmitResult(answer.get("id").getAsString(),
                    requestId != null && !requestId.isJsonNull() ? requestId.getAsString() : null);
        } catch (RuntimeException ex) {
            throw new IOException("Unexpected answer from the feedback service", ex);
        }
    }

    private static String postJson(URI uri, JsonObject payload) throws IOException {
        // payload.toString writes Gson's compact JSON text.
        HttpRequest request = HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8)).build();
        return send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Posts a form.
     *
     * @throws IOException if the server can't be reached or answers with an error
     */
    public static void postRequest(URL url, HttpParamList params) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(toUri(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(params.toFormBody(), StandardCharsets.UTF_8)).build();
        // The answer body is discarded; send checks only its status.
        send(request, HttpResponse.BodyHandlers.discarding());
    }

    private static void postTelemetryAsync(URI uri, DownloadFile offered) {
        // The payload describes the module that ModuleInfo.getCurrent returns and is built on the
        // caller's thread before the post is queued.
        ModuleInfo current = ModuleInfo.getCurrent();
        JsonObject payload = new JsonObject();
        payload.addProperty("product", PRODUCT);
        payload.addProperty("version", current.getModuleVersion().toString());
        payload.addProperty("os", normalizeUpdateApiOs(current.getOsFamily().toProto()));
        payload.addProperty("arch", normalizeUpdateApiArch(current.getOsArch().toProto()));
        // When nothing is offered, "offered" is stored as JSON null.
        payload.addProperty("offered", offered != null ? offered.getFileVersion().toString() : null);
        // runAsync uses the common fork-join pool; the caller never waits, and only IOException is
        // caught and logged.
        CompletableFuture.runAsync(() -> {
            try {
                postJson(uri, payload);
            } catch (IOException ex) {
                LOG.info("Telemetry not sent to " + uri + ": " + ex);
            }
        });
    }

    /**
     * Reports, in the background, the result of an update check.
     */
    public static void postUpdateCheckTelemetryAsync(URL baseUrl, ModuleInfo current, DownloadFile offered, String licence) {
        try {
            // If the base URL can't be turned into a URI, that is logged and no post is queued.
            postTelemetryAsync(URI.create(toUri(baseUrl) + "/api/telemetry/update-check"), offered);
        } catch (IOException ex) {
            LOG.info("No telemetry URL: " + ex);
        }
    }

    /**
     * Reports, in the background, that the download of an update starts.
     */
    public static void postUpdateDownloadStartTelemetryAsync(DownloadFile df) {
        // Uses the base URL from the system property, not one passed in.
        postTelemetryAsync(URI.create(updateBaseUrl() + "/api/telemetry/download-start"), df);
    }

    private static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException {
        HttpResponse<T> response;
        try {
            response = CLIENT.send(request, handler);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, then reports the interruption as an
            // InterruptedIOException, which is an IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted: " + request.uri());
        }
        // Integer division by 100: 200 and 204 give 2 and pass, while 404 gives 4 and throws. The
        // client has already followed any redirects.
        if (response.statusCode() / 100 != 2) {
            // A streamed body is closed so that the connection is released; string and discarded
            // bodies need no closing.
            if (response.body() instanceof InputStream is) {
                is.close();
            }
            throw new IOException("HTTP " + response.statusCode() + " from " + request.uri());
        }
        return response;
    }

    /**
     * @return a version as one number: major * 1,000,000 + minor * 1,000 + micro
     */
    public static int toVersionCode(String version) {
        Version v = Version.parseVersion(version);
        // "2.5.13" gives 2,000,000 + 5,000 + 13 = 2005013, "2.5" gives 2005000, and any qualifier
        // is ignored.
        return v.getMajor() * 1_000_000 + v.getMinor() * 1_000 + v.getMicro();
    }

    private static URI toUri(URL url) throws IOException {
        try {
            return url.toURI();
        } catch (java.net.URISyntaxException ex) {
            // URISyntaxException is rethrown as IOException, so callers handle one checked type.
            throw new IOException(ex);
        }
    }

    /**
     * @return the base URL of the update service
     */
    public static String updateBaseUrl() {
        // Read on each call, like feedbackBaseUrl.
        return System.getProperty("garmedor.update.url", "https://updates.example");
    }

    private HttpSubmitter() {}
}
