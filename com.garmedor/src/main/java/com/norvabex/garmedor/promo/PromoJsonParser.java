/*
 * Turns a fetched JSON body into a PromoFetchResult. parse checks the envelope: schemaVersion must
 * be 2. It then resolves a clamped cache TTL and passes each of up to 48 object entries in
 * "promos" to parsePromo, keeping only those that validate. parsePromo reads fields through small
 * helpers that turn missing or wrongly typed values into "" or null, so each rule becomes a null
 * or empty test. A broken document yields null, while a single bad promo is only dropped with a
 * debug line.
 */
package com.norvabex.garmedor.promo;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses and validates promo JSON — schema version 2 only.
 * Zero-promo arrays are valid; invalid promos are dropped with debug explanation.
 */
public final class PromoJsonParser {

    /**
     * Used for debug traces of rejected and routed promos, and for one warning when a whole
     * document fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PromoJsonParser.class);

    /** Only promo contract version accepted by this client (unknown version drops the entire fetch). */
    private static final int SCHEMA_VERSION = 2;

    /**
     * Caps apply to the trimmed text and never truncate. A value over its cap becomes null, which
     * rejects required fields (id, title, cta label and url) and makes optional ones fall back to
     * their defaults.
     */
    private static final int MAX_TITLE = 200;
    private static final int MAX_MESSAGE = 4000;
    private static final int MAX_CTA_LABEL = 60;
    private static final int MAX_CTA_URL = 500;
    private static final int MAX_CTA_DEST = 64;
    private static final int MAX_DISMISS_KEY = 120;
    private static final int MAX_ID = 80;
    private static final int MAX_TYPE = 40;

    /** Default cache TTL when {@code cacheTtlSeconds} is absent or unreadable. */
    private static final long DEFAULT_TTL_SEC = 600L;

    /**
     * Maximum promos honored from a single JSON document ({@link #parse} reads at most this many
     * array entries).
     */
    private static final int MAX_PROMOS = 48;

    /** Maximum accepted length for one {@code display.surfaces[]} token (unknown long tokens ignored). */
    private static final int MAX_SURFACE_TOKEN = 32;

    /**
     * Hard clamp for the resolved cache TTL.
     */
    private static final long V2_CLIENT_MIN_TTL_SEC = 5 * 60L;
    /**
     * Clamp range for the resolved TTL. For example, 60 becomes 300, 3600 becomes 900, and the 600
     * default passes unchanged.
     */
    private static final long V2_CLIENT_MAX_TTL_SEC = 15 * 60L;

    private PromoJsonParser() {}

    /**
     * @return validated promos and cache metadata, or {@code null} if the body is not a promo document at all
     *         (blank or invalid JSON, missing primitive {@code schemaVersion}, or {@code schemaVersion} ≠ 2).
     */
    public static PromoFetchResult parse(String jsonBody, long fetchedAtMillis) {
        // A null or whitespace-only body counts as "not a promo document" and returns null without
        // the warning logged below.
        if (jsonBody == null || jsonBody.isBlank()) {
            return null;
        }
        try {
            // getAsJsonObject throws IllegalStateException when the top level is an array or
            // primitive; the catch below turns that into null.
            JsonObject root = JsonParser.parseString(jsonBody).getAsJsonObject();
            // A string primitive such as "2" passes this check and getAsInt parses it; "abc"
            // throws NumberFormatException, which is caught below.
            if (root.get("schemaVersion") == null || !root.get("schemaVersion").isJsonPrimitive()) {
                return null;
            }
            int schema = root.get("schemaVersion").getAsInt();
            if (schema != SCHEMA_VERSION) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Promo parse rejected: unsupported schemaVersion=" + schema);
                }
                return null;
            }

