package com.valrovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the logs server: /api/logs/put/<uuid> takes the JSON array of log entries, keeps
 * them and answers the array of their ids.
 */
public final class LogsHandler implements HttpHandler {
    /** Every upload received, as uuid and the array of entries. */
    public final List<Object[]> received = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String uuid = path.substring(path.lastIndexOf('/') + 1);
        JSONArray ids = new JSONArray();
        try {
            JSONArray entries = new JSONArray(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8));
            synchronized (received) {
                received.add(new Object[]{uuid, entries});
            }
            for (int i = 0; i < entries.length(); i++) {
                ids.put(entries.getJSONObject(i).getLong("id"));
            }
        } catch (JSONException e) {
            StubServer.send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.send(exchange, 200, "application/json", ids.toString().getBytes(StandardCharsets.UTF_8));
    }
}
