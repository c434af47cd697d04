package com.valrovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the sync server: POST /api/sync/<uuid> with {client_id, table_type, version, rows:
 * [{id, modified, data}]} (a negative id is a row new to the server, modified 2 a deletion). It
 * stores each user's rows per table type with a server id, a version, the creating client and
 * time, and answers {version, ids: [[local id, server id]], rows: [{id, version, client_id,
 * created_at, data}], deleted: [server id]}: the rows and deletions of other requests since the
 * version sent, in version order.
 */
public final class SyncHandler implements HttpHandler {
    private final Map<String, List<JSONObject>> rows = new HashMap<>();
    private int lastVersion;
    private int lastId;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject request = new JSONObject(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8));
            int type = request.getInt("table_type");
            int since = request.getInt("version");
            if (since > lastVersion) {
                String error = new JSONObject().put("message", "Unknown sync version " + since).put("type", 2)
                        .put("stack", "").put("exceptionMessage", "version " + since + " > " + lastVersion).toString();
                StubServer.send(exchange, 409, "application/json", error.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String key = path.substring(path.lastIndexOf('/') + 1) + "/" + type;
            if (!rows.containsKey(key)) {
                rows.put(key, new ArrayList<JSONObject>());
            }
            List<JSONObject> table = rows.get(key);
            JSONArray ids = new JSONArray();
            Set<Integer> touched = new HashSet<>();
            JSONArray sent = request.getJSONArray("rows");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject row = sent.getJSONObject(i);
                int id = row.getInt("id");
                JSONObject stored = null;
                if (id < 0) {
                    if (row.getInt("modified") == 2) {
                        continue;
                    }
                    stored = new JSONObject().put("id", ++lastId).put("client_id", request.getInt("client_id"))
                            .put("created_at", String.valueOf(System.currentTimeMillis()));
                    table.add(stored);
                    ids.put(new JSONArray().put(id).put(lastId));
                } else {
                    for (JSONObject candidate : table) {
                        if (candidate.getInt("id") == id && !candidate.has("deleted")) {
                            stored = candidate;
                        }
                    }
                    if (stored == null) {
                        continue;
                    }
                    if (row.getInt("modified") == 2) {
                        stored.put("deleted", true);
                    }
                }
                stored.put("version", ++lastVersion);
                if (!stored.has("deleted")) {
                    stored.put("data", row.getJSONArray("data"));
                }
                touched.add(stored.getInt("id"));
            }
            List<JSONObject> changed = new ArrayList<>();
            for (JSONObject stored : table) {
                if (stored.getInt("version") > since && !touched.contains(stored.getInt("id"))) {
                    changed.add(stored);
                }
            }
            changed.sort((a, b) -> a.optInt("version") - b.optInt("version"));
            JSONArray changedRows = new JSONArray();
            JSONArray deleted = new JSONArray();
            for (JSONObject stored : changed) {
                if (stored.has("deleted")) {
                    deleted.put(stored.getInt("id"));
                } else {
                    changedRows.put(stored);
                }
            }
            String answer = new JSONObject().put("version", lastVersion).put("ids", ids).put("rows", changedRows)
                    .put("deleted", deleted).toString();
            StubServer.send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            StubServer.send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
