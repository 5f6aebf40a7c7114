/*
 * Test HTTP server on a free loopback port that stands in for the network. It sets the JVM's proxy
 * properties to itself, so requests for any http address arrive here, and the request path selects
 * an entry in answers. Unknown paths get a 404 with no body. Every request, found or not, adds to
 * requests, which tests read to tell whether a fetch happened. stop must run after each test to
 * clear the proxy properties and free the port.
 */
package com.valtavel.roqia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the shipped list's example.com addresses from this machine for tests: the JVM's HTTP
 * proxy settings point at it, so the app's own addresses stay as they are.
 */
final class TrackServer {

    /** One answer: status, content type and body. */
    static final class Answer {
        /**
         * The HTTP status sent with the headers.
         */
        final int status;
        final String type;
        final byte[] body;
        /** Milliseconds to wait between 1 KiB chunks, so a download can be caught half way. */
        final int chunkDelay;

        Answer(int status, String type, byte[] body, int chunkDelay) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.chunkDelay = chunkDelay;
        }
    }

    /**
     * Keyed by request path only, such as "/live/stream"; a concurrent map, since tests write it
     * while the server thread reads it.
     */
    final Map<String, Answer> answers = new ConcurrentHashMap<>();
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    TrackServer() throws IOException {
        // Port 0 lets the system choose a free port, read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the lookup, so 404 answers count too.
            requests.incrementAndGet();
            Answer answer = answers.get(exchange.getRequestURI().getPath());
            if (answer == null) {
                answer = new Answer(404, "text/plain", new byte[0], 0);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            // A length of -1 tells the server there is no body, while 0 would mean a body of
            // unknown length.
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < answer.body.length; i += 1024) {
                    // The last chunk is shorter: for 3000 bytes the writes are 1024, 1024 and 952
                    // bytes.
                    out.write(answer.body, i, Math.min(1024, answer.body.length - i));
                    out.flush();
                    if (answer.chunkDelay > 0) {
                        Thread.sleep(answer.chunkDelay);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // The client went away (a cancelled download).
            }
        });
        server.start();
        // Plain http connections read these properties, so addresses in the app's list reach this
        // server unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void stop() {
        // Cleared before stopping, so a later test or request does not go to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
