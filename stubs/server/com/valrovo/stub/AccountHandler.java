package com.valrovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the account and billing server (index.php?r=soap/..., api/users.php): sign-in
 * accepts any non-empty credentials and answers a new session, name, email, credit 0 and no
 * purchases; checkcredit answers credit 0; buybook answers unpaid (HTTP 402); the profile, review
 * and comment calls answer OK. Calls that name a session need one that sign-in gave.
 */
public final class AccountHandler implements HttpHandler {
    private final Set<String> sessions = new HashSet<>();

    /** Serves index.php and api/users.php from one handler. */
    public static void register(HttpServer server) {
        AccountHandler handler = new AccountHandler();
        server.createContext("/index.php", handler);
        server.createContext("/api/users.php", handler);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String call = query.containsKey("r") ? query.get("r") : query.get("view");
        try {
            JSONObject answer = new JSONObject().put("result", "ok");
            if (query.containsKey("session") && !isSession(query.get("session"))) {
                send(exchange, 401, new JSONObject().put("message", "Session expired").put("type", 1));
                return;
            }
            if ("soap/login".equals(call) || "soap/register".equals(call)) {
                String user = "soap/login".equals(call) ? query.get("username") : query.get("email");
                if (isEmpty(user) || isEmpty(query.get("password"))) {
                    send(exchange, 400, new JSONObject().put("message", "Wrong email or password").put("type", 0));
                    return;
                }
                String session = UUID.randomUUID().toString();
                synchronized (sessions) {
                    sessions.add(session);
                }
                String name = query.containsKey("name") ? query.get("name") : user;
                answer.put("session", session).put("name", name).put("email", user)
                        .put("credit", 0).put("purchase", new JSONArray());
            } else if ("soap/checkcredit".equals(call)) {
                answer.put("credit", 0);
            } else if ("soap/buybook".equals(call)) {
                send(exchange, 402, new JSONObject().put("message", "Not paid").put("type", 0));
                return;
            } else if (call == null) {
                send(exchange, 404, new JSONObject().put("message", "Unknown call").put("type", 0));
                return;
            }
            send(exchange, 200, answer);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private boolean isSession(String session) {
        synchronized (sessions) {
            return sessions.contains(session);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        StubServer.send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
