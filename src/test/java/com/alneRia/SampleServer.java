/*
 * Serves fixed HTTP answers on localhost port 18089 for the tests. Each path maps to a status, a
 * content type and a body. Every request is counted by its path before it is answered. The
 * constructor registers the feed, the status page and the audio file, binds the port (retrying
 * while it is busy), installs one handler for all paths and starts the server. An answer can be
 * replaced at any time and applies from the next request on, and stop must be called to free the
 * port for the next test.
 */
package com.alneRia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This machine's sample server, on the port the sample playlists name: a podcast feed, a live
 * stream's status page and an audio file. Answers can be changed and requests counted.
 */
final class SampleServer {
    static final String FEED = "/podcast/feed.xml";
    static final String STATUS_PAGE = "/7.html";
    static final String REMOTE_TRACK = "/audio/remote.mp3";

    private final HttpServer server;
    /**
     * Each value is {status as Integer, content type, body bytes} in that order; the handler casts
     * the fields by position.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Concurrent because the handler updates counts on the server's threads while the test thread
     * reads them.
     */
    final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    SampleServer() throws IOException {
        answer(FEED, 200, "application/rss+xml", feed("Episode One", "episode1.mp3"));
        answer(STATUS_PAGE, 200, "text/html",
                "<html><body>12,1,40,100,9,128,Artist - Live Song</body></html>".getBytes(StandardCharsets.UTF_8));
        // 5000 zero bytes, the same length the feed's enclosures declare.
        answer(REMOTE_TRACK, 200, "audio/mpeg", new byte[5000]);
        server = bind();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            Object[] answer = answers.get(path);
            // Unknown paths get a 404 with an empty body, but they are still counted above.
            if (answer == null) answer = new Object[]{404, "text/plain", new byte[0]};
            byte[] body = (byte[]) answer[2];
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            // -1 tells HttpServer that no body follows, whereas a length of 0 would mean a chunked
            // body.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Waits while another test run holds the port.
     */
    private static HttpServer bind() throws IOException {
        // Up to 601 bind attempts with 200 ms sleeps between them, so a busy port is waited on for
        // about 120 seconds before the last BindException is thrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
            } catch (BindException e) {
                if (attempt == 600) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    // An interrupt stops the waiting and reports the bind failure instead.
                    throw e;
                }
            }
        }
    }

    void answer(String path, int status, String contentType, byte[] body) {
        answers.put(path, new Object[]{status, contentType, body});
    }

    int requestCount(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /**
     * An RSS feed with one item per title and file pair.
     */
    static byte[] feed(String... titlesAndFiles) {
        StringBuilder items = new StringBuilder();
        // The arguments are read in pairs (title, then file name), so an odd count indexes past
        // the end on the last title.
        for (int index = 0; index < titlesAndFiles.length; index += 2) {
            items.append("<item><title>").append(titlesAndFiles[index]).append("</title>")
                    .append("<description>About ").append(titlesAndFiles[index]).append("</description>")
                    .append("<enclosure url=\"http://localhost:18089/podcast/").append(titlesAndFiles[index + 1])
                    .append("\" type=\"audio/mpeg\" length=\"5000\"/></item>");
        }
        return ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample</title>" + items
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    }

    void stop() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
