/*
 * Drives the Audio521296 screen under Robolectric against a bound AudioService, checking its list,
 * playback controls, saved modes, track info dialogs, sharing, ringtone setting and rotation.
 * setUp gives every media source a fixed duration, gives asset descriptors fixed tags, sends
 * AsyncTasks to a single-thread executor and records ad banners before the service is bound and
 * the screen is launched. idle() pumps the main looper and runs the services the screen starts, so
 * most helpers end with it. The row helpers lay out the RecyclerView before touching children, and
 * finishLookup flushes the executor so a track-info result reaches the screen.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Audio521296 run as a user runs it, on its own tracks: two asset tones and an M3U list of live
 * streams, which the screen expands through its playlist manager. The real AudioService is bound;
 * the intents the screen starts for it and for the manager are handed to them, the others are
 * kept. The M3U list and the streams' status page come from the test's StreamServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521296Test {
    /**
     * Its shadow records the services and activities started through it and resolves bindService
     * to the service registered in startService.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in start order; the ringtone test reads the last one as the SetRingtoneService start.
     */
    private final List<Intent> started = new ArrayList<Intent>();
    private final RecordingBannerHelper banners = new RecordingBannerHelper();
    /**
     * A single thread runs submitted tasks in order, so waiting on an empty task proves every
     * earlier lookup has finished; one test also blocks it with a held task.
     */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();
    private StreamServer server;
    private AudioService service;
    /**
     * Replaced on every launch and recreate, so screen must be read again from it afterwards.
     */
    private ActivityController<Audio521296> controller;
    private Audio521296 screen;

    @Before
    public void setUp() throws Exception {
        // Created before launch because launching already fetches the M3U list; the first test
        // expects exactly one fetch after setUp.
        server = new StreamServer();
        // Every source reports 65000 ms, which the list test expects as 1:05 and as the seek bar
        // maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Every asset descriptor reads as one source, which carries the tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // These tags come back for both tone assets and are what the asset track-info tests
        // expect.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Lookups then wait on tasks instead of finishing inline, so dialogs are checked only
        // after finishLookup.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Set before launch so the screen hands its banner container to the recorder.
        AdManager.bannerHelper = banners;
        // The service must be registered for binding before launch, when the screen binds to it.
        startService();
        launch();
    }

    @After
    public void tearDown() {
        // tasks.shutdownNow interrupts a task still blocked on a latch; the DataSource transform
        // and AdManager.bannerHelper are static and are reset so they do not reach other tests.
        server.stop();
        tasks.shutdownNow();
        DataSource.reset();
        AdManager.bannerHelper = new NullBannerHelper();
    }

    /** A fresh AudioService, as after the app was started again. */
    private void startService() {
        // Each call replaces the instance that later binds receive; the restart test calls it
        // again so the screen binds a new service.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    private void launch() {
        // setup runs the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Audio521296.class).setup();
        screen = controller.get();
        // Lets the service starts and the playlist manager triggered during launch run before any
        // assertion.
        idle();
    }

    /**
     * Runs the main looper and hands AudioService and the playlist manager the intents the screen
     * started for them; the others are kept in started.
     */
    private void idle() {
        // Idling first lets posted work issue its service starts before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the queue until empty; a dispatched service can lead to further starts, which the
        // idle after each one lets the screen issue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Start id 1 is passed every time; flags are 0.
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio521296_PlaylistManager.class.getName())) {
                // The IntentService's work runs synchronously on the test thread through
                // handleIntent, not on its own worker.
                Robolectric.buildIntentService(Audio521296_PlaylistManager.class, intent).create().handleIntent();
            } else {
                started.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the running track-info lookup finish and its result reach the screen. */
    private void finishLookup() throws Exception {
        // Because tasks has one thread, this empty task completes only after any lookup queued
        // before it, with a 10-second limit.
        tasks.submit(() -> { }).get(10, TimeUnit.SECONDS);
        idle();
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The RecyclerView attaches no children until measured and laid out; the tests read rows
        // up to position 4, which must fit in 480 by 800 to be attached.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // The list is never scrolled, so the child index equals the adapter position.
        return recycler.getChildAt(position);
    }

    private int rows() {
        // Counts adapter items, which does not depend on layout.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private void tap(int position) {
        row(position).performClick();
        idle();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, int entry) {
        // The long press opens an AlertDialog whose list item at the given index is clicked, by
        // the constants below.
        row(position).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        idle();
    }

    /**
     * Positions in the row context menu list; index 3 is not used by these tests.
     */
    private static final int TRACK_INFO = 0, RINGTONE = 1, NOTIFICATION = 2, SHARE = 4;

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The track info dialog's text in the view with the id, or null when that view is hidden. */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog was dismissed; a GONE or INVISIBLE view gives null.
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private boolean tintedActive(int id) {
        // An indicator counts as active when its color filter equals the play button's.
        return ((ImageView) screen.findViewById(R.id.play)).getColorFilter()
                .equals(((ImageView) screen.findViewById(id)).getColorFilter());
    }

    @Test
    public void openingExpandsTheM3uRefreshFetchesItAgainAndReopeningLoadsTheSavedList() {
        String m3u = "http://stream.example.com/radio.m3u";
        // Two asset tones plus the two streams expanded from the M3U; the JSON file shows the
        // expanded list was saved.
        assertEquals(4, rows());
        assertEquals("Example Live", title(2));
        assertEquals("Example News", title(3));
        assertTrue(app.getFileStreamPath("Audio521296_playlist.json").isFile());
        assertEquals(1, server.count(m3u));

        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
        // Appends one entry so the next refresh yields five rows.
        server.playlist = StreamServer.PLAYLIST + "#EXTINF:-1,Example Talk\nhttp://stream.example.com/talk\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(5, rows());
        assertEquals("Example Talk", title(4));
        // A failed refresh keeps the list.
        server.playlist = null;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(5, rows());
        // Three fetches: one at launch and one for each refresh.
        assertEquals(3, server.count(m3u));

        controller.pause().stop().destroy();
        // The fetch count stays at 3, so the reopened screen shows five rows without fetching the
        // M3U again.
        launch();
        assertEquals(5, rows());
        assertEquals("Example Talk", title(4));
        assertEquals(3, server.count(m3u));
    }

    @Test
    public void listShowsAndATapPlaysTheTrackWithTitleTimesAndSeekBar() {
        assertEquals("Low Tone", title(0));
        // Stream rows show a description as their second line.
        assertEquals("A live internet radio station.",
                ((TextView) row(2).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("high_tone.wav", service.getCurrentItem().uri);
        assertEquals("High Tone", text(R.id.track_title));
        // 65000 ms formats as one minute five seconds.
        assertEquals("1:05", text(R.id.time_total));
        // Three seconds of looper time let the progress updates run; progress is checked only as a
        // lower bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeStopAndChangeTracks() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms paused the current-time label is hidden, the blinking this test expects.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility()); // paused time blinks
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next from track 0 goes to High Tone and previous returns to Low Tone.
        click(R.id.next);
        assertEquals("High Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone", text(R.id.track_title));
        assertEquals("low_tone.wav", service.getCurrentItem().uri);

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop the title is empty, unlike the "No track" shown before anything played.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true makes the change count as a drag; 30000 ms shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAcrossARestart() {
        assertFalse(tintedActive(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        // Repeat-one from the menu also changes the indicator's drawable; a tap on the indicator
        // then moves to repeating all.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        // Both the screen and the service are new, yet shuffle and repeat-all are expected back.
        startService();
        launch();
        assertTrue(tintedActive(R.id.indicator_shuffle));
        assertTrue(tintedActive(R.id.indicator_repeat));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The tint follows the menu choice without an idle.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertFalse(tintedActive(R.id.indicator_shuffle));
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNoneAndShareSendsTheTracksText() {
        // Nothing has been played yet, so there is no current track.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());

        contextMenu(0, SHARE);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For an asset the share text carries only the title; for the stream below it also carries
        // the URL.
        assertEquals("Listening to Low Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // Playing the stream makes it the track the menu's share uses.
        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Example Live http://stream.example.com/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        contextMenu(0, TRACK_INFO);
        // The lookup runs on tasks, so the dialog is checked after finishLookup.
        finishLookup();
        assertEquals("Low Tone", info(R.id.title_text));
        assertEquals("Tone Band", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2020", info(R.id.year_text));
        assertEquals("Half a second of 330 Hz.", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
        // After the result, dialog 3 is gone and the screen has cleared trackInfoItem and
        // trackInfoTask.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.trackInfoItem);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "gone.wav";
        contextMenu(1, TRACK_INFO);
        assertEquals("High Tone", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertEquals("Half a second of 550 Hz.", info(R.id.description_text));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServersStatus() throws Exception {
        contextMenu(2, TRACK_INFO);
        finishLookup();
        // The expected text is built with the platform line separator, the one the screen's text
        // is compared against.
        String line = System.getProperty("line.separator");
        // The stream's title is followed by the current song read from the status page.
        assertEquals("Example Live" + line + line + "Band - Song, Live", info(R.id.title_text));
        assertEquals("Stream is online" + line + "Listeners: 5 (4 unique)" + line + "Peak listeners: 9" + line
                + "Max listeners: 100" + line + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void aFailedStreamLookupShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        // A null status page makes the server fail the request.
        server.statusPage = null;
        contextMenu(2, TRACK_INFO);
        finishLookup();
        assertEquals("Example Live", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // After the failure lastBadHtml holds the stream's URL.
        assertEquals("http://stream.example.com/live", screen.lastBadHtml);

        shadowOf(screen).getDialogById(2).dismiss();
        contextMenu(2, TRACK_INFO);
        finishLookup();
        assertEquals("Example Live", info(R.id.title_text));
        // The status page was fetched once, so the second request is not asked of the server
        // again.
        assertEquals(1, server.count("http://stream.example.com/7.html"));
    }

    @Test
    public void cancellingTheLookupOpensNoDialog() throws Exception {
        // The server holds the status response until release counts down, so the lookup is still
        // running when dialog 3 is cancelled.
        server.release = new CountDownLatch(1);
        contextMenu(2, TRACK_INFO);
        // Waits until the status request reached the server, so dialog 3 is open.
        FileDownloaderTest.await(() -> server.count("http://stream.example.com/7.html") == 1);
        shadowOf(screen).getDialogById(3).cancel();
        server.release.countDown();
        finishLookup();
        // After the cancel, neither dialog 3 nor dialog 2 is shown and no track-info item is kept.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(screen.trackInfoItem);
    }

    @Test
    public void settingASoundAsksForBothPermissionsThenStartsSetRingtoneService() throws Exception {
        // Storage is mounted and the write-settings op is refused, so the screen must first send
        // the user to the settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // The notification entry opens a support AlertDialog whose positive button confirms.
        contextMenu(0, NOTIFICATION);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, returning from settings makes the screen request storage
        // permission with request code 2.
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by calling the callback directly after granting the permission.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // The last kept intent is the SetRingtoneService start, which is then run by hand.
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());

        // The media provider is registered under the "media" authority before the service runs,
        // and receives the inserted row.
        SetRingtoneServiceTest.MediaProvider media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.MediaProvider.class, "media");
        Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        // Waits until the service has shown a toast.
        FileDownloaderTest.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("low_tone.wav is set", ShadowToast.getTextOfLatestToast());
        assertEquals("Low Tone", media.rows.get(0).getAsString("title"));
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND)
                .startsWith("content://media/"));

        // The stream row is refused with a toast instead of a dialog.
        contextMenu(2, RINGTONE); // a live stream cannot be a sound
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfo() throws Exception {
        tap(1);
        contextMenu(1, TRACK_INFO);
        finishLookup();
        // Recreation happens after the lookup finished; the new screen must show the playing track
        // and the restored dialog with its tags.
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("High Tone", info(R.id.title_text));
        assertEquals("Tone Band", info(R.id.artist_text));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainAfterARotation() {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 plays the second row, High Tone, at launch.
        controller = Robolectric.buildActivity(Audio521296.class,
                new Intent(app, Audio521296.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        idle();
        assertEquals("High Tone", service.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();

        // The recreated screen gets the same intent, and playback staying stopped shows the track
        // is not played again.
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void rotationDuringAnAssetLookupBeforeTheListIsBackShowsTheTrackInfo() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // This task holds the only executor thread, so the lookup queued after it cannot run until
        // held counts down.
        tasks.submit(() -> { held.await(); return null; });
        contextMenu(0, TRACK_INFO);
        controller.recreate();
        screen = controller.get();
        // Android restores the progress dialog by creating and preparing it, before the list comes
        // back from the playlist manager.
        screen.showDialog(3);
        // Releases the held task so the lookup can run behind it.
        held.countDown();
        finishLookup();
        assertEquals("Low Tone", info(R.id.title_text));
        assertEquals("Tone Band", info(R.id.artist_text));
    }

    @Test
    public void theAdBannerContainerGoesToAdManager() {
        // The first container recorded is the screen's contentAdLayout.
        assertSame(screen.findViewById(R.id.contentAdLayout), banners.containers.get(0));
    }
}
