/* Stand-in for the union server's token check (a game's server, not rebuilt here). */
package com.elbeto.sdk.union.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers a POSTed form of uid and access_token with JSON: success with the uid and token when
 * both are non-empty, else a failure message. Run: java -cp target/classes
 * com.elbeto.sdk.union.server.TokenVerifyServer PORT
 */
public class TokenVerifyServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
            String uid = form.getOrDefault("uid", "");
            String token = form.getOrDefault("access_token", "");
            String answer = uid.isEmpty() || token.isEmpty()
                    ? "{\"success\":false,\"msg\":\"uid or access_token is empty\"}"
                    : "{\"success\":true,\"uid\":\"" + quote(uid) + "\",\"token\":\"" + quote(token) + "\"}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
