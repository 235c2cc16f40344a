/*
 * Sends every plain-http request from the JVM to one handler that records the URL and answers from
 * the volatile fields. Tests may swap those fields between steps, because the handler reads them
 * on each request. stop opens the current latch, clears the proxy properties and frees the port.
 * Until stop runs, http traffic from later code still goes to this server.
 */
package com.mivorio.dev658544.app960989;

import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The network of a screen test: a server of the test's own on 127.0.0.1, which every http URL on a
 * host name reaches through the JVM's http.proxyHost and http.proxyPort. It serves the M3U list that
 * a screen's stream row names, and the status page (/7.html) of the streams' server. Made before the
 * screen, it also starts the test as a new process does, with a fresh LocalBroadcastManager: screens
 * that earlier tests left running would otherwise answer the playlist manager's broadcasts too.
 */
final class StreamServer {

    /** Two streams, titled by #EXTINF. */
    static final String PLAYLIST = "#EXTM3U\n#EXTINF:-1,Example Live\nhttp://stream.example.com/live\n"
            + "#EXTINF:-1,Example News\nhttp://stream.example.com/news\n";
    static final String STATUS_PAGE = "<html><body>5,1,9,100,4,128,Band - Song, Live</body></html>";

    /** The body of every *.m3u; null answers 404. */
    volatile String playlist = PLAYLIST;
    /** The body of /7.html; null answers 404. */
    volatile String statusPage = STATUS_PAGE;
    /** /7.html answers once this is open, or after 10 s; it is open unless a test replaces it. */
    volatile CountDownLatch release = new CountDownLatch(0);
    /** The URLs asked for, in order. */
    final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    StreamServer() throws Exception {
        // Clears the static instance by reflection, so the next getInstance makes a new manager.
        // It runs before the screen exists, so receivers registered earlier never hear later
        // broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Requests sent through a proxy carry the full URL in their request line, so the list
            // holds absolute URLs that count can match.
            asked.add(exchange.getRequestURI().toString());
            if (path.equals("/7.html")) {
                try {
                    // The result of await is ignored, so after 10 s the page is served even if the
                    // latch never opened. The interrupt flag is restored so the server thread can
                    // see it.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The suffix test is case-sensitive: ".M3U" gets a 404 here. Any path other than *.m3u
            // and /7.html also gets a 404.
            String body = path.endsWith(".m3u") ? playlist : path.equals("/7.html") ? statusPage : null;
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // Only http.* properties are set, so https URLs do not pass through this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** How many times url was asked for. */
    int count(String url) {
        // Counts exact string matches, so url must be written exactly as recorded, query included.
        return Collections.frequency(asked, url);
    }

    void stop() {
        // Opens the latch first, so a handler blocked on /7.html returns before the server stops.
        release.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
