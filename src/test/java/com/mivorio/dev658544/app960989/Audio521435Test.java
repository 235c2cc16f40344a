/*
 * Runs Audio521435 under Robolectric bound to one real AudioService, with deliver routing each
 * started intent to that service or to a new playlist manager, so commands and list loads finish
 * before the test reads the screen. Every player reports 90000 ms; asset metadata and the task
 * executor are set up only by the tests that need them, and lookups are waited on by polling the
 * screen's trackInfoTask. Rows are read by laying out the list at a fixed size, and context menu
 * entries are picked by their shown text. StreamServer serves the M3U and status page and counts
 * requests; the banner helper records its containers and is replaced by a NullBannerHelper
 * afterwards.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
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

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Audio521435 run as a user runs it: the screen bound to a real AudioService, the intents it starts
 * handed to that service and to its playlist manager as Android would; dialogs and menus picked as
 * a user picks them. The M3U list of streams and their status page come from the test's StreamServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521435Test {
    /**
     * Its shadow queues started services and activities, which deliver and the tests consume.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records each container handed to the banner helper.
     */
    private final RecordingBannerHelper banners = new RecordingBannerHelper();
    private AudioService service;
    private ActivityController<Audio521435> controller;
    private Audio521435 screen;
    /**
     * New for each test and stopped in tearDown.
     */
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer();
        // 90000 ms, which the screen shows as 1:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Installed before the screen is built, so its first banner request is recorded.
        AdManager.bannerHelper = banners;
        Intent start = new Intent(AudioService.ACTION_START);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        // The screen's bindService to AudioService receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(start));
        controller = Robolectric.buildActivity(Audio521435.class).setup();
        screen = controller.get();
        // Delivers the list request and anything else the new screen started.
        deliver();
    }

    @After
    public void tearDown() {
        server.stop();
        // Leaves a NullBannerHelper in place, not the helper that was there before the test.
        AdManager.bannerHelper = new NullBannerHelper();
    }

    private static void idle() {
        // Only runs posted main-thread work; started intents stay queued until deliver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread and hands AudioService and the playlist manager the intents started for
     * them; an intent for any other service stops it and is left for the test to read.
     */
    private void deliver() {
        idle();
        // Peeks first so a foreign intent stays in the queue for the test to take.
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else if (name.equals(Audio521435_PlaylistManager.class.getName())) {
                // A new IntentService handles each intent; handleIntent runs its work on the test
                // thread.
                Robolectric.buildIntentService(Audio521435_PlaylistManager.class,
                        shadowOf(app).getNextStartedService()).create().handleIntent();
            } else {
                // Ends at the first foreign intent, leaving it and anything after it queued.
                break;
            }
            // Runs what the receiver posted back, which may queue further intents.
            idle();
        }
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Exact 480 by 800 specs, so the list fills that area and lays out the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child index equals adapter position only while the list is unscrolled with row 0 at the
        // top.
        return list.getChildAt(position);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioItem item(int position) {
        // The adapter's own object, so assertSame can check the service holds that very item.
        return adapter().getItem(position);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // The click's service commands are handled before the test asserts.
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Null for a hidden field, so hidden and empty text are told apart.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, String entry) {
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matched against the English text shown in the list.
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                // No view is passed; position and id are both the index.
                entries.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // No matching entry fails the test and names the entry it looked for.
        throw new AssertionError(entry);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    /** Waits until the track info lookup is over. */
    private void awaitTrackInfo() throws Exception {
        // The lookup runs in the background, so the test polls until the screen clears its task.
        FileDownloaderTest.await(() -> screen.trackInfoTask == null);
    }

    private Dialog trackInfo() {
        // Id 2 is the info dialog; the last shown id and a showing dialog together confirm it is
        // up.
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void openingExpandsTheM3uRefreshFetchesItAgainAndReopeningLoadsTheSavedList() {
        String m3u = "http://stream.example.com/live.m3u";
        // The saved list plus the M3U's entries.
        assertEquals(4, adapter().getItemCount());
        assertEquals("Example Live", title(2));
        assertEquals("Example News", title(3));
        // Written on first open from the expanded list.
        assertTrue(app.getFileStreamPath("Audio521435_playlist.json").isFile());
        assertEquals(1, server.count(m3u));

        // One more M3U entry, so the refresh brings the count to 5.
        server.playlist = StreamServer.PLAYLIST + "#EXTINF:-1,Example Talk\nhttp://stream.example.com/talk\n";
        menu(R.id.refresh);
        assertEquals(5, adapter().getItemCount());
        assertEquals("Example Talk", title(4));
        // A failed refresh keeps the list.
        server.playlist = null;
        menu(R.id.refresh);
        assertEquals(5, adapter().getItemCount());
        // One fetch on open plus one per refresh.
        assertEquals(3, server.count(m3u));

        controller.pause().stop().destroy();
        deliver();
        controller = Robolectric.buildActivity(Audio521435.class).setup();
        screen = controller.get();
        deliver();
        assertEquals(5, adapter().getItemCount());
        assertEquals("Example Talk", title(4));
        // The reopened screen read the saved file; no fourth fetch was made.
        assertEquals(3, server.count(m3u));
    }

    @Test
    public void listShowsAndATapPlaysTheTrackWithTitleTimesAndSeekBarFollowing() {
        assertEquals("Chime Tone", title(0));
        assertEquals("A live internet radio station.",
                ((TextView) row(2).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        // The service plays the adapter's own item, not a copy.
        assertSame(item(1), service.getCurrentItem());
        assertEquals("Bell Tone", text(R.id.track_title));
        // 90000 ms shown as 1:30.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // 3100 ms of clock time runs the periodic updates; integer division by 1000 gives 3, shown
        // as 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());
        assertEquals(3, seekBar.getProgress() / 1000);
        assertEquals("0:03", text(R.id.time_current));

        // The user drags the seek bar.
        seekBar.setProgress(45000);
        // Called directly with fromUser true as a drag would; 45000 ms moves the player and reads
        // 0:45.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        idle();
        assertEquals(45000, service.getCurrentPosition());
        assertEquals("0:45", text(R.id.time_current));
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        row(0).performClick();
        deliver();

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming keeps the same track.
        assertEquals("Chime Tone", service.getCurrentItem().title);

        tap(R.id.next);
        // From Chime Tone in row 0, next is Bell Tone and prev returns.
        assertEquals("Bell Tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Chime Tone", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        // Stop also resets the current time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAcrossARestart() {
        row(0).performClick();
        deliver();
        // The first tap on the repeat indicator sets one-track repeat.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The shuffle indicator switches shuffle on; the menu then turns it off and on again.
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);

        controller.pause().stop().destroy();
        // A new screen over the same service.
        screen = Robolectric.buildActivity(Audio521435.class).setup().get();
        deliver();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Prepared again so the checks reflect the current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The service's playlist still holds the repeat mode set before the restart.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // Its list expands from an M3U, so it can be refreshed.
        assertTrue(menu.findItem(R.id.refresh).isVisible());
    }

    @Test
    public void goToTheCurrentTrackOnlySaysThereIsNone() {
        row(1).performClick();
        deliver();
        // Even while row 1 plays, this menu item only shows the toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every descriptor maps to the "asset" source with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells Inc.");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        contextMenu(0, "Track info");
        awaitTrackInfo();
        Dialog dialog = trackInfo();
        // The tag title Chime replaces the list title Chime Tone.
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Bells Inc.", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The description comes from the list, not the tags.
        assertEquals("A quarter second of 660 Hz.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServerStatusAndAFailedLookupIsNotRepeated() throws Exception {
        String page = "http://stream.example.com/7.html";
        // Row 2 is the stream; its lookup fetches the status page served by StreamServer.
        contextMenu(2, "Track info");
        awaitTrackInfo();
        Dialog dialog = trackInfo();
        String separator = System.getProperty("line.separator");
        // List title, empty line, then the song from the status page.
        assertEquals("Example Live" + separator + separator + "Band - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + separator + "Listeners: 5 (4 unique)" + separator + "Peak listeners: 9"
                + separator + "Max listeners: 100" + separator + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen.showingTrackInfo);

        // A page that does not parse: the dialog shows what the list knows. (Robolectric prepares
        // a managed dialog only once, so the fields it is prepared from are read.)
        server.statusPage = "<html><body>not a status</body></html>";
        contextMenu(2, "Track info");
        awaitTrackInfo();
        idle();
        // The dialog prepared on the first lookup is showing again.
        assertTrue(trackInfo().isShowing());
        assertEquals("Example Live", screen.trackInfoTitle);
        // An empty status means no status section.
        assertEquals("", screen.trackInfoShoutcast);
        // Both lookups fetched the page.
        assertEquals(2, server.count(page));

        // That server is not asked again.
        contextMenu(2, "Track info");
        // No wait for a task: the dialog comes up at once.
        idle();
        assertTrue(trackInfo().isShowing());
        // The count stays 2, so no request was made.
        assertEquals(2, server.count(page));
    }

    @Test
    public void cancellingTheLookupShowsNoTrackInfo() throws Exception {
        // The server holds its reply until the latch opens.
        server.release = new CountDownLatch(1);
        contextMenu(2, "Track info");
        // Waits until the request has reached the server, so the task is blocked inside the fetch.
        FileDownloaderTest.await(() -> server.count("http://stream.example.com/7.html") == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Id 3 is the progress dialog.
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
        // Kept because the screen clears its own reference.
        TrackInfoTask task = screen.trackInfoTask;

        progress.cancel();
        idle();
        server.release.countDown();
        // Released only after the cancel, so the task finishes already cancelled.
        FileDownloaderTest.await(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        idle();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoItem);
        assertFalse(progress.isShowing());
        // The info dialog never came up; the progress dialog was the last one shown.
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenSetRingtoneServiceSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Writing settings is denied and storage access withheld, so the screen must ask for both,
        // settings first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, "Set as notification sound");
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page is opened for this package.
        assertEquals("package:com.mivorio.dev658544.app960989", settings.getDataString());

        // The user allows writing settings and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage is then requested with code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Not routed by deliver, so the intent is taken straight from the queue.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Audio521435/playlist_15", set.getStringExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_FOLDER"));
        // 2 equals RingtoneManager.TYPE_NOTIFICATION, matching the chosen entry.
        assertEquals(2, set.getIntExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE", 0));
        // Registered before the service runs, so its inserts reach a provider.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        // The service works off the test thread, so the test polls for its toast.
        FileDownloaderTest.await(() -> "bell_tone.wav is set".equals(ShadowToast.getTextOfLatestToast()));
        // The copied file lands in the public Notifications directory at this size.
        assertEquals(4044, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "bell_tone.wav").length());

        // A live stream is refused.
        contextMenu(2, "Set as alarm sound");
        // Refused with a toast before any prompt.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        contextMenu(0, "Share");
        // A context-menu share names only the row's title.
        assertEquals("Listening to Chime Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        deliver();
        menu(R.id.share);
        // After the stream plays, the menu share sends ACTION_SEND with its title and URL.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Example Live http://stream.example.com/live",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnAStoppedServiceButDoesNotInterruptAnotherList() {
        controller.pause().stop().destroy();
        deliver();
        // Another list plays; the launch leaves it playing.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").expand(
                new String[] {"http://stream.example.com/live"}, new String[] {"Other Live"}, new String[] {""},
                new String[] {"stream"}).build());
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        // The launch asks for row 1.
        Intent launch = new Intent(app, Audio521435.class).putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Audio521435.class, launch).setup();
        screen = controller.get();
        deliver();
        assertTrue(service.isPlaying());
        // The other list's track keeps playing.
        assertEquals("Other Live", service.getCurrentItem().title);

        // Stopped, the service plays the track the launch asks for.
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 1);
        controller.pause().stop().destroy();
        deliver();
        controller = Robolectric.buildActivity(Audio521435.class, launch).setup();
        screen = controller.get();
        deliver();
        assertTrue(service.isPlaying());
        // Row 1 of this screen's list.
        assertEquals("Bell Tone", service.getCurrentItem().title);
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfo() throws Exception {
        // Bell Tone plays while the info of row 0 is open.
        row(1).performClick();
        deliver();
        contextMenu(0, "Track info");
        awaitTrackInfo();
        assertEquals("A quarter second of 660 Hz.", text(trackInfo(), R.id.description_text));

        controller.recreate();
        screen = controller.get();
        // Rebinds and reloads the list from its saved file.
        deliver();
        assertEquals("Bell Tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
        // The new screen shows the list loaded from its saved file: new items for the same tracks.
        assertTrue(item(1).isSameAs(service.getCurrentItem()));
        // Android shows the restored managed dialog again; Robolectric leaves that to the test.
        assertTrue(screen.showingTrackInfo);
        // Prepared from values the new screen kept.
        screen.showDialog(2);
        assertEquals("A quarter second of 660 Hz.", text(trackInfo(), R.id.description_text));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainAfterARotation() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio521435.class,
                new Intent(app, Audio521435.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        deliver();
        assertEquals("Bell Tone", service.getCurrentItem().title);
        menu(R.id.stop);

        controller.recreate();
        screen = controller.get();
        deliver();
        // The recreated screen keeps its launch intent but does not play it again.
        assertTrue(service.isStopped());
    }

    @Test
    public void rotationDuringAnAssetLookupBeforeTheListIsBackShowsTheTrackInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells Inc.");
        // A single-thread executor for this test; a task waiting on the latch holds back the
        // lookup queued behind it.
        ExecutorService tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        CountDownLatch held = new CountDownLatch(1);
        tasks.submit(() -> { held.await(); return null; });
        contextMenu(0, "Track info");

        controller.recreate();
        screen = controller.get();
        // Android restores the progress dialog by creating and preparing it, before the list comes
        // back from the playlist manager.
        screen.showDialog(3);
        held.countDown();
        // Delivers the list from the playlist manager once the lookup may run.
        deliver();
        awaitTrackInfo();
        idle();
        Dialog dialog = trackInfo();
        assertEquals("Bells Inc.", text(dialog, R.id.artist_text));
        assertEquals("A quarter second of 660 Hz.", text(dialog, R.id.description_text));
        // Ends this test's executor thread.
        tasks.shutdown();
    }

    @Test
    public void adBannerContainerIsHandedToAdManager() {
        // The first container handed over is the screen's ad layout.
        assertSame(screen.findViewById(R.id.contentAdLayout), banners.containers.get(0));
    }
}
