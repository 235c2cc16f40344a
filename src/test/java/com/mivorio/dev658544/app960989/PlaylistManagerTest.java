/*
 * Drives the per-screen playlist managers, all IntentServices, through EXPAND, SAVE, LOAD and
 * CANCEL intents, and checks the local broadcasts they send, the status they store and the
 * playlist they leave. handle builds a fresh service for each intent, runs its worker step on the
 * test thread, then idles the main looper so the receiver records each broadcast. Expansion always
 * reads Audio521251's resource arrays, and its M3U entry is fetched from the local server set up
 * in setUp. The fetching and answer latches let the cancel test hold that fetch open.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers run through their intents as a screen sends them, with their local
 * broadcasts received, on Audio521251's arrays. Their M3U track is served on 127.0.0.1, which its
 * host name reaches through the JVM's http.proxyHost and http.proxyPort.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are shared by every manager, while action names carry a per-screen prefix; PREFIX
     * is the one for Audio521251.
     */
    private static final String EXTRA = "com.mivorio.dev658544.app960989.PlaylistManager.extra.";
    private static final String PREFIX = "com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.";
    private static final String FILE = "Audio521251_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the cancel test runs a manager on a thread of its own.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Opened by the server when a request arrives, which tells the cancel test that the expander
     * is in the middle of its fetch.
     */
    private final CountDownLatch fetching = new CountDownLatch(1);
    /**
     * A count of 0 lets the server answer at once; the cancel test swaps in a closed latch of 1 to
     * hold the response back.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only the text after the last dot and appends the STATUS extra when present,
            // giving entries such as PLAYLIST_NOT_LOADED STALE.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            received.add(status == null ? name : name + " " + status);
        }
    };
    /**
     * Prefixes already registered, so the single receiver is never added twice for the same
     * filter.
     */
    private final Set<String> listened = new HashSet<String>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Screens that other test classes left running stay registered on the process-wide
        // LocalBroadcastManager and would answer this manager's broadcasts: start from a fresh one,
        // as a new process does.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance set to null, the next getInstance builds a new manager that has
        // no receivers.
        instance.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted down before the wait, so the test learns of the fetch while the response
                // is still being withheld.
                fetching.countDown();
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and answers anyway.
                    Thread.currentThread().interrupt();
                }
                // One titled entry and one bare URL; in the expanded list they become positions 2
                // and 3, which assertExpanded checks.
                byte[] body = "#EXTM3U\n#EXTINF:-1,Live\nhttp://radio.test/live\nhttp://radio.test/news\n"
                        .getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Plain HTTP connections in this JVM now go through this server, so the expander's request
        // lands here whatever host the track names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // Cleared so that later test classes connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        // The receiver may be registered under several filters, and unregistering it removes all
        // of them.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void expandSavesThePlaylistAndLoadBringsItBack() {
        // EXPAND works from the current playlist, so a template is set first.
        Audio521251_PlaylistManager.setCurrentPlaylist(template("Audio521251"));
        handle(Audio521251_PlaylistManager.class, expandIntent(PREFIX, FILE));
        // SAVE_AFTER_EXPANDING in the intent makes a single EXPAND send both broadcasts.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        assertEquals(PlaylistStatus.SAVED, Audio521251_PlaylistManager.readStatus(context));
        assertTrue(context.getFileStreamPath(FILE).isFile());
        assertExpanded(Audio521251_PlaylistManager.getCurrentPlaylist(), "Audio521251");

        received.clear();
        // Cleared, so a playlist that is present afterwards can only have come from the file.
        Audio521251_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is 24 hours; the file was just written and is well inside that age, so the
        // status is FRESH.
        handle(Audio521251_PlaylistManager.class, loadIntent(86400000));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        assertEquals(PlaylistStatus.FRESH, Audio521251_PlaylistManager.readStatus(context));
        assertExpanded(Audio521251_PlaylistManager.getCurrentPlaylist(), "Audio521251");
    }

    @Test
    public void loadReportsStaleMissingAndCorruptFiles() throws IOException {
        Audio521251_PlaylistManager.setCurrentPlaylist(template("Audio521251"));
        Intent save = new Intent(PREFIX + "action.SAVE", null, context, Audio521251_PlaylistManager.class);
        handle(Audio521251_PlaylistManager.class, save.putExtra(EXTRA + "FILENAME", FILE));
        File file = context.getFileStreamPath(FILE);
        // Backdated by 25 hours, one hour past the 24-hour limit of the loads that follow.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600000L));

        handle(Audio521251_PlaylistManager.class, loadIntent(86400000));
        assertEquals(PlaylistStatus.STALE, Audio521251_PlaylistManager.readStatus(context));
        // The load intent a screen takes from the manager accepts a file of any age.
        handle(Audio521251_PlaylistManager.class, Audio521251_PlaylistManager.createLoadIntent(context, FILE));
        assertTrue(file.delete());
        handle(Audio521251_PlaylistManager.class, loadIntent(86400000));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio521251_PlaylistManager.readStatus(context));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED NOT_FOUND"), received);

        // A file that is not JSON, and JSON without a playlist's fields
        for (String corrupt : new String[] {"tracks", "{\"tracks\": []}"}) {
            received.clear();
            // The saved file is overwritten in place, so it is still found and only the parsing
            // can fail.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(corrupt.getBytes("UTF-8"));
            }
            handle(Audio521251_PlaylistManager.class, loadIntent(86400000));
            // corrupt, as the assertion message, names the input that failed.
            assertEquals(corrupt, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
            assertEquals(PlaylistStatus.ERROR_LOADING, Audio521251_PlaylistManager.readStatus(context));
        }
    }

    @Test
    public void saveWithoutFileNameIsAnError() {
        Audio521251_PlaylistManager.setCurrentPlaylist(template("Audio521251"));
        // No FILENAME extra is put on this SAVE.
        handle(Audio521251_PlaylistManager.class,
                new Intent(PREFIX + "action.SAVE", null, context, Audio521251_PlaylistManager.class));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), received);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio521251_PlaylistManager.readStatus(context));
    }

    @Test
    public void cancelDuringExpansionDropsTheResult() throws Exception {
        Audio521251_PlaylistManager.setCurrentPlaylist(template("Audio521251"));
        // A closed latch makes the server hold its reply until the test opens it after the cancel.
        answer = new CountDownLatch(1);
        // Registered here because handle, which would register it, is not used in this test.
        listen(PREFIX);
        final IntentServiceController<Audio521251_PlaylistManager> controller = Robolectric
                .buildIntentService(Audio521251_PlaylistManager.class, expandIntent(PREFIX, FILE)).create();
        final Intent expand = controller.getIntent();
        // onHandleIntent runs on a thread the test owns, so the test thread stays free to deliver
        // the cancel while the worker is blocked in the fetch.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                controller.get().onHandleIntent(expand);
            }
        });
        worker.start();
        // The expander is fetching the M3U list when the screen's CANCEL reaches onStartCommand.
        assertTrue(fetching.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, Audio521251_PlaylistManager.readStatus(context));
        // CANCEL enters through onStartCommand on the test thread, not through the worker queue,
        // so it takes effect while the worker still waits on the server.
        controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        // The fetch completes only after the cancel, so the dropped result comes from the manager
        // and not from a failed request.
        answer.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), received);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio521251_PlaylistManager.readStatus(context));
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    /** A playing service that holds the list of the expanded id is handed the expanded list. */
    @Test
    public void expandHandsTheExpandedListToTheAudioService() {
        Audio521251_PlaylistManager.setCurrentPlaylist(template("Audio521251"));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(template("Audio521251"));
        handle(Audio521251_PlaylistManager.class, expandIntent(PREFIX, FILE));
        // The playlist is read after destroy, from the service object the controller still holds.
        audio.destroy();
        assertExpanded(audio.get().getPlaylist(), "Audio521251");
    }

    /** A CANCEL that reaches a manager before its EXPAND ends that EXPAND with the one cancel error. */
    @Test
    public void cancelBeforeExpandReportsOnlyTheCancel() {
        Audio521348_PlaylistManager.setCurrentPlaylist(template("Audio521348"));
        cancelThenExpand(Audio521348_PlaylistManager.class, "Audio521348");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio521348_PlaylistManager.readStatus(context));
        Audio521441_PlaylistManager.setCurrentPlaylist(template("Audio521441"));
        cancelThenExpand(Audio521441_PlaylistManager.class, "Audio521441");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio521441_PlaylistManager.getStatus(context));
        Audio521442_PlaylistManager.setCurrentPlaylist(template("Audio521442"));
        cancelThenExpand(Audio521442_PlaylistManager.class, "Audio521442");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio521442_PlaylistManager.readStatus(context));
    }

    private void cancelThenExpand(Class<? extends IntentService> manager, String screen) {
        String prefix = "com.mivorio.dev658544.app960989." + screen + ".PlaylistManager.";
        received.clear();
        listen(prefix);
        IntentServiceController<? extends IntentService> controller = Robolectric
                .buildIntentService(manager, expandIntent(prefix, screen + "_playlist.json")).create();
        // CANCEL, as start id 1, comes before handleIntent runs the EXPAND the controller was
        // built with, so the cancel is already pending when expansion begins.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // screen, as the assertion message, names the manager that failed.
        assertEquals(screen, Arrays.asList("ERROR CANCELLED_EXPANDING"), received);
    }

    /** Managers whose code differs from 251's: 250 reads and builds in other steps, 296 chains
     * its own expander calls, 317 and 440 spell the loader, expander and holder their own way. */
    @Test
    public void otherManagersExpandSaveAndLoad() {
        Audio521250_PlaylistManager.setCurrentPlaylist(template("Audio521250"));
        expandAndLoad(Audio521250_PlaylistManager.class, "Audio521250");
        assertExpanded(Audio521250_PlaylistManager.getCurrentPlaylist(), "Audio521250");
        Audio521296_PlaylistManager.setCurrentPlaylist(template("Audio521296"));
        expandAndLoad(Audio521296_PlaylistManager.class, "Audio521296");
        assertExpanded(Audio521296_PlaylistManager.getCurrentPlaylist(), "Audio521296");
        Audio521317_PlaylistManager.setCurrentPlaylist(template("Audio521317"));
        expandAndLoad(Audio521317_PlaylistManager.class, "Audio521317");
        assertExpanded(Audio521317_PlaylistManager.getCurrentPlaylist(), "Audio521317");
        Audio521440_PlaylistManager.setCurrentPlaylist(template("Audio521440"));
        expandAndLoad(Audio521440_PlaylistManager.class, "Audio521440");
        assertExpanded(Audio521440_PlaylistManager.getCurrentPlaylist(), "Audio521440");
    }

    private void expandAndLoad(Class<? extends IntentService> manager, String screen) {
        String prefix = "com.mivorio.dev658544.app960989." + screen + ".PlaylistManager.";
        received.clear();
        // EXPAND saves under the given file name, and the LOAD that follows reads that same file
        // back without a MAX_AGE_MILLISECS extra.
        handle(manager, expandIntent(prefix, screen + "_playlist.json"));
        Intent load = new Intent(prefix + "action.LOAD", null, context, manager);
        handle(manager, load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
        assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
    }

    /** The template a screen hands to its manager before EXPAND: folder, modes and owner. */
    private Playlist template(String screen) {
        // Only folder, modes and id are set; the tracks come from the manager's EXPAND.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = screen + "/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.id = "com.mivorio.dev658544.app960989." + screen;
        return expander.build();
    }

    private void assertExpanded(Playlist playlist, String screen) {
        // Fields copied from the template must survive expansion and the save-load round trip;
        // entries 0, 2 and 3 cover one track from the resource arrays and the two tracks served
        // from the M3U list.
        assertEquals("com.mivorio.dev658544.app960989." + screen, playlist.id);
        assertEquals(screen + "/playlist_1", playlist.folder);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(4, playlist.size());
        assertEquals("tone_a.wav", playlist.getItem(0).uri);
        assertEquals("Live", playlist.getItem(2).title);
        assertEquals("http://radio.test/news", playlist.getItem(3).uri);
    }

    private Intent expandIntent(String prefix, String fileName) {
        // Every manager is handed Audio521251's arrays, so all expand to the same tracks; only the
        // action prefix and the file name vary.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio521251_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio521251_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio521251_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio521251_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAgeMillis) {
        // Addressed to Audio521251's manager, the way a screen sends its LOAD.
        return new Intent(PREFIX + "action.LOAD", null, context, Audio521251_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private void listen(String prefix) {
        if (!listened.add(prefix)) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** The worker's part of an intent; the receivers get its broadcasts on the main thread. */
    private void handle(Class<? extends IntentService> manager, Intent intent) {
        String action = intent.getAction();
        // The prefix is the action text before "action.", so an action ending in
        // PlaylistManager.action.LOAD registers the filter for PlaylistManager.broadcast names
        // under the same screen.
        listen(action.substring(0, action.indexOf("action.")));
        // A new service is built for each call and runs onHandleIntent on the test thread; static
        // state such as the current playlist carries over between calls.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // Broadcasts posted to the main looper reach the receiver only during this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
