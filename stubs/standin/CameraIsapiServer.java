// Stand-in for the camera's own ISAPI HTTP server, which WifiSettingsTask reaches on the camera's access
// point. It listens on 127.0.0.1 (any free port), accepts a PUT of the Wireless XML on
// /ISAPI/System/Network/interfaces/2/wireless, keeps the SSID and WPA2 key it parsed from it, and
// refuses a body that is not well-formed Wireless XML or whose SSID or key a WPA2 network cannot have.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CameraIsapiServer {
    /** The setting WifiSettingsTask reads for the camera's address (host:port). */
    public static final String ADDRESS_PROPERTY = "hik.camera.address";
    private static final String WIRELESS_PATH = "/ISAPI/System/Network/interfaces/2/wireless";

    private final HttpServer server;
    private volatile String ssid;
    private volatile String key;

    private CameraIsapiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the camera and points WifiSettingsTask at it through the hik.camera.address property. */
    public static CameraIsapiServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            CameraIsapiServer camera = new CameraIsapiServer(http);
            http.createContext("/", camera::handle);
            http.start();
            System.setProperty(ADDRESS_PROPERTY, "127.0.0.1:" + camera.port());
            return camera;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The SSID of the home network the camera was last given, or null. */
    public String ssid() {
        return ssid;
    }

    /** The WPA2 key the camera was last given, or null. */
    public String key() {
        return key;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        String reply;
        if (!WIRELESS_PATH.equals(exchange.getRequestURI().getPath())) {
            status = 404;
            reply = responseStatus(4, "Invalid Operation");
        } else if (!"PUT".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = responseStatus(4, "Invalid Operation");
        } else {
            String error = store(body);
            status = error == null ? 200 : 400;
            reply = error == null ? responseStatus(1, "OK") : responseStatus(6, error);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Parses the Wireless XML and keeps its SSID and key; returns why it is refused, or null. */
    private String store(byte[] body) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            return "Invalid XML Format";
        }
        if (!"Wireless".equals(document.getDocumentElement().getTagName())) {
            return "Invalid XML Content";
        }
        String newSsid = text(document, "ssid");
        String mode = text(document, "securityMode");
        String newKey = text(document, "sharedKey");
        if (newSsid == null || newSsid.isEmpty() || newSsid.getBytes(StandardCharsets.UTF_8).length > 32) {
            return "Invalid SSID";
        }
        if (!"WPA2-personal".equals(mode) || newKey == null || !newKey.matches("[\\x20-\\x7e]{8,63}|[0-9a-fA-F]{64}")) {
            return "Invalid Key";
        }
        ssid = newSsid;
        key = newKey;
        return null;
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 1 ? nodes.item(0).getTextContent() : null;
    }

    private static String responseStatus(int code, String text) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResponseStatus>\n"
                + "<requestURL>" + WIRELESS_PATH + "</requestURL>\n<statusCode>" + code + "</statusCode>\n<statusString>"
                + text + "</statusString>\n</ResponseStatus>";
    }
}
