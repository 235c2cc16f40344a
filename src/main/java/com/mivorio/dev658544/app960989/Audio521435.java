/*
 * Drives a music player screen that lists a playlist in a RecyclerView and controls playback
 * through a bound AudioService. On creation the playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio521435_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the two must stay paired. The
 * service connection, the receivers and the button and menu handlers all share the playlist field
 * and the audioService reference, and repaint the seek bar, time texts, title and play/pause
 * buttons from them. Row context menus set a track as ringtone, notification or alarm sound after
 * a write-settings step and a storage permission step, share it, manage its download, or show a
 * track info dialog filled by background fetch tasks.
 */
package com.mivorio.dev658544.app960989;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev658544.app960989.AudioService.PlaybackState;
import com.mivorio.dev658544.app960989.CacheItem.CacheState;
import com.mivorio.dev658544.app960989.Playlist.PlaybackOrder;
import com.mivorio.dev658544.app960989.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control bar buttons and as item-click and context-menu listener
 * for the PlaylistAdapter rows, which is why refreshTrackList passes this activity to the adapter
 * three times.
 */
public class Audio521435 extends com.mivorio.dev658544.app960989.MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids used with showDialog; onCreateDialog builds and onPrepareDialog fills the
     * dialog for each. The progress dialog is up while info is fetched and is replaced by the
     * track info dialog when the result arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group
     * and reads the position back from the item id.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_START_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_PLAY_LOCAL_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESTART_TRACK = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and echoed in
     * onRequestPermissionsResult, each mapped to one RingtoneManager type. The same value waits in
     * pendingPermissionCode while the user visits the write-settings screen.
     */
    private static final int RINGTONE_REQUEST_STORAGE_PERMISSION = 1;
    private static final int NOTIFICATION_REQUEST_STORAGE_PERMISSION = 2;
    private static final int ALARM_REQUEST_STORAGE_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the pending sound request if writing is now allowed.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reassigned from PodcastPreferences on each onStart; the service intents built in this class
     * put player type 0 as their extra.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * File name the playlist manager loads from and saves to; the same name goes into the load,
     * save and expand intents and into the reload intent attached to download-and-play.
     */
    private static final String PLAYLIST_FILE = "Audio521435_playlist.json";
    /** The assets folder of the screen's list, set on its expander. */
    private static final String PLAYLIST_FOLDER = "Audio521435/playlist_15";

    /**
     * Preferences under a fixed name that hold REPEAT_MODE and PLAYLIST_MODE; the list scroll
     * position and player state go to getPreferences(0), which is specific to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev658544.app960989.AudioActivity", MODE_PRIVATE);
    }

    private static boolean defaultFlag = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isEnabled(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521435_activity_title);
    }

    /**
     * One static gate is shared by every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static com.mivorio.dev658544.app960989.MivorioActivity.FeatureGate parentChecker = new com.mivorio.dev658544.app960989.MivorioActivity.FeatureGate();

    /**
     * Inflates the control bar, wires the buttons, restores dialog and status state from the
     * bundle, then either asks the manager for the playlist or builds it directly from resource
     * arrays. The service is bound later in onStart, so a refreshTrackList call here sees no
     * service and leaves any auto-play request for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onStart registers all three receivers through it and onStop unregisters
        // them through the same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521435_activity_title);

        // The control bar is a ViewStub replaced by music_controls; an inflated id of -1 lets the
        // inflated layout keep its own root id instead of taking the stub's.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; updatePlayPauseButtons uses the same
        // lazy lookup, so both paths end with the same views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The adapter is attached later by refreshTrackList once a playlist exists; until then the
        // list is empty.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once from AppColors.getDefaultTitle and later passed to AppColors.getAppName to
        // build the share fallback text "listening to" plus the app name.
        if (appNameId == -1) {
            appNameId = AppColors.getDefaultTitle(this);
        }

        // True while the track info dialog is shown or being fetched
        boolean gettingTrackInfo;
        // Reads back the keys written by onSaveInstanceState. A saved trackInfoItem means a fetch
        // was running when the screen went away, so it also counts as getting track info for the
        // load decision below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Putting the saved status text back on the title view keeps the last title or error
            // visible until the service reconnects and sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressWhenReady records that the refresh spinner was requested before the menu
            // existed, and onCreateOptionsMenu replays it; needRefreshAction decides whether the
            // refresh item is kept at all.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested by the launching intent. A recreated screen does not
            // read it again, so the track is not replayed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already busy for this screen, an expandable playlist is loaded
        // from its saved file and a non-expandable one is built at once from the resource arrays
        // with the stored shuffle and repeat modes.
        if (!Audio521435_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio521435_track_types,
                R.array.Audio521435_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is DateUtils.DAY_IN_MILLIS, 86400000 ms, when no track info dialog is
                // shown or pending, and 0L otherwise; the manager receives it as
                // MAX_AGE_MILLISECS.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio521435_track_files,
                    R.array.Audio521435_track_titles,
                    R.array.Audio521435_track_descriptions,
                    R.array.Audio521435_track_types);
                // The folder, modes and class-name id match those set in expandPlaylist, so both
                // paths describe the playlist the same way.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521435_track_types,
                    R.array.Audio521435_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load in progress does not.
            if (Audio521435_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, ad);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 tells applyToolbarColors to derive the colors from the toolbar theme rather than use
        // a given color.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor from color or, when color is -1, from the control color of the toolbar
     * theme, keeping the current value if the theme has no toolbar theme attribute. secondaryColor
     * is then the theme's secondary text color for that primary, or the primary itself. The
     * transport buttons and time and title texts get the primary tint; the shuffle and repeat
     * indicators get the secondary tint, which updateShuffleIcon and updateRepeatIcon later switch
     * between to show on and off.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            this.primaryColor = color;
        }

        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    int appNameId = -1;
    /**
     * Background color last applied to the control bar from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * A color of -1 leaves the control bar background unchanged; themeColor is passed on as is, so
     * -1 there makes applyToolbarColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    /**
     * Overrides without calling super, so no leave-hint handling from the parent runs for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Ignored
    }

    /**
     * Builds a playlist with the same folder, modes and id as onCreate, parks it in the manager
     * through its static setter and starts the manager's EXPAND action. Unlike onCreate, no
     * resource arrays are attached to the playlist here; their ids go in the intent extras,
     * together with the file name and a request to save once expanded. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio521435_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_FOLDER;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio521435_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521435_track_files);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521435_track_titles);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521435_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521435_track_types);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and reapplied
     * in onPrepareDialog after the description is set; every new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog, filled by setStreamTrackInfo or the file metadata listener
     * and read by onPrepareDialog; each is saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the info menu entry and cleared when a result or
     * error is handled, and saved under GettingTrackInfo while it is set.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; cancelling the progress dialog or destroying the screen cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose info fetch failed with code -3 or -1; isNewMetadataUrl compares
     * against it to skip that server next time. Being volatile, a write from another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager service; it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both playlist and service are ready; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu; null when the menu has not been built or was
     * built without it, in which case spinner requests are deferred through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Sound request code and row position waiting for a permission answer; -1 means nothing is
     * pending. Each path that ends a request, granted, denied or cancelled, resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 when none was requested or
     * it has already been handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds AudioService unless it is bound or a bind is already in flight, and registers each
     * local receiver that is not yet registered, so a repeated onStart does not double-register.
     * updatePlaybackUi runs before the bind completes and so shows the idle state until
     * onServiceConnected repaints.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending prevents a second bindService while the first connection has not arrived
        // yet; onStop and onServiceConnected settle it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev658544.app960989.audio.action.START", null, Audio521435.this, AudioService.class);
            intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            // Service broadcasts for state, now playing text, position, track change and errors;
            // AudioServiceReceiver acts on them only while this screen's playlist is the one the
            // service plays.
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app960989.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager results for loading, saving and expanding this screen's playlist, including its
        // error report.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * When coming back from the background, an expandable playlist is refreshed from the manager's
     * stored status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio521435_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and player state whenever the screen leaves the foreground,
     * so a later refreshTrackList can scroll back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Shows the banner again in the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache task, unbinds, unregisters the
     * receivers and drops cached views. Clearing titleView and seekBar makes the next
     * updatePlaybackUi and setTrackTitle look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is not queued while the manager is already saving or expanding this playlist.
        if (playlistExpandable && !Audio521435_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is done also before the connection arrives. bindPending is reset so the next
        // onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears progressWhenReady, so an earlier spinner
        // request is not replayed after a restart.
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the parent tears down;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read live only while
     * that dialog is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The key string here is the one onCreate reads, so both must change together.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * State is read in onCreate instead, so nothing is added here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //<editor-fold desc="Playlist loading">
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521435));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so a reloaded list jumps back to the position last stored by
        // saveListState.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the requested track only if the service is idle or paused on another playlist
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same test as the branch below. It starts the track when the service reports
                // itself stopped, or when it is paused on a different playlist.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the service was busy, so a launch request is tried at most
                // once here.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int clickedIndex) {
        // Negative positions are ignored and nothing is played.
        if (clickedIndex < 0) {
            return;
        }

        playTrack(clickedIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor to the index, then, when the adapter has an item there and the
     * service is connected, hands the playlist to the service and starts its play action with
     * TRACK_INDEX. With no service nothing is sent, though the cursor has already moved. After a
     * start, an unbound service is bound again through the same intent; a bound one gets an
     * immediate UI refresh.
     */
    private void playTrack(int clickedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(clickedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row is taken from the adapter, not the playlist, so an index the adapter has no item
        // for sends nothing to the service.
        AudioItem item = adapter != null ? adapter.getItem(clickedIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // retryCount is reset and auto-play disabled before every explicit play, pause or
            // stop command sent to the service.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", clickedIndex);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi take the title from the service again,
            // since it rewrites the title whenever no title view is cached.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * On connect, reads the service from the binder, repaints the player bar and restarts blinking
     * for a paused track of this playlist. It then reconciles playlists: if the service holds a
     * non-empty playlist that isSameAs this one, the screen adopts the service's object so both
     * work on one cursor; if the service's playlist is null or empty, the service receives this
     * screen's list. A pending launch request is played last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            checkProgressUpdates();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Take over the service's copy of the same playlist
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(refreshCacheStatus());
                        refreshCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet; hand it the current one
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(refreshCacheStatus());
                }
                refreshCacheStatus();

                // Here a launch request plays regardless of the service state, unlike
                // refreshTrackList, which first checks that the service is stopped or paused on
                // another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * On connect it stores the cache service, calls selectFile with "audio_cache.dat" and
     * mergeAndDelete with this screen's own cache file name, then refreshes the cache status; on
     * disconnect it drops the bound flag and the observer.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio521435_cache.dat");
            refreshCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
            refreshCacheStatus();
        }
    };

    // Hands the loaded playlist to the service, keeping the service's current track where it matches
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newList)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // Also runs when the playlists match, so the new list always shows the player's
                // current state when the service already has a playlist.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes, using the same lookup order as getShuffleMode
     * and getRepeatMode.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // These return fixed values and have no other effect.
    private static boolean prepareProgressUpdates() {
        return true;
    }

    private static boolean checkProgressUpdates() {
        return false;
    }

    private static boolean checkNowPlayingText() {
        return true;
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    /**
     * True only with a cache service and a non-empty name whose path from getFilePath exists on
     * disk; a null or empty name returns false without touching the file system.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }
    //</editor-fold>

    //<editor-fold desc="AudioService Receiver">
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown name, so the service has to send STATE with
                // the name of a PlaybackState constant.
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button and resets progress to 0:00 before the
                        // new track reports a position.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        prepareProgressUpdates();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Clears the title unless it already shows the no-track text, so a stopped
                    // player shows an empty title rather than the old track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused starts the blink of the current-time text; Preparing, Playing and
                    // Stopped each stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 and feeds both the seek bar progress and,
                    // formatted by TimeFormatter, the current-time text.
                    int position = intent.getIntExtra("com.mivorio.dev658544.app960989.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // With no seek bar cached, the position is dropped.
                    checkProgressUpdates();
                }
            } else if ("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                checkNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.NOW_PLAYING_TEXT");
                // Blank text shows the "no track" text; a stopped player keeps its title cleared
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Example: "Song" arrives while stopped and the title reads an old track, so
                    // the title becomes empty; "Song" arrives while stopped and the title shows
                    // the no-track text, so "Song" is kept.
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev658544.app960989.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache record with the files on disk and
     * with the player state, and returns whether anything changed so onPostExecute can redraw. The
     * activity field has to be set before execute, since the pass reads its playlist and services
     * from the worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio521435 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean dirty = false;

            // Without a cache service nothing is checked and the pass returns false.
            if (playlist != null && activity.cacheService != null) {
                // Both preferences are read once per pass, so a change during the pass takes
                // effect on the next one.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean cancelQueued = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    // current tells whether this screen's list is the service's; if not,
                    // AudioItem.empty() is compared against each row, so no row is treated as the
                    // current track.
                    boolean current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A record marked cached whose file is gone, or with caching disabled,
                            // is marked not downloaded; a DOWNLOADED record not yet marked cached
                            // becomes cached if its file exists, else NONE. Example: caching off
                            // and a cached record give setDownloaded(uri, false) and dirty becomes
                            // true.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                                dirty = true;
                            }

                            CacheState state = cacheItem.state;
                            // When cancelQueued is true, a queued row that is downloadable and not
                            // a stream has its download started.
                            if (cancelQueued && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!current || !currentTrack)) {
                                activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The current item in the current playlist reflects the player state
                        if (current && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                }
                            } else {
                                // Neither playing nor paused: this row is skipped, with dirty
                                // unchanged for it.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(uri, CacheState.PAUSED);
                            }
                            dirty = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) continue;
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                            }

                            dirty = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return dirty;
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStatus();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Playlist Manager Receiver">
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service exists and has no
                // playlist or one that isSameAs the old list. Example: a service with no playlist
                // gives true; a service playing another screen's list gives false and is left
                // untouched below.
                boolean playlistWasEqual = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistWasEqual = false;
                }
                // The new list takes the stored modes rather than whatever modes it was saved
                // with.
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newList = Audio521435_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // Saves straight back through the manager, which also sets the manager's
                    // current playlist to this same object.
                    savePlaylist();
                    if (playlistWasEqual) {
                        // playlistWasEqual true implies audioService is not null, so this call is
                        // reached only with a service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    prepareProgressUpdates();
                    updatePlaybackUi();
                    checkProgressUpdates();
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                    refreshCacheStatus();
                }
            } else if ("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasEqual = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistWasEqual = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newList = Audio521435_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (playlistWasEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshCacheStatus();
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list shown and controlled here; manager results replace it, and onServiceConnected can
     * swap in the service's own object. It is null until built or loaded.
     */
    private Playlist playlist;
    private AudioCacheInterface cacheObserver;
    //</editor-fold>

    //<editor-fold desc="Context Menu">
    private boolean blinkVisible = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Builds the long-press menu for one row; positions outside the playlist get no menu. Each
     * entry carries its MENU_ group and the row position as item id, which onContextItemSelected
     * reads back. The info entry is added only when the row has an item, and the ringtone entry
     * only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as playlist position. Each sound entry first
     * checks write-settings access: allowed goes straight to the storage permission step,
     * otherwise the settings screen is offered first. Unknown groups go to the parent; each
     * handled group returns true, early exits included.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // -1 is not a row position from this menu, so the parent handles the item.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(RINGTONE_REQUEST_STORAGE_PERMISSION, id);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_REQUEST_STORAGE_PERMISSION, id);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(NOTIFICATION_REQUEST_STORAGE_PERMISSION, id);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_REQUEST_STORAGE_PERMISSION, id);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(ALARM_REQUEST_STORAGE_PERMISSION, id);
                    } else {
                        requestWriteSettingsAndSet(ALARM_REQUEST_STORAGE_PERMISSION, id);
                    }
                }
                break;
            case MENU_SHARE:
                if (contextShareEnabled) {
                    // The share intent is started only when the row had an item; otherwise a toast
                    // explains why nothing happens.
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String currentTrack = buildShareText(audioItem);

                            if (currentTrack.length() == 0) {
                                currentTrack = getString(R.string.listening_to,
                                    AppColors.getAppName(this, appNameId));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            case MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // starts the fetch from it.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Queues a download whose completion fires a PendingIntent to the service's PLAY
            // action for this row, carrying the playlist id, the manager's action prefix, the
            // title and a second PendingIntent that reloads the playlist file. Streams and
            // non-downloadable items are ignored.
            case MENU_START_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isStream()) {
                    return true;
                }

                int downloadRequestId = RequestCodes.next();
                Playlist playlist = this.playlist;
                String title = audioItem.title;

                Intent intent = new Intent("com.mivorio.dev658544.app960989.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", id);
                intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_MANAGER_PREFIX", Audio521435_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev658544.app960989.extra.TITLE", title);
                }
                Intent loadIntent = Audio521435_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                // With flags 0, an existing PendingIntent for an equal intent and the same request
                // code is returned with its old extras; a fresh RequestCodes.next() code for each
                // keeps one download's play intent from being reused for another track.
                PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestId, intent, 0);

                // With the cache service bound, the download starts directly; otherwise the
                // DOWNLOAD action goes to AudioCacheService with AUTOPLAY true and the play intent
                // attached.
                if (pendingIntent != null) {
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Plain download without autoplay, with the same downloadable and non-stream checks;
            // the intent fallback is used when the cache service is not bound.
            case MENU_DOWNLOAD:
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Needs the bound cache service; there is no intent fallback for cancelling.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist == null || cacheService == null) {
                    return true;
                }

                AudioItem audioItem2 = playlist.getItem(id);
                if (audioItem2 != null) {
                    cacheService.cancelDownload(audioItem2.uri);
                }
                break;
            case MENU_PLAY_TRACK:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PLAY_LOCAL_TRACK:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the chosen row is the service's current track in this same playlist;
            // pausing any other row does nothing.
            case MENU_PAUSE_TRACK:
                if (audioService == null || playlist == null) {
                    break;
                }
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_STOP_TRACK:
                if (audioService == null || playlist == null) {
                    break;
                }
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the playing row, seeks the service to 0 and zeroes the stored cache progress;
            // for any other row, only the stored progress is zeroed, which needs the cache
            // service. The list is redrawn when either happened.
            case MENU_RESTART_TRACK: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean itemChanged = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUri(id), 0);
                    }
                    itemChanged = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(this.playlist.getUri(id), 0);
                    itemChanged = true;
                }
                if (itemChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes through the bound cache service or, if not bound, through its DELETE action.
            case MENU_DELETE_DOWNLOAD:
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem3 = playlist.getItem(id);
                if (audioItem3 != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem3.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", audioItem3.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Storage permission step for setting a sound. It records the request code and row, then sets
     * the sound at once if writing storage is already granted, asks through a confirm dialog first
     * when the system wants a rationale shown, or requests straight away.
     * onRequestPermissionsResult reads pendingTrackIndex, so it has to be set before the request.
     */
    private void requestStoragePermissionAndSet(int requestId, int id) {
        pendingPermissionCode = requestId;
        pendingTrackIndex = id;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionCode, which equals requestId here because
                                // both were set on entry.
                                ActivityCompat.requestPermissions(Audio521435.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                                break;
                            // Cancel or any other button drops the pending request so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestId);
            }
        } else {
            switch (requestId) {
                case RINGTONE_REQUEST_STORAGE_PERMISSION:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_STORAGE_PERMISSION:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_STORAGE_PERMISSION:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; a cancel, such as the back
     * key, goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Sets the sound for pendingTrackIndex only when the first result is granted; an empty result
     * array, which occurs when the request is interrupted, counts as denied. The pending pair is
     * cleared for every request code, including those passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Write-settings step: confirms with the user, then opens the system screen for this package.
     * The answer returns to onActivityResult with REQUEST_WRITE_SETTINGS, which moves on to the
     * storage step when writing is now allowed.
     */
    private void requestWriteSettingsAndSet(int requestId, int id) {
        pendingPermissionCode = requestId;
        pendingTrackIndex = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev658544.app960989"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called from the stream fetch result. It clears the fetch state at once and posts the dialog
     * switch to the handler, so removing the progress dialog, filling the texts, resetting the
     * scroll and showing the info dialog run on the main thread whatever thread calls it.
     */
    void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * With a result, the title gets the stream's song title below a blank line and the server text
     * lists status, listeners, peak, maximum and bitrate, one per line; with none only the item
     * title is used. Example: "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
     * Status 0 reads offline, any other value online. Artist, album and year are blanked for
     * streams.
     */
    private void setStreamTrackInfo(AudioItem item, DownloadResult result) {
        if (result != null && result != DownloadResult.empty()) {
            String endl = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + endl + endl + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                endl +
                getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) +
                endl +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) +
                endl +
                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) +
                endl +
                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri other than the last one that failed with code -3 or -1; only that
     * single last uri is remembered, so a second failing server replaces the first.
     */
    private boolean isNewMetadataUrl(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog refilling them on
     * each showDialog. OK and cancel on the info dialog both clear showingTrackInfo so it is not
     * restored as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next info request
                // creates a fresh one and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, copies each text into its field and hides the heading, separator line
     * and text of any empty one; nothing is updated while showingTrackInfo is false. For the
     * progress dialog it starts the fetch for trackInfoItem: streams get server info by Downloader
     * unless their uri failed last time, assets get metadata by AssetMetadataTask and other files
     * by StreamMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title shows the track_has_no_title text instead of hiding the
                // row.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearTextLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearTextLine != null) {
                    yearTextLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearTextLine != null) {
                    yearTextLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextLine != null) {
                    shoutcastTextLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastTextLine != null) {
                    shoutcastTextLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextLine != null) {
                    descriptionTextLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved offset is reapplied only when a description is shown, and posted
                    // so it runs after the new text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionTextLine != null) {
                    descriptionTextLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Each time the progress dialog is prepared, a new fetch starts for trackInfoItem. With
            // no item, the dialog is removed on the next loop pass.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // Fetch the stream's server info
                    if (isNewMetadataUrl(item.uri)) {
                        // Set again so the bundle still holds the item while the download runs.
                        trackInfoItem = item;
                        Downloader.DownloadListener infoHandler = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult info) {
                                showTrackInfoDialog(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 keep the uri in lastBadHtml, so isNewMetadataUrl skips its
                                // server next time.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        Downloader downloader = new Downloader(infoHandler);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, DownloadResult.empty());
                    }
                } else {
                    // Read the file's metadata
                    trackInfoItem = item;
                    // Clears the fetch state, removes the progress dialog, and either fills the
                    // texts from the metadata and shows the info dialog or, on null metadata,
                    // posts an error toast.
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                            if (metadata != null) {
                                trackInfoTitle = metadata.title;
                                trackInfoAlbum = metadata.album;
                                trackInfoArtist = metadata.artist;
                                trackInfoYear = metadata.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio521435.this, R.string.error_getting_track_info, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = item.uri;
                            final String audioFolder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                            // Asset paths are relative to the playlist's audio folder. For
                            // example, folder "audio" and URI "a.mp3" open "audio/a.mp3". A lookup
                            // restored after recreation can run before the list is back; it uses
                            // the folder the list is built with.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is stored compressed, which lands in
                            // the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio521435.this, R.string.error_getting_track_info, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask remoteTask = new StreamMetadataTask(metadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Back from the write-settings screen: if writing is allowed now and a request is pending, the
     * storage permission step continues with the saved code and row; if still not allowed, the
     * request is dropped. Every result is also passed to the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports a phone radio, or when no TelephonyManager is available.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks for mounted external storage, a playlist, a valid row and a non-stream item, then
     * starts SetRingtoneService with the item, the playlist's folder and the RingtoneManager type.
     * A ringtone on a device without a phone radio is refused with a toast, while notification and
     * alarm sounds are still allowed there.
     */
    private void setAsRingtone(int clickedIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(clickedIndex) ? playlist.getItem(clickedIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Receives SetRingtoneService results; onStart registers it and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev658544.app960989.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Action Bar">
    private String buildShareText(AudioItem audioItem) {
        String currentTrack = "";
        if (audioItem != null) {
            String caption = audioItem.title;
            if (caption != null && caption.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    caption += " (";
                    if (hasArtist) {
                        caption += artist;
                        if (hasAlbum) {
                            caption += ", " + album;
                        }
                        if (hasYear) {
                            caption += ", " + year;
                        }
                    } else if (hasAlbum) {
                        caption += album;
                        if (hasYear) {
                            caption += ", " + year;
                        }
                    } else if (hasYear) {
                        caption += year;
                    }
                    caption += ")";
                }
                if (audioItem.isWebLink()) {
                    currentTrack = (caption.length() > 0 ? caption + " " : caption) + audioItem.uri;
                } else {
                    currentTrack = caption;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    currentTrack = audioItem.uri;
                }
            }
        }
        currentTrack = getString(R.string.listening_to, currentTrack);
        return currentTrack;
    }

    /**
     * Removes share when disabled and refresh when no refresh action is needed; otherwise it keeps
     * the refresh item in refreshMenuItem and replays a spinner request made before the menu
     * existed. It finishes with the parent's three-argument overload, passing the inflater and
     * false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
     * opens. Any order other than SEQUENTIAL checks shuffle on; a repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checked state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaybackOrder savedPlaybackOrder = getShuffleMode();
                int id;
                if (savedPlaybackOrder == PlaybackOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode savedRepeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries need a playlist and otherwise fall to the parent. Shuffle entries always act
     * but report unhandled, so the parent also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                // Save the list position so it can be restored
                saveListState();
                // Retrieve the playlist
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text, unless empty or the no-track text, plus the
            // uri for web links. Without a service track it uses buildShareText on the playlist's
            // current row, and if that also gives nothing, it shares "listening to" with the app
            // name.
            case R.id.share: {
                String currentTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String caption = audioService.getNowPlayingText();
                    if (caption != null && caption.length() > 0 &&
                        !caption.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, caption);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    currentTrack = buildShareText(audioItem);
                }

                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to,
                        AppColors.getAppName(this, appNameId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(i);

                handled = true;
                break;
            }
        }
        // The parent sees only items not handled here; either side handling it makes the result
        // true.
        boolean parentHandled = false;
        if (!handled) {
            parentHandled = super.onOptionsItemSelected(item);
        }
        return handled || parentHandled;
    }

    /**
     * Applies the mode to the service and playlist, updates the icon and stores the constant name
     * under REPEAT_MODE, which getSavedRepeatMode reads back; commit writes synchronously. A
     * non-empty status is shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles this playlist and also the service's playlist when this
     * screen has none or the two do not have the same tracks; switching to SEQUENTIAL only changes
     * the order flag. The constant name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(PlaybackOrder playbackOrder, String status) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == PlaybackOrder.SHUFFLE &&
                        (playlist == null || !audioPlaylist.hasSameTracks(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(playbackOrder);
        final SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Order of lookup: stored preference, then the playlist's mode, then the service's, then OFF.
     * Since getSavedRepeatMode defaults to OFF whenever preferences exist, the later fallbacks
     * apply only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode != null) {
            return savedRepeatMode;
        } else if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return RepeatMode.OFF;
        }
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL; the stored value defaults to
     * SEQUENTIAL whenever preferences exist.
     */
    private PlaybackOrder getShuffleMode() {
        PlaybackOrder savedPlaybackOrder = getSavedShuffleMode();
        if (savedPlaybackOrder != null) {
            return savedPlaybackOrder;
        } else if (playlist != null) {
            return playlist.playbackOrder;
        } else if (audioService != null) {
            return audioService.getPlaybackOrder();
        } else {
            return PlaybackOrder.SEQUENTIAL;
        }
    }

    private RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws if the stored text is not a RepeatMode constant name.
            return RepeatMode.valueOf(value);
        } else {
            return null;
        }
    }

    private PlaybackOrder getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
            return PlaybackOrder.valueOf(value);
        } else {
            return null;
        }
    }

    /**
     * Scrolls to listIndex from this activity's own preferences, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because none is
     * fully visible, plus the playlist's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Play Controls">
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Service references and bind flags; audioService is null until onServiceConnected and again
     * after onDestroy.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Views found lazily by the setters below and then cached; onStop clears titleView and seekBar
     * so they are found again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private Toast statusToast = null;
    /**
     * Starting tint for the controls until applyToolbarColors replaces it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Feature switches read both when the menus are built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Repaints the player bar from the service when this screen's playlist is the one playing:
     * enables the seek bar, sets its maximum to the duration, fills title, position and total
     * time, schedules the updater while playing and attaches a seek listener. Otherwise the bar
     * shows the idle look with the no-track title. Nothing happens if the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text is set, or it shows the no-track text, so an error message shown
                    // earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar and text show 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reposts itself about once a second while playing and stops
                        // once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from updates arrive with
                        // fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No action
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No action
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current-time text by blinkVisible and then flips it; a paused
     * track starts it, and stopBlinking ends it with the text visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the main thread while the activity is built, so blocks posted to it run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the service position once per tick; -1 shows 0:00. With no seek bar cached it stops
     * without rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                checkProgressUpdates();
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Asks the manager to LOAD the playlist file, passing maxAge as MAX_AGE_MILLISECS; the reply
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.action.LOAD", null, Audio521435.this, Audio521435_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list itself goes to the manager through its static setter; the intent carries only the
     * file name for the SAVE action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.action.SAVE", null, Audio521435.this, Audio521435_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio521435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when both exist and this screen's playlist isSameAs the service's; the receiver and the
     * player bar updates are gated on it so another screen's playback does not show here.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows pause while playing and play otherwise; a playing service counts only when it plays
     * this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the icon with primaryColor, off with secondaryColor; only the off cases
     * reset the drawable.
     */
    private void updateShuffleIcon(PlaybackOrder playbackOrder) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playbackOrder) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF gives the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with
     * the primary tint, ALL_TRACKS the plain icon with the primary tint; the second setColorFilter
     * there replaces the first.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
     * pause and stop send their actions. Prev and next go through the service when it plays this
     * playlist, otherwise they only move this playlist's cursor and redraw. Shuffle toggles
     * SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
     * a toast.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex can be -1 when no row is selected; the value is passed on as
                    // is.
                    intent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode inRepeatMode = getRepeatMode();
                switch (inRepeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Needs the current-time view cached by setCurrentTimeText; without it the blink is left
     * running.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then resets progress and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reuses one Toast, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the last title even without a view; it is saved across recreation and
     * compared with the no-track text elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu replays the request.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared either way, so a collapsed spinner is not shown again when the
     * menu is rebuilt.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    //</editor-fold>
}
