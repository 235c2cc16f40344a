/*
 * Shows a list of audio tracks built from resource arrays and asset files, plays them through a
 * bound AudioService, and offers per-track actions such as setting a ringtone, notification or
 * alarm sound, sharing, showing track details and managing cached downloads. On creation the list
 * is either built at once from the arrays or requested from Audio521348_PlaylistManager, whose
 * results come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * audio service and registers the receivers; onStop saves the list, unbinds and unregisters them.
 * The service connection reconciles the screen's playlist with the one the service holds. Playback
 * state reaches the controls through AudioServiceReceiver broadcasts and the seekProgressRunnable
 * polling loop, while the trackInfo fields, the pending permission pair and managed dialogs 2 and
 * 3 carry the track-details and sound-setting flows across callbacks and recreation.
 */
package com.mivorio.dev658544.app960989;

import android.Manifest;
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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

import java.io.File;
import java.io.IOException;

public class Audio521348 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds one row per track. Its adapter is always a PlaylistAdapter, created by refreshList,
     * and several methods cast getAdapter() to that type. recyclerView is assumed non-null after
     * onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's own list. It is null until it is built in onCreate or arrives from the playlist
     * manager. onServiceConnected may replace it with the service's instance when isSameAs reports
     * the same list, so both sides then share one current index.
     */
    private Playlist playlist;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored across recreation and compared with the no_track string to decide whether a
     * real title is showing.
     */
    private String statusText;
    int appNameId = -1;
    /**
     * These flags gate the context-menu entries and the toolbar share action. They start true and
     * are not changed in this class.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Almost every
     * playback action is skipped while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or unbind.
     * bindingRequested turns true as soon as bindService is called, so maybeBind does not bind
     * twice and unbind still releases a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null only while the cache service is connected. The context actions fall back to
     * startService intents for the cache service when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheInterface cacheObserver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheBound;
    /**
     * onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean blinkVisible = false;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation when it finds the flag set. The flag is saved
     * across recreation.
     */
    private boolean startProgressWhenActionReady;

    /**
     * True when the track arrays describe a list that must be expanded or loaded through the
     * playlist manager instead of being built directly. It decides whether onStop saves the list
     * and whether onRestart re-checks the manager's status.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh menu item. It is set for expandable lists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * autoPlayTrack holds a track index from the launching intent, or -1. autoPlayPending asks for
     * track 0 instead. Both are consumed by onServiceConnected or refreshList, whichever first
     * finds a playlist and a connected service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * The uri whose metadata download last failed. isNewMetadataUrl compares against it to skip
     * repeated downloads. volatile makes a write from another thread visible to readers on the
     * main thread.
     */
    volatile String lastBadHtml;

    /* track info dialog stuff: */
    boolean showingTrackInfo;
    /**
     * The inflated content of track-info dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation, reapplied
     * after layout in onPrepareDialog and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of dialog 2. An empty or null value hides its section. All
     * are saved and restored, so the dialog can be rebuilt after recreation without another
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoTask is the running metadata lookup and trackInfoItem the track it is for. Both are
     * non-null only while progress dialog 3 is up and are cleared when the lookup finishes, fails
     * or is cancelled.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean activityRetained;

    /**
     * ARGB tints for the control icons and texts. applyColors recomputes both from the toolbar
     * theme or a swatch color. The accent color is used for inactive shuffle and repeat
     * indicators.
     */
    private int normalIconColor = 0xDFFFFFFF;
    private int accentIconColor = 0xDFFFFFFF;

    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick repeated messages replace the shown text
     * instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Static, so one gate instance is shared by every instance of this screen.
     */
    private static MivorioActivity.FeatureGate featureGate = new MivorioActivity.FeatureGate();

    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread.
     * The metadata callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at creation.
     */
    private int lastRotation = -1;

    private static boolean enabled = true;
    /** The assets folder of the screen's list, set on its expander. */
    private static final String PLAYLIST_FOLDER = "Audio521348/playlist_12";

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and its get() may return null. The
            // null checks that follow guard against that.
            audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service playing this screen's list makes the current-time label blink, the
            // same as a Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // The service's list is checked first. If the service holds a non-empty list that
            // isSameAs this one, the screen adopts the service's instance and the adapter is
            // pointed at it. If the service has no list or an empty one, it receives the screen's
            // list. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting the retry count and turning auto-play off is repeated before
                        // each hand-over of a list or play request to the service.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit index from the intent wins over a pending request for track 0. Both
                // requests are cleared once used, so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn once the service can supply the modes, though saved
            // preferences still take priority in getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, and bindingRequested
            // stays true, so maybeBind does not bind again until unbind resets it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached through the same binder type as the audio service.
            // cacheBound is set before the file calls that follow.
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio521348_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheObserver is dropped together with the connection.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the visibility of the current-time label. blinkVisible starts false, so the
     * first tick hides the label. stopBlinking stops the blinking and forces the label
     * visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so a tick can come before the
            // view is known.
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

    /* updates the seek bar once a second while playing */
    private Runnable seekProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar is set to -1, which a SeekBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while playing, so the loop
                    // ends by itself on pause or stop. refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the "material" feature is enabled for this
        // context.
        return featureGate.isEnabled(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens this one can navigate up to, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521348_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String eventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521348_activity_title);

        // The controls panel is inflated into the stub at creation. -1 equals View.NO_ID, so the
        // inflated panel keeps the id from its own layout rather than taking one from the stub.
        ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            controlsContainer.setInflatedId(-1);
            View controlsPanel = controlsContainer.inflate();
            if (controlsPanel == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields. setPlayButtonsVisible looks them up
        // again if they are still null.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Rows are fixed size, so changes to adapter contents do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startPlaylistManager = false;

        // -1 marks appNameId as not chosen yet; AppColors.getDefaultTitle picks it once.
        if (appNameId == -1) {
            appNameId = AppColors.getDefaultTitle(this);
        }

        if (savedInstanceState != null) {
            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a track-info fetch was in progress; it selects a max age
            // of 0 below.
            if (trackInfoItem != null) {
                startPlaylistManager = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is drawn at once, so the bar does not flash the no-track text
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three restored flags keep the refresh action and its animation consistent with
            // the state before recreation.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // -1 means no track was requested. A recreated screen does not read the request again,
        // so the track it started is not played a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only autoPlayTrack can trigger playback from creation, because the pending track-0
        // request is always cleared here.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is started. The result
        // arrives through PlaylistManagerReceiver once onStart registers it, and a running
        // expansion gets the refresh animation.
        if (! Audio521348_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio521348_track_types,
                    R.array.Audio521348_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is passed to the manager as MAX_AGE_MILLISECS: 24*60*60*1000 =
                // 86,400,000 ms. A restored info dialog or an interrupted lookup passes 0 instead.
                long maxAgeMillis = 24*60*60*1000;
                if (showingTrackInfo) {
                    maxAgeMillis = 0;
                } else if (startPlaylistManager) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expansion is built at once from the title, description,
                // type and file arrays, with the asset folder and the saved shuffle and repeat
                // modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander tracks = builder.withResources(this,
                        R.array.Audio521348_track_files,
                        R.array.Audio521348_track_titles,
                        R.array.Audio521348_track_descriptions,
                        R.array.Audio521348_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.playbackOrder = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The id is the class name, the same one expandPlaylist sets, so lists from both
                // paths carry one id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here. After recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio521348_track_types,
                        R.array.Audio521348_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh animation. A plain load in progress does not.
            if (Audio521348_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        // The rotation is read once at creation, when a display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to derive the icon color from the toolbar theme.
        applyColors(-1);
    }

    private void applyColors(int iconColor) {
        // -1 is the sentinel for "use the theme". Because it is also the int value of 0xFFFFFFFF,
        // opaque white passed in takes the theme path. Without a toolbar_theme attribute,
        // normalIconColor keeps its previous value.
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalIconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            normalIconColor = iconColor;
        }

        // The accent color starts equal to the normal color. It changes only when the toolbar
        // theme exists, through getSecondaryTextColor with the normal color as its second
        // argument.
        accentIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalIconColor);
        }

        // Transport buttons and time and title texts get the normal color. The shuffle and repeat
        // indicators start in the accent color until updateShuffleIndicator or
        // updateRepeatIndicator tints an active mode with the normal color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalIconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalIconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means the swatch gave no toolbar color, so the panel background is left unchanged.
        // The text color is still applied, and -1 there falls back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed on each start, so a changed preference takes effect when
        // the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested only if neither bound nor already requested, which pairs with
        // unbind in onStop.
        maybeBind();
        // Each receiver is registered only while its field is null, so repeated onStart calls
        // without onStop do not register twice. All three use the local broadcast manager, so only
        // broadcasts sent inside the app reach them.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app960989.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Called before the service connects, this shows the idle state: seek bar disabled, 0:00
        // and the no-track title.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's saved status is re-read on restart. EXPANDED starts
        // another expansion and SAVED loads the file with the 24-hour limit. Other statuses change
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio521348_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored on every pause, so restoreListPosition can scroll
        // back to it.
        saveListPosition();
        activityRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding, so two
        // writes of the playlist file do not overlap.
        if (playlistExpandable && !Audio521348_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled before unbinding, since its loop reads the service fields of
        // this activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind is called before the receivers are removed, so the service is released even if no
        // broadcast arrives afterwards.
        unbind();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title view and seek bar makes refreshPlaybackUi look them up again.
        // A null title view also makes it rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running metadata lookup is cancelled with interruption, so its callback finds the
        // fields already cleared.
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
        // Marks that the instance is being kept for a configuration change. onPause clears the
        // mark again.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The item is stored only while a lookup is running. Its presence on restore sets the
        // maximum age to 0 and lets dialog 3 restart the lookup.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while dialog 2 is showing. Otherwise
        // the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // These flags restore the refresh action, its pending animation and the chosen load path
        // after recreation.
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void bind() {
        // bindingRequested is set before bindService, so a second maybeBind before the connection
        // arrives does nothing. BIND_AUTO_CREATE creates the service if it is not running.
        bindingRequested = true;
        final Intent intent = new Intent("com.mivorio.dev658544.app960989.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbind() {
        // The connection is released if bindService was called, even when onServiceConnected has
        // not come yet. Both flags are then reset, so the next onStart binds again.
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
    }


    private void maybeBind() {
        if ((!serviceBound) && (!bindingRequested)) {
            bind();
        }
    }

    private void expandPlaylist() {
        // Expansion is done by the playlist manager service. The screen builds an empty expander
        // with the folder, modes and id and passes it through the static setCurrentPlaylist slot,
        // since the intent carries only the resource array ids and the file name.
        final Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521348_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio521348_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521348_track_files);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521348_track_titles);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521348_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521348_track_types);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521348_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the expanded list to the same JSON file
        // that loadPlaylist reads. The refresh animation started here is stopped by the
        // PLAYLIST_EXPANDED or expansion-error broadcast.
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // Nothing happens before the list view exists.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new list, so the row layout and
        // listeners stay in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521348));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // A requested track plays only when the service is stopped, or paused on a different list.
        // For example, with autoPlayTrack 2 and the service paused on this same list, nothing is
        // started, and autoPlayTrack still returns to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The current index is set before the adapter lookup, so it changes even when the adapter
        // has no item at that index and the method returns early.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // The screen's list is handed to the service with every play request, so the service
            // always plays what the user sees.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", index);
            // startService keeps the service running after the screen unbinds, so playback
            // continues in the background.
            startService(intent);
            trackTitleView = null;
            // If not yet bound, the same play intent is used for binding, and the UI refresh waits
            // for onServiceConnected. Otherwise the controls update at once.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // One shared file holds the repeat and shuffle modes under the keys REPEAT_MODE and
        // PLAYLIST_MODE. The list position lives in the activity's own preferences instead.
        return getSharedPreferences("com.mivorio.dev658544.app960989.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the screen's list, the indicator and the preferences.
        // commit writes synchronously, so the next read of the preferences already sees it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        // Menu choices pass null and get no toast. The indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        Playlist servicePlaylist = null;
        // The screen's list is reshuffled each time shuffle is chosen. The service's list is set
        // to the new order too, but it is shuffled only when hasSameTracks reports no match with
        // the screen's list. With no screen list, it is always shuffled.
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playbackOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playbackOrder.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns null only if getPrefs does, because the stored value
        // defaults to OFF. So the playlist, service and OFF fallbacks are reached only without
        // preferences.
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playlistMode = loadSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playbackOrder;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaybackOrder();
            } else {
                playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored enum name is turned back into a constant. A name that is not a constant
            // makes valueOf throw IllegalArgumentException.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    private Playlist.PlaybackOrder loadSavedShuffleMode() {
        Playlist.PlaybackOrder playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file named after this activity class. listIndex defaults to 0, the
        // top of the list.
        SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
        if (myPrefs != null) {
            int index = myPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example while a tall row is partly scrolled off. That case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
            if (myPrefs != null) {
                SharedPreferences.Editor ed = myPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track index are stored next to the list
                        // position whenever a playlist exists.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed entirely when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        boolean success = false;
        // The refresh item is kept only for lists that can be refreshed. If an animation was
        // requested before the menu existed, it starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base menu setup is always called. The result is true if it reports true.
        success = super.onCreateOptionsMenu(inflater, menu, false) || success;
        return success;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeParentItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeParentItem != null) {
            SubMenu shuffleMenu = shuffleModeParentItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int shuffleMenuItemId = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleOption = shuffleMenu.findItem(shuffleMenuItemId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem playlistModeParentItem = menu.findItem(R.id.repeat_mode);
        if (playlistModeParentItem != null) {
            SubMenu playlistMenu = playlistModeParentItem.getSubMenu();
            if (playlistMenu != null) {
                int repeatMenuItemId;
                // The checked repeat entry follows getRepeatMode, so saved preferences decide it.
                // Unknown modes fall to the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem repeatOption = playlistMenu.findItem(repeatMenuItemId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle entries change the mode without setting handled, so those selections are also
        // passed to the base class.
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // Sharing prefers what the service is playing: its now-playing text wrapped in
                // listening_to, plus the uri for web links. A no_track title is left out.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isWebLink()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item1.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the screen's current item is described.
                    // describeTrack always wraps its text in listening_to.
                    message = describeTrack(playlist.getCurrentItem());
                }
                // Empty only when the service branch found neither a usable title nor a web link,
                // or no branch ran. The message then names the app.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Repeat entries act only when a playlist exists. Otherwise they are passed to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved before expansion, so the list can scroll back after the
                // new list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // The service's list and the screen's list must be the same, as isSameAs reports. Many
        // control paths depend on this check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position, or no list, means no menu entries.
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry stores its action in the group id and the row position in the item id.
            // onContextItemSelected decodes both. The track-info entry is added only when the item
            // exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone is offered only on devices with a phone radio. Notification and alarm
        // sounds need no phone.
        if (showRingtoneOption && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position. -1 is not a row and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group ids are action codes: 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track
        // info come from onCreateItemContextMenu. Groups 11 to 19 handle playback and cache
        // actions.
        switch (item.getGroupId()) {
            case 1: {
                if (showRingtoneOption) {
                    // Setting a system sound needs permission to change system settings first.
                    // Without it the user is sent to the settings screen, and onActivityResult
                    // continues with the storage permission.
                    boolean systemSettingsUsable = canWriteSettings();
                    if (systemSettingsUsable) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationOption) {
                    boolean systemSettingsUsable = canWriteSettings();
                    if (systemSettingsUsable) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmOption) {
                    boolean systemSettingsUsable = canWriteSettings();
                    if (systemSettingsUsable) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: {
                Intent shareIntent;
                // The share text comes from describeTrack, with the app-name message as a
                // fallback. A missing item or missing playlist shows an error toast instead.
                if (showShareOption) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String message = describeTrack(item1);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // The track is stored and the progress dialog is shown. onPrepareDialog for dialog
                // 3 then starts the actual lookup.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        trackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;
            }
            case 12: {
                // Only downloadable, non-stream items are cached. The bound service is called
                // directly; otherwise a DOWNLOAD intent starts the cache service without autoplay.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (item1.isDownloadable() && !item1.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 17: {
                // Stop affects only the current track of the list the service is playing. Other
                // rows do nothing.
                if (audioService != null && playlist != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 14: {
                // Both groups play the row and record the analytics event, like a row click.
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause also applies only when this row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 19: {
                // The cached file of the row is deleted, through the bound service or by starting
                // it with a DELETE intent.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 11: {
                // Download-then-play is offered for downloadable, non-stream items. A
                // PendingIntent that plays the row's index through AudioService is handed to the
                // cache service, which fires it once the file is ready.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (item1.isDownloadable()) {
                            if (!item1.type.isStream()) {
                                // Each PendingIntent takes a new request code from RequestCodes,
                                // so the play intent and the load intent are not matched as one
                                // PendingIntent.
                                final int requestCode = RequestCodes.next();
                                Playlist playlistClone = playlist;
                                String title = item1.title;
                                Intent receiverIntent = new Intent("com.mivorio.dev658544.app960989.audio.action.PLAY",
                                        null, this, AudioService.class);
                                receiverIntent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", index);
                                receiverIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                                if (playlistClone != null) {
                                    receiverIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_ID", playlistClone.id);
                                }
                                String actionPrefix = Audio521348_PlaylistManager.getActionPrefix();
                                receiverIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                                if (title != null && !title.isEmpty()) {
                                    receiverIntent.putExtra("com.mivorio.dev658544.app960989.extra.TITLE", title);
                                }
                                Intent loadPlaylistIntent = Audio521348_PlaylistManager.createLoadIntent(this, "Audio521348_playlist.json");
                                // The play intent also carries a pending load intent for the saved
                                // playlist file, together with the list id, the manager's action
                                // prefix and the title.
                                receiverIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                                final PendingIntent receiver = PendingIntent.getService(this, requestCode, receiverIntent, 0);
                                if (receiver == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // The bound service gets the receiver directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries it.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item1.uri, false, true, receiver);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT", receiver);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    // Cancelling a download needs the bound cache service. Without it the request
                    // is dropped.
                    if (audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            }
            case 18: {
                // This resets a track's progress. For the track the service is playing from this
                // list, playback seeks to 0 and the cache progress is cleared if possible. For any
                // other row only the cache progress is cleared, and only when the cache service is
                // bound.
                boolean fullStop = false;
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            fullStop = true;
                        }
                    }
                    if (fullStop) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        /* remove cache progress */
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            /* remove cache progress */
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                    }
                    // Rows are redrawn only when something was reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every listed group counts as handled, even if its checks skipped the action.
        return true;
    }

    /**
     * pendingPermissionRequest holds the sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex holds the track index; -1 in both means nothing is pending. The sound
     * type doubles as the permission request code, which lets onRequestPermissionsResult map the
     * answer back. If the permission is already granted, the sound is applied at once and the
     * pending pair is cleared.
     */
    private void requestSoundPermission(int soundType, int index) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = index;
        // WRITE_EXTERNAL_STORAGE is checked at runtime. When the system says a rationale is due, a
        // confirm dialog comes before the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The request code is read from pendingPermissionRequest when the user confirms,
                // so it still matches the sound type saved above.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio521348.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Menu codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), and 3 to TYPE_ALARM (4). From here on the RingtoneManager
            // value is used.
            switch (soundType) {
                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        // The same click listener serves both buttons and tells them apart by which, so the
        // negative button takes its default branch and clears the pending pair. Back or an outside
        // tap reaches the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by requestSoundPermission, paired with
        // the saved pendingTrackIndex. An empty grantResults, as for an interrupted request, sets
        // nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after any result, including ones passed to the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int soundType, int index) {
        // The pair is stored before the dialog, so onActivityResult can continue with it after the
        // settings screen returns.
        pendingPermissionRequest = soundType;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The system screen for changing system settings opens for this
                                // app's package. Request code 50 is the one onActivityResult
                                // checks.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev658544.app960989"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Below API 23 the settings permission is granted at install, so no check is needed.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The lookup fields are cleared at once, so a later cancel or onDestroy finds nothing to
        // cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, since this can be called from
            // a download callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops managed dialog 3 instead of only hiding it, so the next
                    // showDialog(3) builds it again and runs onPrepareDialog, which starts a new
                    // lookup.
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewMetadataUrl(String fileName) {
        // A null uri gives false, so the stream path shows the dialog with an empty result rather
        // than downloading.
        boolean ok = false;
        if (fileName != null) {
            if (! fileName.equals(lastBadHtml)) {
                ok = true;
            }
        }
        return ok;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields. OK and cancel both end the showing state, so recreation does
                // not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            }
            case 3: {
                // An indeterminate progress dialog stands for the running lookup. Cancelling it
                // cancels the task and removes the dialog, so the next request rebuilds it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog and after managed dialogs are restored, so the
        // fields are copied in each time.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only for a non-empty value and hides all three
                // otherwise. The title falls back to track_has_no_title.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out. This
                        // happens only when a description is shown.
                        final ScrollView scrollView =  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 starts the lookup. Streams go through a Downloader unless the uri
            // failed before. Assets are read from an asset file descriptor, and other local or
            // remote files are read by uri.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    /* stream */

                    if (isNewMetadataUrl(item.uri)) {
                        trackInfoItem = item;
                        Downloader.DownloadListener callback = new MyDownloadCallback(item);
                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        // A uri that failed before skips the download and shows the details
                        // without stream status.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener callback = new AudioItemMetadataCallback(item);
                    if (item.isAsset()) {
                        /* asset */

                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        AssetManager assets = getAssets();
                        try {
                            String filename = item.uri;
                            // Asset paths are joined to the list's folder. An empty folder leaves
                            // the uri as it is.
                            String dir = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                            // Asset paths are relative to playlist.folder when it is set. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A lookup
                            // restored after recreation can run before the list is back; it uses
                            // the folder the list is built with.
                            if (dir != null && !"".equals(dir)) {
                                filename = dir + "/" + filename;
                            }
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed in the package. Both end up in the same error toast.
                            AssetFileDescriptor afd = assets.openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio521348.this, R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset local files and remote files are read by uri in a separate
                        // task, with the same metadata callback.
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item, for example after the lookup fields were already cleared, the
                // progress dialog just closes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettings. canWrite is checked again rather than
        // relying on resultCode.
        if (requestCode == 50) {
            boolean systemSettingsUsable = canWriteSettings();
            if (systemSettingsUsable) {
                // When the write-settings permission was granted, the saved sound request
                // continues with the storage permission. Otherwise the pending pair is dropped.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Defaults to true when the telephony manager is unavailable. It returns false only when
        // the phone type is PHONE_TYPE_NONE, as on devices without a cellular radio.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private void setAsRingtone(int index, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio when the type is a ringtone. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneSupported = hasPhoneService();
                        // Notification and alarm sounds are allowed without a phone radio. Only
                        // TYPE_RINGTONE needs one.
                        if (phoneSupported || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the asset folder and the RingtoneManager
                            // type. Its RINGTONE_SET or ERROR broadcast reaches
                            // SetRingtoneReceiver.
                            intent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio521348.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio521348.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio521348.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName(int soundType) {
        String result;
        // Expects the RingtoneManager constants, not the menu codes 1 to 3. Any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts. Storage mounted read-only fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and dropping the brackets
     * when all three are empty, then appends the uri for remote items. For example, title "Song",
     * no album, artist "Ann" and year "1999" give "Song (Ann, 1999)". Without a title, only the uri
     * is used. The result is always wrapped in listening_to, even when it is empty.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            // The details in brackets are added only when there is a title. A title-less item
            // falls back to its uri.
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                message = title;
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isWebLink()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // Even an empty message is wrapped, so the result is never the empty string unless
        // listening_to formats to one.
        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play sends the list and its current index to the service with player type 0. Without a
        // playlist, index 0 is sent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, previous and next are sent to it. Otherwise
            // only the screen's current index moves, with a MANUAL advance for next, and the rows
            // are redrawn without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio521348.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio521348.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new mode.
            Playlist.PlaybackOrder shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode playlistMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast for each step.
            switch (playlistMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view is the animation. Without the item, the request
        // is kept in startProgressWhenActionReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a start that was still waiting for the menu.
        startProgressWhenActionReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean connected = audioService != null;
            // The controls come alive only when the service is connected and playing this screen's
            // list. Any other list leaves them in the idle state.
            boolean playing = connected && isPlayingThisPlaylist();
            if (connected && playing) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same units the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The service title is copied in only when the title view is not cached yet,
                    // nothing was stored, or the stored text is no_track, so a newer broadcast
                    // title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The polling loop starts only while playing. Each call can post one more
                    // runnable.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. User drags seek the service
                // only when it plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar1, int position, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar1) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar1) {
                    }
                });
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                // Idle state: bar disabled and at 0, play shown, 0:00 for both times, the no-track
                // title, blinking off and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the playlist JSON file in its own service. The result comes as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
        final Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.action.LOAD", null, Audio521348.this, Audio521348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521348_playlist.json");
        // A maxAgeMillis of 0 is passed through as is.
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.action.SAVE", null, Audio521348.this, Audio521348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521348_playlist.json");
        // The list is handed over through the static slot before the service starts, since the
        // intent carries only the file name.
        Audio521348_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean visible) {
        // The pause button is shown only when asked and when the service is playing this list.
        // Exactly one of play and pause is visible once both are found.
        boolean playing = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and tints it with the normal color. SEQUENTIAL
            // and any other value reset the shuffle icon and use the accent color.
            switch (playbackOrder) {
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat
            // icon. Only OFF and unknown values get the accent color; the others end tinted with
            // the normal color.
            switch (playlistMode) {
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is built once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is found once and cached. Without the view the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the title survives recreation even if
        // the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Blinking stops only once the time view is known, and the label is forced visible,
        // whichever phase the blink was in.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String url) {
        // An unbound cache service, a null url or an empty url gives false. Otherwise the file at
        // the path the cache service maps the url to is tested.
        if (audioCacheService != null && url != null && url.length() > 0) {
            File file = new File(audioCacheService.getFilePath(url));
            return file.exists();
        }
        return false;
    }

    private void applyTrackInfo(AudioItem item, DownloadResult info) {
        // A result counts as real only when it is not the same object that DownloadResult.empty()
        // returns, since the check compares references.
        if (info != null && info != DownloadResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Status block example: a non-zero status gives the online string, followed on
            // separate lines by current and unique listeners, peak listeners, maximum listeners
            // and bitrate. Zero gives the offline string.
            String shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);

            shoutcast += lineSep + getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream lookups supply no tags, so artist, album and year are blanked, which hides those
        // sections in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetSeekBar() {
        // The seek bar is looked up if onStop cleared it, then set to 0 with a 0:00 label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void syncServicePlaylist(Playlist listCopy) {
        // Nothing is done without a service or a list.
        if (audioService == null || listCopy == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        // With no list in the service, the new list is handed over as it is.
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the service's list matches the screen's list, the copy goes over unchanged
            // except for the player state. When it does not match and is not isSameAs the copy,
            // the service keeps playing its own list and nothing is sent.
            if (!servicePlaylist.matches(playlist)) {
                if (servicePlaylist.isSameAs(listCopy)) {
                    /* try to keep playing the same track: */
                    int index = -1;
                    // The old index is kept only if the item there is the one the service is
                    // playing. For example, index 3 holding the playing item keeps 3.
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if (oldIndex != -1) {
                        AudioItem oldItem = servicePlaylist.getItem(oldIndex);
                        AudioItem current = audioService.getCurrentItem();
                        if (AudioItem.areSame(oldItem, current)) {
                            index = oldIndex;
                        }
                    }
                    // Otherwise the playing item is searched in the copy, first as an item and
                    // then by uri. If it now sits at 5, the copy's index becomes 5.
                    if (index == -1) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = listCopy.indexOf(current);
                            if (index == -1) {
                                index = listCopy.indexOfUri(current.uri);
                            }
                        }
                    }
                    // An index that is not found stays unset, so the copy keeps its own current
                    // index.
                    if (listCopy.isValidIndex(index)) {
                        listCopy.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
            }
            // The copy takes the service's playback state, so playing or paused is not lost in the
            // swap.
            listCopy.playerState = audioService.getPlaybackState();
        }
        // The retry count is reset along with each hand-over, as with the other calls to
        // setPlaylist.
        audioService.setPlaylist(listCopy);
        audioService.retryCount = 0;
    }

    /**
     * onError records the failing uri in lastBadHtml, so the next info request for that uri skips
     * the download. The dialog is still shown: the Downloader follows with an empty result.
     */
    class MyDownloadCallback implements Downloader.DownloadListener {
        private final AudioItem item;

        MyDownloadCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onDownloaded(final DownloadResult result) {
            // showTrackInfo posts to the main thread itself, so this may run on any thread.
            showTrackInfo(item, result);
        }

        @Override
        public void onError(final String url, final int code) {
            // Only the failing uri is recorded. No dialog is shown from here.
            lastBadHtml = item.uri;
        }

    }

    /**
     * The task hands over the tags it read, or null for an unreadable file, which takes onError.
     * An empty or missing title falls back to the playlist title. Album, artist and year may stay
     * null; onPrepareDialog then hides them.
     */
    class AudioItemMetadataCallback implements TrackInfoListener {
        private final AudioItem item;

        AudioItemMetadataCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null result means an unreadable file. It takes the same path as onError: the
            // dialog closes and a toast is shown.
            if (info == null) {
                onError();
                return;
            }
            final String title = info.title;
            final String album = info.album;
            final String artist = info.artist;
            final String year = info.year;
            // The lookup fields are cleared before posting, so a cancel arriving in between finds
            // no task.
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // The file's own title wins when it is not empty. Otherwise the playlist
                        // title is used. The description always comes from the playlist item.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

        public void onError() {
            // Clearing and posting here mirror onTrackInfo: dialog 3 is removed on the main thread
            // before the toast.
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio521348.this, R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions match those registered in onStart. PLAYLIST_SAVED is received but
            // matches no branch here.
            final String action = intent.getAction();

            if ("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new list to the service is decided against the old list
                // before it is replaced: only when the service has no list or plays the old one.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the user's saved shuffle and repeat
                // choices override whatever the loaded file holds.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaybackOrder shuffle = getShuffleMode();
                Playlist loadedList = Audio521348_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The loaded list comes from the manager's static slot. If it is null, nothing
                    // changes.
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved right back with the current modes, through the same
                    // static slot.
                    savePlaylist();
                    // When pushed, the list also resets the service's retry count. After that the
                    // controls are refreshed, and a paused service on this list starts the
                    // blinking.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState audioPlayerState = audioService.getPlaybackState();
                        if (audioPlayerState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /* re-load playlist */
                expandPlaylist();
            } else if ("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaybackOrder shuffle = getShuffleMode();
                // Expansion handles the list like a load but does not save it, since the manager
                // was asked to save after expanding. The animation stops even when no list
                // arrived.
                Playlist loadedList = Audio521348_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The manager sends the failing step as a PlaylistStatus name. Only an expansion
                // error changes the UI, by stopping the refresh animation.
                String statusText = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // All service broadcasts are ignored while the service is missing or playing another
            // list, so another screen's playback does not drive these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED".equals(action)) {
                String code = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name. The player-type extra is read but
                // does not change the handling.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(code);
                switch (state) {
                    // Playing refreshes the whole bar, which also restarts the progress loop, then
                    // shows pause and stops blinking.
                    case Playing: {
                        refreshPlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and makes the current time blink. The progress loop has
                    // already stopped on its own.
                    case Paused: {
                        setPlayButtonsVisible(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and time and blanks a real title. A no_track title is
                    // kept.
                    case Stopped: {
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button and starts the bar at 0,
                    // before a duration is known.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the playing-row marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek broadcast moves the bar and the label at once, without waiting for the
                // next poll. The position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev658544.app960989.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text arriving while stopped blanks a real title
                // instead of showing the text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev658544.app960989.broadcast.ERROR".equals(action)) {
                // Error messages from the service are shown in the title line, when present.
                String trackTitle = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads all of its state through
         * this reference.
         */
        Audio521348 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Brings each tracked cache entry of the list into line with the files on disk and the
            // current playback. The result tells onPostExecute whether rows need redrawing.
            boolean updatesMade = false;
            String url;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, every cached check fails, so entries marked cached are marked
                // not downloaded.
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean queueCache = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    // When another list is playing, current is AudioItem.empty() and isCurrent is
                    // not used, since each check that uses it also needs isPlayingThisPlaylist.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked before each item, so cancel(true) in onStop ends
                        // the pass between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Only entries the cache service already tracks are checked. Unknown
                            // uris are skipped.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked cached whose file is gone, or whose cache is
                                // disabled, is marked not downloaded.
                                if (cacheItem.cached) {
                                    boolean cached = useCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updatesMade = true;
                                    }
                                } else {
                                    // An entry in the DOWNLOADED state that is not marked cached
                                    // gets the flag when its file exists. Otherwise it goes back
                                    // to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = useCache && activity.cachedFileExists(cacheItem.fileName);
                                        if (cached) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updatesMade = true;
                                    }
                                }
                                // The state here is the one read before this pass's updates. For
                                // example, an entry just reset to NONE is still seen as
                                // DOWNLOADED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (queueCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (! item.type.isStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any entry other than the
                                    // current one of this list becomes STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updatesMade = true;
                                    }
                                }
                            }
                            // The current track of this list is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused. Other states leave its mark as it
                            // is.
                            if (isPlayingThisPlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        updatesMade = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        updatesMade = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    /* audio service not connected */

                    int trackCount = activity.playlist.size();
                    // Without a service connection only the file checks run. Playing marks are
                    // left as they are.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cached = useCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updatesMade = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = useCache && activity.cachedFileExists(cacheItem.fileName);
                                        if (cached) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updatesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updatesMade;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed as a Boolean. Rows are redrawn only when the pass was not
            // cancelled and changed something.
            Boolean updatesMade = (Boolean) result;
            if (!isCancelled()) {
                if (updatesMade) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev658544.app960989.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
