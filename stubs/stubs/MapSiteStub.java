package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app talks to and that can't be had here: the map site's user API
 * and the release feed. It listens on this machine only; a run points the app's https hosts at it
 * (see StubHosts). Run it alone with {@code java stubs/stubs/MapSiteStub.java PORT VERSION}.
 *
 * GET  /login                  signs in: sets a session cookie, as the map site does.
 * GET  /api/settings/user-api  a fresh token as a JSON string, with a session cookie only (else 401).
 * POST /user-api/location      Basic android:TOKEN with an issued token (else 401) and a JSON body
 *                              with numeric lat and lon (else 400); prints the position.
 * GET  .../releases/latest     the latest release, with the version given at start and one .apk asset.
 * GET  /download/...           the asset's bytes.
 */
public final class MapSiteStub {
    public static final String SESSION_COOKIE = "reactmap_session";

    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final String version;
    final HttpServer server;

    public MapSiteStub(int port, String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (method.equals("GET") && path.equals("/login")) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                send(ex, 200, "text/plain", "signed in");
            } else if (method.equals("GET") && path.equals("/api/settings/user-api")) {
                if (!hasSession(ex)) {
                    send(ex, 401, "application/json", "{\"error\":\"not signed in\"}");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(ex, 200, "application/json", "\"" + token + "\"");
            } else if (method.equals("POST") && path.equals("/user-api/location")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String expected = auth != null && auth.startsWith("Basic ")
                        ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
                if (!expected.startsWith("android:") || !tokens.contains(expected.substring(8))) {
                    send(ex, 401, "application/json", "{\"error\":\"bad token\"}");
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Double lat = number(body, "lat"), lon = number(body, "lon");
                if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                    send(ex, 400, "application/json", "{\"error\":\"lat and lon must be numbers\"}");
                    return;
                }
                System.out.println("location " + lat + "," + lon);
                send(ex, 200, "application/json", "{\"status\":\"success\"}");
            } else if (method.equals("GET") && path.endsWith("/releases/latest")) {
                String apk = "reactmap-" + version + ".apk";
                send(ex, 200, "application/json", "{\"tag_name\":\"v" + version + "\",\"prerelease\":false,\"draft\":false,"
                        + "\"assets\":[{\"name\":\"" + apk + "\",\"browser_download_url\":\"https://github.com/download/" + apk + "\"}]}");
            } else if (method.equals("GET") && path.startsWith("/download/")) {
                send(ex, 200, "application/vnd.android.package-archive", "not a signed package of the app");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    boolean hasSession(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return false;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) return true;
        }
        return false;
    }

    static Double number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9][0-9.eE+-]*)").matcher(json);
        if (!m.find()) return null;
        try {
            return Double.valueOf(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        MapSiteStub stub = new MapSiteStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "2.10.0");
        System.out.println("map site stub on 127.0.0.1:" + stub.port());
    }
}
