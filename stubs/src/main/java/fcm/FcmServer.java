// Stand-in for the Firebase Cloud Messaging legacy HTTP server (https://fcm.googleapis.com/fcm/send):
// a local HTTP server on 127.0.0.1. POST /fcm/send needs header "Authorization: key=<non-empty>"
// (else 401); it records the JSON body, prints it, and answers
// {"success": <non-empty registration_ids>, "failure": <the rest>}. Nothing is delivered to devices.
package fcm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FcmServer {
    private final HttpServer server;
    private final List<String> messages = new ArrayList<>();

    private FcmServer(HttpServer server) {
        this.server = server;
    }

    public static FcmServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final FcmServer fcm = new FcmServer(http);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    fcm.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
        return fcm;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"/fcm/send".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String body = read(exchange.getRequestBody());
        int success = 0;
        int failure = 0;
        try {
            JsonObject json = new Gson().fromJson(body, JsonObject.class);
            // Only registration_ids is counted, so a body addressed with "to" gets zero success
            // and zero failure, where the real server would send to that target.
            JsonArray ids = json == null || !json.has("registration_ids") || !json.get("registration_ids").isJsonArray()
                    ? new JsonArray() : json.getAsJsonArray("registration_ids");
            for (JsonElement id : ids) {
                if (!id.isJsonNull() && !id.getAsString().isEmpty()) success++;
                else failure++;
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":\"bad json\"}");
            return;
        }
        synchronized (messages) {
            messages.add(body);
        }
        System.out.println("FCM stand-in: " + body);
        // Replies with just the two counts, without the multicast_id, canonical_ids and per-token
        // results the real legacy response includes.
        reply(exchange, 200, "{\"success\":" + success + ",\"failure\":" + failure + "}");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
