/*
 * Serves byte bodies registered by path over HTTP on the loopback interface, at a port the system
 * picks. Each request is first logged to `requests` and then matched by its exact URI path. An
 * unknown path gets 404, a resource with failures left gets its failure status, and a honoured
 * range whose If-Match differs from the ETag gets 412. Anything else gets 200, or 206 from the
 * range start, with the body written in 64 KiB chunks. The resource fields are volatile, so a test
 * can change them while handler threads on the cached pool read them.
 */
package com.evvovio.playavr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * An HTTP server on loopback for the tests and the example: serves byte bodies by path, with
 * ETag, "bytes=N-" ranges (If-Match answered 412 on a mismatch), failures and slow bodies on demand.
 */
public class LoopbackServer implements AutoCloseable {
    /**
     * Settings for one path. The test thread sets them after `put` returns, and the handler reads
     * them once per request.
     */
    public static class Resource {
        public volatile byte[] body;
        public volatile String etag;
        /**
         * When true, a Range header is ignored and the whole body goes out with 200.
         */
        public volatile boolean ignoreRange;
        /** Answers with this status (no body) while failures are left. */
        public volatile int failureStatus = 503;
        /**
         * Each failed answer takes one off this count, so 1 means the first request fails and the
         * second one is served.
         */
        public volatile int failures;
        /** Pause after each 64 KiB of body, to keep a download running. */
        public volatile long chunkDelayMs;

        Resource(byte[] body) {
            this.body = body;
        }
    }

    private final HttpServer server;
    /**
     * Keyed by the exact request path, with no query string, so "/f" and "/f?x" are different
     * keys.
     */
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    /** "GET /path" with " Range=..." when the request had one. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a body held up by chunkDelayMs does
        // not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        // The port has to be read back from the bound address because the constructor asked for
        // port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public Resource put(String path, byte[] body) {
        // Replaces any earlier resource at the same path. The test then sets its failure, ETag and
        // delay fields on the returned object.
        Resource resource = new Resource(body);
        resources.put(path, resource);
        return resource;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Logged before the lookup, so requests answered 404 or with a failure status are counted
        // as well, for example "GET /busy".
        requests.add(exchange.getRequestMethod() + " " + path + (range != null ? " Range=" + range : ""));
        Resource resource = resources.get(path);
        // try-with-resources closes the exchange on every early return as well as after the body.
        try (exchange) {
            if (resource == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (resource.failures > 0) {
                resource.failures--;
                exchange.sendResponseHeaders(resource.failureStatus, -1);
                return;
            }
            byte[] body = resource.body;
            if (resource.etag != null) {
                exchange.getResponseHeaders().set("ETag", resource.etag);
            }
            int from = 0;
            int status = 200;
            // Only a header that starts with "bytes=" is honoured. Any other unit gets the whole
            // body with 200.
            if (range != null && !resource.ignoreRange && range.startsWith("bytes=")) {
                String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
                // A request with no If-Match header is served whatever the ETag is. When the
                // resource has no ETag, any If-Match gets 412.
                if (ifMatch != null && !ifMatch.equals(resource.etag)) {
                    exchange.sendResponseHeaders(412, -1);
                    return;
                }
                // Takes the number between "bytes=" (6 characters) and the first '-', and ignores
                // any end value. For example, "bytes=4194304-" on a 10 MiB body gives a
                // Content-Range of "bytes 4194304-10485759/10485760".
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            int length = body.length - from;
            // For HttpServer, -1 means no body and 0 would mean chunked encoding, so an empty
            // remainder is sent as -1.
            exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                return;
            }
            OutputStream out = exchange.getResponseBody();
            // Each chunk is flushed before the pause, so the client can see its progress while the
            // download is still running.
            for (int offset = from; offset < body.length; offset += 65536) {
                out.write(body, offset, Math.min(65536, body.length - offset));
                out.flush();
                if (resource.chunkDelayMs > 0) {
                    Thread.sleep(resource.chunkDelayMs);
                }
            }
        } catch (IOException | InterruptedException ex) {
            // the client went away
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
