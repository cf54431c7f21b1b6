/*
 * Stand-in for the fleet server, which can't be had here. A small HTTP server on 127.0.0.1 (a free
 * port) over the JSON data set in stubs/server/data/fleet.json. Each action selects and computes its
 * answer from the data set by the request's fields; write actions change the data set in memory, so
 * a later read shows them. Tests and the README's Run command start it in-process.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FleetServer implements AutoCloseable {

    /** One action: reads the request's fields, reads or changes the data set, and returns the answer. */
    public interface Action {
        JsonObject handle(FleetServer server, Map<String, String> fields);
    }

    private static final Map<String, Action> ACTIONS = new HashMap<>();
    /** The data set's files: fleet.json and those the action groups add. */
    private static final List<String> DATA_FILES = new ArrayList<>(Collections.singletonList("fleet.json"));

    static {
        GpsDeviceActions.register();
        AlertActions.register();
        ReportActions.register();
        LiveTrackingActions.register();
        PlaybackActions.register();
    }

    static void register(String name, Action action) {
        ACTIONS.put(name, action);
    }

    /** A file of stubs/server/data whose top-level entries join the data set. */
    static void addDataFile(String name) {
        DATA_FILES.add(name);
    }

    /** The data set; write actions change it. */
    public final JsonObject data;
    /** Every request in the order it came: its path or action under "action", then its fields. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> failing = Collections.synchronizedSet(new HashSet<>());
    private final HttpServer http;

    private FleetServer() throws IOException {
        data = new JsonObject();
        for (String file : DATA_FILES) {
            try (InputStream in = FleetServer.class.getClassLoader().getResourceAsStream(file)) {
                JsonObject part = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                part.entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
    }

    /** Starts a server with a fresh copy of the data set. */
    public static FleetServer start() throws IOException {
        FleetServer server = new FleetServer();
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** From now on the action answers HTTP 500, as a server in trouble does. */
    public void failAction(String action) {
        failing.add(action);
    }

    /** The fields of the last request for this action, or null. */
    public Map<String, String> last(String action) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (action.equals(received.get(i).get("action"))) return received.get(i);
            }
        }
        return null;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, fields);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                fields.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else {
            parseForm(body, fields);
        }
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.equals("jsp/showimage.jsp")) {
            serveImage(exchange, fields.get("imageId"));
            return;
        }
        if (!fields.containsKey("action")) fields.put("action", path);
        String action = fields.get("action");
        received.add(fields);
        Action handler = ACTIONS.get(action);
        int code = 200;
        JsonObject answer;
        if (failing.contains(action)) {
            code = 500;
            answer = fail("Internal server error");
        } else if (handler == null) {
            answer = fail("Unknown action " + action);
        } else {
            synchronized (data) {
                answer = handler.handle(this, fields);
            }
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The data set's image with this id (stubs/server/data/images), or 404. */
    private void serveImage(HttpExchange exchange, String imageId) throws IOException {
        received.add(Collections.singletonMap("action", "jsp/showimage.jsp?imageId=" + imageId));
        try (InputStream in = FleetServer.class.getClassLoader().getResourceAsStream("images/" + imageId + ".png");
             OutputStream os = exchange.getResponseBody()) {
            if (in == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] image = in.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            os.write(image);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(key, value);
        }
    }

    /** A success answer: both the ApiResponse and the ApiListResponse shapes read it. */
    public static JsonObject ok(JsonElement payload) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCESS");
        answer.addProperty("result", "SUCCESS");
        answer.addProperty("message", "");
        answer.add("data", payload);
        return answer;
    }

    public static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "FAILURE");
        answer.addProperty("result", "FAILURE");
        answer.addProperty("message", message);
        answer.add("data", new JsonArray());
        return answer;
    }

    /** The data set's list under this name. */
    public JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    /** The user with this id, or null. */
    public JsonObject user(String userId) {
        for (JsonElement e : list("users")) {
            if (e.getAsJsonObject().get("userId").getAsString().equals(userId)) return e.getAsJsonObject();
        }
        return null;
    }
}
