/*
 * Stand-in for the SDK's ad server, which can't be had here: a small HTTP server bound to
 * 127.0.0.1 that answers the SDK's requests from the inventory under stubs/ad-server/data,
 * serves the placeholder images of data/images, records each tracked event and refuses a request
 * that does not carry its key. It is no real ad server: nothing is targeted, counted or billed.
 *
 *   GET /config?key=..&env=..    -> data/config-<env>.json, else data/config.json
 *   GET /stats?key=..&event=..&params=..  -> recorded
 *   GET /<path>?key=..&position=..&lang=..  -> data/<path>/<position>-<lang>.json, else
 *                                              data/<path>/<position>.json
 *   GET /images/<name>           -> data/images/<name>
 * Replies are {"code":0,"message":"ok","data":<file>}, ${server} in a file standing for this
 * server's address. Run alone: java stubs/ad-server/src/adserver/AdServer.java <port> <key>
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdServer {

    /** One tracked event as the SDK sent it: its name and its params as JSON (or null). */
    public static final class Event {
        public final String name;
        public final String params;

        Event(String name, String params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private final HttpServer server;
    private final String key;
    private final File dataDir;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> adRequests = Collections.synchronizedList(new ArrayList<>());

    public AdServer(int port, String key, File dataDir) throws IOException {
        this.key = key;
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The events tracked so far, in arrival order. */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The path and position of each ad request answered so far. */
    public List<String> adRequests() {
        synchronized (adRequests) {
            return new ArrayList<>(adRequests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                File image = new File(dataDir, "images/" + new File(path).getName());
                if (image.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(image.toPath()));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!key.equals(query.get("key"))) {
                replyJson(exchange, 403, 403, "invalid key", null);
                return;
            }
            if (path.equals("/stats")) {
                events.add(new Event(query.get("event"), query.get("params")));
                replyJson(exchange, 200, 0, "ok", null);
                return;
            }
            File data = inventory(path, query);
            if (data == null) {
                replyJson(exchange, 404, 404, "no ad", null);
                return;
            }
            if (query.containsKey("position")) {
                adRequests.add(path + " " + query.get("position"));
            }
            String body = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
            replyJson(exchange, 200, 0, "ok", body.replace("${server}", url()).trim());
        } finally {
            exchange.close();
        }
    }

    /** The inventory file of a request: by position and lang for an ad, by env for the config. */
    private File inventory(String path, Map<String, String> query) {
        String base = new File(dataDir, path.substring(1)).getPath();
        String position = query.get("position");
        String[] names = position == null
                ? new String[]{base + "-" + query.get("env") + ".json", base + ".json"}
                : new String[]{base + "/" + position + "-" + query.get("lang") + ".json", base + "/" + position + ".json"};
        for (String name : names) {
            File file = new File(name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void replyJson(HttpExchange exchange, int status, int code, String message, String data)
            throws IOException {
        String body = "{\"code\":" + code + ",\"message\":\"" + message + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}";
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 2 ? args[2] : "stubs/ad-server/data");
        AdServer server = new AdServer(Integer.parseInt(args[0]), args[1], data);
        System.out.println("ad server stand-in at " + server.url());
    }
}
