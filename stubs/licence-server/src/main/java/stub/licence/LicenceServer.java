package stub.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server, for this machine only. It refuses everything it is asked:
 * a v3 redeem gets {@code invalid_code}, a v3 status check gets {@code unknown}, a legacy key status
 * check gets {@code ok: false}. The program reaches it through the system properties
 * {@code garmedor.licensing.redeemUrl}, {@code .statusUrl} and {@code .legacyStatusUrl}.
 *
 * <p>Usage: {@code java -jar stubs-licence-server.jar [port]} (default 47231); it listens on the
 * loopback address and serves {@code /api/licensing/v1/redeem}, {@code /api/licensing/v1/status}
 * and {@code /api/license/status}.
 */
public final class LicenceServer {

    public static final String REDEEM_PATH = "/api/licensing/v1/redeem";
    public static final String STATUS_PATH = "/api/licensing/v1/status";
    public static final String LEGACY_STATUS_PATH = "/api/license/status";

    private LicenceServer() {
    }

    /** Starts the server on {@code port} of the loopback address (0 picks a free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(REDEEM_PATH, ex -> reply(ex, 403, "{\"ok\":false,\"error\":\"invalid_code\"}"));
        server.createContext(STATUS_PATH, ex -> reply(ex, 200, "{\"ok\":true,\"status\":\"unknown\"}"));
        server.createContext(LEGACY_STATUS_PATH, ex -> reply(ex, 403, "{\"ok\":false}"));
        server.createContext("/", ex -> reply(ex, 404, "{\"ok\":false}"));
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 47231);
        System.out.println("licence server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
