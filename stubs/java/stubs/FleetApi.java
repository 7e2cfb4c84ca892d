/*
 * Stand-in for the fleet API that the app calls at https://...example: a small HTTP server on a
 * loopback port. It keeps the location updates, the session each driver holds on record, the
 * drivers told to stop, and the notification records. route() sends the app's https://...example
 * addresses to it, unchanged in the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FleetApi {
    private static final String PORT_PROPERTY = "stubs.fleetApi.port";

    private final HttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final List<Map<String, String>> locationUpdates = Collections.synchronizedList(new ArrayList<>());
    public final List<String> stoppedDrivers = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> notificationRecords = Collections.synchronizedList(new ArrayList<>());
    /** While not 0, every call is answered with this status and no body, as a failing server does. */
    public volatile int failing;

    public FleetApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/updateDriverLocation", ex -> handle(ex, "PUT", this::updateLocation));
        server.createContext("/willStopDriverLocation", ex -> handle(ex, "PUT", this::willStop));
        server.createContext("/notificationRecord", ex -> handle(ex, "GET", this::notificationRecord));
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        route();
    }

    /** A sign-in elsewhere in the fleet's system gives the driver this session. */
    public void signIn(String userId, String sessionId) {
        sessions.put(userId, sessionId);
    }

    private String updateLocation(Map<String, String> q) {
        String userId = q.get("userId");
        locationUpdates.add(q);
        String session = sessions.get(userId);
        return "{\"userId\":\"" + userId + "\"" + (session == null ? "" : ",\"sessionId\":\"" + session + "\"")
                + ",\"ordersCount\":" + notificationRecords.size() + "}";
    }

    private String willStop(Map<String, String> q) {
        stoppedDrivers.add(q.get("userId"));
        sessions.put(q.get("userId"), "offline");
        return "{\"userId\":\"" + q.get("userId") + "\",\"stopped\":true}";
    }

    private String notificationRecord(Map<String, String> q) {
        notificationRecords.add(q);
        return "{\"recorded\":" + notificationRecords.size() + "}";
    }

    private interface Route {
        String answer(Map<String, String> query);
    }

    private void handle(HttpExchange ex, String method, Route route) throws IOException {
        if (failing != 0) {
            ex.sendResponseHeaders(failing, -1);
            ex.close();
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        boolean allowed = method.equals(ex.getRequestMethod()) && query.containsKey(method.equals("GET") ? "data" : "userId");
        byte[] body = (allowed ? route.answer(query) : "{\"error\":\"bad request\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(allowed ? 200 : 400, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Once per JVM: https URLs on .example hosts go to the running stand-in, path and query kept. */
    private static synchronized void route() {
        if (System.getProperty("stubs.fleetApi.routed") != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().endsWith(".example")) {
                    throw new IOException("No network here but the fleet API stand-in: " + u);
                }
                return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), u.getFile()).openConnection();
            }
        });
        System.setProperty("stubs.fleetApi.routed", "true");
    }

    public void stop() {
        server.stop(0);
    }
}
