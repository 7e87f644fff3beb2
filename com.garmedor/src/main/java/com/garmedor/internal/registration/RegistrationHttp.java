/*
 * Sends one registration JSON body by HTTP POST and turns the response into a yes/no result for
 * the coordinator's queue. postSubmit opens a connection to submitUrl, writes the UTF-8 body, and
 * judges the status code; for a 2xx response it also checks the body through isOkByBody.
 * readStreamSafe is used only to log error bodies. Every outcome other than an accepted 2xx,
 * including I/O errors, returns false, so the caller counts a failed attempt.
 */
package com.garmedor.internal.registration;

import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client for the registration submit API.
 */
public final class RegistrationHttp {
    private static final Logger LOG = LoggerFactory.getLogger(RegistrationHttp.class);

    /**
     * Used as is unless the system property named by URL_PROPERTY is set.
     */
    public static final String REGISTRATION_SUBMIT_URL = "https://registration.example/api/registration/submit";

    /** System property that overrides the base URL of {@link #REGISTRATION_SUBMIT_URL}. */
    public static final String URL_PROPERTY = "garmedor.registration.url";

    /**
     * A connect longer than 15 s or a read longer than 60 s surfaces as an IOException and is
     * reported as failure.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    private RegistrationHttp() {
    }

    /**
     * Posts a JSON object to the registration API.
     *
     * @return {@code true} when the server reports success, {@code false} on error or when it responds with
     * {@code ok: false} in the JSON body.
     */
    public static boolean postSubmit(final String jsonBody) {
        // A null or empty body is rejected before any connection is opened.
        if (StringUtil.isEmpty(jsonBody)) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(submitUrl()).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            final int code = conn.getResponseCode();
            // Any status outside 200–299 fails. The response body is read only when debug logging
            // is on: from getErrorStream for 4xx and 5xx, and from getInputStream for other codes
            // such as 3xx.
            if (code < 200 || code >= 300) {
                if (LOG.isDebugEnabled()) {
                    final String errBody = readStreamSafe(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    LOG.debug("Registration submit: HTTP " + code
                        + (errBody != null && !errBody.isEmpty() ? " body=" + errBody : ""));
                }
                return false;
            }
            // A 2xx response with no body stream or an empty body counts as success; otherwise the
            // body content decides.
            try (InputStream in = conn.getInputStream()) {
                if (in == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Registration submit: HTTP " + code + ", no success stream");
                    }
                    return true;
                }
                final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (StringUtil.isEmpty(body)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Registration submit: success (HTTP " + code + ", empty body)");
                    }
                    return true;
                }
                if (!isOkByBody(body)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Registration submit: ok is false, body=" + body);
                    }
                    return false;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Registration submit: success (HTTP " + code + ")");
                }
                return true;
            }
        } catch (IOException ioe) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Registration submit: I/O error", ioe);
            }
            return false;
        } finally {
            // The disconnect runs on every path, including the early returns inside the try.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String submitUrl() {
        // The property supplies only the base, and the fixed path /api/registration/submit is
        // appended to it. A trailing slash in the property therefore produces a double slash in
        // the URL.
        String base = System.getProperty(URL_PROPERTY);
        return base == null ? REGISTRATION_SUBMIT_URL : base + "/api/registration/submit";
    }

    /**
     * Returns "" for a null stream or a read error, so reading a failed response for debug logging
     * never throws.
     */
    private static String readStreamSafe(final InputStream in) {
        if (in == null) {
            return "";
        }
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * For HTTP 2xx: an empty body is success; otherwise require a JSON object whose {@code ok},
     * when present as a boolean, is not {@code false}. Non-JSON or non-object bodies are treated as failure.
     */
    private static boolean isOkByBody(final String body) {
        if (StringUtil.isEmpty(body)) {
            return true;
        }
        JsonElement root;
        try {
            root = JsonParser.parseString(body);
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Registration submit: non-JSON success body, treating as failure: " + body, e);
            }
            return false;
        }
        if (root == null || !root.isJsonObject()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Registration submit: JSON is not an object, treating as failure: " + body);
            }
            return false;
        }
        final JsonObject o = root.getAsJsonObject();
        // Only an explicit JSON boolean false fails. {"ok":false} gives false, while
        // {"ok":"false"}, {"ok":null} or an object without ok gives true. A body that is not a
        // JSON object, such as an array or unparsable text, was already rejected above.
        if (o.has("ok") && !o.get("ok").isJsonNull() && o.get("ok").isJsonPrimitive()
            && o.get("ok").getAsJsonPrimitive().isBoolean() && !o.get("ok").getAsBoolean()) {
            return false;
        }
        return true;
    }
}
