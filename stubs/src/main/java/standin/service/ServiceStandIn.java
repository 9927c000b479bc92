// Stand-in for the web service the app talks to (not available here); see ServiceStandIn.
package standin.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web service the app talks to (not available here). A JDK HttpServer on
 * 127.0.0.1 with in-memory state seeded from a JSON file. The routes live in the *Routes classes
 * beside this one; each answers from the request and the stored state.
 * Start: java -cp ... standin.service.ServiceStandIn 8790 stubs/src/main/java/standin/service/seed.json
 */
public class ServiceStandIn {

    public static final Gson GSON = new Gson();

    /** The whole state, seeded from the seed file and changed by the routes. */
    public final JsonObject state;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    /** Held while a handler runs, so handlers see and change the state one at a time. */
    private final ReentrantLock lock = new ReentrantLock();

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private record Route(String method, Pattern pattern, boolean auth, Handler handler) {
    }

    /** One request: its path groups, query, body and the signed-in user (null on public routes without a token). */
    public record Request(String method, String path, Matcher params, Map<String, String> query, byte[] body,
                          String contentType, JsonObject user) {
        public String param(String name) {
            return params.group(name);
        }

        public String query(String name, String fallback) {
            return query.getOrDefault(name, fallback);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonElement json() {
            return body.length == 0 ? new JsonObject() : JsonParser.parseString(text());
        }

        /** The parts of a multipart/form-data body by field name. */
        public Map<String, Part> multipart() {
            Map<String, Part> parts = new LinkedHashMap<>();
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headerStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, headerStart);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headerStart);
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String name = headerValue(headers, "name");
                parts.put(name, new Part(name, headerValue(headers, "filename"), data));
                start = next;
            }
            return parts;
        }

        private static String headerValue(String headers, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] needle, int from) {
            outer:
            for (int i = from; i <= data.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (data[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    public record Part(String name, String filename, byte[] data) {
        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public record Reply(int status, String contentType, byte[] body) {
        public static Reply json(int status, Object body) {
            String text = body instanceof JsonElement e ? e.toString() : GSON.toJson(body);
            return new Reply(status, "application/json", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply ok(Object body) {
            return json(200, body);
        }

        public static Reply error(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("error", message);
            return json(status, error);
        }

        public static Reply bytes(byte[] body) {
            return new Reply(200, "application/octet-stream", body);
        }
    }

    /** Thrown by a handler to answer with this status and message. */
    public static class Refused extends RuntimeException {
        final int status;

        public Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ServiceStandIn(int port, Path seedFile) throws IOException {
        state = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "service-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        AccountRoutes.register(this);
        FeedbackRoutes.register(this);
        HostingRoutes.register(this);
        MarketplaceRoutes.register(this);
        ModrinthRoutes.register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ServiceStandIn service = new ServiceStandIn(port, Path.of(args[1]));
        service.start();
        System.out.println("Service stand-in listening on http://127.0.0.1:" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A route whose callers must send a known token (else 401). */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern), true, handler));
    }

    /** A route that works signed out; a known token still fills in the user. */
    public void publicRoute(String method, String pattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern), false, handler));
    }

    /** The seeded user with this token, or null. */
    public JsonObject userByToken(String token) {
        for (JsonElement user : state.getAsJsonArray("users")) {
            if (token != null && token.equals(user.getAsJsonObject().get("token").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * For a handler: runs work that waits on another request (such as fetching one of this
     * service's own links) with the state lock released, and takes the lock again after.
     */
    public <T> T outsideLock(Callable<T> work) throws Exception {
        lock.unlock();
        try {
            return work.call();
        } finally {
            lock.lock();
        }
    }

    /** The array under this top-level state key, added empty when the seed has none. */
    public JsonArray array(String key) {
        if (!state.has(key)) state.add(key, new JsonArray());
        return state.getAsJsonArray(key);
    }

    /** This service's own URL for a path, e.g. a download link. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** The objects of the array whose field has this value. */
    public static List<JsonObject> where(JsonArray array, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : array) {
            if (str(element.getAsJsonObject(), field).equals(value)) found.add(element.getAsJsonObject());
        }
        return found;
    }

    /** The first object of the array whose field has this value; 404 when there is none. */
    public static JsonObject find(JsonArray array, String field, String value) {
        List<JsonObject> found = where(array, field, value);
        if (found.isEmpty()) throw new Refused(404, "Not found: " + value);
        return found.getFirst();
    }

    /** A member as text; missing or null gives "". */
    public static String str(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? "" : object.get(key).getAsString();
    }

    public static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    public static String now() {
        return Instant.now().toString();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (Refused e) {
            reply = Reply.error(e.status, e.getMessage());
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply answer(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject user = authorization != null && authorization.startsWith("Bearer ")
                ? userByToken(authorization.substring(7)) : null;
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern().matcher(path);
            if (!matcher.matches()) continue;
            pathKnown = true;
            if (!route.method().equals(method)) continue;
            if (route.auth() && user == null) return Reply.error(401, "Unauthorized");
            Request request = new Request(method, path, matcher, parseQuery(exchange.getRequestURI().getRawQuery()),
                    body, String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")), user);
            lock.lock();
            try {
                return route.handler().handle(request);
            } finally {
                lock.unlock();
            }
        }
        return Reply.error(pathKnown ? 405 : 404, "No route for " + method + " " + path);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
