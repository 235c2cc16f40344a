/*
 * Runs the Audio521258 player screen through the same journeys as Audio521251: list and M3U
 * refresh, playback controls, shuffle and repeat after a restart, sharing, and track info for
 * assets and streams. It also covers rotation and the two-permission ringtone flow. Lookups queue
 * on a PausedExecutorService and run only when a test calls tasks.runAll, so the progress dialog
 * can be caught open. idle drains the main looper and hands every started intent to the shared
 * AudioService or playlist manager, so after each helper call the screen has seen every reply.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
import android.widget.ImageButton;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Audio521258 as a user runs it: AudioService bound through Robolectric and given the intents the
 * screen starts, the real context and options menus, and the track-info lookups run when the test
 * says. The asset tones read as tagged; the M3U list of streams and their status page come from
 * the test's StreamServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521258Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Background tasks queue here and run only on runAll, which returns how many ran.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Records the containers handed over for banners; it is installed in setUp and replaced in
     * tearDown because AdManager.bannerHelper is static.
     */
    private final RecordingBannerHelper banners = new RecordingBannerHelper();
    private AudioService service;
    private StreamServer server;
    private ActivityController<Audio521258> controller;
    private Audio521258 screen;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Set before the screen is built, so its lookups go to the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Every asset descriptor reads as one tagged file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        AdManager.bannerHelper = banners;
        // The same ACTION_START intent is given to both create and onBind.
        Intent start = new Intent(AudioService.ACTION_START);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(start));
        controller = Robolectric.buildActivity(Audio521258.class).setup();
        screen = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
        // shutdownNow drops any lookups still queued, and DataSource.reset clears the descriptor
        // transform so it does not reach later tests.
        tasks.shutdownNow();
        DataSource.reset();
        AdManager.bannerHelper = new NullBannerHelper();
    }

    /**
     * Runs what the main thread has queued and hands AudioService and the playlist manager the
     * intents started for them.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Peek first, so an intent for another service, such as SetRingtoneService, stays queued
        // for the test to read.
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else if (name.equals(Audio521258_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio521258_PlaylistManager.class,
                        shadowOf(app).getNextStartedService()).create().handleIntent();
            } else {
                break;
            }
            // Idle after each intent, so its replies reach the screen before the next one is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // findViewByPosition returns null for rows that are not laid out, hence the measure and
        // layout above.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    /** Long-presses the row and picks the entry from the context menu that opens. */
    private void choose(int position, String entry) {
        row(position).performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
            }
        }
        idle();
    }

    private static String text(Object window, int id) {
        View view = window instanceof Dialog ? ((Dialog) window).findViewById(id) : ((Activity) window).findViewById(id);
        // A hidden view gives null, so assertNull(text(...)) checks that a field is not shown, not
        // that it is empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * OK on the info dialog. Robolectric's activity prepares a managed dialog only when it creates
     * it, so the closed one is also dropped for the next lookup to fill a new one.
     */
    private void closeInfo() {
        ((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK clears showingTrackInfo, so the dialog is no longer marked as showing.
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private int icon(int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void openingExpandsTheM3uRefreshFetchesItAgainAndReopeningLoadsTheSavedList() {
        assertEquals(4, rows());
        assertEquals("Example Live", text(row(2), android.R.id.text1));
        // Stream rows carry the M3U row's description.
        assertEquals("A live internet radio station.", text(row(3), android.R.id.text2));
        // The expanded list is saved, and the reopen below reads it instead of fetching.
        assertTrue(app.getFileStreamPath("Audio521258_playlist.json").isFile());
        assertEquals(1, server.count("http://stream.example.com/live.m3u"));

        server.playlist = StreamServer.PLAYLIST + "#EXTINF:-1,Example Talk\nhttp://stream.example.com/talk\n";
        menu(R.id.refresh);
        assertEquals(5, rows());
        assertEquals("Example Talk", text(row(4), android.R.id.text1));
        // A failed refresh keeps the list.
        server.playlist = null;
        menu(R.id.refresh);
        assertEquals(5, rows());
        // Three fetches: the first load and both refreshes, the failed one included.
        assertEquals(3, server.count("http://stream.example.com/live.m3u"));

        controller.pause().stop().destroy();
        idle();
        controller = Robolectric.buildActivity(Audio521258.class).setup();
        screen = controller.get();
        idle();
        assertEquals(5, rows());
        assertEquals("Example Talk", text(row(4), android.R.id.text1));
        // Still three: the reopened screen fetched nothing.
        assertEquals(3, server.count("http://stream.example.com/live.m3u"));
    }

    @Test
    public void listShowsTapPlaysAndTheBannerGoesToAdManager() {
        assertEquals("Morning Tone", text(row(0), android.R.id.text1));
        assertEquals("Example News", text(row(3), android.R.id.text1));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());

        row(0).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The play button is hidden while playing.
        assertNull(text(screen, R.id.play));

        // The banner container was handed over once, at creation.
        assertEquals(1, banners.containers.size());
        assertEquals(R.id.contentAdLayout, banners.containers.get(0).getId());
        // Two seconds later, the screen hands the same container over again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, banners.containers.size());
        assertEquals(R.id.contentAdLayout, banners.containers.get(1).getId());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void controlsPauseResumeStepSeekAndStop() {
        row(0).performClick();
        idle();
        click(R.id.pause);
        assertTrue(service.isPaused());
        // While paused, the pause button is hidden.
        assertNull(text(screen, R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        // prev after next lands back on index 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true stands for a drag, so the service seeks to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        // Stop resets the elapsed time to 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsOutliveARestart() {
        // Shuffle is set from the menu and repeat from the indicator: off to one track, then to
        // all.
        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());

        // A full restart: the modes must come back in the new screen's menu, on its indicator and
        // in the service.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio521258.class).setup();
        screen = controller.get();
        idle();
        Menu options = shadowOf(screen).getOptionsMenu();
        // Called by hand so the check marks reflect the current modes before they are read.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        row(1).performClick();
        idle();
        // The restored modes reach the service once a track is played.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);

        // Shuffle was on, so the tap turns it off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void gotoCurrentTrackAndShare() {
        menu(R.id.goto_current_track);
        assertEquals("No current track.", toast());

        // Sharing a stream row that is not playing uses its title and its address.
        choose(2, "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Example Live http://stream.example.com/live",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        idle();
        menu(R.id.share);
        // With a tone playing, Share from the menu uses that track.
        assertEquals("Listening to Evening Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        choose(0, "Track info");
        // The lookup is queued but has not run, so progress dialog 3 is up.
        ProgressDialog progress = (ProgressDialog) shadowOf(screen).getDialogById(3);
        assertTrue(progress.isShowing());
        // Runs the queued lookup, then idles so its result reaches the screen.
        tasks.runAll();
        idle();

        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("Test Band", text(info, R.id.artist_text));
        // No album was tagged, so that field is hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("Half a second of 440 Hz.", text(info, R.id.description_text));
        // Both are cleared once the dialog is shown, so no finished lookup is left behind.
        assertNull(screen.trackInfoItem);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "gone.wav";
        choose(1, "Track info");
        // No background task is queued for this item, and the dialog is shown straight away.
        assertFalse(tasks.hasQueuedTasks());

        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Evening Tone", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("Half a second of 660 Hz.", text(info, R.id.description_text));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoOfAStreamComesFromItsServerAndAFailedLookupIsNotRepeated() {
        String page = "http://stream.example.com/7.html";
        choose(2, "Track info");
        tasks.runAll();
        idle();
        Dialog info = shadowOf(screen).getDialogById(2);
        String lineSeparator = System.getProperty("line.separator");
        assertEquals("Example Live" + lineSeparator + lineSeparator + "Band - Song, Live", text(info, R.id.title_text));
        assertEquals(String.join(lineSeparator, "Stream is online", "Listeners: 5 (4 unique)", "Peak listeners: 9",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals(1, server.count(page));

        // The status page is gone: the dialog has the title and description only, and the failed
        // address is not asked again.
        server.statusPage = null;
        // Two rounds: the first asks the server and fails, and the second uses the remembered
        // failed address without queueing a task.
        for (int lookup = 0; lookup < 2; lookup++) {
            closeInfo();
            choose(2, "Track info");
            // runAll runs one task in the first round and none in the second.
            assertEquals(lookup == 0, tasks.runAll() == 1);
            idle();
            info = shadowOf(screen).getDialogById(2);
            assertEquals("Example Live", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("A live internet radio station.", text(info, R.id.description_text));
        }
        // lastBadHtml holds the stream address whose lookup failed.
        assertEquals("http://stream.example.com/live", screen.lastBadHtml);
        // Two page fetches: the first success and the single failure.
        assertEquals(2, server.count(page));
    }

    @Test
    public void cancellingTheLookupOpensNoDialog() {
        choose(0, "Track info");
        // Cancelled before the queued task runs; running it afterwards must open nothing.
        shadowOf(screen).getDialogById(3).cancel();
        tasks.runAll();
        idle();
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.trackInfoItem);

        // A lookup dialog restored without its item tells the user so.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info.", toast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfo() {
        row(0).performClick();
        idle();
        choose(0, "Track info");
        tasks.runAll();
        idle();

        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        // The play button stays hidden, since the track is still playing.
        assertNull(text(screen, R.id.play));
        assertEquals("1:00", text(screen, R.id.time_total));
        // The platform shows saved dialog 2 again; Robolectric's activity leaves that to the test.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("Test Band", text(info, R.id.artist_text));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainAfterARotation() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio521258.class,
                new Intent(app, Audio521258.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        idle();
        assertEquals("Evening Tone", service.getCurrentItem().title);
        menu(R.id.stop);

        // The recreate keeps the launch intent, yet the stopped track must not start again.
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void rotationDuringAnAssetLookupBeforeTheListIsBackShowsTheTrackInfo() {
        choose(0, "Track info");
        controller.recreate();
        screen = controller.get();
        // The platform restores dialog 3 by creating and preparing it, before the list comes back
        // from the playlist manager.
        screen.showDialog(3);
        idle();
        // The task queued before the recreate runs only now, and its result must reach the new
        // screen.
        tasks.runAll();
        idle();
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("Test Band", text(info, R.id.artist_text));
    }

    @Test
    public void ringtoneAsksForBothPermissionsThenSetRingtoneServiceSetsIt() throws Exception {
        // Registers SetRingtoneServiceTest's MediaProvider under the media authority, so the
        // service's media writes have a provider.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // MODE_ERRORED makes write-settings read as not granted, which leads to the explanation
        // dialog.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting the sound needs permission to change system settings.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // RESULT_OK, with the mode now allowed, moves on to the storage request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // No service has started yet, because storage permission is still missing.
        assertNull(shadowOf(app).peekNextStartedService());

        // Granting on the app as well makes later permission checks pass, not just the callback
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                set.getIntExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE", -1));
        // Runs the started intent through a real SetRingtoneService.
        Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        // The service works in the background, so the test waits for its done toast.
        FileDownloaderTest.await(() -> "morning_tone.wav is set".equals(toast()));
        // A default ringtone has been written.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }
}
