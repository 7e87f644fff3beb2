package com.garmedor.ui;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import org.eclipse.swt.graphics.RGB;

/**
 * Builds and classifies the hosted tutorial URLs shown in the Welcome view.
 *
 * <p>Parameters are carried as {@code theme}/{@code bg} query args. {@code bg} is a six-digit
 * lowercase {@code rrggbb} hex string.
 */
public final class WelcomeTutorials {

    /** Production embed base URL. */
    static final String DEFAULT_URL = "https://www.vendor.example/embed/tutorials";

    /** System property that overrides {@link #DEFAULT_URL}. */
    static final String URL_PROPERTY = "dw.welcome.tutorialsUrl";

    /** Value of the {@code without} query parameter added when folder sync is not offered. */
    static final String WITHOUT_FOLDER_SYNC = "folder-sync";

    /** Connect and request timeout of the reachability probe. */
    static final Duration PROBE_TIMEOUT = Duration.ofSeconds(4);

    /** Blank page location. */
    static final String ABOUT_BLANK = "about:blank";

    /** Grace period in milliseconds. */
    static final int STOP_GRACE_MS = 1500;

    /** Stops every player on the page. Walks open shadow roots, pauses each
        {@code <video>/<audio>} and removes its source, and blanks and removes every
        {@code <iframe>}. */
    static final String UNLOAD_SCRIPT =
            "(function(){"
          + "function sweep(root){"
          + "var all=root.querySelectorAll('*');"
          + "for(var i=0;i<all.length;i++){if(all[i].shadowRoot){try{sweep(all[i].shadowRoot);}catch(e){}}}"
          + "var media=root.querySelectorAll('video,audio');"
          + "for(var j=0;j<media.length;j++){try{media[j].pause();media[j].removeAttribute('src');media[j].load();}catch(e){}}"
          + "var frames=root.querySelectorAll('iframe');"
          + "for(var k=0;k<frames.length;k++){try{frames[k].src='about:blank';frames[k].remove();}catch(e){}}"
          + "}"
          + "try{sweep(document);}catch(e){}"
          + "})();";

    /**
     * Only static members, so the class is never instantiated.
     */
    private WelcomeTutorials() {
    }

    /** The configured base URL. */
    public static String baseUrl() {
        String custom = System.getProperty(URL_PROPERTY);
        // A blank or unset property falls back to the default; surrounding whitespace is trimmed
        // so a padded value still parses as a URI.
        return custom == null || custom.isBlank() ? DEFAULT_URL : custom.trim();
    }

    /**
     * The full URL for the current theme and tab background colour. Prefers {@code &} when
     * the base URL already carries a query string.
     */
    public static String url(boolean dark, RGB bg, boolean folderSyncOffered) {
        return url(baseUrl(), dark, bg, folderSyncOffered);
    }

    /**
     * Takes the base explicitly so the building rules can be exercised without touching system
     * properties.
     */
    static String url(String base, boolean dark, RGB bg, boolean folderSyncOffered) {
        StringBuilder url = new StringBuilder(base);
        url.append(base.indexOf('?') < 0 ? '?' : '&');
        url.append("theme=").append(dark ? "dark" : "light");
        // Always six digits, e.g. RGB(255, 8, 0) gives "ff0800".
        url.append("&bg=").append(hex(bg));
        if (!folderSyncOffered) {
            // Added only when folder sync is not offered; otherwise the parameter is omitted
            // entirely.
            url.append("&without=").append(WITHOUT_FOLDER_SYNC);
        }
        return url.toString();
    }

    /** {@code rrggbb} from a {@link RGB}, clamped to 0-255. */
    static String hex(RGB rgb) {
        // Locale.ROOT keeps the digits ASCII whatever the default locale is.
        return String.format(Locale.ROOT, "%02x%02x%02x",
                clamp(rgb.red), clamp(rgb.green), clamp(rgb.blue));
    }

    private static int clamp(int channel) {
        // Out-of-range channels are pinned, e.g. -5 gives 0 and 300 gives 255, so each one always
        // formats as exactly two hex digits.
        return Math.max(0, Math.min(255, channel));
    }

    /**
     * True when {@code location} is the same destination as the hosted URL — the same
     * scheme, host, port and path (query/fragment and trailing slashes ignored).
     */
    public static boolean isTutorialsUrl(String location) {
        return isTutorialsUrl(baseUrl(), location);
    }

    /**
     * The base must parse and carry a scheme and host; otherwise nothing matches, including the
     * base itself.
     */
    static boolean isTutorialsUrl(String base, String location) {
        URI target = parse(base);
        URI other = parse(location);
        if (target == null || other == null || target.getScheme() == null || target.getHost() == null) {
            return false;
        }
        return target.getScheme().equalsIgnoreCase(other.getScheme())
                && target.getHost().equalsIgnoreCase(other.getHost())
                && port(target) == port(other)
                && path(target).equals(path(other));
    }

    /** True for an http(s) URL with a host. */
    public static boolean isExternalWebUrl(String location) {
        // Null, unparsable and relative locations, and ones with no host such as "about:blank" or
        // "mailto:x", all give false.
        URI uri = parse(location);
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        return scheme.equals("http") || scheme.equals("https");
    }

    private static URI parse(String location) {
        if (location == null) {
            return null;
        }
        try {
            // Input is trimmed before parsing; any syntax error becomes null instead of an
            // exception.
            return new URI(location.trim());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * An explicit port wins. Otherwise http maps to 80 and https to 443, and every other scheme
     * maps to -1, so two URIs of one unknown scheme without ports still compare equal.
     */
    private static int port(URI uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        return switch (scheme) {
            case "https" -> 443;
            case "http" -> 80;
            default -> -1;
        };
    }

    /**
     * Strips every trailing slash, so "/a//" and "/a" are equal and the root "/" equals the empty
     * path.
     */
    private static String path(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }

    /**
     * True when the hosted page is reachable: an unauthenticated {@code GET} returns
     * 200 within {@link #PROBE_TIMEOUT}. Any failure (DNS, connect, timeout, non-200,
     * interrupt) returns false. Blocking.
     */
    public static boolean isReachable(String url) {
        return isReachable(url, PROBE_TIMEOUT);
    }

    static boolean isReachable(String url, Duration timeout) {
        // A new client per probe, closed by try-with-resources. Redirects are not followed, so a
        // 3xx answer counts as unreachable. The system default proxy selector is used.
        try (HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NEVER)
                .proxy(ProxySelector.getDefault())
                .build()) {
            // URI.create throws IllegalArgumentException on a malformed URL; the RuntimeException
            // catch below turns that into false.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(timeout)
                    .GET()
                    .build();
            // The body is discarded; only the status matters.
            HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
            return response.statusCode() == 200;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interrupt.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
