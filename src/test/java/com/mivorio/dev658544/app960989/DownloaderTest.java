/*
 * Runs Downloader, an AsyncTask, against a loopback server whose /7.html handler returns the page
 * each test sets, and records listener callbacks in order. Background work goes to a single-thread
 * executor installed through ShadowPausedAsyncTask. finish can then shut that executor down, wait
 * for the work, and idle the main looper to deliver results. Two latches let a test hold the
 * server's answer: asked signals that the request arrived, and release holds the reply until it is
 * counted down.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Downloader against a status page served on 127.0.0.1 by the test itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Each DownloadResult, or a "url code" string from onError, in the order the listener got
     * them.
     */
    private final List<Object> calls = new ArrayList<>();
    private final CountDownLatch asked = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Starts at a count of zero, so the handler answers at once unless a test swaps in a latch of
     * one; volatile since the server thread reads it.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    /**
     * Written by the test thread and read on the server thread.
     */
    private volatile String page;
    private HttpServer server;
    private String uri;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                // Waits at most 10 s and ignores the result, so a latch never released only delays
                // the answer.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The downloader gets the /stream URI on the server's port, while the handler serves only
        // /7.html.
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // AsyncTask background work runs on this executor, so finish can wait for it to end.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Downloader start() {
        Downloader downloader = new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onDownloaded(DownloadResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        downloader.execute(uri);
        return downloader;
    }

    private void finish() throws Exception {
        executor.shutdown();
        // shutdown lets the queued task finish; awaitTermination fails the test if it runs past 10
        // s.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // Main-thread callbacks are posted to the main looper and run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfTheStreamsServerIsParsed() throws Exception {
        page = "<html><body>3,1,7,100,2,128,Artist - Song, live</body></html>";
        start();
        finish();
        assertEquals(1, calls.size());
        DownloadResult result = (DownloadResult) calls.get(0);
        // The six comma-separated numbers map in page order to current, status, peak, max, unique
        // and bitrate; everything after the sixth comma, commas included, is the title.
        assertEquals(Arrays.asList(3, 1, 7, 100, 2, 128), Arrays.asList(result.currentListeners,
                result.status, result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void pageThatDoesNotParseGivesMinus3ThenEmpty() throws Exception {
        page = "<html><body>3,1,seven,100,2,128,Song</body></html>";
        start();
        finish();
        // "seven" in the third field fails to parse: onError gets code -3, then onDownloaded gets
        // the empty result.
        assertEquals(Arrays.asList(uri + " -3", DownloadResult.empty()), calls);
    }

    @Test
    public void noServerGivesMinus1ThenEmpty() throws Exception {
        server.stop(0);
        start();
        finish();
        // With nothing listening, onError gets -1, followed by the same empty result.
        assertEquals(Arrays.asList(uri + " -1", DownloadResult.empty()), calls);
    }

    @Test
    public void cancelledBeforeTheAnswerReportsNothing() throws Exception {
        page = "<html><body>3,1,7,100,2,128,Song</body></html>";
        release = new CountDownLatch(1);
        Downloader downloader = start();
        // Waiting on asked makes sure the request reached the server before the cancel.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The task is cancelled while the reply is held, and neither listener method is called.
        downloader.cancel(true);
        release.countDown();
        finish();
        assertTrue(calls.isEmpty());
    }
}
