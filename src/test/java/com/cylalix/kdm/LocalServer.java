package com.cylalix.kdm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * An HTTP server on this machine's loopback address that serves what a test put under each path:
 * the whole body, slowly in chunks, or a body that breaks off. Any other path answers 404.
 */
public class LocalServer {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> chunkDelays = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
    public volatile String lastUserAgent;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a slow body from holding up other requests, such as a second
        // /big.bin while the first is still streaming.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body under path in 4 KiB chunks, delayMillis apart; -1 sends half and breaks off. */
    public void put(String path, byte[] body, int delayMillis) {
        bodies.put(path, body);
        chunkDelays.put(path, delayMillis);
    }

    public int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Every request is counted, including those answered 404.
        requests.merge(path, 1, Integer::sum);
        lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        byte[] body = bodies.get(path);
        if (body == null) {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int delay = chunkDelays.get(path);
        // The full length is announced even when -1 sends only half, so the client sees a short
        // body.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            // With -1, a body of 32768 bytes stops after 16384.
            int end = delay < 0 ? body.length / 2 : body.length;
            for (int off = 0; off < end; off += 4096) {
                out.write(body, off, Math.min(4096, end - off));
                out.flush();
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            }
            if (delay < 0) {
                // Throwing reaches the catch, which closes the exchange without finishing the
                // body.
                throw new IOException("broken off");
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the client went away, or the body breaks off here: drop the connection
            exchange.close();
        }
    }
}
