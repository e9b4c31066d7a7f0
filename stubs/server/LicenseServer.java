// Stand-in for the licence service, which cannot be had here: a plain HTTP server on 127.0.0.1
// that refuses every licence. get/authorize answers a JSON object with an ERROR text and
// get/authorizePlugin answers {"valid":"false"}. It makes no key, and nothing lets a request pass.
// Point the library at it with the system property advantage.license.url = getBaseUrl().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds port 0 so the system picks a free port, which getBaseUrl reads back. Every request is
 * logged, and even refusals come with status 200, so a caller must read the JSON body.
 */
public class LicenseServer {

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/get/authorize", exchange ->
                answer(exchange, "{\"ERROR\":\"The license key is not authorized.\"}"));
        server.createContext("/get/authorizePlugin", exchange ->
                answer(exchange, "{\"valid\":\"false\"}"));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The request URIs (path and query) seen so far. */
    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String json) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
