/*
 * Plays playlists through AudioService on Robolectric's ShadowMediaPlayer, checking the broadcasts
 * a screen would get and the player state after each command. setUp makes every data source report
 * a 1000 ms track and records each opened source and created player. It also registers a receiver
 * and binds a service started with player type 0. Commands go through send, which calls
 * onStartCommand and then idles the main looper so posted callbacks and broadcasts have run before
 * assertions. assertReceived compares and then clears the record, so each check sees only the
 * broadcasts since the last one.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What a screen's receiver gets: the action's last word, then its extra. */
    private final List<String> received = new ArrayList<String>();
    /**
     * Data sources opened, in order; the streaming test reads the first.
     */
    private final List<DataSource> opened = new ArrayList<DataSource>();
    /**
     * Shadows of every MediaPlayer created, in order; the failure test raises an error on the
     * newest one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives a duration of 1000 ms and a preparation delay of 0, so
        // preparing completes without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                opened.add(source);
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Uses EXTRA_STATE when present, else the error message for ERROR or the
                // now-playing text for the rest; TRACK_CHANGED carries none, so only its word is
                // recorded.
                String extra = intent.getStringExtra(AudioService.EXTRA_STATE) != null
                        ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : intent.getStringExtra(AudioService.BROADCAST_ERROR.equals(intent.getAction())
                                ? AudioService.EXTRA_ERROR_MESSAGE : AudioService.EXTRA_NOW_PLAYING_TEXT);
                // For example, an action ending in .STATE_CHANGED with state Playing is recorded
                // as "STATE_CHANGED Playing".
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (extra != null ? " " + extra : ""));
            }
        }, filter);
        Intent start = new Intent(AudioService.ACTION_START).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        AudioBinder binder = (AudioBinder) Robolectric.buildService(AudioService.class, start).create().get()
                .onBind(start);
        // The binder holds the service by reference; reading it back gives the instance the tests
        // drive.
        service = (AudioService) binder.serviceReference.get();
    }

    private static Playlist playlist(String id, String[] files, String type) {
        // Every test playlist uses the same folder, the titles Morning and Evening, empty third
        // entries and one type for both files.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.folder = "Audio521258/playlist_6";
        return expander.expand(files, new String[] {"Morning", "Evening"}, new String[] {"", ""},
                new String[] {type, type}).build();
    }

    private static Playlist tones() {
        return playlist("Tones", new String[] {"morning_tone.wav", "evening_tone.wav"}, "asset");
    }

    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
        // Idling runs what the command posted to the main looper, so its broadcasts are in
        // received before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertReceived(String... broadcasts) {
        assertEquals(Arrays.asList(broadcasts), received);
        received.clear();
    }

    @Test
    public void playsAnAssetPlaylistThroughItsActions() {
        Playlist playlist = tones();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Starting a track broadcasts its title, the track change, then Preparing and Playing, in
        // that order.
        assertReceived("NOW_PLAYING_TEXT_CHANGED Morning", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing");
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        assertReceived("STATE_CHANGED Paused");
        send(service.getPlayAction(), -1);
        assertReceived("STATE_CHANGED Playing");
        // Pause and resume reuse the single player created so far.
        assertEquals(1, players.size());

        send(service.getNextAction(), -1);
        assertReceived("NOW_PLAYING_TEXT_CHANGED Evening", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing");
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        received.clear();
        send(service.getStopAction(), -1);
        assertReceived("STATE_CHANGED Stopped");
        // After stop the current position is -1, not 0.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theLastTrackEndsPlaybackWithRepeatOff() {
        service.setPlaylist(tones());
        send(service.getPlayAction(), 1);
        received.clear();
        // Track 1 is the last and lasts 1000 ms; idling 2 s lets it complete, and with repeat off
        // playback stops instead of wrapping to track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertReceived("STATE_CHANGED Stopped");
        assertTrue(service.isStopped());
    }

    @Test
    public void streamsARemoteItemByItsUrl() {
        // Nothing has to answer at these URLs: the shadow player takes their media info from the
        // provider set in setUp.
        service.setPlaylist(playlist("Radio", new String[] {"http://127.0.0.1:9/live", "http://127.0.0.1:9/b"}, "stream"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // The stream is opened by its URL exactly as given.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9/live"), opened.get(0));
    }

    @Test
    public void aFailedTrackIsReportedAndSkippedUntilEveryTrackFailed() {
        // Setting this source then throws IOException, so the first track fails while being
        // prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/lost"), new IOException("gone"));
        service.setPlaylist(playlist("Pods", new String[] {"http://127.0.0.1:9/lost", "http://127.0.0.1:9/b"}, "remote"));
        send(service.getPlayAction(), 0);
        // The failure is reported with the track's title and playback moves to the next track
        // without any further command.
        assertReceived("NOW_PLAYING_TEXT_CHANGED Morning", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "ERROR Unable to play Morning", "NOW_PLAYING_TEXT_CHANGED Evening", "TRACK_CHANGED",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing");

        // The last track fails while it plays: nothing is left to skip to.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // With no track left, the error is followed by Stopped rather than a skip.
        assertReceived("ERROR Unable to play Evening", "STATE_CHANGED Stopped");
    }

    @Test
    public void aPlayAfterDownloadLoadsItsPlaylistAndPlaysWhenTheManagerHandsItOver() throws InterruptedException {
        // Intent for the playlist manager; it is handed to the service inside a PendingIntent, and
        // the check below shows the service starts it.
        Intent load = new Intent("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.action.LOAD")
                .setClassName(app, "com.mivorio.dev658544.app960989.Audio521258_PlaylistManager");
        // A play of track 1 of playlist Tones while no playlist is set, so the service has only
        // the title and the load intent.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Tones")
                .putExtra(AudioService.EXTRA_TITLE, "Evening")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, 0)), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the title is broadcast until the playlist arrives.
        assertReceived("NOW_PLAYING_TEXT_CHANGED Evening");
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // The manager calls the hook on its worker thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(tones());
            }
        });
        worker.start();
        worker.join();
        // The assertions follow an idle of the main looper, so whatever the hook posted there has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // Playback resumes at the requested index 1, not at the start of the loaded playlist.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
