/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService, with
 * play, pause, previous, next, seek, shuffle and repeat controls. The playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio521296_PlaylistManager. That service stores its result as its current playlist and
 * announces it by local broadcast, and PlaylistManagerReceiver then adopts it. The playlist,
 * audioService and the pending auto-play fields are shared state. refreshTrackList and
 * onServiceConnected each act on them once both the list and the service exist, so either may run
 * first. onStart binds and registers the receivers, and onStop saves, unbinds and unregisters
 * them. Context-menu actions lead to track-info dialogs, audio-cache requests, or the two-step
 * permission flow that ends in setAsRingtone.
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

import com.mivorio.dev658544.app960989.Playlist.AdvanceReason;
import com.mivorio.dev658544.app960989.Playlist.PlaybackOrder;
import com.mivorio.dev658544.app960989.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu callbacks itself, because refreshTrackList
 * passes this activity three times to the PlaylistAdapter constructor. Row taps therefore land in
 * onItemClick and long presses in onCreateItemContextMenu, and the control buttons share onClick,
 * which tells them apart by view id.
 */
public class Audio521296 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Held in a static field, so every instance of the screen shares it. isParentReachable asks it
     * whether the "material" feature is enabled for the current activity.
     */
    private static FeatureGate parentCheck = new FeatureGate();
    /** The assets folder of the screen's list, set on its expander. */
    private static final String PLAYLIST_FOLDER = "Audio521296/playlist_9";

    /**
     * Obtained in onCreate before onStart can run. All three receivers register and unregister
     * through it, so they only get broadcasts sent with LocalBroadcastManager inside the app's own
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The last text given to setTrackTitle, kept even while the title view is missing. It is saved
     * under "StatusText", and several branches compare it with the no_track string to decide
     * whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set only by onToolbarSwatchReady when it gets a value other than -1, and then used as the
     * background of the music controls.
     */
    private int swatchColor;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers one only when its field is null, and onStop unregisters it and sets the field
     * back to null, so the two calls stay paired across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast is created lazily and reused by showToast, so quick toggles of shuffle or repeat
     * replace the visible message instead of queuing several.
     */
    private Toast toast = null;

    /**
     * -1 marks "not set"; onCreate fills it from AppColors.getDefaultTitle. The share actions use
     * it for their fallback text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Must exist in the audio_main layout. Unlike the control buttons it is used without a null
     * check in onCreate, playTrack and several handlers.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced wholesale when the playlist manager delivers a
     * new list, and onServiceConnected may swap in the service's own instance of the same list so
     * both sides share one object.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expansion by the playlist manager. It decides whether
     * onRestart reloads or re-expands, whether onStop saves, and it survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Cancelled with interrupt and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * A request to start track 0 once both the playlist and the service are known. onCreate clears
     * it, and refreshTrackList and onServiceConnected each consume it after acting on it.
     */
    private boolean startPlaybackPending;

    // Configuration change variables

    private boolean configChanging;
    /**
     * The sound action waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the track
     * position it applies to; -1 in both means nothing is pending. The action code is also used as
     * the permission request code, which is how onRequestPermissionsResult maps a grant back to a
     * sound type.
     */
    private int pendingActionType = -1;
    private int pendingTrackIndex = -1;

    // Refresh action variables

    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved under
     * "NeedRefreshAction" so a recreated screen shows the same menu.
     */
    private boolean refreshActionNeeded;
    /**
     * Set when startRefreshAction runs before the menu exists. onCreateOptionsMenu then replays
     * the progress spinner on the refresh item. It is saved under "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;

    // Service variables

    private int activeColor = 0xDfffffff;
    /**
     * Starts equal to activeColor and is replaced by the toolbar theme's secondary text color when
     * that theme attribute exists.
     */
    private int inactiveColor = 0xDfffffff;
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy. It can therefore
     * still point at the last service after onStop unbinds, and every use checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * bindingService is raised before bindService is called and serviceBound is raised on
     * connection. onStart binds only when both are false, so a bind that is still pending is not
     * doubled. onStop unbinds when either is true and lowers both.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Filled by cacheConnection. While it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with DELETE or DOWNLOAD intents, except cancel download,
     * which then does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheInterface cacheObserver;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Menu options

    private boolean ringtoneEnabled = true;
    /**
     * These flags, like ringtoneEnabled, control which context-menu entries are added and whether
     * onContextItemSelected acts on a chosen entry. Ringtone additionally needs a device with a
     * phone radio.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share item is shown as an action or removed from the menu
     * altogether.
     */
    private boolean shareMenuEnabled = true;

    // Track info variables

    AudioItem trackInfoItem;
    /**
     * trackInfoTask is the running lookup, and the item above it is the track being looked up. The
     * item is non-null only from choosing Track info until showTrackInfo or a failure clears it.
     * It is saved as "GettingTrackInfo", so a recreated screen reopens the progress dialog and
     * starts the lookup again. The task is cancelled by onDestroy or by cancelling the progress
     * dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Text sections of the track-info dialog, set by showTrackInfo and restored from saved state
     * so the dialog shows the same content after rotation. A null or empty section hides its
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is captured on save and applied after layout
     * in onPrepareDialog; showTrackInfo resets it to 0 for a new lookup.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. While it or a saved lookup is
     * pending, onCreate loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * isNewMetadataUrl compares stream uris against this; a stream whose uri equals it opens the
     * dialog with an empty result instead of downloading. It is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Start intent variables

    private int autoPlayTrackIndex = -1;

    // Music control variables

    private SeekBar seekBar;
    /**
     * Views of the music controls, looked up lazily by the setters. onStop clears trackTitleView
     * and seekBar so later calls find them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run toggles the current-time label. blinkVisible starts false, so the first tick
     * hides the label and the next shows it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Until setCurrentTime or stopBlinking has looked up the label, a tick changes nothing
            // and the phase does not advance.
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
     * stopBlinking does not reset this, so a new blink cycle continues from whichever phase the
     * previous one left.
     */
    private boolean blinkVisible = false;

    // Threading variables

    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and the label, then reposts itself only if isPlaying is true, so the loop ends by itself
     * on pause or stop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service the runnable returns before reposting, which also ends the loop.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentSeekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none. The label then reads 0:00 instead
                // of a formatted time.
                if (currentSeekPosition != -1) {
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTime(TimeFormatter.format(currentSeekPosition));
                } else {
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTime("0:00");
                }
                // Reposting depends on seekBar being non-null. After onStop clears seekBar, the
                // next run stops the loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The default display's rotation at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521296_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title

        setToolbarTitle(R.string.Audio521296_activity_title);

        // Find and initialize the music controls

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With setInflatedId(View.NO_ID), the
        // inflated root keeps the id its own layout gives it instead of taking one from the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate()==null)  {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause fields are checked first because setPlayButtonsVisible also fills
        // them lazily. Any control that is missing simply gets no listener.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup the list view

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Lets the recycler skip a full relayout when adapter contents change but its own size
        // does not.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Set default title if necessary

        if (appNameId == -1) {
            // Only a value still at -1 is replaced, so an id set before onCreate is kept.
            appNameId = AppColors.getDefaultTitle(this);
        }

        // Initialize playlist & saved settings

        boolean trackInfoPending;
        // Reads the keys written by onSaveInstanceState. A saved in-progress lookup item also
        // counts as pending track info, which makes the playlist load below use a maximum age of
        // 0.
        if (savedInstanceState!=null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem!=null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back into the freshly inflated controls and into
                // statusText.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check the incoming intent for start options, once: a recreated screen would replay the
        // track.

        Intent startIntent = getIntent();
        if (startIntent!=null && savedInstanceState==null) {
            // Only the first creation reads the intent. -1 means no auto-play. The index is
            // consumed by refreshTrackList or onServiceConnected, whichever first has both a
            // playlist and a service.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // There are three start paths. If the manager is idle and the list is expandable, the
        // manager is asked to load the saved JSON and the refresh item is kept. If the manager is
        // idle and the list is not expandable, the playlist is built now from the resource arrays.
        // If the manager is busy, no new request is sent and only the spinner is reattached while
        // it expands; the result arrives through PlaylistManagerReceiver.
        if (!Audio521296_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio521296_track_types,
                    R.array.Audio521296_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The maximum age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally, and 0 when
                // track info is shown or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist synchronously from four parallel resource arrays, using the
                // assets folder from PLAYLIST_FOLDER and the shuffle and repeat modes saved in
                // preferences.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = PLAYLIST_FOLDER;
                playlistExpander = playlistExpander.withResources(this,
                        R.array.Audio521296_track_files,
                        R.array.Audio521296_track_titles,
                        R.array.Audio521296_track_descriptions,
                        R.array.Audio521296_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.playbackOrder = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                // expandPlaylist uses the same id, the class's full name, so lists built on either
                // path carry one id.
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                // No asynchronous step is involved here, so the adapter is attached, and any
                // pending auto-play handled, at once.
                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes expandability. A recreated screen keeps the flags
            // restored from the bundle.
            if (savedInstanceState==null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio521296_track_types,
                        R.array.Audio521296_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // An expansion already running gets its spinner back; its completion arrives as
            // PLAYLIST_EXPANDED.
            if (Audio521296_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Setup volume and ads

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad calls the same banner request again.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, which leaves displayRotation at -1.
        if (display!=null) {
            displayRotation = display.getRotation();
        }

        // Apply default theme colors

        applyThemeColors(-1);
    }

    /**
     * -1 means no palette color, so the active tint comes from the toolbar theme's control color.
     * If that attribute is missing too, activeColor keeps its previous value. A palette color is
     * used directly. The inactive tint is then derived from the themed context with the active
     * tint as input, and both are applied to every control that exists.
     */
    private void applyThemeColors(int paletteToolbarColor) {
        if (paletteToolbarColor == -1) {
            int normalThemeResource = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
            if (normalThemeResource != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, normalThemeResource);
                activeColor = ThemeUtils.getControlColor(toolbarContext);
            }
        } else {
            activeColor = paletteToolbarColor;
        }
        inactiveColor = activeColor;
        // When R.attr.toolbar_theme resolves to 0, inactiveColor stays equal to activeColor and
        // the indicators cannot show their on or off state by tint.
        int normalThemeResource = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
        if (normalThemeResource != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, normalThemeResource);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarContext, activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Both indicators get the inactive tint whatever their mode. updateShuffleIndicator
            // and updateRepeatIndicator apply the mode-specific tint when they run.
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteToolbarColor) {
        // -1 means no swatch was found, and the controls' background is left as it is; the tint
        // colors are refreshed either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout!=null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(paletteToolbarColor);
    }

    /**
     * Builds the string "audio_event" from the screen type.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Standard activity startup method.
     */
    @Override
    public void onStart() {
        // Runs on each return to the foreground and pairs with onStop: bind, register the three
        // receivers, then refresh the controls from whatever service state is already known.
        super.onStart();

        // Initialize variables

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService

        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent startIntent = new Intent("com.mivorio.dev658544.app960989.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers for AudioService

        if (audioServiceReceiver == null) {
            // Only these five actions reach AudioServiceReceiver, and that receiver ignores all of
            // them unless the service is playing this screen's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app960989.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Results of the sound-setting service started by setAsRingtone.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app960989.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Results of the load, save and expand requests sent to Audio521296_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI from current service state

        updatePlaybackUi();
    }

    /**
     * Standard activity restart method.
     */
    @Override
    protected void onRestart() {
        // Only lists that come from the manager are refreshed here. The status EXPANDED leads to a
        // new expansion, SAVED leads to a load with a one-day maximum age, and any other status
        // does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio521296_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status==PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Standard activity resume method.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Standard activity pause method.
     */
    @Override
    public void onPause() {
        // Remembers the first fully visible row so restoreListPosition can scroll back to it when
        // the list is shown again.
        super.onPause();

        // Save current list position

        saveListPosition();

        // Update configChanging status

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Standard activity stop method.
     */
    @Override
    public void onStop() {
        // Undoes onStart in reverse: persist the list, cancel background work, unbind, unregister,
        // and drop the view references that onStart-driven code looks up again.
        super.onStop();

        // Save the playlist and stop the cache task

        if (playlistExpandable) {
            if (!Audio521296_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask!=null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from Audio Service, also when the bind has not connected yet

        if (serviceBound || bindingService) {
            // Unbinding also covers a bind that has not connected yet. audioService is kept, so
            // handlers that run before onDestroy can still reach the last instance.
            unbindService(audioConnection);
            serviceBound = false;
            bindingService = false;
        }
        // Each field is nulled after unregistering so the next onStart registers a fresh receiver.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear member variables

        trackTitleView = null;
        // With seekBar null, progressUpdater stops at its next run, and updatePlaybackUi looks the
        // bar up again.
        seekBar = null;

        // Collapses the refresh spinner and clears progressWhenReady, so a spinner is not replayed
        // after returning unless an expansion reattaches it.
        stopRefreshAction();
    }

    /**
     * Standard activity destroy method.
     */
    @Override
    public void onDestroy() {
        // Cancels a running lookup so its result cannot reach a destroyed screen, and drops the
        // service reference that onStop kept.
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Mark as changing configurations.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets configChanging before the base class hands out the retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save objects that should survive configuration changes.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys mirror the reads in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // The item is present only while a lookup runs; a restored item makes the new screen
        // restart the lookup.
        if (trackInfoItem!=null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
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
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands expansion to Audio521296_PlaylistManager. A skeleton playlist with folder, load mode,
     * saved modes and id is stored as the manager's current list. The EXPAND intent then names the
     * four resource arrays and the JSON file, and asks the manager to save after expanding. The
     * result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent startLoad = new Intent("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio521296_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = PLAYLIST_FOLDER;
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playbackOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        // The skeleton is stored before the intent is sent, so it is in place when the manager
        // handles EXPAND.
        Audio521296_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        startLoad.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521296_track_files);
        startLoad.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521296_track_titles);
        startLoad.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521296_track_descriptions);
        startLoad.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521296_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the download-then-play
        // intent, so all of them work on one saved list.
        startLoad.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521296_playlist.json");
        startLoad.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startLoad);
        startRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the playlist into it, then
     * scrolls to the saved row. When both the playlist and the service exist, it also settles any
     * pending start request.
     */
    private void refreshTrackList() {
        if (trackList==null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521296));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist!=null && audioService!=null) {
            // An explicit index wins over startPlaybackPending. Playback starts only if the
            // service is stopped, or paused on a different playlist. For example, with
            // AutoPlayTrack=3 and the service paused on this same list, nothing plays but the
            // request is still cleared.
            if (autoPlayTrackIndex>=0) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrackIndex);
                } else if (audioService.isPaused() && differentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && differentPlaylist) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Play selected track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex<0) {
            return;
        }
        playTrack(trackIndex);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, then takes the item from the adapter. Only with an
     * item and a service is anything sent. The service receives this playlist object, a retry
     * count of 0, auto-play off, and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist!=null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem;
        // The adapter lookup assumes trackList is set.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter!=null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes updatePlaybackUi's trackTitleView==null test
            // true, so the new track's now-playing text replaces the title.
            trackTitleView = null;

            // Without a bound service, the same play intent is also used to bind. Otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                bindingService = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A separate private file from the one getPreferences uses for list position. It holds only
     * the "REPEAT_MODE" and "PLAYLIST_MODE" keys.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev658544.app960989.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service, this playlist, the indicator and preferences. getRepeatMode
     * reads preferences first, so the stored value is what later readers see. A null or empty
     * message means no toast, which is how the menu path stays silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String repeatMessage) {
        if (audioService!=null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist!=null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Write the mode to preferences

        SharedPreferences settingsPrefs = getSettingsPrefs();
        // commit writes synchronously, so the mode is stored before the method returns.
        if (settingsPrefs!=null) {
            SharedPreferences.Editor prefsEdit = settingsPrefs.edit();
            if (prefsEdit!=null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        // Show the message

        if (repeatMessage!=null && repeatMessage.length()>0) {
            showToast(repeatMessage);
        }
    }

    /**
     * Sets the order on this playlist and reshuffles it when shuffle is chosen. The service's
     * playlist, which may be a different object, also gets the order. It is reshuffled only when
     * there is no local list or the two lists do not hold the same tracks.
     */
    private void setShuffleMode(PlaybackOrder newMode, String shuffleMessage) {
        if (playlist!=null) {
            playlist.playbackOrder = newMode;
            if (newMode==PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService!=null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist!=null) {
            servicePlaylist.playbackOrder = newMode;
            // For example, after onServiceConnected has made playlist and the service's list one
            // object, the first block has already shuffled it, and hasSameTracks decides whether
            // the second block shuffles it again.
            if (newMode==PlaybackOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        // Write the mode to preferences

        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs!=null) {
            SharedPreferences.Editor prefsEdit = settingsPrefs.edit();
            if (prefsEdit!=null) {
                prefsEdit.putString("PLAYLIST_MODE", newMode.name());
                prefsEdit.commit();
            }
        }

        // Show the message

        if (shuffleMessage!=null && shuffleMessage.length()>0) {
            showToast(shuffleMessage);
        }
    }

    /**
     * The saved preference comes first. getString defaults to OFF, so loadSavedRepeatMode returns
     * null only when the prefs object is null, and only then are the playlist and service
     * consulted. On a fresh install the result is OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode==null) {
            if (playlist!=null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService!=null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Follows the same order as getRepeatMode. With nothing stored the preference default
     * SEQUENTIAL is returned, so the playlist and service fallbacks apply only when the prefs
     * object is null.
     */
    private PlaybackOrder getShuffleMode() {
        PlaybackOrder shuffleMode = loadSavedShuffleMode();
        if (shuffleMode==null) {
            if (playlist!=null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService!=null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = PlaybackOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The stored string is an enum constant name written by setRepeatMode. RepeatMode.valueOf
     * throws IllegalArgumentException for any name that is not a current constant.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs!=null) {
            String repeatModeName = settingsPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private PlaybackOrder loadSavedShuffleMode() {
        PlaybackOrder shuffleMode = null;

        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs!=null) {
            String shuffleModeName = settingsPrefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
            shuffleMode = PlaybackOrder.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Uses the per-activity preferences from getPreferences, not getSettingsPrefs. With nothing
     * saved it scrolls to row 0. It runs every time refreshTrackList swaps in a list.
     */
    private void restoreListPosition() {
        SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
        if (mainPrefs!=null) {
            int listIndex = mainPrefs.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The first completely visible row is stored. -1 means no row is fully visible, for example an
     * empty list or a single row taller than the screen, and is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager!=null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible==-1) {
                firstVisible = 0;
            }
            SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
            if (mainPrefs!=null) {
                SharedPreferences.Editor prefsEdit = mainPrefs.edit();
                if (prefsEdit!=null) {
                    prefsEdit.putInt("listIndex", firstVisible);
                    if (playlist!=null) {
                        // The playlist's player state name and current index are written alongside
                        // the scroll row in the same commit.
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Build options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar with its icon, or removed when
        // shareMenuEnabled is false. The refresh item is kept only when refreshActionNeeded is
        // true. Its reference lets startRefreshAction expand it, and a spinner requested before
        // the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio entries follow the current modes.
        // Shuffle: SEQUENTIAL checks the off entry and anything else checks the on entry. Repeat:
        // ONE_TRACK checks single, ALL_TRACKS checks all, and every other value, OFF included,
        // checks off.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle!=null) {
            SubMenu shuffleSub = shuffle.getSubMenu();
            if (shuffleSub!=null) {
                PlaybackOrder currentMode = getShuffleMode();
                MenuItem modeItem = shuffleSub.findItem(
                        currentMode == PlaybackOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat!=null) {
            SubMenu repeatSub = repeat.getSubMenu();
            if (repeatSub!=null) {
                RepeatMode currentMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatSub.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle entries leave handled false, so after changing the mode the item is also
        // passed to the base class. The repeat entries count as handled only when a playlist
        // exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first so the list can scroll back to it once the expanded
                // list arrives.
                saveListPosition();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Text source, in order: the service's now-playing text when it has a track,
                // unless that text is empty or equals no_track, plus the uri for web links;
                // otherwise the playlist's current item through buildNowPlayingText; otherwise
                // "listening to" followed by the app name.
                String nowPlayingText = "";
                if (audioService!=null && audioService.hasTrack()) {
                    String artistTitle = audioService.getNowPlayingText();
                    if (artistTitle != null &&
                            artistTitle.length() > 0 &&
                            !artistTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, artistTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    // For a web link the uri is appended after a space. With no artist text, the
                    // uri alone becomes the share text.
                    if (item1!=null && item1.isWebLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if (playlist!=null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length()==0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppColors.getAppName(this, appNameId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);

                handled = true;
                break;
            case R.id.stop:
                if (audioService!=null) {
                    // Stop goes to the service as an intent action; nothing is sent without a
                    // service.
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // After setShuffleMode, break leaves handled false, which passes the item on to the
            // base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                break;
            // The repeat entries act only with a playlist; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * True only when a service is bound and its playlist isSameAs this one. Controls and receivers
     * use it to ignore playback started by another list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService!=null
                && playlist!=null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Build context menus.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the track position, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share. An invalid position leaves the menu empty.
        if (playlist==null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the position yields an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with a phone radio; the notification and alarm
        // entries do not.
        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position, so -1 means the entry did not come from a track and
        // goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 11 to 19 cover download, cache and playback actions for the same track position.
        switch (item.getGroupId()) {
            case 6:
                // Show track info
                if (playlist!=null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem!=null) {
                        // Dialog 3 is the progress dialog; its onPrepareDialog branch starts the
                        // lookup for this item.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Sound entries first need WRITE_SETTINGS. If it is granted, the
                    // storage-permission step runs. If not, the system settings screen is offered,
                    // and onActivityResult (request 50) continues the action after the user
                    // returns.
                    if (canWriteSettings()) {
                        requestWriteAction(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAction(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAction(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    // share stays null when there is no playlist or no item, in which case an
                    // error toast replaces the share.
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem!=null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppColors.getAppName(this, appNameId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen track through playTrack.
            case 14:
                playTrack(trackIndex);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService!=null && playlist!=null) {
                    // Pause acts only when the service plays this list and the chosen row is its
                    // current track, so a different row cannot pause unrelated playback.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService!=null && playlist!=null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Rewind to the start
                if (audioService!=null && playlist!=null) {
                    // The flag records that something changed, so the rows are redrawn.
                    boolean paused =false;
                    // The current track is rewound in the player and its cached progress reset.
                    // Any other track only has its cached progress reset, which needs a bound
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        paused = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            paused = true;
                        }
                    }
                    if (paused) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist!=null) {
                    // The cached file is deleted through the bound cache service, or with a DELETE
                    // intent carrying the uri when none is bound.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem!=null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 11:
                // Download, then play
                if (playlist!=null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Streams and items that are not downloadable are skipped without feedback.
                    if (audioItem!=null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isStream()) {
                            PendingIntent downloadIntent = null;
                            // Each PendingIntent gets its own RequestCodes.next() value.
                            // PendingIntents whose intents differ only in extras are treated as
                            // the same one unless their request codes differ.
                            int downloadRequest = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // The intent fired after the download tells AudioService to play this
                            // track index. It carries player type 0, the playlist id, the
                            // manager's action prefix, the title when non-empty, and a nested
                            // PendingIntent that loads "Audio521296_playlist.json".
                            Intent afterDownload = new Intent("com.mivorio.dev658544.app960989.audio.action.PLAY",
                                    null,
                                    this, AudioService.class);
                            afterDownload.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", trackIndex);
                            afterDownload.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                afterDownload.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            afterDownload.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_MANAGER_PREFIX", Audio521296_PlaylistManager.getActionPrefix());
                            if (trackTitle!=null && !trackTitle.isEmpty()) {
                                afterDownload.putExtra("com.mivorio.dev658544.app960989.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylist = Audio521296_PlaylistManager.createLoadIntent(this, "Audio521296_playlist.json");
                            afterDownload.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadPlaylist,
                                            0));
                            downloadIntent = PendingIntent.getService(this,
                                    downloadRequest, afterDownload, 0);
                            if (downloadIntent !=null) {
                                if (audioCacheService != null) {
                                    // With a bound cache service the pending intent goes directly
                                    // to startDownload. Otherwise a DOWNLOAD intent carries the
                                    // uri, AUTOPLAY=true and the same pending intent.
                                    audioCacheService.startDownload(audioItem.uri, false, true, downloadIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT", downloadIntent);
                                    startService(cacheIntent);
                                }

                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist!=null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem!=null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isStream()) {
                            // Plain download uses the bound service or a DOWNLOAD intent with
                            // AUTOPLAY=false and no play intent.
                            if (audioCacheService!=null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist!=null && audioCacheService!=null) {
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem!=null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending action before anything else, because a grant arrives later in
     * onRequestPermissionsResult. With storage permission already granted, it acts at once and
     * clears the pending state.
     */
    private void requestWriteAction(int actionType, int trackIndex) {
        pendingActionType = actionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the explanation dialog comes first. Its OK
            // requests the permission, and any other button or a cancel clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The request code is the action code (1, 2 or 3),
                                                // which onRequestPermissionsResult turns back into a
                                                // sound type.
                                                ActivityCompat.requestPermissions(Audio521296.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingActionType);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingActionType = -1;
                                                pendingTrackIndex = -1;
                                                break;

                                            default:
                                                pendingActionType = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                        }
                                    }
                                },
                        new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingActionType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        } else {
            // Permission has already been granted
            switch (actionType) {
                // Action codes map to RingtoneManager types; any other code does nothing but still
                // clears the pending state.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingActionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(
            final String explanatoryMessage,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // without a button goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(explanatoryMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the action codes. A grant calls setAsRingtone with the stored
     * track. An empty grantResults array, as with an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared for every request code, including those passed to the base
        // class.
        pendingActionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Always shows the explanation dialog first; its OK opens the system screen where the user
     * grants write-settings access for this package. The pending action stays stored across that
     * screen.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex) {
        pendingActionType = action;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev658544.app960989"));
                                // Request code 50 is matched in onActivityResult, which re-checks
                                // the permission.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Earlier versions count as allowed and go
     * straight to the storage step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Takes a lookup's result and shows dialog 2. The task and item are cleared first, so a screen
     * recreated from here on does not restart the lookup. The UI work is posted to handler,
     * created with the activity, so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler!=null) {
            // The progress dialog is removed before the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The result is compared with DownloadResult.empty() by reference, and only a
                    // different, non-null result fills the stream section.
                    if (result!=null && result!=DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // With a song title the heading becomes item title, two line
                            // separators, song title; for example "Radio One", a blank line, then
                            // "Song Name". Without one it is the item title alone.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showDialog(2);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewMetadataUrl(String statusUrl) {
        return statusUrl != null && !statusUrl.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the lookup progress. The activity creates each id
     * once until removeDialog drops it, while onPrepareDialog runs on every show, which is where
     * content and lookups happen.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case 2:
                // Track info
                inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK and cancel both lower the flag; a later save then
                                        // records the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = trackInfoBuilder.create();
                break;
            case 3:
                // Progress while getting track info
                ProgressDialog trackDialog = new ProgressDialog(this);
                trackDialog.setMessage(getString(R.string.getting_track_info));
                // An indeterminate spinner, since lookups report no progress.
                trackDialog.setIndeterminate(true);
                trackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and clears the item so a recreated screen does
                        // not restart it. Removing dialog 3 means the next lookup gets a fresh
                        // dialog and a fresh onPrepareDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless showingTrackInfo is true and the view exists.
                if (!showingTrackInfo || trackInfoView ==null) {
                    break;
                }
                // An empty title shows the track_has_no_title string rather than a blank line.
                TextView namePart = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (namePart!=null) {
                    if (trackInfoTitle!=null && trackInfoTitle.length()>0) {
                        namePart.setText(trackInfoTitle);
                    } else {
                        namePart.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistPart = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: text present shows heading, divider line and
                // text; text null or empty sets all three to GONE.
                if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                    if (artistHeading!=null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine!=null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistPart!=null) {
                        artistPart.setText(trackInfoArtist);
                        artistPart.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading!=null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine!=null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistPart!=null) {
                        artistPart.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumPart = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                    if (albumHeading!=null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine!=null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumPart!=null) {
                        albumPart.setText(trackInfoAlbum);
                        albumPart.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading!=null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine!=null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumPart!=null) {
                        albumPart.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearPart = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear!=null && trackInfoYear.length()>0) {
                    if (yearHeading!=null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine!=null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearPart!=null) {
                        yearPart.setText(trackInfoYear);
                        yearPart.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading!=null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine!=null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearPart!=null) {
                        yearPart.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastPart = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                    if (shoutcastHeading!=null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine!=null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastPart!=null) {
                        shoutcastPart.setText(trackInfoShoutcast);
                        shoutcastPart.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading!=null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine!=null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastPart!=null) {
                        shoutcastPart.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionPart = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription !=null && trackInfoDescription.length()>0) {
                    if (descriptionHeading!=null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine!=null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionPart!=null) {
                        descriptionPart.setText(trackInfoDescription);
                        descriptionPart.setVisibility(View.VISIBLE);
                        // Only a visible description restores the scroll offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content. For example, a saved offset of 240 scrolls the restored
                            // dialog back to 240.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading!=null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine!=null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionPart!=null) {
                        descriptionPart.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Showing dialog 3 starts the lookup. With no item, for example a progress dialog
                // restored without one, a TrackInfoMissingRunnable is posted instead.
                if (trackInfoItem == null) {
                    if (handler!=null) {
                        handler.post(new TrackInfoMissingRunnable(this));
                    }
                    break;
                }
                // The item is copied to a final local so the branches below can use it after
                // trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;
                if (item.type.isStream()) {
                    // A live stream is downloaded only when isNewMetadataUrl reports a uri different
                    // from lastBadHtml. Otherwise the dialog opens at once with the empty result.
                    if (isNewMetadataUrl(item.uri)) {
                        trackInfoItem = item;
                        Downloader task = null;
                        TrackInfoDownloadCallback callback = new TrackInfoDownloadCallback(this, item);
                        task = new Downloader(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // With the empty result, showTrackInfo shows only the item title and
                        // description, with no stream section.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);
                    // Asset items are opened from the app's assets and read by AssetMetadataTask.
                    // Any other non-stream uri goes to StreamMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        AssetFileDescriptor assetFile;
                        try {
                            String itemUri = item.uri;
                            String folder = playlist!=null ? playlist.folder : PLAYLIST_FOLDER;
                            String assetFileName;
                            // Assets live either at the root or under the playlist folder, e.g.
                            // folder "music" and uri "a.mp3" open "music/a.mp3". A lookup restored
                            // after recreation can run before the list is back; it uses the folder
                            // the list is built with.
                            if (folder==null || "".equals(folder)) {
                                assetFileName = itemUri;
                            } else {
                                assetFileName = folder + "/" + itemUri;
                            }
                            // AssetManager.openFd throws an IOException for a missing asset, and
                            // also for an asset stored compressed in the package.
                            assetFile = getAssets().openFd(assetFileName);
                            metadataTask.execute(assetFile);
                        } catch (IOException e) {
                            // On failure the lookup state is cleared so nothing restarts it, and a
                            // TrackInfoIoErrorRunnable is posted for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler!=null) {
                                handler.post(new TrackInfoIoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handle return from other activities, e.g. permissions request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. Its result code is not used; the permission is
        // checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The pending action continues into the storage-permission step only if both
                // values are still set.
                if (pendingActionType != -1 && pendingTrackIndex != -1) {
                    requestWriteAction(pendingActionType, pendingTrackIndex);
                }
            } else {
                pendingActionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the device has a phone radio.
     */
    private boolean isCellularPhone() {
        // A missing telephony service counts as a phone.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE means no radio; GSM, CDMA and SIP types all count as phones.
        return telephony==null||(!(telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Set selected track as alarm, notification or ringtone
     */
    private void setAsRingtone(int itemId, int type) {

        // Check for external storage
        if (isExternalStorageMounted()) {
            // Checks run in order: external storage mounted, playlist present, valid position, not
            // a live stream, and, for ringtones only, a phone radio. Each failure has its own
            // toast.
            if (playlist != null) {
                AudioItem audioItem = null;
                // itemId is a playlist position; an invalid one leaves audioItem null and leads to
                // the could-not-get-item toast.
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {

                        // Set track as sound type
                        Intent startService = new Intent(this, com.mivorio.dev658544.app960989.SetRingtoneService.class);
                        // SetRingtoneService gets the item, the playlist's asset folder and the
                        // RingtoneManager type; it reports back with RINGTONE_SET or ERROR
                        // broadcasts.
                        startService.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_ITEM", audioItem);
                        startService.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startService.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(startService);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {

            // Display error message
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Supplies the sound name used in the error toasts of setAsRingtone.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by setAsRingtone are valid here.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" and keeps only the parts that are present. For example,
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Web links get " "
     * plus the uri appended. An item without a title falls back to its uri. The result is then
     * wrapped in the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem!=null) {
            String artistTitle = audioItem.title;
            if (artistTitle != null && artistTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist !=null && artist.length()>0);
                boolean hasAlbum = (album !=null && album.length()>0);
                boolean hasYear = (year !=null && year.length()>0);
                // Commas appear only between parts that are present: album and year alone give
                // "Song (B, 1999)", and year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    artistTitle = artistTitle + " (";
                    if (hasArtist) {
                        artistTitle = artistTitle + artist;
                        if (hasAlbum) {
                            artistTitle = artistTitle + ", " + album;
                        }
                        if (hasYear) {
                            artistTitle = artistTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistTitle = artistTitle + album;
                        if (hasYear) {
                            artistTitle = artistTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        artistTitle = artistTitle + year;
                    }
                    artistTitle += ")";
                }
                if (audioItem.isWebLink()) {
                    if (artistTitle.length()>0) {
                        artistTitle += " ";
                    }
                    artistTitle += audioItem.uri;
                }
                nowPlayingText = artistTitle;
            } else {
                // An untitled item with no uri leaves the text empty before formatting.
                String itemUri = audioItem.uri;
                if (itemUri !=null && itemUri.length()>0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Called when buttons are clicked.
     */
    @Override
    public void onClick(View v) {
        // Dispatches by view id. Every playback command is an intent to the service class, so
        // nothing is sent without a service.
        if (v==null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService!=null) {
                // Play hands the service this playlist and starts at the playlist's current index,
                // or 0 with no list. Unlike playTrack, it leaves the service's auto-play flag
                // unchanged.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX",
                        playlist!=null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService!=null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService!=null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the list's own cursor moves, and the rows are redrawn so the selection follows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Manual advance on the list itself, without involving the service.
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle has two states and toggles between them. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, with a toast for each step.
            PlaybackOrder orderMode = getShuffleMode();
            if (orderMode==PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev658544.app960989.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from Audio521296_PlaylistManager. Loaded and expanded lists are adopted from
     * the manager's static current playlist; a list that could not be loaded is expanded from the
     * resource arrays instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Tested before the field is replaced, against the old list: the player follows
                // the new list when the service has no playlist or is on the old one.
                boolean syncPlayer = false;
                if (audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncPlayer = true;
                }
                // The modes are read before the field changes, so the stored preference, or
                // failing that the old list's mode, carries over to the new list.
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder playbackOrder = getShuffleMode();
                // A null result leaves the current list and the UI as they are.
                Playlist newList = Audio521296_PlaylistManager.getCurrentPlaylist();
                if (newList!=null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Order matters: sync the service's position, then attach the list (which also
                    // settles pending auto-play), then update the indicators and save.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Saving stores this list as the manager's current playlist again before the
                    // SAVE request.
                    savePlaylist();
                    // Sets the list on the service again and resets retries for the case the sync
                    // step skipped, where the service had no list.
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // A paused player on this list gets the blinking time label back.
                    if (audioService!=null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
                        if (blinkController!=null) {
                            blinkController.start();
                        }
                    }
                }
            } else if("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion, which then reports
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as a load, but without saving, since the expand request already
                // asked the manager to save.
                boolean syncPlayer = false;
                if (audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncPlayer = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newList = Audio521296_PlaylistManager.getCurrentPlaylist();
                if (newList!=null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshAction();
            } else if("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore for now
            } else if("com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expansion error
                // stops the spinner. This local variable hides the statusText field.
                String statusText = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS");
                if (statusText!=null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            // Ignore for now
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this screen's
     * playlist; anything else returns at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a null
                // or unknown name.
                String audioStatusName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0); // Player type is not used
                state = AudioService.PlaybackState.valueOf(audioStatusName);
                switch (state) {
                    // Preparing shows the new title, shows the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayButtonsVisible(true);

                        stopBlinking();
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the whole control area, which also restarts the
                        // one-second progress loop.
                        updatePlaybackUi();

                        setPlayButtonsVisible(true);

                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        setPlayButtonsVisible(false);

                        if (blinkController!=null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar==null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText!=null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // Ignore
                        break;
                }
                // Rows are redrawn for every state change so per-row state markers follow
                // playback.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when a seek bar is known.
                if (seekBar!=null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev658544.app960989.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newPlayText = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title does not already read no_track, so a stopped player does
                // not show a stale track name.
                if (newPlayText==null || newPlayText.length()==0) {
                    newPlayText = getString(R.string.no_track);
                } else if (audioService!=null
                        && audioService.getPlaybackState()== AudioService.PlaybackState.Stopped
                        && (statusText!=null
                            && !statusText.equals(getString(R.string.no_track)))) {
                    newPlayText = "";
                }
                setTrackTitle(newPlayText);
            } else if ("com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev658544.app960989.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE");
                if (errorMessage!=null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every track with the files on disk and with the service's
     * current state in the background, and reports whether any record changed. The activity field
     * is read without a check, so it must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio521296 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Becomes true whenever a record is changed; onPostExecute then redraws the rows.
            boolean notify = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, no file is checked. validFileFound stays false, so cached
                // records are marked not downloaded and DOWNLOADED records reset to NONE.
                boolean usePlaylistManager = CachePreferences.isCacheEnabled();
                boolean useQueueing = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    AudioItem storedAudioItem;
                    // When the service plays another list, the stored item is AudioItem.empty(),
                    // which no track matches, so every playing or streaming mark is treated as
                    // stale.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playlistPlaying) {
                        storedAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        storedAudioItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem tempItem = activity.playlist.getItem(i);
                        if (tempItem == null) {
                            continue;
                        }
                        String trackUrl = tempItem.uri;

                        boolean storedItemEquals = tempItem.isSameAs(storedAudioItem);
                        // Only tracks the cache service already knows are reconciled; untracked
                        // uris are left alone.
                        if (activity.audioCacheService.isTracked(trackUrl)) {
                            CacheItem cItem = activity.audioCacheService.getItem(trackUrl);
                            // A record marked cached whose file is missing or unchecked is marked
                            // not downloaded.
                            if (cItem.cached) {
                                boolean validFileFound = false;
                                if (usePlaylistManager &&
                                        activity.audioCacheService != null &&
                                        cItem.fileName != null &&
                                        cItem.fileName.length() > 0) {
                                    File checkFile = new File(activity.audioCacheService.getFilePath(cItem.fileName));
                                    validFileFound = checkFile.exists();
                                }
                                if (!validFileFound) {
                                    activity.audioCacheService.setDownloaded(trackUrl, false);
                                    notify = true;
                                }
                            } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in DOWNLOADED state either gets its cached flag
                                // confirmed or is reset to NONE, depending on whether the file
                                // exists. Either way it counts as a change.
                                boolean fileFound = false;
                                if (usePlaylistManager &&
                                        activity.audioCacheService != null &&
                                        cItem.fileName != null &&
                                        cItem.fileName.length() > 0) {
                                    File checkFile = new File(activity.audioCacheService.getFilePath(cItem.fileName));
                                    fileFound = checkFile.exists();
                                }
                                if (fileFound) {
                                    activity.audioCacheService.setDownloaded(trackUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                notify = true;
                            }

                            // Check for queued downloads and stale playback states
                            CacheItem.CacheState state = cItem.state;
                            // With queueing on, queued downloadable non-stream tracks are
                            // downloaded again.
                            if (useQueueing && state == CacheItem.CacheState.QUEUED) {
                                if (tempItem.isDownloadable() && !tempItem.type.isStream()) {
                                    activity.audioCacheService.download(tempItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark is set back to STOPPED unless this
                                // track is the service's current item on this list.
                                if (!playlistPlaying || !storedItemEquals) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    notify = true;
                                }
                            }
                        }

                        // Sync the playing track
                        if (playlistPlaying &&
                                storedItemEquals) {
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; other states leave the record unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                                notify = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                notify = true;
                            }
                        }
                    }
                } else {

                    // Check the playlist when the audio service is not available

                    int trackCount = activity.playlist.size();
                    // Without a service only the file checks run; no playback marks are changed.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem tempItem = activity.playlist.getItem(i);
                        if (tempItem == null) {
                            continue;
                        }
                        String trackUrl = tempItem.uri;

                        if (activity.audioCacheService.isTracked(trackUrl)) {
                            CacheItem cItem = activity.audioCacheService.getItem(trackUrl);
                            boolean validFileFound = false;
                            if (cItem.cached) {
                                if (usePlaylistManager &&
                                        activity.audioCacheService != null &&
                                        cItem.fileName != null &&
                                        cItem.fileName.length() > 0) {
                                    File checkFile = new File(activity.audioCacheService.getFilePath(cItem.fileName));
                                    validFileFound = checkFile.exists();
                                }
                                if (!validFileFound) {
                                    activity.audioCacheService.setDownloaded(trackUrl, false);
                                    notify = true;
                                }
                            } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (usePlaylistManager &&
                                        activity.audioCacheService != null &&
                                        cItem.fileName != null &&
                                        cItem.fileName.length() > 0) {
                                    File checkFile = new File(activity.audioCacheService.getFilePath(cItem.fileName));
                                    validFileFound = checkFile.exists();
                                }
                                if (validFileFound) {
                                    activity.audioCacheService.setDownloaded(trackUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                notify = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {

                    // The playlist exists but the cache service is not available.

                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return notify;
        }

        @Override
        protected final void onPostExecute(Object message) {
            // The Boolean from doInBackground is unboxed here. Nothing is redrawn after
            // cancellation or when the list view is gone.
            if (!isCancelled() && ((Boolean) message).booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Ignore
        }
    }

    /**
     * Adopts the bound service, syncs playlists with it, then consumes any pending start request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service through serviceReference; get() can yield null, which
            // the checks below handle.
            audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first, and blinking starts if the service is paused on
            // this list.
            updatePlaybackUi();
            if (!(audioService==null
                    || !isPlayingThisPlaylist()
                    || audioService.getPlaybackState()!= AudioService.PlaybackState.Paused)) {
                if (blinkController!=null) {
                    blinkController.start();
                }
            }

            // Ensure the service and this activity use the same playlist
            if (playlist==null) {
                // Ignore
            } else if (audioService==null) {
                // Ignore
            } else {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that isSameAs this one replaces the local list with the
                // service's instance, so both share one object and its current index. A different
                // list is left alone. An empty or missing service list gets this one.
                if ((serviceList!=null)
                        && serviceList.size()!=0) {
                    if (!playlist.isSameAs(serviceList)) {
                        // Service plays a different playlist
                    } else {
                        // Use the service's instance of this playlist
                        playlist = serviceList;
                        // In the shared-list case retries are reset and auto-play is turned off,
                        // as in the hand-over branch.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter!=null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service had no usable list, so it takes this one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshTrackList, this plays the pending track whatever state the service
                // is in.
                if (autoPlayTrackIndex>=0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators are refreshed whether or not a playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Adopts the cache service, which the cache actions and PlaylistCacheTask use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Select the file for data
            audioCacheService.selectFile("audio_cache.dat");
            // Runs after selectFile("audio_cache.dat"), passing this screen's own data file name.
            audioCacheService.mergeAndDelete("Audio521296_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The observer is dropped together with the connection flag; audioCacheService keeps
            // its reference.
            cacheObserver = null;
        }
    };

    /**
     * Expanding the refresh item's action view shows the progress spinner. Without a menu yet, the
     * request waits in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        if (refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapsing is skipped without a menu item, but the pending request is cleared either way so
     * no spinner is replayed later.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the control area from the service's state. The seek bar is looked up on each call,
     * and without one nothing happens.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar==null) {
            return;
        }

        // With no service, or a service on another list, the controls show an idle state: disabled
        // bar, 0:00 times, no_track title, play button, no blinking.
        if (audioService==null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter!=null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The bar's maximum is the service's duration, so progress values use the same units
            // as getCurrentPosition.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when its view is not cached or the title is empty or
            // no_track, so a service error shown in the title stays in place.
            if (trackTitleView==null
                    || statusText==null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentSeekPosition = audioService.getCurrentPosition();
            if (currentSeekPosition != -1) {
                seekBar.setProgress(currentSeekPosition);
                setCurrentTime(TimeFormatter.format(currentSeekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // A duration of -1 shows 0:00 as the total.
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            // Starts the one-second polling loop when the player is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A fresh listener is set on each call. A drag seeks only while the service plays this
        // list, but the time label follows the drag in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService!=null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ignore
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ignore
            }
        });
        // The play and pause buttons follow isPlaying.
        setPlayButtonsVisible(audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillisecs. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent startLoad = new Intent(
                "com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.action.LOAD",
                null,
                this,
                Audio521296_PlaylistManager.class);
        startLoad.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521296_playlist.json");
        startLoad.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(startLoad);
    }

    /**
     * Hands this list to the manager through its static slot, then sends SAVE. The slot is set
     * first so it is in place when the request is handled.
     */
    private void savePlaylist() {
        Intent saveIntent  = new Intent(
                "com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.action.SAVE",
                null,
                this,
                Audio521296_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521296_playlist.json");
        // This also replaces the manager's current playlist, which PLAYLIST_LOADED and
        // PLAYLIST_EXPANDED later read.
        Audio521296_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The argument means "the player is playing". Pause shows only when it is playing and on this
     * list; otherwise play shows. One of the two is visible at a time.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(PlaybackOrder mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // SHUFFLE keeps the current icon and only tints it active. SEQUENTIAL and any other
            // value set the shuffle icon with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat!=null) {
            // ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon
            // and differ only by tint, active versus inactive.
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text==null || text.length()==0) {
            return;
        }
        // The toast is created once with empty text. setText and show then replace whatever
        // message is on screen.
        if (toast==null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast!=null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Looks the view up on first use and does nothing while the view is missing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView==null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView!=null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; the blink runnable and stopBlinking also depend on this
     * field being filled.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView==null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText changes even when no title view exists, so saved state and comparisons see
        // the intended text.
        statusText = text;
        if (trackTitleView==null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView!=null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only when the time label is known, and leaves it visible after the controller stops.
     */
    private void stopBlinking() {
        if (blinkController!=null && currentTimeView!=null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the service's playlist position and state in line with the given playlist.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Runs before the new list is attached. Without a service or a list nothing happens.
        if (audioService!=null && newList!=null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList!=null) {
                Playlist.ensureInitialized();
                // matches compares with the playlist field, which the callers have already set to
                // newList. If there is no match and the service's list has a different identity,
                // the method returns without handing the list over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in newList, first by equality and then
                    // by uri. -1 leaves newList's own index unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem!=null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, even when the
                // lists already match.
                newList.playerState = audioService.getPlaybackState();
            }
            // The service takes newList, with retries reset, unless the early return above was
            // taken.
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Refreshes both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
}
