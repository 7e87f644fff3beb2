package com.norvabex.garmedor.promo;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * Minimal synchronous {@code POST} client for the promo feed.
 * <p>
 * Uses {@link java.net.http.HttpClient} and returns the raw response body for JSON
 * parsing. No multipart, body compression, or TLS customization.
 */
public final class PromoHttpClient {

	private static final Logger LOG = LoggerFactory.getLogger(PromoHttpClient.class);

    /** Connect and request timeout. */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMillis(3_000);

	private final HttpClient httpClient;

	public PromoHttpClient() {
		this.httpClient = HttpClient.newBuilder()
				.connectTimeout(REQUEST_TIMEOUT)
				.build();
	}

	/** HTTP response details for decoding and logging. */
	public static final class FetchResult {
		public final int statusCode;
		public final String body;
		/** {@code x-request-id} from the response, if present; otherwise the request id used. */
		public final String responseRequestId;

		public FetchResult(final int statusCode, final String body, final String responseRequestId) {
			this.statusCode = statusCode;
			this.body = body != null ? body : "";
			this.responseRequestId = responseRequestId;
		}
	}

	/**
	 * {@code POST} {@code application/json} to {@code url}. Performs the request whenever the
	 * URL is non-blank ({@code "{}"} when {@code body} is null). A null or blank {@code url}
	 * returns status 0 without a network call.
	 */
	public FetchResult postActive(final String url, final JsonObject body) throws IOException, InterruptedException {
		// Null or blank URL returns status 0 so callers can treat it as a failed fetch without
		// catching anything.
		if (url == null || url.isBlank()) {
			return new FetchResult(0, "", null);
		}
		final String json = body != null ? body.toString() : "{}";
		// A fresh id per request lets client and server logs be matched up.
		final String requestId = UUID.randomUUID().toString();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Promo HTTP POST " + url.trim() + " x-request-id=" + requestId);
		}
		// URI.create throws IllegalArgumentException on a malformed URL; that is not wrapped in
		// IOException.
		final HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
				.timeout(REQUEST_TIMEOUT)
				.header("Content-Type", "application/json; charset=UTF-8")
				.header("Accept", "application/json")
				.header("x-request-id", requestId)
				.header("Origin", "https://product.example")
				.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
				.build();

		// Blocks the calling thread up to the timeout; non-2xx statuses come back as results
		// rather than exceptions.
		final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		final int code = response.statusCode();
		final String respBody = response.body();
		String respRid = firstHeader(response, "x-request-id");
		// Falls back to our own id so every result carries one for logging.
		if (respRid == null || respRid.isEmpty()) {
			respRid = requestId;
		}
		return new FetchResult(code, respBody == null ? "" : respBody, respRid);
	}

	private static String firstHeader(final java.net.http.HttpResponse<?> response, final String name) {
		// The lowercase lookup is a second try; HttpClient headers are already matched
		// case-insensitively.
		return response.headers().firstValue(name)
				.or(() -> response.headers().firstValue(name.toLowerCase(Locale.ROOT)))
				.orElse(null);
	}

	/**
	 * Synchronously POST (callers must be off the UI thread) and return the body
	 * when the response status is {@code 200} and the body is not blank.
	 */
	public Optional<String> getJson(final String url, final JsonObject body) throws IOException, InterruptedException {
		final FetchResult r = postActive(url, body);
		// Only exactly 200 counts; 204 and other 2xx responses give an empty result.
		if (r.statusCode == 200 && !r.body.isBlank()) {
			return Optional.of(r.body);
		}
		return Optional.empty();
	}
}