            // The TTL is resolved even when there are no promos, so an empty or missing array
            // still gives a usable cache entry.
            long ttlSec = readTtlSecondsClampedForV2(root);
            List<PromoDefinition> out = new ArrayList<>();
            int rawCount = 0;
            // A missing or non-array "promos" leaves the list empty, which is a valid result
            // rather than null.
            if (root.has("promos") && root.get("promos").isJsonArray()) {
                JsonArray arr = root.get("promos").getAsJsonArray();
                // Only the first 48 entries are examined. With 60 entries, rawCount is 48 and
                // entries 48 to 59 are never read. The logged count is entries examined, not
                // promos accepted.
                rawCount = Math.min(arr.size(), MAX_PROMOS);
                for (int i = 0; i < rawCount; i++) {
                    JsonElement el = arr.get(i);
                    // Non-object entries such as strings, numbers or nulls are skipped without a
                    // rejection log.
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    PromoDefinition d = parsePromo(el.getAsJsonObject());
                    if (d != null) {
                        out.add(d);
                    }
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Promo response received: " + rawCount + " promos");
                for (PromoDefinition d : out) {
                    LOG.debug("Parsed promo: " + d.getId());
                }
            }
            // Accepted promos keep their array order.
            return new PromoFetchResult(out, fetchedAtMillis, ttlSec);
        } catch (JsonParseException | IllegalStateException | ClassCastException | ArithmeticException
                | NumberFormatException e) {
            // Any listed exception, from anywhere above, discards the whole document, including
            // promos already accepted.
            LOG.warn("Promo parse rejected", e);
            return null;
        }
    }

    /**
     * Reads {@code cacheTtlSeconds} (default on absence or read error), then enforces client-side min/max TTL bounds.
     */
    private static long readTtlSecondsClampedForV2(JsonObject root) {
        long ttl = DEFAULT_TTL_SEC;
        // An absent or non-primitive value keeps the default. A primitive that is not a long, such
        // as "ten", also falls back to the default through the catch.
        if (root.get("cacheTtlSeconds") != null && root.get("cacheTtlSeconds").isJsonPrimitive()) {
            try {
                ttl = root.get("cacheTtlSeconds").getAsLong();
            } catch (RuntimeException e) {
                ttl = DEFAULT_TTL_SEC;
            }
        }
        // Clamping runs after the read, so negative values become 300 as well.
        if (ttl < V2_CLIENT_MIN_TTL_SEC) {
            ttl = V2_CLIENT_MIN_TTL_SEC;
        }
        if (ttl > V2_CLIENT_MAX_TTL_SEC) {
            ttl = V2_CLIENT_MAX_TTL_SEC;
        }
        return ttl;
    }

    private static PromoDefinition parsePromo(JsonObject o) {
        // Numeric and boolean ids are accepted as text, so 42 becomes "42". An id over 80
        // characters after trimming becomes null and rejects the promo.
        String id = boundedTrim(primitiveAsString(o, "id"), MAX_ID);
        if (id == null || id.isEmpty()) {
            logRejected("-", "missing id");
            return null;
        }
        // The title must be a JSON string; a number reads as "" and is rejected.
        String title = boundedTrim(getString(o, "title"), MAX_TITLE);
        if (title == null || title.isEmpty()) {
            logRejected(id, "missing title");
            return null;
        }
        // The message is optional: absent or non-string gives "", which is kept. It is null only
        // when the trimmed text exceeds 4000 characters.
        String message = boundedTrimAllowEmpty(getString(o, "message"), MAX_MESSAGE);
        if (message == null) {
            logRejected(id, "message too long");
            return null;
        }
        if (!o.has("cta") || !o.get("cta").isJsonObject()) {
            logRejected(id, "missing cta");
            return null;
        }
        JsonObject cta = o.get("cta").getAsJsonObject();
        // Label and url must both be JSON strings; anything else reads as "" and fails the checks
        // below.
        String ctaLabel = boundedTrim(getString(cta, "label"), MAX_CTA_LABEL);
        String ctaUrl = boundedTrim(getString(cta, "url"), MAX_CTA_URL);
        if (ctaLabel == null || ctaLabel.isEmpty()) {
            logRejected(id, "missing cta.label");
            return null;
        }
        if (ctaUrl == null || ctaUrl.isEmpty()) {
            logRejected(id, "missing cta.url");
            return null;
        }
        if (!isHttpOrHttpsUrl(ctaUrl)) {
            logRejected(id, "invalid cta.url (require http/https)");
            return null;
        }
        // Destination is optional. A non-string, blank or over-64-character value leaves it null
        // instead of rejecting the promo.
        String ctaDest = null;
        if (cta.has("destination") && cta.get("destination").isJsonPrimitive()
                && cta.get("destination").getAsJsonPrimitive().isString()) {
            ctaDest = boundedTrim(cta.get("destination").getAsString(), MAX_CTA_DEST);
            if (ctaDest != null && ctaDest.isEmpty()) {
                ctaDest = null;
            }
        }
        // A missing, blank or over-120-character key falls back to "promo-" plus the id. Since id
        // is at most 80 characters, the fallback is at most 86.
        String dismissKey = boundedTrim(getString(o, "dismissKey"), MAX_DISMISS_KEY);
        if (dismissKey == null || dismissKey.isEmpty()) {
            dismissKey = boundedTrim("promo-" + id, MAX_DISMISS_KEY);
        }
        if (dismissKey == null || dismissKey.isEmpty()) {
            logRejected(id, "invalid dismissKey");
            return null;
        }

        int priority = readDisplayPriority(o);
        // "startsAt" wins over "startAt". If "startsAt" is present but unparseable it also yields
        // null, so "startAt" is then consulted.
        Long startsAt = firstPresentInstantMillis(o, "startsAt", "startAt");
        Long endsAt = firstPresentInstantMillis(o, "endsAt", "endAt");
        // Checked only when both bounds exist. Equal start and end are rejected too.
        if (startsAt != null && endsAt != null && endsAt <= startsAt) {
            logRejected(id, "invalid schedule (end before start)");
            return null;
        }

        // A type over 40 characters becomes null and therefore normalizes to "announcement".
        String typeRaw = boundedTrim(getString(o, "type"), MAX_TYPE);
        String normalizedType = normalizeType(typeRaw);

        Set<PromoSurface> surfaces = parseDisplaySurfaces(o, id);

        return new PromoDefinition(
                id,
                normalizedType,
                title,
                message,
                ctaLabel,
                ctaUrl,
                ctaDest,
                dismissKey,
                startsAt,
                endsAt,
                priority,
                surfaces);
    }

    private static void logRejected(String id, String reason) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Rejected promo " + id + ": " + reason);
        }
    }

    /**
     * Anything but "upgrade" (case-insensitive), including null or unknown types, maps to
     * "announcement".
     */
    private static String normalizeType(String raw) {
        if (raw != null && "upgrade".equalsIgnoreCase(raw.trim())) {
            return "upgrade";
        }
        return "announcement";
    }

    private static Set<PromoSurface> parseDisplaySurfaces(JsonObject promo, String promoId) {
        // LinkedHashSet keeps first-seen order and drops duplicates; ["alert","ALERT","welcome"]
        // yields ALERT then WELCOME.
        LinkedHashSet<PromoSurface> out = new LinkedHashSet<>();
        JsonObject d = null;
        if (promo.has("display") && promo.get("display").isJsonObject()) {
            d = promo.get("display").getAsJsonObject();
        }
        if (d != null && d.has("surfaces") && d.get("surfaces").isJsonArray()) {
            JsonArray arr = d.get("surfaces").getAsJsonArray();
            for (JsonElement el : arr) {
                if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
                    continue;
                }
                // Trimming and ROOT-locale lowercasing make " Welcome " match the exact tokens in
                // mapSurfaceToken.
                String token = el.getAsString().trim().toLowerCase(Locale.ROOT);
                if (token.isEmpty()) {
                    continue;
                }
                // Overlong tokens are skipped before mapping and logged the same way as unknown
                // ones.
                if (token.length() > MAX_SURFACE_TOKEN) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Unsupported surface ignored: " + token);
                    }
                    continue;
                }
                PromoSurface mapped = mapSurfaceToken(token);
                if (mapped == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Unsupported surface ignored: " + token);
                    }
                    continue;
                }
                // add returns false for a repeat, so each surface's routing is logged once.
                if (out.add(mapped) && LOG.isDebugEnabled()) {
                    LOG.debug("Promo routed to " + mapped + ": " + promoId);
                }
            }
        }
        // With no valid surface the promo defaults to WELCOME, so the returned set is never empty.
        if (out.isEmpty()) {
            out.add(PromoSurface.WELCOME);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Promo routed to WELCOME: " + promoId);
            }
        }
        return Collections.unmodifiableSet(out);
    }

    /**
     * Matching is exact against the already lowercased token.
     */
    private static PromoSurface mapSurfaceToken(String token) {
        if ("alert".equals(token)) {
            return PromoSurface.ALERT;
        }
        if ("welcome".equals(token)) {
            return PromoSurface.WELCOME;
        }
        return null;
    }

    /**
     * The default is 0 when display or priority is absent or non-primitive. A string such as "5"
     * is parsed, while "high" throws and gives 0.
     */
    private static int readDisplayPriority(JsonObject promo) {
        if (promo.has("display") && promo.get("display").isJsonObject()) {
            JsonObject d = promo.get("display").getAsJsonObject();
            if (d.has("priority") && d.get("priority").isJsonPrimitive()) {
                try {
                    return d.get("priority").getAsInt();
                } catch (RuntimeException ignored) {
                    return 0;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Unlike getString, this accepts numbers and booleans by their text form; objects, arrays and
     * null read as "".
     */
    private static String primitiveAsString(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive()) {
            return "";
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isString()) {
            return p.getAsString();
        }
        if (p.isNumber()) {
            return p.getAsNumber().toString();
        }
        if (p.isBoolean()) {
            return Boolean.toString(p.getAsBoolean());
        }
        return "";
    }

    private static Long firstPresentInstantMillis(JsonObject o, String firstKey, String secondKey) {
        Long first = parseOptionalInstantMillis(o, firstKey);
        if (first != null) {
            return first;
        }
        return parseOptionalInstantMillis(o, secondKey);
    }

    /**
     * Only JSON strings count. Any other value reads as "", so callers treat it the same as a
     * missing field.
     */
    private static String getString(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            return "";
        }
        return e.getAsString();
    }

    /**
     * @return trimmed string, or {@code null} if blank, null input, or longer than {@code max}
     */
    private static String boundedTrim(String s, int max) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // Length is counted in UTF-16 chars after trimming. Blank input gives null, which is not
        // the same as "".
        if (t.isEmpty() || t.length() > max) {
            return null;
        }
        return t;
    }

    /**
     * Allows empty message; rejects if longer than {@code max} (after trim).
     */
    private static String boundedTrimAllowEmpty(String s, int max) {
        // Null input becomes "" here, so only the length cap can produce null.
        if (s == null) {
            return "";
        }
        String t = s.trim();
        if (t.length() > max) {
            return null;
        }
        return t;
    }

    private static Long parseOptionalInstantMillis(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        try {
            // Numbers are taken as epoch milliseconds unchanged. Strings must be ISO-8601 instants
            // ending in Z or an offset for Instant.parse.
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                return e.getAsLong();
            }
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                return null;
            }
            String s = e.getAsString().trim();
            if (s.isEmpty()) {
                return null;
            }
            return Instant.parse(s).toEpochMilli();
        } catch (DateTimeParseException | ArithmeticException | IllegalStateException ex) {
            return null;
        }
    }

    /** True if the string parses as a URI with an http or https scheme. */
    private static boolean isHttpOrHttpsUrl(String s) {
        try {
            // URI.create throws IllegalArgumentException on syntax errors such as embedded spaces,
            // which becomes false.
            URI uri = URI.create(s);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
