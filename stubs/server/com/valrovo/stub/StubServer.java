package com.valrovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's servers (config, logs, sync, files, account): one small HTTP server on
 * this machine. The app's fixed hosts reach it through the JVM's http proxy setting, which
 * start() points here; requests are routed by path.
 */
public final class StubServer {
    public static final String HOST = "http://books.example";

    public final HttpServer server;
    public final File filesDir;
    public final LogsHandler logs = new LogsHandler();

    public StubServer(File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config.php", this::config);
        server.createContext("/api/sync/", new SyncHandler());
        server.createContext("/files/", new FilesHandler(filesDir));
        server.createContext("/api/logs/put/", logs);
        AccountHandler.register(server);
        server.start();
    }

    /** Starts a server serving files from filesDir and points the JVM's http proxy at it. */
    public static StubServer start(File filesDir) throws IOException {
        StubServer stub = new StubServer(filesDir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The config that R.string.base_url names: every URL points back at this server. */
    private void config(HttpExchange exchange) throws IOException {
        String body = "{\"BookList_Zip\":\"" + HOST + "/files/books.zip\","
                + "\"Topics_Url\":\"" + HOST + "/topics/\","
                + "\"Download_Url\":\"" + HOST + "/files/\","
                + "\"version\":1,"
                + "\"FlatImage_1\":\"" + HOST + "/files/flat.png\","
                + "\"FlatImage_2\":\"" + HOST + "/files/flat_small.png\"}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
