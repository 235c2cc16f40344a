/*
 * Exercises Playlist under Robolectric: saving and reloading through PlaylistLoader, expanding M3U
 * rows through PlaylistExpander against a local HttpServer, cancelling an expansion, stepping
 * forward and back under each RepeatMode, and shuffled order. Most tests start from the playlist
 * helper, which builds a fixed list of asset tracks. The load test works on the app's private
 * files through the Robolectric context, so a saved file is there for the load that follows.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application; save, load and getFileStreamPath all resolve names against its
     * private file area.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of asset tracks named t0.wav, t1.wav and so on, titled "Track 0", "Track
     * 1" and so on, with the titles array passed again as the third column. For example, tracks =
     * 2 gives two rows. The folder set on the expander is what the load test expects to read back.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Owner", "Tones");
        expander.folder = "Owner/playlist_1";
        return expander.expand(files, titles, titles, types).build();
    }

    @Test
    public void savedPlaylistLoadsBackAndAgesByItsSaveTime() throws IOException {
        Playlist saved = playlist(4);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // The index is set before shuffle, and the loaded copy must still report 2, so shuffling
        // keeps the current track.
        saved.setCurrentIndex(2);
        saved.shuffle();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "Owner_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Owner_playlist.json");
        assertFalse(loader.hasFailed());
        // The loader must report the same timestamp the saver wrote, not the time of loading.
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.build(context);
        assertTrue(loaded.matches(saved));
        assertTrue(loaded.hasSameTracks(saved));
        assertEquals("Owner/playlist_1", loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // A file saved 25 hours ago is older than the managers' one-day limit.
        long now = System.currentTimeMillis();
        // 25 × 3600 × 1000 = 90,000,000 ms, which is above the 86,400,000 ms in a day, so the
        // loader's timestamp is expected to follow the file's modification time.
        context.getFileStreamPath("Owner_playlist.json").setLastModified(now - 25 * 3600 * 1000L);
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "Owner_playlist.json");
        assertTrue(now - loader.timestamp > 86400000L);

        try {
            // A missing file must make load throw FileNotFoundException; fail() catches the case
            // where it returns normally instead.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandsM3uEntriesAndStopsWhenCancelled() throws IOException {
        // A one-slot array lets the handler see an expander assigned later; it stays null during
        // the first two expansions, so those are never cancelled.
        final Playlist.PlaylistExpander[] cancelled = new Playlist.PlaylistExpander[1];
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 binds a free port on loopback; base is built from the port actually chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                if (cancelled[0] != null) {
                    cancelled[0].cancel();
                }
                // A path ending in missing.m3u gets an empty body, which becomes a 404 with length
                // -1 (no body). Every other path gets an M3U holding one entry titled by #EXTINF
                // and one untitled entry after a blank line.
                byte[] body = (exchange.getRequestURI().getPath().endsWith("missing.m3u") ? ""
                        : "#EXTM3U\n#EXTINF:-1,Station One\nhttp://127.0.0.1/one\n\nhttp://127.0.0.1/two\n")
                        .getBytes("UTF-8");
                exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // The second row's URL ends in ".M3U" in capitals and still expands. The asserts
            // expect 3 items: the asset, then "Station One" from #EXTINF, then the untitled entry,
            // which takes the row's title "Radio" and keeps the stream type.
            Playlist playlist = new Playlist.PlaylistExpander("Owner", "Radio")
                    .expand(new String[] {"a.wav", base + "radio.M3U"}, new String[] {"A", "Radio"},
                            new String[] {"", "Live"}, new String[] {"Asset", "stream"})
                    .build();
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Station One", playlist.getItem(1).title);
            assertEquals("Radio", playlist.getItem(2).title);
            assertEquals("http://127.0.0.1/two", playlist.getUri(2));
            assertTrue(playlist.getItem(2).type.isStream());

            // The only row's list answers 404, so expansion leaves no tracks and build returns
            // null.
            assertNull(new Playlist.PlaylistExpander("Owner", "Radio").expand(new String[] {base + "missing.m3u"},
                    new String[] {"R"}, new String[] {""}, new String[] {"remote"}).build());

            // The server cancels while the first of two lists is fetched: the second is never asked for.
            requests.set(0);
            // The handler cancels this expander on its first request. Expansion must then stop
            // before fetching 2.m3u, and the request count stays at 1.
            cancelled[0] = new Playlist.PlaylistExpander("Owner", "Radio");
            cancelled[0].expand(new String[] {base + "1.m3u", base + "2.m3u"}, new String[] {"1", "2"},
                    new String[] {"", ""}, new String[] {"stream", "stream"});
            assertTrue(cancelled[0].isCancelled());
            assertNull(cancelled[0].build());
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowRepeatMode() {
        // The repeat mode is never set here, so the first block checks the default: at either end,
        // advancing fails and previous stays put.
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK replays the same index when a track completes, but a manual advance past the
        // end still fails.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: 2 goes to 0, and previous from 0 goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist(6);
        playlist.setCurrentIndex(4);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        assertEquals(4, playlist.getCurrentIndex());
        List<Integer> visited = new ArrayList<Integer>();
        visited.add(playlist.getCurrentIndex());
        // Manual advance with the default repeat mode stops after the last shuffled track, so the
        // loop visits the whole order exactly once.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        Set<Integer> tracks = new HashSet<Integer>(visited);
        assertEquals(6, visited.size());
        assertEquals(6, tracks.size());
        playlist.previous();
        // After the loop the current track is visited[5]; previous must step back along the
        // shuffled order to visited[4], not to index 4 − 1.
        assertEquals(visited.get(4), Integer.valueOf(playlist.getCurrentIndex()));
        // A fresh unshuffled list of the same six files must not count as the same tracks, so
        // hasSameTracks takes the shuffled order into account.
        assertFalse(playlist.hasSameTracks(playlist(6)));
    }
}
