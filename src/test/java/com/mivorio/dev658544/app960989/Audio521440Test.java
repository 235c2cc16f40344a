/*
 * Robolectric tests that drive the screen end to end and check both its views and the state of the
 * one AudioService instance they share. setUp creates the service, routes the screen's bind to it,
 * sends AsyncTask background work to a single-thread executor the test controls, and then opens
 * the screen. Each user action is followed by idle(), deliver() or finishLookups(), which run
 * posted main-thread work, started services and background lookups, in that order. Static state
 * (the service instance, DataSource transforms, AdManager.bannerHelper) is reset in tearDown or
 * inside the test that changes it.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio521440 run as a user runs it: the screen binds a real AudioService, and the services it
 * starts (AudioService and its playlist manager) get its intents. Its stream row is an M3U list,
 * which the manager expands on open; the list and the streams' status page come from the test's
 * StreamServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521440Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final: finishLookups() shuts this executor down to wait for queued lookups and then puts
     * a fresh one in its place.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A new server for each test, so the fetch counts that tests check with count() start from
     * zero.
     */
    private StreamServer server;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio521440> controller;
    private Audio521440 activity;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer();
        // Every media source reports a 60000 ms duration with no preparation delay, so playback
        // starts at once and tests see a "1:00" total time and a seek bar max of 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent start = new Intent(app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, start).create();
        service = serviceController.get();
        // Must be in place before open(), so that when the screen binds to AudioService it gets
        // this instance's binder and the tests can check the same service it controls.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(start));
        // AsyncTask background work then runs on this executor instead of the default pool, so
        // finishLookups() can wait until it is done.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        open();
    }

    /** The screen's receivers and the service's instance are static; they go with the test. */
    @After
    public void tearDown() {
        server.stop();
        // The screen is destroyed before the service so its static receivers go with it; a test
        // that reopened or recreated the screen has left the latest instance in controller.
        controller.pause().stop().destroy();
        serviceController.destroy();
        // Clears any file-descriptor transform an asset test set, so the next test's data sources
        // are not mapped to its key.
        DataSource.reset();
    }

    private void open() {
        open(null);
    }

    /**
     * A null intent opens the screen as the launcher would; tests pass an intent to check extras
     * such as AutoPlayTrack.
     */
    private void open(Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible, so its
        // bind and its startService calls happen here.
        controller = Robolectric.buildActivity(Audio521440.class, intent).setup();
        activity = controller.get();
        // Runs main-thread work posted during setup; otherwise deliver() may not yet see every
        // intent the screen started.
        idle();
        // The playlist manager loads the list, or expands it when none is saved.
        deliver();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the intents the screen started to AudioService and to its playlist manager, as Android
     * would; others (SetRingtoneService) stay for the test to read.
     */
    private void deliver() {
        // Peeks first, so an intent for another service is not taken off the queue and stays there
        // for the test to read.
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // flags 0 and startId 1 on every call.
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else if (name.equals(Audio521440_PlaylistManager.class.getName())) {
                // Creates the IntentService and runs its work synchronously on the test thread, so
                // the list is saved or expanded before deliver() returns.
                Robolectric.buildIntentService(Audio521440_PlaylistManager.class,
                        shadowOf(app).getNextStartedService()).create().handleIntent();
            } else {
                // Stops at the first intent for any other service, so intents queued after it are
                // left in place as well.
                break;
            }
            // Handling an intent can post to the main thread and start more services; idling here
            // lets the next pass of the loop pick those up.
            idle();
        }
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Scrolls the row into view, as a user would, and returns it. */
    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Rows off screen have no view holder; without the scroll and the layout pass in idle(),
        // findViewHolderForAdapterPosition would return null and the next line would throw.
        recycler.scrollToPosition(position);
        idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Taps reach the service through started intents, so they are delivered before the test
        // checks service state.
        deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    /** Long-presses a row and picks the context menu entry of the given group. */
    private void contextMenu(int position, int group) {
        // Collects whatever the row's context menu listener adds, as a long-press would, without
        // showing a menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Selects the first entry whose group matches; groups stand for actions, e.g. 6
                // opens track info and 4 shares.
                activity.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        // Fails the test when the row's menu has no entry of that group, for instance when an
        // action is not offered for that kind of row.
        throw new AssertionError("no entry of group " + group);
    }

    /** Picks the row's track info entry and waits for the lookup it starts. */
    private Dialog trackInfo(int position) throws Exception {
        // Group 6 starts the lookup. Dialog 2 is the track info dialog, which the screen shows
        // once the lookup's result comes back on the main thread.
        contextMenu(position, 6);
        finishLookups();
        Dialog dialog = shadowOf(activity).getDialogById(2);
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        activity.onPrepareDialog(2, dialog);
        return dialog;
    }

    private void finishLookups() throws Exception {
        // shutdown() lets queued tasks finish but takes no new ones; awaitTermination then blocks
        // until they do, or fails the test after 10 seconds.
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // A shut-down executor cannot take new tasks, so a fresh one is installed and handed to
        // AsyncTask again for later lookups.
        executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Runs the results the finished tasks posted to the main thread, which is where the
        // dialogs are shown.
        idle();
    }

    @Test
    public void openingExpandsTheM3uRefreshFetchesItAgainAndReopeningLoadsTheSavedList() {
        String m3u = "http://stream.example.com/station.m3u";
        // Two rows come with the app and two come from the expanded M3U list, which the server has
        // so far been asked for once.
        assertEquals(4, rows());
        assertEquals("Example Live", text(row(2), android.R.id.text1));
        assertEquals("A live internet radio station.", text(row(3), android.R.id.text2));
        assertTrue(app.getFileStreamPath("Audio521440_playlist.json").isFile());
        assertEquals(1, server.count(m3u));

        // Adds one more entry to the list the server returns, so a refresh should grow the list
        // from 4 rows to 5.
        server.playlist = StreamServer.PLAYLIST + "#EXTINF:-1,Example Talk\nhttp://stream.example.com/talk\n";
        menu(R.id.refresh);
        assertEquals(5, rows());
        assertEquals("Example Talk", text(row(4), android.R.id.text1));
        // A failed refresh keeps the list.
        server.playlist = null;
        menu(R.id.refresh);
        assertEquals(5, rows());
        // Three fetches so far: opening, the refresh that succeeded and the one that failed.
        assertEquals(3, server.count(m3u));

        controller.pause().stop().destroy();
        open();
        // Reopening reads the saved file, so the row added by the refresh is still there and the
        // fetch count stays at 3.
        assertEquals(5, rows());
        assertEquals("Example Talk", text(row(4), android.R.id.text1));
        assertEquals(3, server.count(m3u));
    }

    @Test
    public void listShowsAndATapPlaysTheTrackWithTitleTimesAndSeekBar() {
        assertEquals("First Tone", text(row(0), android.R.id.text1));
        assertEquals("Half a second of 494 Hz.", text(row(1), android.R.id.text2));
        assertEquals("Example News", text(row(3), android.R.id.text1));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isVisible());
        // Before anything plays, the player bar shows its placeholder title.
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));

        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Second Tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        // 3100 ms gives the progress updater time to run after 3 seconds of playback; the 200 ms
        // tolerance on the next check allows for where its ticks fall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals(3000, seekBar.getProgress(), 200);
        assertEquals("0:03", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseResumeStopNextAndPrevious() {
        row(0).performClick();
        deliver();
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Paused, the current time blinks.
        View time = activity.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Two readings 500 ms apart must differ: the paused time view keeps switching visibility.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());

        tap(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming stops the blinking and leaves the time view visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(R.id.next);
        assertEquals("Second Tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        tap(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("First Tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping resets the shown position to 0:00.
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        row(0).performClick();
        deliver();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true makes the listener treat this as a drag and seek the service; 30000 ms is
        // shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAcrossARestart() {
        row(0).performClick();
        deliver();
        // From the default mode, one tap on the indicator gives ONE_TRACK and a toast saying so.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
        // Turning shuffle off and back on from the menu must end in SHUFFLE again.
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());

        controller.pause().stop().destroy();
        open();
        Menu options = shadowOf(activity).getOptionsMenu();
        // Robolectric does not prepare the options menu again after the reopen, so the test calls
        // onPrepareOptionsMenu itself to read the check marks set from the saved modes.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        tap(R.id.indicator_repeat);
        // The mode carried over is ALL_TRACKS, and a tap from there turns repeat off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        row(1).performClick();
        deliver();
        menu(R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        // Every asset file descriptor the lookup opens maps to the data source key "asset", so the
        // metadata registered under that key below is what the retriever returns.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("First Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Album", text(dialog.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2020", text(dialog.getWindow().getDecorView(), R.id.year_text));
        assertEquals("Half a second of 392 Hz.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // The status section is for streams only and stays hidden for an asset track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void streamTrackInfoShowsTheServersStatusAndAFailedLookupIsNotRepeated() throws Exception {
        Dialog dialog = trackInfo(2);
        // The expected texts use the platform line separator, the same separator the screen joins
        // lines with.
        String newLine = System.getProperty("line.separator");
        assertEquals("Example Live" + newLine + newLine + "Band - Song, Live",
                text(dialog.getWindow().getDecorView(), R.id.title_text));
        // Each line reports one field the server's status page gave for the stream.
        assertEquals("Stream is online" + newLine + "Listeners: 5 (4 unique)" + newLine + "Peak listeners: 9"
                + newLine + "Max listeners: 100" + newLine + "Bitrate: 128 kbps",
                text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
        dialog.dismiss();

        // The page no longer parses: the dialog shows the station without a status.
        server.statusPage = "<html><body>no status here</body></html>";
        dialog = trackInfo(2);
        assertTrue(dialog.isShowing());
        assertEquals("Example Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        // That URL is not asked again.
        assertTrue(trackInfo(2).isShowing());
        // Two fetches: the one that parsed and the one that failed; the third lookup did not ask
        // for the page again.
        assertEquals(2, server.count("http://stream.example.com/7.html"));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws Exception {
        // The server holds its reply until this latch opens, so the lookup is still waiting on the
        // network when the test cancels it.
        server.release = new CountDownLatch(1);
        contextMenu(2, 6);
        // Waiting for the request to arrive makes sure the lookup has started before it is
        // cancelled.
        FileDownloaderTest.await(() -> server.count("http://stream.example.com/7.html") == 1);
        // Dialog 3 is the progress dialog shown while the lookup runs; cancelling it as a user
        // would tells the screen to drop the result.
        shadowOf(activity).getDialogById(3).cancel();
        idle();
        server.release.countDown();
        finishLookups();
        // Neither the track info dialog nor the progress dialog remains once the held reply
        // arrives and the lookup ends.
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenStartsSetRingtoneService() throws Exception {
        // SetRingtoneService needs mounted external storage and a media provider to add the sound;
        // both are set up here before it runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings app op refused, the screen first explains the need in a prompt
        // before asking for storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        // The group whose entry sets the row as notification sound, as the RINGTONE_TYPE extra
        // checked further down shows.
        contextMenu(1, 2);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Granting write-settings and returning from the settings screen brings the next step: the
        // storage permission request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // No service starts while a permission is still missing.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(app).getNextStartedService();
        String prefix = "com.mivorio.dev658544.app960989.SetRingtoneService.";
        assertEquals("Second Tone", ((AudioItem) set.getParcelableExtra(prefix + "AUDIO_ITEM")).title);
        assertEquals("Audio521440/playlist_17", set.getStringExtra(prefix + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(prefix + "RINGTONE_TYPE", 0));
        // The service's intent is not delivered by deliver(), so the test builds and starts the
        // service itself and then waits for its toast.
        Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        FileDownloaderTest.await(() -> "second_tone.wav is set".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);

        // With both permissions held, a ringtone goes straight to the service; a stream never does.
        contextMenu(0, 1);
        // Both permissions are now held, so the group for ringtone starts the service without any
        // prompt.
        assertEquals(RingtoneManager.TYPE_RINGTONE, shadowOf(app).getNextStartedService().getIntExtra(prefix + "RINGTONE_TYPE", 0));
        contextMenu(2, 3);
        // For the stream row, the group that would set the alarm sound starts no service and shows
        // a toast instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTextBuiltFromTheTrack() {
        // Sharing from a row's context menu sends only the track title.
        contextMenu(0, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to First Tone", send.getStringExtra(Intent.EXTRA_TEXT));

        // From the menu while the station plays, the station's URL follows its title.
        row(2).performClick();
        deliver();
        menu(R.id.share);
        // A stream shared while it plays has its URL added after the title.
        assertEquals("Listening to Example Live http://stream.example.com/live",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfoDialog() throws Exception {
        row(1).performClick();
        deliver();
        Dialog dialog = trackInfo(0);
        assertEquals("First Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));

        // recreate() builds a new screen instance as a rotation does, so activity must be read
        // again from the controller.
        controller.recreate();
        activity = controller.get();
        idle();
        // The new instance binds again and starts the playlist manager, whose list has to come
        // back before the screen shows the playing track.
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Android shows the managed dialog again; Robolectric leaves that to the test.
        activity.showDialog(2);
        dialog = shadowOf(activity).getDialogById(2);
        assertEquals("First Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Half a second of 392 Hz.", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void aDeepLinkTrackPlaysOnceAndNotAgainAfterARotation() {
        controller.pause().stop().destroy();
        // The extra asks the screen to play row 1 as soon as it opens.
        open(new Intent(app, Audio521440.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", service.getCurrentItem().title);
        menu(R.id.stop);

        controller.recreate();
        activity = controller.get();
        idle();
        deliver();
        // The recreated screen gets the same intent back, yet the stopped service stays stopped,
        // so the extra is acted on only once.
        assertTrue(service.isStopped());
    }

    @Test
    public void rotationDuringAnAssetLookupBeforeTheListIsBackShowsTheTrackInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        CountDownLatch held = new CountDownLatch(1);
        // The blocking task goes first on the single-thread executor, so the lookup started by the
        // next line waits behind it until the latch opens.
        executor.submit(() -> { held.await(); return null; });
        contextMenu(0, 6);

        controller.recreate();
        activity = controller.get();
        // Android restores the progress dialog by creating and preparing it, before the list comes
        // back from the playlist manager.
        activity.showDialog(3);
        held.countDown();
        // The list must be delivered before finishLookups(), so the result arrives at a screen
        // that already has its rows again.
        deliver();
        finishLookups();
        Dialog dialog = shadowOf(activity).getDialogById(2);
        activity.onPrepareDialog(2, dialog);
        assertEquals("First Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void theAdBannerGoesInItsContainer() {
        BannerHelperBase banner = AdManager.bannerHelper;
        RecordingBannerHelper banners = new RecordingBannerHelper();
        // AdManager.bannerHelper is static, so the old helper is saved first and put back in
        // finally; otherwise the recording helper would reach later tests.
        AdManager.bannerHelper = banners;
        try {
            controller.pause().stop().destroy();
            // Reopening makes the new screen hand its banner container to the recording helper.
            open();
            assertSame(activity.findViewById(R.id.contentAdLayout), banners.containers.get(0));
        } finally {
            AdManager.bannerHelper = banner;
        }
    }
}
