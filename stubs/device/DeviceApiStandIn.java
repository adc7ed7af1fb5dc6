/*
 * DeviceApiStandIn: a local stand-in for the device-management (licence) server, for runs and tests.
 * It refuses every request, as a licence server's stand-in must: POST /api/device/enroll gets 403
 * (invite refused), POST /api/device/check gets 401 (device not enrolled), any other path 404 and
 * any other method 405, each with a small JSON error body. It never enrols a device and never
 * passes a check. Only the JDK is used.
 *
 * Run:  java stubs/device/DeviceApiStandIn.java 8091 [bindHost]
 *       then start the app with -Dcinema.deviceApiBase=http://127.0.0.1:8091
 * Use in process:  HttpServer s = DeviceApiStandIn.start(0); int port = s.getAddress().getPort();
 * Requests seen ("METHOD path") are kept in DeviceApiStandIn.requests.
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceApiStandIn {
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        return start(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    static HttpServer start(InetSocketAddress address) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", DeviceApiStandIn::refuse);
        server.start();
        return server;
    }

    static void refuse(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        int status;
        String error;
        if (!path.equals("/api/device/enroll") && !path.equals("/api/device/check")) {
            status = 404;
            error = "not_found";
        } else if (!"POST".equals(method)) {
            status = 405;
            error = "method_not_allowed";
        } else if (path.equals("/api/device/enroll")) {
            status = 403;
            error = "invite_refused";
        } else {
            status = 401;
            error = "device_not_enrolled";
        }
        byte[] body = ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        HttpServer server = start(new InetSocketAddress(host, port));
        System.out.println("device API stand-in (refuses every request) on http://" + host + ":"
                + server.getAddress().getPort());
    }
}
