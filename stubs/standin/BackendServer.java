// Stand-in for the app's backend HTTP server (the "v3/systems" API), reached by FlipImageTask and
// MoveToDefaultPositionTask. It listens on 127.0.0.1 (any free port), accepts only an authenticated
// PUT on a camera's image/flip or default-position/goto path, keeps each camera's flip state and
// remembers every request it was asked.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final Pattern CAMERA_ACTION =
            Pattern.compile("/v3/systems/([^/]+)/cameras/hik/([^/]+)/(image/flip|default-position/goto)");

    public static class Request {
        public final String method, path, authorization, sessionId;

        Request(String method, String path, String authorization, String sessionId) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.sessionId = sessionId;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> flipped = new HashMap<>();

    private BackendServer(HttpServer server) {
        this.server = server;
    }

    public static BackendServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            BackendServer backend = new BackendServer(http);
            http.createContext("/", backend::handle);
            http.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Whether the camera of that system shows its image flipped (each flip request toggles it). */
    public synchronized boolean isFlipped(String systemId, String serial) {
        return Boolean.TRUE.equals(flipped.get(systemId + "/" + serial));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String sessionId = exchange.getRequestHeaders().getFirst("x-SessionId");
        exchange.getRequestBody().readAllBytes();

        Matcher matcher = CAMERA_ACTION.matcher(path);
        int status;
        String body;
        if (!matcher.matches()) {
            status = 404;
            body = "{\"error\":\"not found\"}";
        } else if (!"PUT".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"error\":\"method not allowed\"}";
        } else if ((authorization == null || !authorization.matches("Bearer \\S+"))
                && (sessionId == null || sessionId.isEmpty())) {
            status = 401;
            body = "{\"error\":\"unauthorized\"}";
        } else if (matcher.group(3).equals("image/flip")) {
            status = 200;
            body = "{\"flipped\":" + toggleFlip(matcher.group(1) + "/" + matcher.group(2)) + "}";
        } else {
            status = 200;
            body = "{\"position\":\"default\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        // Recorded once answered, so a caller that sees the request also sees its effect and reply.
        requests.add(new Request(exchange.getRequestMethod(), path, authorization, sessionId));
    }

    private synchronized boolean toggleFlip(String key) {
        boolean value = !Boolean.TRUE.equals(flipped.get(key));
        flipped.put(key, value);
        return value;
    }
}
