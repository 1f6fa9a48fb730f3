// Stand-in for the outside URL shortening service that UrlShortenerClient asks; it is not that service.
// An HTTP server on a loopback port holding one API key, reached through the JVM's HTTP proxy settings
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). GET /api?api=KEY&url=LONG_URL gives each new long URL
// a new code, and the same code again for one it has seen. Start: java ShortenerStandIn PORT KEY
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

public class ShortenerStandIn {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Shortening stand-in on 127.0.0.1:" + args[0] + " with the API key " + args[1]);
    }

    public static HttpServer start(int port, String key) throws IOException {
        Map<String, String> codes = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
            }
            JsonObject json = new JsonObject();
            if (key.equals(query.get("api"))) {
                String code = codes.computeIfAbsent(query.get("url"), url -> Integer.toString(codes.size() + 1, 36));
                json.addProperty("error", 0);
                json.addProperty("short", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + code);
            } else {
                json.addProperty("error", 1);
                json.addProperty("msg", "Unknown API key " + query.get("api"));
            }
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
