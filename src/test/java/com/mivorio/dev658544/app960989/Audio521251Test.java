/*
 * Drives the Audio521251 player screen end to end under Robolectric. It covers list loading and
 * M3U refresh, the playback controls, shuffle and repeat across a restart, and the track info
 * lookup with its progress dialog 3 and info dialog 2. It also covers setting a sound after
 * permission requests, sharing, rotation and the ad banner. setUp makes every MediaPlayer source
 * last 61000 ms and binds one real AudioService, which the screen and the test then share.
 * runService feeds that service and the playlist manager the intents the screen starts, one at a
 * time with the main looper idled in between, so each reaction finishes before the next intent.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio521251 run as a user runs it: Robolectric hosts the screen, and the intents it starts are
 * handed to AudioService and the playlist manager as Android would. The list is two asset tones and
 * the streams of an M3U list; every track plays for 61 s. The M3U list and the streams' status page
 * come from the test's StreamServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521251Test {
    /**
     * Prefix of SetRingtoneService's extra keys; the sound test appends AUDIO_ITEM, AUDIO_FOLDER
     * and RINGTONE_TYPE to it.
     */
    private static final String RINGTONE_EXTRA = "com.mivorio.dev658544.app960989.SetRingtoneService.";

    private Application app;
    /**
     * One service instance for the whole test: bindService hands the screen its binder and
     * runService delivers started intents to it, so assertions on it see what the screen did.
     */
    private AudioService service;
    private ActivityController<Audio521251> controller;
    private Audio521251 activity;
    /**
     * Serves the M3U list and the stream status page. Tests set playlist, statusPage or release on
     * it to change its answers, and count tells how often an address was fetched.
     */
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer();
        app = RuntimeEnvironment.getApplication();
        // 61000 ms per source is what makes the total time read 1:01 and the seek bar max 61000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // This mapping is what makes the screen's bindService reach the test's own service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // start comes after the binding, so the screen's bind during creation finds the service.
        start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() {
        // setup takes the screen through create, start and resume until it is visible, before
        // runService idles.
        controller = Robolectric.buildActivity(Audio521251.class).setup();
        activity = controller.get();
        // Delivers the playlist manager's load, so the list is filled before a test reads rows.
        runService();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the intents the screen started to AudioService and the playlist manager, up to the first
     * intent for another service, which stays for the test to read.
     */
    private void runService() {
        idle();
        // Peek first, so an intent for any other service, such as SetRingtoneService, is left
        // queued for the test to read instead of being consumed.
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else if (name.equals(Audio521251_PlaylistManager.class.getName())) {
                // Each playlist manager intent gets a fresh IntentService instance, built and run
                // synchronously on the test thread.
                Robolectric.buildIntentService(Audio521251_PlaylistManager.class,
                        shadowOf(app).getNextStartedService()).create().handleIntent();
            } else {
                break;
            }
            // Idle after each intent, so replies the service or manager posted reach the screen
            // before the next intent is taken.
            idle();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runService();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        runService();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Tall enough for every row: the screen's own window shows only the first three.
        list.measure(0, 0);
        // Without this layout pass, findViewHolderForAdapterPosition returns null for rows that
        // were never bound, and itemView would throw.
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Long-presses a row and picks the context menu item with this title. */
    private void contextItem(int position, String title) {
        row(position).performLongClick();
        // A long press shows a platform AlertDialog that lists the context actions, so it is cast
        // to android.app.AlertDialog and not to the support one.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches on the item's text: a title that appears twice is clicked twice, and a title
            // that is absent clicks nothing.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for a background task's result to reach the main thread. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s. Sleeping lets the background thread finish, and
        // idling runs its posted result on the main looper.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the condition still does not hold after the wait.
        assertTrue(done.getAsBoolean());
    }

    private Dialog trackInfo(int position) throws InterruptedException {
        // A managed dialog is built once and then reused. Removing dialog 2 first keeps
        // getDialogById(2) null until a new lookup creates one, so await waits for the new dialog.
        activity.removeDialog(2);
        contextItem(position, "Track info");
        // The lookup runs in the background, so the info dialog appears only after its result has
        // been posted.
        await(() -> shadowOf(activity).getDialogById(2) != null);
        return shadowOf(activity).getDialogById(2);
    }

    private static boolean checked(Menu menu, int id) {
        return menu.findItem(id).isChecked();
    }

    @Test
    public void openingExpandsTheM3uRefreshFetchesItAgainAndReopeningLoadsTheSavedList() {
        String m3u = "http://stream.example.com/live.m3u";
        // Two asset tones plus the two streams of the M3U; the M3U row itself is replaced by its
        // streams.
        assertEquals(4, rows());
        assertEquals("Example Live", text(row(2), android.R.id.text1));
        assertEquals("Example News", text(row(3), android.R.id.text1));
        // The expanded list is saved to app storage, and the reopen at the end reads it from there
        // instead of fetching.
        assertTrue(app.getFileStreamPath("Audio521251_playlist.json").isFile());
        // One fetch so far, from the first expansion.
        assertEquals(1, server.count(m3u));

        server.playlist = StreamServer.PLAYLIST + "#EXTINF:-1,Example Talk\nhttp://stream.example.com/talk\n";
        menu(R.id.refresh);
        // The added EXTINF entry makes a fifth row.
        assertEquals(5, rows());
        assertEquals("Example Talk", text(row(4), android.R.id.text1));
        // A failed refresh keeps the list.
        server.playlist = null;
        menu(R.id.refresh);
        assertEquals(5, rows());
        // Three fetches: the first load and both refreshes, the failed one included.
        assertEquals(3, server.count(m3u));

        controller.pause().stop().destroy();
        start();
        assertEquals(5, rows());
        assertEquals("Example Talk", text(row(4), android.R.id.text1));
        // Still three: the reopened screen read the saved file and fetched nothing.
        assertEquals(3, server.count(m3u));
    }

    @Test
    public void listShowsTheTonesAndTheStreamsOfTheM3uWithARefreshItem() {
        assertEquals("Tone A", text(row(0), android.R.id.text1));
        // Row 1 is Tone C; its second line is the item's description.
        assertEquals("A 523 Hz tone", text(row(1), android.R.id.text2));
        // The streams carry the M3U row's description.
        assertEquals("A live stream", text(row(3), android.R.id.text2));
        // Nothing has been played yet, so the title shows the placeholder.
        assertEquals("No track", text(R.id.track_title));
        // An M3U row makes the list expandable: the menu has the refresh item.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isVisible());
    }

    @Test
    public void tapPlaysTheTrackWithTitleTimesAndSeekBar() {
        row(1).performClick();
        // The click starts an intent for AudioService; runService delivers it, so playback
        // actually begins.
        runService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        // 61000 ms formats as 1:01.
        assertEquals("1:01", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(61000, seekBar.getMax());
        assertTrue(seekBar.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // 2100 ms of looper time lets the screen's periodic update run: the elapsed time reads
        // 0:02, and the progress is within 100 of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 100);
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        row(0).performClick();
        runService();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The elapsed time blinks while paused, and stays shown once playing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone A", service.getCurrentItem().title);
        // After a second of playing, the elapsed time must be visible again, whatever phase the
        // blink had reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.next);
        // A second next from Tone C goes past the tones to the first stream, which the service
        // reports as streaming.
        assertEquals("Example Live", text(R.id.track_title));
        assertTrue(service.isStreaming());
        click(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stop empties the title and sets the seek bar back to 0.
        assertEquals("", text(R.id.track_title));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousMoveOnlyTheSelectionWhenTheServiceHasAnotherList() {
        // A one-track asset list built apart from the screen's and set straight on the service, so
        // the service's playlist differs from the one shown.
        Playlist other = new Playlist.PlaylistExpander("other", null).expand(new String[] {"x.wav"},
                new String[] {"X"}, new String[] {""}, new String[] {"asset"}).build();
        service.setPlaylist(other);
        click(R.id.next);
        assertFalse(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> AudioService.ACTION_NEXT.equals(i.getAction())));
        assertSame(other, service.getPlaylist());
        // The highlight moved from row 0 to row 1: the selected row has a non-zero background
        // colour, and the others have 0.
        assertNotEquals(0, ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(0).getBackground()).getColor());
    }

    @Test
    public void seekingFollowsTheUsersDragOnly() {
        row(0).performClick();
        runService();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // fromUser true stands for the user's drag, and the screen seeks the service to 30000 ms.
        listener.onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        // fromUser false, as with the screen's own progress updates, must not seek.
        listener.onProgressChanged(seekBar, 5000, false);
        assertEquals(30000, service.getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAcrossARestart() {
        row(0).performClick();
        runService();
        // Each tap on the indicator moves repeat on: one track, then all tracks, then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Menu items set a mode directly: single sets ONE_TRACK starting from off.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Off and then on leaves the order at SHUFFLE.
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());

        // A full restart, not a rotation: the new screen must show the modes in its menu and on
        // its indicator.
        controller.pause().stop().destroy();
        start();
        Menu options = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand, so the check marks reflect the current modes
        // before they are read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(checked(options, R.id.shuffle_mode_on));
        assertTrue(checked(options, R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView)
                activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // No track has been played, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every asset file descriptor maps to the data source "asset", so the metadata added below
        // is what the retriever returns for any tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        // The progress dialog 3 is removed once the info dialog is shown.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Test Artist", text(dialog, R.id.artist_text));
        // Fields without a value are hidden; only the artist was tagged.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A 440 Hz tone", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatus() throws Exception {
        // Row 2 is a stream, so its info comes from its server's status page, not from tags.
        Dialog dialog = trackInfo(2);
        String sep = System.getProperty("line.separator");
        // The title gets the status page's now-playing text after a blank line.
        assertEquals("Example Live" + sep + sep + "Band - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + sep + "Listeners: 5 (4 unique)" + sep + "Peak listeners: 9" + sep
                + "Max listeners: 100" + sep + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // The status page was fetched exactly once.
        assertEquals(1, server.count("http://stream.example.com/7.html"));
    }

    @Test
    public void aFailedLookupShowsTheTrackAloneAndIsNotRepeated() throws Exception {
        // With no status page, the server fails the request.
        server.statusPage = null;
        Dialog dialog = trackInfo(2);
        assertEquals("Example Live", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The bad uri is remembered: the next lookup shows the dialog without asking the server.
        activity.removeDialog(2);
        contextItem(2, "Track info");
        idle();
        // No task is started for the second lookup, because that address failed before.
        assertNull(activity.trackInfoTask);
        assertEquals("Example Live", text(shadowOf(activity).getDialogById(2), R.id.title_text));
        // Still one fetch in total.
        assertEquals(1, server.count("http://stream.example.com/7.html"));
    }

    @Test
    public void cancellingTheLookupShowsNoTrackInfo() throws Exception {
        // The latch holds back the server's reply, so the lookup is still running when the
        // progress dialog is cancelled.
        server.release = new CountDownLatch(1);
        contextItem(2, "Track info");
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress.isShowing());
        TrackInfoTask task = activity.trackInfoTask;
        progress.cancel();
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        // Now the server answers; the cancelled task finishes but must open no info dialog.
        server.release.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void setAsNotificationSoundAsksForBothPermissionsThenStartsSetRingtoneService() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes write-settings read as not granted, so the screen first asks to open
        // the system settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // Request code 50 is also the code the result below is delivered with.
        assertEquals(50, settings.requestCode);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Even with RESULT_CANCELED the flow moves on to the storage request, because the mode was
        // switched to allowed first.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(2, request.requestCode);
        // Granting storage under request code 2 lets the screen start SetRingtoneService.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                .findFirst().get();
        AudioItem item = intent.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM");
        assertEquals("tone_a.wav", item.uri);
        assertEquals("Audio521251/playlist_1", intent.getStringExtra(RINGTONE_EXTRA + "AUDIO_FOLDER"));
        // Type 2 is RingtoneManager.TYPE_NOTIFICATION, matching the chosen context item.
        assertEquals(2, intent.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsNotSetAsASound() {
        // Storage permission is granted but external storage is not mounted, so the alarm attempt
        // stops at the storage check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, "Set as alarm sound");
        assertEquals("Unable to set alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, a stream is still refused.
        contextItem(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
    }

    @Test
    public void shareSendsTheTrackText() {
        menu(R.id.share);
        assertEquals("Listening to Tone A",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        AudioItem item = item(1);
        // Album and year are set on the item directly, and Share adds them in brackets.
        item.album = "Album";
        item.year = "1999";
        contextItem(1, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C (Album, 1999)", share.getStringExtra(Intent.EXTRA_TEXT));
        // A playing stream: the service's now-playing text, then the stream's address.
        row(2).performClick();
        runService();
        menu(R.id.share);
        assertEquals("Listening to Example Live http://stream.example.com/live",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfo() throws Exception {
        row(1).performClick();
        runService();
        trackInfo(0);
        // recreate builds a new activity on the same controller, as a rotation does.
        controller.recreate();
        activity = controller.get();
        runService();
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The restored info dialog is read as the latest dialog, not by id from the new activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainAfterARotation() {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 asks the screen to play Tone C at launch.
        controller = Robolectric.buildActivity(Audio521251.class,
                new Intent(app, Audio521251.class).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        runService();
        assertEquals("Tone C", service.getCurrentItem().title);
        menu(R.id.stop);

        // The recreate keeps the launch intent, yet the stopped track must not start again.
        controller.recreate();
        activity = controller.get();
        runService();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void rotationDuringAnAssetLookupBeforeTheListIsBackShowsTheTrackInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        // A single-thread executor whose one thread is blocked keeps the lookup queued until the
        // latch opens, across the recreate.
        ExecutorService tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        CountDownLatch held = new CountDownLatch(1);
        // This task blocks the only thread until held is counted down.
        tasks.submit(() -> { held.await(); return null; });
        contextItem(0, "Track info");

        controller.recreate();
        activity = controller.get();
        // Android restores the progress dialog by creating and preparing it, before the list comes
        // back from the playlist manager.
        activity.showDialog(3);
        // Releases the lookup after the new screen has prepared dialog 3, but before runService
        // brings the list back.
        held.countDown();
        runService();
        await(() -> shadowOf(activity).getDialogById(2) != null);
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Test Artist", text(dialog, R.id.artist_text));
        tasks.shutdown();
    }

    @Test
    public void theAdBannerContainerIsHandedToAdManager() {
        RecordingBannerHelper banners = new RecordingBannerHelper();
        // AdManager.bannerHelper is static, so the recording helper is swapped in only for this
        // test and put back in finally, which keeps it away from other tests.
        AdManager.bannerHelper = banners;
        try {
            // A second start creates a new screen, which hands its banner container to the
            // recorder.
            start();
            assertEquals(R.id.contentAdLayout, banners.containers.get(0).getId());
        } finally {
            AdManager.bannerHelper = new NullBannerHelper();
        }
    }
}
