/*
 * Runs FileDownloader as a started service against a local HTTP server and follows its local
 * broadcasts to check progress reports, refusal of a MIME type and cancellation. setUp fills a
 * patterned body, serves it on four paths and registers one receiver that appends every broadcast,
 * in order, to broadcasts. await polls while idling the main looper so those broadcasts are
 * delivered. The paused paths hold their response on the resume latch, which the cancel tests open
 * only after the cancel has gone in, and which tearDown opens so no handler thread stays blocked.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FileDownloader started with the intent AudioCacheService sends, against a server of the test's
 * own on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Every action and extra key used with FileDownloader begins with this package prefix.
     */
    private static final String PREFIX = "com.mivorio.dev658544.app960989.";
    private static final int MIB = 1024 * 1024;

    private HttpServer server;
    /**
     * 5 MiB plus 100 bytes is enough for two full 2 MiB progress marks followed by a shorter tail,
     * so the final report differs from both chunk marks.
     */
    private final byte[] body = new byte[5 * MIB + 100];
    /**
     * Volatile and replaced on each pass of the cancel test, because server handler threads read
     * it while the test thread swaps it.
     */
    private volatile CountDownLatch resume = new CountDownLatch(1);
    /**
     * Written by a server thread on any request and polled by the test thread, hence volatile.
     */
    private volatile boolean requested;
    private volatile String acceptHeader;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private File target;

    @Before
    public void setUp() throws Exception {
        // Each byte is its index truncated to a byte, so a shifted or dropped range fails the
        // array comparison.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which downloadIntent reads back through
        // getAddress; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, "audio/mpeg", body.length, false);
        });
        // The charset parameter after the type means the refusal must still recognise text/html
        // inside a longer Content-Type value.
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", 100, false));
        server.createContext("/slow.mp3", exchange -> send(exchange, "audio/mpeg", body.length, true));
        // 1000 bytes is less than one 2 MiB chunk; because the response is paused, only 500 bytes
        // are sent before the wait.
        server.createContext("/short.mp3", exchange -> send(exchange, "audio/mpeg", 1000, true));
        server.start();
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        IntentFilter filter = new IntentFilter();
        // All five actions feed one receiver, so broadcasts keeps their order of arrival across
        // types.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists it; broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on resume, so no server thread is left blocked once
        // the test ends.
        resume.countDown();
        server.stop(0);
    }

    /**
     * Sends length bytes of the body; a paused response stops after 3 MiB, or halfway through a
     * shorter one, until resume opens.
     */
    private void send(HttpExchange exchange, String type, int length, boolean pause) {
        requested = true;
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, length);
            OutputStream out = exchange.getResponseBody();
            // Worked example: on the slow path the length is 5242980, and min(3145728, 2621490)
            // sends 2621490 bytes first, which is past the 2 MiB mark, so one PROGRESS arrives
            // before the pause. On the short path 500 bytes go first. Unpaused, first equals
            // length and the second write is empty.
            int first = pause ? Math.min(3 * MIB, length / 2) : length;
            out.write(body, 0, first);
            out.flush();
            // An unpaused response has already written every declared byte, so a client that stops
            // at the Content-Length finishes without waiting; here the wait only delays closing
            // the exchange.
            resume.await(10, TimeUnit.SECONDS);
            // This write throws once the client has disconnected, and the catch below absorbs it.
            out.write(body, first, length - first);
            out.close();
        } catch (Exception e) {
            // The client went away: a cancelled download
        } finally {
            exchange.close();
        }
    }

    /**
     * The intent AudioCacheService.startDownload sends.
     */
    private Intent downloadIntent(String path) {
        // The refused list holds text/html, the type that /page.mp3 declares.
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        // The source URI points at this test's server, the target lies in the app cache dir,
        // OVERWRITE is false and TIMESTAMP is taken fresh.
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path)
                .putExtra(PREFIX + "extra.TO_PATH", target.getPath())
                .putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*")
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(PREFIX + "extra.OVERWRITE", false)
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Strips the common prefix and leaves names such as PROGRESS, so a whole sequence can
            // be compared as one string.
            actions.add(intent.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    /**
     * Polls every 10 ms for up to 20 s and idles the main looper on each turn;
     * LocalBroadcastManager delivers through the main looper, so without the idle the condition
     * could never become true.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsWithProgressAndAcceptHeader() throws Exception {
        // startCommand(0, 1) delivers the intent with start id 1; the download runs on the
        // service's own thread, so the test waits on broadcasts rather than on a return value.
        Robolectric.buildService(FileDownloader.class, downloadIntent("/song.mp3")).create().startCommand(0, 1);
        // Accepting ERROR as well lets a failure end the wait early and appear in the sequence
        // assertion instead of as a timeout.
        await(() -> actions().contains("DOWNLOADED") || actions().contains("ERROR"));

        assertEquals("[DOWNLOADING, PROGRESS, PROGRESS, PROGRESS, DOWNLOADED]", actions().toString());
        // 2 MiB chunks, then the end; each report may pass its mark by up to one 8 KiB read, counted from the last
        assertEquals(2 * MIB, broadcasts.get(1).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0), 8192);
        // Worked example: if the first report came at 2 MiB + 8192, the next mark is 4 MiB + 8192,
        // and that report can overshoot by one more read, hence 2 * 8192.
        assertEquals(4 * MIB, broadcasts.get(2).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0), 2 * 8192);
        // The report at end of stream carries the exact count, equal to the Content-Length the
        // server sent.
        assertEquals(body.length, broadcasts.get(3).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(body.length, broadcasts.get(3).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals("audio_cache.dat", broadcasts.get(4).getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        assertEquals(target.getAbsolutePath(), broadcasts.get(4).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("audio/*", acceptHeader);
        // Byte-for-byte comparison against the patterned body.
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void refusesRejectedMimeType() throws Exception {
        Robolectric.buildService(FileDownloader.class, downloadIntent("/page.mp3")).create().startCommand(0, 1);
        await(() -> actions().contains("DOWNLOADED") || actions().contains("ERROR"));

        assertEquals("[DOWNLOADING, ERROR]", actions().toString());
        assertTrue(broadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    /**
     * Cancelled between two chunk reports, and a file shorter than one chunk cancelled before its
     * end, which the fetcher learns only at its last report; then a cancel with no extras, which
     * cancels whatever runs. Each is cancelled while its response is paused.
     */
    @Test
    public void cancelLeavesNoFileAndNoError() throws Exception {
        // Each row gives the path and the action to wait for before cancelling; a third element
        // only marks the row whose cancel carries no extras. The short file is awaited at
        // DOWNLOADING because its first 500 bytes never reach a chunk mark.
        for (String[] pathAndAwaited : new String[][] {{"/slow.mp3", "PROGRESS"}, {"/short.mp3", "DOWNLOADING"},
                {"/slow.mp3", "PROGRESS", "no extras"}}) {
            String path = pathAndAwaited[0];
            broadcasts.clear();
            requested = false;
            // The previous pass opened its latch, so each pass needs a fresh, closed one.
            resume = new CountDownLatch(1);
            Intent download = downloadIntent(path);
            ServiceController<FileDownloader> controller =
                    Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
            // requested must also be true, so the server is already holding the paused response
            // when the cancel is sent.
            await(() -> requested && actions().contains(pathAndAwaited[1]));
            // The cancel AudioCacheService.cancelDownload sends; its stopSelf ends the service
            Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
            // Two-element rows send a cancel that names this download's URI and carries a
            // timestamp; the third row sends the bare cancel.
            if (pathAndAwaited.length == 2) {
                cancel.putExtra(PREFIX + "extra.FROM_URI", download.getStringExtra(PREFIX + "extra.FROM_URI"))
                        .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
            }
            // Sent as start id 2 through the same controller, so it reaches the running service
            // while its worker is still inside the download.
            controller.withIntent(cancel).startCommand(0, 2);
            // The service is destroyed while the response is still paused; resume opens only
            // afterwards.
            controller.destroy();
            resume.countDown();
            // The service's private mServiceLooper field gives access to the worker thread, and
            // joining that thread waits for the worker to end.
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            worker.getThread().join(20000);
            // Delivers the broadcasts the worker posted before it ended.
            shadowOf(Looper.getMainLooper()).idle();

            // path in the assertion message shows which row failed.
            assertTrue(path, actions().contains("CANCELLED"));
            assertFalse(path, actions().contains("DOWNLOADED"));
            assertFalse(path, actions().contains("ERROR"));
            assertFalse(path, target.exists());
            assertFalse(path, new File(target.getPath() + ".part").exists());
        }
    }

    /**
     * A cancel for another file leaves the running download alone, and the worker, taking it after
     * the download, reports nothing for it.
     */
    @Test
    public void cancelForAnotherFileLeavesTheDownload() throws Exception {
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, downloadIntent("/slow.mp3")).create().startCommand(0, 1);
        // Waiting for PROGRESS places the worker inside the paused slow response.
        await(() -> actions().contains("PROGRESS"));
        // Same cancel action, but with a URI for a file that is not being downloaded.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/other.mp3")
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())).startCommand(0, 2);
        resume.countDown();
        CountDownLatch workerDone = new CountDownLatch(1);
        // A runnable posted to the worker's looper runs only after the messages queued ahead of
        // it, here the download and then the cancel, so the latch shows both have been handled.
        new Handler(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).post(workerDone::countDown);
        assertTrue(workerDone.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the last action is pinned, and it must be the completion.
        assertEquals("DOWNLOADED", actions().get(actions().size() - 1));
        assertFalse(actions().contains("CANCELLED"));
        assertFalse(actions().contains("ERROR"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }
}
