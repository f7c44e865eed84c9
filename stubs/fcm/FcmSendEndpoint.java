package fcm;

import com.eatthepath.json.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Android push server's HTTP send endpoint (FCM), which cannot be reached here: a JDK
 * HttpServer on 127.0.0.1 that checks each request (POST, "key=" server key, JSON with "to" and a "data"
 * object of string values), delivers messages to the registered tokens and answers
 * "NotRegistered" for the others.
 */
public final class FcmSendEndpoint implements AutoCloseable {

    private final HttpServer server;
    private final String serverKey;
    private final Set<String> registeredTokens = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> delivered = new CopyOnWriteArrayList<>();

    public FcmSendEndpoint(String serverKey) throws IOException {
        this.serverKey = serverKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fcm/send", this::handle);
        server.start();
    }

    /** @return The URL to post messages to. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
    }

    /** Registers a device token, as a device's registration would. */
    public void registerToken(String token) {
        registeredTokens.add(token);
    }

    /** @return The data of each message delivered so far, in order. */
    public List<Map<String, Object>> getDelivered() {
        return delivered;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "");
                return;
            }
            if (!("key=" + serverKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "");
                return;
            }
            Map<String, Object> message;
            try {
                message = new JsonParser().parseJsonObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                answer(exchange, 400, "");
                return;
            }
            Object to = message.get("to");
            Object data = message.get("data");
            // Requires "to" and "data"; the real endpoint also takes "registration_ids" or
            // "condition" instead of "to", and a message without "data", all of which get 400
            // here.
            if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")
                    || !(to instanceof String) || !(data instanceof Map)
                    || !((Map<?, ?>) data).values().stream().allMatch(v -> v instanceof String)) {
                answer(exchange, 400, "");
                return;
            }
            if (!registeredTokens.contains(to)) {
                answer(exchange, 200, "{\"success\":0,\"failure\":1,\"results\":[{\"error\":\"NotRegistered\"}]}");
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> d = (Map<String, Object>) data;
                delivered.add(d);
                answer(exchange, 200, "{\"success\":1,\"failure\":0,\"results\":[{\"message_id\":\"0:" + delivered.size() + "\"}]}");
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
