package com.valrovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the server's file folder (Download_Url, /files/): serves any file under the
 * folder given at start, by the path after /files/, with byte ranges as a static file server
 * does (FileDownloader asks for them); 404 when the file is missing.
 */
final class FilesHandler implements HttpHandler {
    private final File filesDir;

    FilesHandler(File filesDir) {
        this.filesDir = filesDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(filesDir, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            StubServer.send(exchange, 200, "application/octet-stream", body);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        StubServer.send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(body, start, end + 1));
    }
}
