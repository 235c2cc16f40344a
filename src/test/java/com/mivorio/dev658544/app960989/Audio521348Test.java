/*
 * Drives the Audio521348 screen under Robolectric against one real AudioService, whose binder is
 * registered so the screen's bindService reaches that same instance. The idle helper routes each
 * started-service intent to the service or to a fresh playlist manager, so list loads, playback
 * commands and their replies happen inside the test thread. setUp fakes media before the screen
 * opens: every player reports 125000 ms, every file descriptor reads as the "asset" source, and
 * AsyncTasks run on one executor that waitForTasks drains. The test swaps in a recording banner
 * helper and restores the earlier one afterwards; StreamServer supplies the playlist and status
 * page and counts requests.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio521348 run as a user runs it: the screen binds a real AudioService and starts its playlist
 * manager, and the test delivers the intents started for both. The M3U list of streams that expands
 * the list, and the streams' status page, come from the test's StreamServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521348Test {
    /**
     * The shadow of this application queues the services and activities the screen starts; idle
     * and the tests read from that queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One thread runs all AsyncTasks in order, so a task that waits on a latch holds back every
     * lookup queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read when the test object is built, before setUp replaces it, so tearDown can put back the
     * helper that was there before.
     */
    private final BannerHelperBase banners = AdManager.bannerHelper;
    private final RecordingBannerHelper recordingBanners = new RecordingBannerHelper();
    /**
     * A new server for each test, stopped in tearDown.
     */
    private StreamServer server;
    private AudioService service;
    /**
     * Replaced by open and by recreate; tests must re-read activity from it after either.
     */
    private ActivityController<Audio521348> controller;
    private Audio521348 activity;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer();
        // Every track lasts 2:05; every asset reads as tagged by "Bell Ringer".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        // The offset is ignored and every descriptor maps to the one key, so the artist added
        // below applies to whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
        // Lookups go to the test's executor, which waitForTasks can drain or a latch can block.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Set before open so the banner the screen asks for on creation is recorded.
        AdManager.bannerHelper = recordingBanners;
        Intent start = new Intent(AudioService.ACTION_START);
        // Only onCreate runs here; commands reach it later through onStartCommand from idle.
        service = Robolectric.buildService(AudioService.class, start).create().get();
        // Binding to AudioService now yields this instance's binder, so the screen and the test
        // observe the same player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(start));
        // Opened last, so the first list load and banner request already see every fake above.
        open();
    }

    @After
    public void tearDown() {
        server.stop();
        // Puts back the helper captured at construction so later tests start from it.
        AdManager.bannerHelper = banners;
    }

    private void open() {
        open(null);
    }

    private void open(Intent intent) {
        // setup runs create, start and resume; the intent may be null for a plain launch.
        controller = Robolectric.buildActivity(Audio521348.class, intent).setup();
        activity = controller.get();
        // Hands the list request and any play command to their receivers before the test asserts.
        idle();
    }

    /**
     * Runs the main looper and hands the service and the playlist manager the intents the screen
     * started; any other intent is left for the test.
     */
    private void idle() {
        // Runs posted main-thread work first, which is where the screen queues its service starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Peeks rather than takes, so an intent for another service stays queued for the test.
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Taking the intent removes it from the queue; flags 0 and start id 1 for every
                // command.
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else if (name.equals(Audio521348_PlaylistManager.class.getName())) {
                // Each intent gets a new IntentService whose handleIntent runs onHandleIntent on
                // the test thread.
                Robolectric.buildIntentService(Audio521348_PlaylistManager.class,
                        shadowOf(app).getNextStartedService()).create().handleIntent();
            } else {
                // Stops at the first foreign intent, leaving it and anything behind it queued.
                break;
            }
            // Delivers what the receiver posted back, which may start more intents for the next
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForTasks() throws Exception {
        // The empty task can only finish after every task queued before it; after 10 seconds get
        // throws TimeoutException instead of hanging.
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Runs the onPostExecute work the finished tasks posted to the main looper.
        idle();
    }

    /** The row, after a layout pass: idle() runs no frame, so rows added since the last one have no view yet. */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Both specs are 0, that is UNSPECIFIED, so the list sizes itself; the layout then places
        // it in 480 by 800.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Null for a position not laid out, so a caller that reads its child fails there.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field yields null, which keeps it apart from a visible empty one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void contextItem(int position, int title) {
        row(position).performLongClick();
        // The context menu comes up as a platform AlertDialog listing its entries.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Compared with the localized title; if no entry matches, nothing is picked and the
            // test carries on.
            if (entries.getItemAtPosition(i).toString().equals(activity.getString(title))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        idle();
    }

    /**
     * Closes the info dialog with OK. Android prepares a managed dialog on every showDialog;
     * Robolectric only when it creates one, so the closed dialog is also dropped.
     */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Id 2 is the info dialog, so the next lookup's showDialog creates and prepares it again
        // from its new values.
        activity.removeDialog(2);
    }

    private int rows() {
        // Counts from the adapter, so rows that are not laid out are counted too.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private String sharedText() {
        // Each call takes the next started activity off the queue, so successive shares are read
        // in order.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openingExpandsTheM3uRefreshFetchesItAgainAndReopeningLoadsTheSavedList() {
        String m3u = "http://stream.example.com/live.m3u";
        // The saved list plus the M3U's expansion, with its entry in the last row.
        assertEquals(4, rows());
        assertEquals("Example News", title(3));
        assertEquals("A live internet radio station.", ((TextView) row(3).findViewById(android.R.id.text2)).getText().toString());
        // The expanded list was written to app storage on first open.
        assertTrue(app.getFileStreamPath("Audio521348_playlist.json").isFile());
        assertEquals(1, server.count(m3u));

        // The served M3U gains one entry, so the refresh adds a fifth row.
        server.playlist = StreamServer.PLAYLIST + "#EXTINF:-1,Example Talk\nhttp://stream.example.com/talk\n";
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(5, rows());
        assertEquals("Example Talk", title(4));
        // A failed refresh keeps the list.
        server.playlist = null;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(5, rows());
        // One fetch on open plus one for each refresh.
        assertEquals(3, server.count(m3u));

        controller.pause().stop().destroy();
        idle();
        // The new screen loads the saved file; the count staying at 3 shows no fetch was made.
        open();
        assertEquals(5, rows());
        assertEquals("Example Talk", title(4));
        assertEquals(3, server.count(m3u));
    }

    @Test
    public void listShowsAndATapPlaysTheTrackThroughTheService() {
        assertEquals("Example Live", title(2));
        assertEquals("Half a second of 262 Hz.", ((TextView) row(0).findViewById(android.R.id.text2)).getText().toString());
        // Shown before anything plays.
        assertEquals("No track", text(R.id.track_title));

        row(1).performClick();
        idle();
        assertTrue(service.isPlaying());
        // The service's playlist is identified by the screen's class name.
        assertEquals(Audio521348.class.getName(), service.getPlaylist().id);
        assertEquals("High Bell", service.getCurrentItem().title);
        assertEquals("High Bell", text(R.id.track_title));
        // The fake length of 125000 ms reads as 2:05.
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // Advances the clock 61 s, running the periodic updates posted on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        // The fake player advances with the clock, so after 61 s progress passes 60000.
        assertTrue(seekBar.getProgress() > 60000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        row(0).performClick();
        idle();
        activity.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After 500 ms in pause the current time is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.play).performClick();
        idle();
        assertTrue(service.isPlaying());
        // Visible again once play resumes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Low Bell in row 0 was playing, so next goes to High Bell and prev back.
        activity.findViewById(R.id.next).performClick();
        idle();
        assertEquals("High Bell", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        idle();
        assertEquals("Low Bell", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Called directly with fromUser true, as a drag would call it; 30000 ms shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        idle();
        assertTrue(service.isStopped());
        // After stop the title is empty, not the "No track" shown before the first play.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAcrossARestart() {
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The colour filter stands for the indicator's state; only equality is compared.
        Object shuffleOff = shuffle.getColorFilter();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // Read without idling, so the menu item changes the playlist order synchronously.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
        Object shuffleOn = shuffle.getColorFilter();
        assertNotEquals(shuffleOff, shuffleOn);
        // Each tap moves the repeat mode on: first one track, then all tracks.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        // A menu built by hand and run through create and prepare, to read the checked items the
        // new screen sets.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The reopened screen draws the indicator with the same filter as before the restart.
        assertEquals(shuffleOn, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // The list of this screen holds an M3U, so it is expandable and offers a refresh.
        assertTrue(menu.findItem(R.id.refresh).isVisible());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing was played in this test.
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndAnUnreadableFileAToast() throws Exception {
        // Row 0 is an asset, so the lookup reads its tags through the retriever.
        contextItem(0, R.string.audio_context_menu_track_info);
        waitForTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        // Title from the list, artist from the metadata added in setUp.
        assertEquals("Low Bell", shown(dialog, R.id.title_text));
        assertEquals("Bell Ringer", shown(dialog, R.id.artist_text));
        // Album and status fields have no data here and are hidden.
        assertNull(shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("Half a second of 262 Hz.", shown(dialog, R.id.description_text));

        // Descriptors now map to a source whose retriever throws IllegalArgumentException.
        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("unreadable"), new IllegalArgumentException());
        contextItem(1, R.string.audio_context_menu_track_info);
        waitForTasks();
        assertEquals("File not found.", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the progress dialog; no info dialog follows a failed read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void streamTrackInfoShowsTheServerStatusAndAFailedLookupIsNotRepeated() throws Exception {
        String page = "http://stream.example.com/7.html";
        // From this line the listener count 3, unique 2, peak 7, maximum 100, bitrate 128 and the
        // song text reach the dialog, as asserted below.
        server.statusPage = "<html><body>3,1,7,100,2,128,Artist - Song</body></html>";
        contextItem(2, R.string.audio_context_menu_track_info);
        waitForTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog text is joined with the platform line separator.
        String sep = System.getProperty("line.separator");
        // The list title, an empty line, then the song from the status page.
        assertEquals("Example Live" + sep + sep + "Artist - Song", shown(dialog, R.id.title_text));
        assertEquals("Stream is online" + sep + "Listeners: 3 (2 unique)" + sep + "Peak listeners: 7" + sep
                + "Max listeners: 100" + sep + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        assertNull(shown(dialog, R.id.artist_text));
        closeInfo();

        // A page without a status line: the dialog falls back to the list title.
        server.statusPage = "<html><body>not a status</body></html>";
        contextItem(2, R.string.audio_context_menu_track_info);
        waitForTasks();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Example Live", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        // Both lookups fetched the page.
        assertEquals(2, server.count(page));
        closeInfo();
        // The failed uri is not asked again: the dialog shows at once without a status.
        contextItem(2, R.string.audio_context_menu_track_info);
        waitForTasks();
        // The third lookup made no request; the count is still 2.
        assertEquals(2, server.count(page));
        assertEquals("Example Live", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheLookupShowsNoTrackInfo() throws Exception {
        // The server holds its reply until the latch opens, keeping the lookup in progress.
        server.release = new CountDownLatch(1);
        contextItem(2, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancels while the request is still held.
        progress.cancel();
        server.release.countDown();
        waitForTasks();
        // When the task ends no new dialog is shown and the screen records no info shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void notificationSoundAsksForSettingsThenStorageThenSetsTheTrack() throws Exception {
        // The write-settings op is denied, so the screen must send the user to the settings page
        // first.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Activity.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fake provider for "media" that records the rows inserted into it.
        SetRingtoneServiceTest.MediaProvider media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");

        contextItem(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user allows it, then the result comes back and the screen asks for storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replies with the request code the screen used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // SetRingtoneService is not one idle routes, so its intent is read straight from the
        // queue.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        // The service works off the test thread, so the test polls for the inserted row and the
        // closing toast.
        FileDownloaderTest.await(() -> !media.rows.isEmpty() && ShadowToast.getLatestToast() != null);
        assertEquals("High Bell", media.rows.get(0).getAsString("title"));
        // The setting now holds a uri whose last segment is 1.
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND).endsWith("/1"));
    }

    @Test
    public void shareSendsTheTrackText() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing played, the share names Low Bell.
        assertEquals("Listening to Low Bell", sharedText());
        contextItem(2, R.string.audio_context_menu_share);
        // A stream's share text ends with its URL.
        assertEquals("Listening to Example Live http://stream.example.com/live", sharedText());
        row(2).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Once the stream plays, the menu share uses the playing track.
        assertEquals("Listening to Example Live http://stream.example.com/live", sharedText());
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfo() throws Exception {
        row(1).performClick();
        idle();
        contextItem(1, R.string.audio_context_menu_track_info);
        waitForTasks();

        // recreate keeps the same controller and intent; the activity object changes, so it is
        // re-read.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("High Bell", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Android brings the managed dialog back by creating and preparing it, which is what
        // showDialog does; Robolectric leaves that to the test.
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prepared from values the new screen kept, not from a new lookup.
        assertEquals("High Bell", shown(dialog, R.id.title_text));
        assertEquals("Bell Ringer", shown(dialog, R.id.artist_text));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainAfterARotation() {
        controller.pause().stop().destroy();
        // The extra names row 1, High Bell.
        open(new Intent(app, Audio521348.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("High Bell", service.getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.stop);
        idle();

        controller.recreate();
        activity = controller.get();
        idle();
        // The recreated screen keeps its launch intent, yet nothing starts again.
        assertTrue(service.isStopped());
    }

    @Test
    public void rotationDuringAnAssetLookupBeforeTheListIsBackShowsTheTrackInfo() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // Occupies the only executor thread, so the lookup queued next cannot start until the
        // latch opens.
        executor.submit(() -> { held.await(); return null; });
        contextItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        controller.recreate();
        activity = controller.get();
        // Android restores the progress dialog by creating and preparing it, before the list comes
        // back from the playlist manager.
        activity.showDialog(3);
        held.countDown();
        // Lets the lookup run, then delivers its result and the list from the playlist manager.
        waitForTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Low Bell", shown(dialog, R.id.title_text));
        assertEquals("Bell Ringer", shown(dialog, R.id.artist_text));
    }

    @Test
    public void adBannerGoesIntoTheScreensAdContainer() {
        // One banner request on open, into the screen's container.
        assertEquals(1, recordingBanners.containers.size());
        assertSame(activity.findViewById(R.id.contentAdLayout), recordingBanners.containers.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second request follows within 1 s of clock time.
        assertEquals(2, recordingBanners.containers.size());
    }
}
