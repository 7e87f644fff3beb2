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

/**
 * Redeems a V3 activation code for a signed credential by posting a JSON
 * object with five fields to the redeem endpoint. The returned credential is
 * not verified here; {@link V3Activation#activate} does that.
 */
public final class V3ActivationClient {

    /**
     * Outcome kinds of a redemption. {@link #CLASSIC_KEY} and
     * {@link #EMAIL_AS_CODE} are detected locally by
     * {@link V3Activation#notACode}; {@link #NETWORK} means no response was
     * received.
     */
    public enum Kind {
        ACTIVATED, MALFORMED_CODE, INVALID_CODE, INVALID_REQUEST, CLASSIC_KEY, EMAIL_AS_CODE,
        ACTIVATION_LIMIT_REACHED, RATE_LIMITED, UNAVAILABLE, NETWORK
    }

    /** Outcome of one redemption: the credential is present only when {@code kind} is {@link Kind#ACTIVATED}. */
    public static final class Outcome {
        public final Kind kind;
        public final String credential;

        Outcome(Kind kind, String credential) {
            this.kind = kind;
            this.credential = credential;
        }
    }

    /** The default redeem endpoint. */
    public static final String DEFAULT_ENDPOINT = "https://www.license-server.example/api/licensing/v1/redeem";

    private final URI endpoint;
    private final HttpClient http;

    public V3ActivationClient(URI endpoint) {
        this.endpoint = endpoint;
        // Caps only connection setup; the request-wide limit is set per send.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    }

    /**
     * Posts the request and classifies the response. {@link Kind#ACTIVATED}
     * requires {@code ok}, a credential and status 200; otherwise the
     * response's {@code error} value decides, and anything unrecognized is
     * {@link Kind#UNAVAILABLE}. Transport failures are {@link Kind#NETWORK}.
     */
    public Outcome redeem(String code, String email, String deviceId, String deviceOs, String appVersion) {
        String body;
        try {
            StringWriter json = new StringWriter();
            try (JsonWriter writer = new JsonWriter(json)) {
                writer.beginObject();
                writer.name("code").value(code);
                writer.name("email").value(email);
                writer.name("deviceId").value(deviceId);
                writer.name("deviceOs").value(deviceOs);
                writer.name("appVersion").value(appVersion);
                writer.endObject();
            }
            body = json.toString();
        } catch (IOException ioe) {
            // Nothing was sent.
            return new Outcome(Kind.UNAVAILABLE, null);
        }
        HttpResponse<String> response;
        try {
            response = http.send(HttpRequest.newBuilder(endpoint)
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException ioe) {
            return new Outcome(Kind.NETWORK, null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the cancellation.
            Thread.currentThread().interrupt();
            return new Outcome(Kind.NETWORK, null);
        }
        // A 429 is classified even when its body is not JSON or is missing.
        if (response.statusCode() == 429) {
            // Rate limiting is recognized by status before the body is read.
            return new Outcome(Kind.RATE_LIMITED, null);
        }
        boolean ok = false;
        String error = null;
        String credential = null;
        try (JsonReader reader = new JsonReader(new StringReader(response.body()))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                if ("ok".equals(field)) {
                    // Reading a value of the wrong JSON type raises IllegalStateException, which
                    // is caught below as UNAVAILABLE.
                    ok = reader.nextBoolean();
                } else if ("error".equals(field)) {
                    error = reader.nextString();
                } else if ("credential".equals(field)) {
                    credential = reader.nextString();
                } else {
                    // Unknown fields are skipped, so the server can add fields without breaking
                    // this client.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException | IllegalStateException malformed) {
            // The response body is not the expected JSON object.
            return new Outcome(Kind.UNAVAILABLE, null);
        }
        // A credential is accepted only when ok is set and the status is 200.
        if (ok && credential != null && response.statusCode() == 200) {
            return new Outcome(Kind.ACTIVATED, credential);
        }
        if ("malformed_code".equals(error)) {
            return new Outcome(Kind.MALFORMED_CODE, null);
        }
        if ("invalid_code".equals(error)) {
            return new Outcome(Kind.INVALID_CODE, null);
        }
        if ("invalid_request".equals(error)) {
            return new Outcome(Kind.INVALID_REQUEST, null);
        }
        if ("activation_limit_reached".equals(error)) {
            return new Outcome(Kind.ACTIVATION_LIMIT_REACHED, null);
        }
        // Covers rate limiting that is signalled in the body rather than by a 429 status.
        if ("rate_limited".equals(error)) {
            return new Outcome(Kind.RATE_LIMITED, null);
        }
        // No usable credential and no recognized error.
        return new Outcome(Kind.UNAVAILABLE, null);
    }
}
