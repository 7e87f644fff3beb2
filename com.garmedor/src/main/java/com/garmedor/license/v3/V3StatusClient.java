package com.garmedor.license.v3;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

/**
 * Asks the status endpoint whether a credential is still active.
 *
 * <dl>
 *   <dt>{@code active}</dt>
 *   <dd>{@link Verdict#ACTIVE}.</dd>
 *   <dt>{@code revoked}</dt>
 *   <dd>{@link Verdict#REVOKED}.</dd>
 *   <dt>{@code unknown}</dt>
 *   <dd>{@link Verdict#UNKNOWN}: the server does not recognise the credential.</dd>
 *   <dt>anything else, a non-200 status or an unreadable body</dt>
 *   <dd>{@link Verdict#UNREACHABLE}: no answer.</dd>
 * </dl>
 *
 * <p>A {@code Retry-After} header on a non-200 reply is passed back to the caller rather than acted on here.
 */
public final class V3StatusClient {

    public static final String DEFAULT_ENDPOINT = "https://www.vendor.example/api/licensing/v1/status";

    private static final String RETRY_AFTER_HEADER = "Retry-After";

    /** The longest back-off taken from a {@code Retry-After} header. */
    static final long MAX_RETRY_AFTER_MS = TimeUnit.DAYS.toMillis(1);

    /** The four things a check can report. */
    public enum Verdict {
        /** The licence is current. */
        ACTIVE,
        /** The server says the licence is terminated. */
        REVOKED,
        /** The server does not recognise it. Not a revocation. */
        UNKNOWN,
        /** No usable answer, so no information. */
        UNREACHABLE
    }

    /** What a call found, and the server's requested back-off, if any. */
    public static final class Outcome {

        public final Verdict verdict;

        /** The server's own back-off instruction in milliseconds, or 0 when there was none. */
        public final long retryAfterMillis;

        Outcome(Verdict verdict, long retryAfterMillis) {
            this.verdict = verdict;
            this.retryAfterMillis = retryAfterMillis;
        }

        @Override
        public String toString() {
            return verdict + (retryAfterMillis > 0 ? " (retry after " + retryAfterMillis + " ms)" : "");
        }
    }

    private final URI endpoint;
    private final HttpClient http;

    public V3StatusClient(URI endpoint) {
        this.endpoint = endpoint;
        // The connect timeout bounds the handshake only; each request sets its own 30-second
        // overall limit.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    }

    /**
     * @param credentialBase64 the exact base64 the store verified earlier
     * @param deviceId         opaque per-install id
     * @param appVersion       e.g. {@code "1.10.7"}
     */
    public Outcome check(String credentialBase64, String deviceId, String appVersion) {
        String body;
        try {
            StringWriter sw = new StringWriter();
            try (JsonWriter jw = new JsonWriter(sw)) {
                jw.beginObject();
                // Null values are written as JSON null; the field names are what the status
                // endpoint reads.
                jw.name("credential").value(credentialBase64);
                jw.name("deviceId").value(deviceId);
                jw.name("appVersion").value(appVersion);
                jw.endObject();
            }
            body = sw.toString();
        } catch (IOException e) {
            return new Outcome(Verdict.UNREACHABLE, 0);
        }
        HttpResponse<String> resp;
        try {
            resp = http.send(HttpRequest.newBuilder(endpoint)
                            .timeout(Duration.ofSeconds(30))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(body))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            return new Outcome(Verdict.UNREACHABLE, 0);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            return new Outcome(Verdict.UNREACHABLE, 0);
        } catch (RuntimeException e) {
            return new Outcome(Verdict.UNREACHABLE, 0);
        }
        if (resp.statusCode() != 200) {
            // Any other status is no answer; pass on the server's back-off, if it gave one.
            String retryAfter = resp.headers().firstValue(RETRY_AFTER_HEADER).orElse(null);
            return new Outcome(Verdict.UNREACHABLE,
                    parseRetryAfter(retryAfter, System.currentTimeMillis()));
        }
        // A 200 with an unreadable body is still no answer; only a 200 with a parseable body can
        // yield a verdict.
        return new Outcome(parseBody(resp.body()), 0);
    }

    /** Reads the reply body {@code { ok, status }}. Anything unreadable is no answer. */
    static Verdict parseBody(String body) {
        boolean ok = false;
        String status = null;
        // Unknown fields are skipped so the server can add fields without breaking older clients.
        try (JsonReader jr = new JsonReader(new StringReader(body))) {
            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                if ("ok".equals(name)) {
                    ok = jr.nextBoolean();
                } else if ("status".equals(name)) {
                    status = jr.nextString();
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            return Verdict.UNREACHABLE;
        }
        // ok must be true explicitly; a missing ok counts as false, even with a status present.
        if (!ok || status == null) return Verdict.UNREACHABLE;
        switch (status) {
            case "active":
                return Verdict.ACTIVE;
            case "revoked":
                return Verdict.REVOKED;
            case "unknown":
                return Verdict.UNKNOWN;
            default:
                // A status we do not recognise is not "revoked".
                return Verdict.UNREACHABLE;
        }
    }

    /**
     * Reads a {@code Retry-After} header into a wait in milliseconds.
     *
     * <p>Both encodings are accepted: a delay in seconds and an RFC 1123 date. A missing or unreadable
     * header is 0; a delay too large for a long is the maximum; the result is clamped to
     * {@code [0, MAX_RETRY_AFTER_MS]}.
     */
    static long parseRetryAfter(String header, long nowMillis) {
        if (header == null || header.trim().isEmpty()) return 0;
        String h = header.trim();
        long wait;
        try {
            // Example: "120" gives 120000 ms; "-5" parses and is clamped to 0 below.
            wait = Math.multiplyExact(Long.parseLong(h), 1000L);
        } catch (NumberFormatException e) {
            // All digits yet unparsable means the count of seconds overflowed a long.
            if (h.matches("[0-9]+")) {
                return MAX_RETRY_AFTER_MS;
            }
            try {
                Instant at = ZonedDateTime.parse(h, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                // A date already past gives a negative wait, which the clamp turns into 0.
                wait = at.toEpochMilli() - nowMillis;
            } catch (DateTimeParseException e2) {
                return 0;
            }
        } catch (ArithmeticException e) {
            // The seconds fit a long but the milliseconds do not.
            return MAX_RETRY_AFTER_MS;
        }
        // Example: "172800" (two days) is capped to one day, 86400000 ms.
        return Math.max(0, Math.min(wait, MAX_RETRY_AFTER_MS));
    }
}
