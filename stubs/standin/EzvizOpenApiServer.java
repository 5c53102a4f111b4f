// Stand-in for the EZVIZ open API's ISAPI pass-through (<base>/api/hikvision/ISAPI/System/Hardware),
// which GetInPrivateTask reads and InPrivateTask writes. It listens on 127.0.0.1 (any free port),
// keeps each registered camera's HardwareService state, answers a GET with its XML and applies a
// PUT's fields (enablePrivateMask among them). Both need the EZO-AccessToken and EZO-DeviceSerial
// headers; an unknown serial, a revoked token or a PUT without a valid enablePrivateMask is refused.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EzvizOpenApiServer {
    /** The setting both private-mode tasks read for the ISAPI base URL. */
    public static final String URL_PROPERTY = "hik.openapi.isapi.url";
    private static final String HARDWARE_PATH = "/api/hikvision/ISAPI/System/Hardware";
    private static final Map<String, Map<String, String>> CAMERAS = new ConcurrentHashMap<>();
    private static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();

    private final HttpServer server;

    private EzvizOpenApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server and points the tasks' setting at it. */
    public static EzvizOpenApiServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            EzvizOpenApiServer api = new EzvizOpenApiServer(http);
            http.createContext("/", api::handle);
            http.start();
            System.setProperty(URL_PROPERTY, api.isapiUrl());
            return api;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String isapiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/hikvision/ISAPI/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers (or resets) a camera with its IR light on, LED on, no rotation. */
    public static void register(String serial, boolean privateMask) {
        Map<String, String> state = new ConcurrentHashMap<>();
        state.put("mode", "open");
        state.put("enabled", "true");
        state.put("enablePrivateMask", String.valueOf(privateMask));
        state.put("enableRotate", "false");
        CAMERAS.put(serial, state);
    }

    /** Entries of the start file's "ezviz" array: {serial, privateMode? (false)}. */
    public static void load(JSONArray entries) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            register(entry.optString("serial"), entry.optBoolean("privateMode"));
        }
    }

    /** A token the cloud no longer accepts, as once it expired. */
    public static void revokeToken(String token) {
        REVOKED.add(token);
    }

    /** The camera's private mask, null for an unknown camera. */
    public static Boolean privateMask(String serial) {
        Map<String, String> state = CAMERAS.get(serial);
        return state == null ? null : Boolean.valueOf(state.get("enablePrivateMask"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("EZO-AccessToken");
        String serial = exchange.getRequestHeaders().getFirst("EZO-DeviceSerial");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> state = serial == null ? null : CAMERAS.get(serial);
        String method = exchange.getRequestMethod();
        if (!HARDWARE_PATH.equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, status(404, "Invalid URL"));
        } else if (token == null || token.isEmpty() || REVOKED.contains(token)) {
            reply(exchange, 401, status(401, "Invalid access token"));
        } else if (state == null) {
            reply(exchange, 404, status(404, "Device not exist"));
        } else if ("GET".equals(method)) {
            reply(exchange, 200, hardware(state));
        } else if ("PUT".equals(method)) {
            String mask = field(body, "enablePrivateMask");
            if (!"true".equals(mask) && !"false".equals(mask)) {
                reply(exchange, 400, status(400, "Invalid XML Content"));
                return;
            }
            for (String name : new String[]{"mode", "enabled", "enablePrivateMask", "enableRotate"}) {
                String value = field(body, name);
                if (value != null) {
                    state.put(name, value);
                }
            }
            reply(exchange, 200, status(200, "OK"));
        } else {
            reply(exchange, 405, status(405, "Method not allowed"));
        }
    }

    private static String field(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String hardware(Map<String, String> state) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<HardwareService version=\"2.0\" xmlns=\"http://www.hikvision.com/ver20/XMLSchema\">\n"
                + "<IrLightSwitch>\n<mode>" + state.get("mode") + "</mode>\n</IrLightSwitch>\n"
                + "<LED>\n<enabled>" + state.get("enabled") + "</enabled>\n</LED>\n"
                + "<enablePrivateMask>" + state.get("enablePrivateMask") + "</enablePrivateMask>\n"
                + "<enableRotate>" + state.get("enableRotate") + "</enableRotate>\n"
                + "</HardwareService>\n";
    }

    private static String status(int code, String text) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ResponseStatus version=\"2.0\" xmlns=\"http://www.hikvision.com/ver20/XMLSchema\">\n"
                + "<statusCode>" + (code == 200 ? 1 : 4) + "</statusCode>\n"
                + "<statusString>" + text + "</statusString>\n"
                + "</ResponseStatus>\n";
    }

    private static void reply(HttpExchange exchange, int code, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
