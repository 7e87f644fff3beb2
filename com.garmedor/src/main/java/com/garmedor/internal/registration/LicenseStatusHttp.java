/*
 * Asks a remote license-status endpoint over HTTP GET and turns its JSON reply into an Answer.
 * fetchStatus builds the URL from endpoint, which prefers a system property, and statusUrl. It
 * accepts only 2xx replies, reads the body as UTF-8 and hands it to parse. parse extracts the
 * disabled flag, an optional price notice through noticeOf, priceText and parseUntil, and an
 * optional v3Owed flag. HTTP errors, I/O errors and unusable bodies give null, and
 * fetchLicenseDisabledState reduces the Answer to a Boolean for the recheck in LicenseSoftRecall.
 */
package com.garmedor.internal.registration;

import com.garmedor.license.v3.V3Notice;
import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public final class LicenseStatusHttp {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseStatusHttp.class);
    
    public static final String LICENSE_STATUS_URL = "https://www.vendor.example/api/license/status";
    
    public static final String STATUS_URL_PROPERTY = "garmedor.licensing.legacyStatusUrl";
    
    /**
     * A stalled server holds the calling thread at most 15 s while connecting and 30 s between
     * reads.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    
    /**
     * Price strings longer than this are dropped, not truncated.
     */
    private static final int MAX_PRICE_TEXT = 40;
    
    private LicenseStatusHttp() {}
    
    /**
     * disabled is false unless the server sent boolean true, notice is V3Notice.NONE unless both
     * percent and end time are usable, and v3Owed is null when the field is missing or not
     * boolean.
     */
    public static final class Answer {
        public final boolean disabled;
        
        public final V3Notice notice;
        
        public final Boolean v3Owed;
        
        Answer(boolean disabled, V3Notice notice, Boolean v3Owed) {
            this.disabled = disabled;
            this.notice = notice;
            this.v3Owed = v3Owed;
        }
    }
    
    /**
     * With key "a b" and install id "x" the result is base?licenseKey=a+b&notice=1&install=x,
     * since URLEncoder form-encodes a space as '+'; an empty install id leaves out both notice
     * parameters.
     */
    public static String statusUrl(String base, String licenseKey, String installId) {
        StringBuilder q = new StringBuilder(base)
                .append("?licenseKey=")
                .append(URLEncoder.encode(licenseKey, StandardCharsets.UTF_8));
        if (!StringUtil.isEmpty(installId)) {
            q.append("&notice=1&install=").append(URLEncoder.encode(installId, StandardCharsets.UTF_8));
        }
        return q.toString();
    }
    
    /**
     * A missing or blank property falls back to the default URL, and an override is trimmed.
     */
    static String endpoint() {
        String override = System.getProperty(STATUS_URL_PROPERTY);
        return (override != null && !override.isBlank()) ? override.trim() : LICENSE_STATUS_URL;
    }
    
    /**
     * No install id is sent, so no notice is requested; a null result keeps "unknown" apart from
     * "not disabled".
     */
    public static Boolean fetchLicenseDisabledState(String licenseKey) {
        Answer answer = fetchStatus(licenseKey, null);
        return answer == null ? null : Boolean.valueOf(answer.disabled);
    }
    
    public static Answer fetchStatus(String licenseKey, String noticeInstallId) {
        if (StringUtil.isEmpty(licenseKey)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(statusUrl(endpoint(), licenseKey, noticeInstallId));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            int code = conn.getResponseCode();
            // Any status outside 200–299 gives null, so the caller leaves its stored state
            // unchanged.
            if (code < 200 || code >= 300) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("License status: HTTP " + code);
                }
                return null;
            }
            String body;
            try (InputStream in = conn.getInputStream()) {
                if (in == null) {
                    return null;
                }
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return parse(body);
        } catch (IOException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("License status: I/O error", e);
            }
            return null;
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    public static Answer parse(String body) {
        if (StringUtil.isEmpty(body)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("License status: empty body");
            }
            return null;
        }
        JsonElement root;
        try {
            root = JsonParser.parseString(body);
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("License status: non-JSON body", e);
            }
            return null;
        }
        if (root == null || !root.isJsonObject()) {
            return null;
        }
        JsonObject o = root.getAsJsonObject();

        // Only an explicit boolean false in "ok" rejects the reply; a missing, non-boolean or true
        // value is accepted.
        if (o.has("ok") && o.get("ok").isJsonPrimitive()
                && o.get("ok").getAsJsonPrimitive().isBoolean()
                && !o.get("ok").getAsBoolean()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("License status: ok is false, body=" + body);
            }
            return null;
        }
        return new Answer(disabledOf(o), noticeOf(o), booleanOf(o, "v3Owed"));
    }
    
    private static boolean disabledOf(JsonObject o) {
        Boolean disabled = booleanOf(o, "disabled");
        if (disabled != null && disabled.booleanValue()) {
            return true;
        }
        return false;
    }
    
    private static Boolean booleanOf(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e != null && !e.isJsonNull() && e.isJsonPrimitive()
                && e.getAsJsonPrimitive().isBoolean()) {
            return Boolean.valueOf(e.getAsBoolean());
        }
        return null;
    }
    
    private static V3Notice noticeOf(JsonObject o) {
        int percent = 0;
        JsonElement p = o.get("noticePercent");
        if (p != null && p.isJsonPrimitive() && p.getAsJsonPrimitive().isNumber()) {
            double d = p.getAsDouble();
            // Only whole numbers pass: 25.0 becomes 25 if V3Notice.isPercent accepts it, while
            // 25.5 is ignored and leaves the percent at 0.
            if (d == Math.rint(d) && V3Notice.isPercent((int) d)) {
                percent = (int) d;
            }
        }
        long until = 0L;
        JsonElement u = o.get("noticeUntil");
        if (u != null && u.isJsonPrimitive() && u.getAsJsonPrimitive().isString()) {
            until = parseUntil(u.getAsString(), ZoneId.systemDefault());
        }
        // A notice needs both a percent and a parsable end time; otherwise V3Notice.NONE is
        // returned.
        if (percent == 0 || until == 0L) {
            return V3Notice.NONE;
        }
        return new V3Notice(percent, until,
                priceText(o.get("noticePrice")), priceText(o.get("currentPrice")));
    }
    
    private static String priceText(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            return "";
        }
        String t = e.getAsString().trim();
        
        // Empty text, text over 40 characters or text containing any control character, such as a
        // newline, becomes "".
        if (t.isEmpty() || t.length() > MAX_PRICE_TEXT
                || t.chars().anyMatch(Character::isISOControl)) {
            return "";
        }
        return t;
    }
    
    /**
     * A plain ISO date D becomes the start of D+1 in the zone minus 1 ms, the last millisecond of
     * D; otherwise offset date-time, then UTC instant formats are tried, and anything else gives
     * 0, which noticeOf treats as no notice.
     */
    static long parseUntil(String text, ZoneId zone) {
        if (text == null) {
            return 0L;
        }
        String t = text.trim();
        try {
            
            return LocalDate.parse(t).plusDays(1).atStartOfDay(zone).toInstant()
                    .toEpochMilli() - 1L;
        } catch (java.time.DateTimeException ignored) {
            
        }
        try {
            return java.time.OffsetDateTime.parse(t).toInstant().toEpochMilli();
        } catch (java.time.DateTimeException ignored) {
            
        }
        try {
            return Instant.parse(t).toEpochMilli();
        } catch (java.time.DateTimeException ignored) {
            
        }
        return 0L;
    }
    
}
