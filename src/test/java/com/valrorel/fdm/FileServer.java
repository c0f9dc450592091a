/*
 * Gives the tests a real HTTP server on a free local port whose answers they can steer. Each
 * request runs on its own pool thread and known paths carry Accept-Ranges: bytes. Range headers
 * are recorded in ranges so tests can check resume offsets, and the released latch lets a test
 * hold /slow.bin halfway until it has paused the client.
 */
package com.valrorel.fdm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves BODY on 127.0.0.1 at /file.bin and /slow.bin, whole or from a Range's first byte; a
 * ranged request for /slow.bin from byte 0 stops halfway until release(). Anything else is 404.
 */
public class FileServer {

    public static final byte[] BODY = new byte[200 * 1024];

    public final List<String> ranges = new CopyOnWriteArrayList<>();
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;

    public FileServer() throws IOException {
        // A fixed seed gives the same bytes on every run, so a resumed file can be compared byte
        // for byte.
        new Random(7).nextBytes(BODY);
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a held /slow.bin handler blocks neither the probe nor other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void release() {
        released.countDown();
    }

    public void stop() {
        // Released first so a handler waiting on the latch ends before the server stops.
        release();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            if (!path.equals("/file.bin") && !path.equals("/slow.bin")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (range != null) {
                ranges.add(range);
                // Only the start is parsed: for bytes=100-204799 everything from 100 on is sent.
                from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
                // Example: bytes=102400- gets 204800 - 102400 = 102400 bytes.
                exchange.sendResponseHeaders(206, BODY.length - from);
            } else {
                exchange.sendResponseHeaders(200, BODY.length);
            }
            // The probe sends no Range, so only the download's first ranged request is held.
            if (path.equals("/slow.bin") && range != null && from == 0) {
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                // At most 10 s, so a test that never releases still ends.
                released.await(10, TimeUnit.SECONDS);
                from = BODY.length / 2;
            }
            out.write(BODY, from, BODY.length - from);
        } catch (IOException | InterruptedException e) {
            // The client went away: the probe reads the headers alone, a pause stops reading.
        }
    }
}
