/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with transport,
 * shuffle, repeat and seek controls. The list is built from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio521251_PlaylistManager and handed back
 * through PlaylistManagerReceiver. onStart binds the service and registers three local receivers;
 * onStop saves an expandable list, unbinds and unregisters them, so the two calls stay paired.
 * Track info dialogs 2 and 3 fetch metadata and survive recreation through the saved state.
 * Context menu entries set ringtones after permission steps, share tracks, or manage cache
 * downloads.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item click and
 * context menu listener, so PlaylistAdapter calls onItemClick and onCreateItemContextMenu back on
 * this activity with a track index.
 */
public class Audio521251 extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  // ************************************************************************
  //   C L A S S   S E T T I N G S
  // ************************************************************************

  private static boolean defaultFlag = true;

  /**
   * Static, so one gate is shared by every instance of this screen; isParentReachable asks it
   * whether the "material" feature is enabled for the current context.
   */
  private static FeatureGate themeChecker = new FeatureGate();
  /** The assets folder of the screen's list, set on its expander. */
  private static final String PLAYLIST_FOLDER = "Audio521251/playlist_1";

  // ************************************************************************
  //   S T A T E   V A R I A B L E S 
  // ************************************************************************

  private String statusText;

  // Local Broadcast Receiver
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver field is non-null only between its registration in onStart and its
   * unregistration in onStop, so the null checks in onStart keep a receiver from being registered
   * twice.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * onStop cancels this task with interruption and drops the reference; its background work reads
   * the playlist and both services through its owner field.
   */
  private Audio521251.CacheUpdateTask cacheUpdateTask;

  // Track Info Dialog
  private View trackInfoView;
  /**
   * Scroll offset of dialog 2's scroll view. onSaveInstanceState captures it, onPrepareDialog
   * re-applies it in a posted runnable, and showTrackInfo resets it to 0 for fresh info.
   */
  int trackInfoScrollY;
  /**
   * These texts fill dialog 2. applyTrackInfo writes them and onCreate restores them; a null or
   * empty value hides that section's heading, divider line and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null means a fetch is running. It is saved as a
   * parcelable so a recreated screen's restored progress dialog 3 can restart the fetch.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata task; onDestroy and cancelling dialog 3 cancel it with interruption, and the
   * finish and cancel callbacks set it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri whose metadata request failed with code -3 or -1. isNewMetadataUrl compares against it;
   * volatile makes a write from the listener visible to later reads on other threads.
   */
  volatile String lastBadHtml;

  // Options menu settings
  private boolean autoPlayPending;
  /**
   * Set true when the framework asks for a non-configuration instance, that is during a
   * configuration change, and set false again in onPause.
   */
  private boolean retainedInstance;
  /**
   * Keeps the refresh item in the options menu; onCreate sets it only for expandable lists, and it
   * is saved so a recreated screen keeps the same menu.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshItem runs before the menu exists; onCreateOptionsMenu then expands the
   * refresh item as soon as it has found it.
   */
  private boolean startProgressPending;
  /**
   * Result of Playlist.isExpandable on the track type and file arrays. It decides loading through
   * the manager in onCreate, reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * True while dialog 2 is meant to be visible; its OK button and cancel clear it. onPrepareDialog
   * fills the dialog only when it is set.
   */
  boolean showingTrackInfo;

  // Audio Service
  private AudioService audioService;
  /**
   * Read from PodcastPreferences in each onStart; the bind and play intents in this class still
   * send player type 0 as their extra.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * serviceBound follows the connection callbacks, while bindPending stays true from a bindService
   * call until onStop unbinds. onStart binds only when both are false.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Track index asked for by the launching intent, -1 for none. Whichever of onServiceConnected
   * and setupAdapter first has both a list and a service consumes it.
   */
  private int pendingAutoPlayTrack = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Drives the runnable built in the constructor; while playback is paused it flips the current
   * time view between visible and invisible on each tick.
   */
  private BlinkController blinkController;
  private boolean blinkVisible = false;
  /**
   * One Toast is reused by showToast, so a new message replaces the text of the toast already on
   * screen instead of queuing another.
   */
  private Toast toast = null;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Rotation of the default display read in onCreate; stays -1 when no display is returned.
   */
  private int displayRotation = -1;

  /**
   * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
   * thread, so task callbacks post their dialog changes here.
   */
  private final Handler handler = new Handler();

  // Playlist
  private AudioCacheInterface cacheObserver;
  /**
   * Set by cacheServiceConnection; context menu and cache update code fall back to starting
   * AudioCacheService with intents when it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private Playlist playlist;

  // Permissions
  private int permissionRequestCode = -1;
  /**
   * permissionRequestCode holds 1, 2 or 3 for ringtone, notification or alarm sound, and
   * pendingTrackIndex the chosen row; both are -1 when no sound request is pending.
   */
  private int pendingTrackIndex = -1;

  // Theming
  private int toolbarSwatchColor;
  /**
   * -1 means the app name resource is not resolved yet; onCreate fills it from
   * AppColors.getDefaultTitle and the share fallbacks pass it to AppColors.getAppName.
   */
  int appNameId = -1;
  /**
   * Starting values only; applyColorTheme at the end of onCreate and onToolbarSwatchReady replace
   * both colors before the indicators use them.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  // Action Settings
  private boolean ringtoneAllowed = true;
  /**
   * These flags gate the context menu entries and their handlers; the share menu flag decides
   * whether the options menu keeps its share item.
   */
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuAllowed = true;

  /**
   * The blink runnable shows the view when blinkVisible is true and hides it otherwise, then flips
   * the flag: starting from false, ticks give invisible, visible, invisible, and so on.
   */
  public Audio521251() {
    blinkController = new BlinkController(new Runnable() {

      @Override
      public final void run() {
        // The view is looked up lazily by setCurrentTimeText, so ticks before that lookup change
        // nothing.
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
  }

  /**
   * On connect the UI is refreshed, a paused session of this list starts blinking, and the two
   * playlists are reconciled before any pending auto-play runs.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className,
      IBinder service) {
      // The binder holds a reference to the service; its get() result is checked for null before
      // the service is used below.
      AudioBinder binder = (AudioBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Update playback ui
      refreshPlaybackUi();

      // Blink while paused
      if (audioService != null && isPlayingThisPlaylist()
        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Reconciling needs our playlist; when it is still being loaded, PlaylistManagerReceiver
      // performs the hand-over later through syncPlaylist.
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            // A non-empty service list that isSameAs ours replaces our object, so the activity and
            // the service share one list and its current index. A different non-empty list is left
            // in place until playTrack hands ours over.
            if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);

              // Update playlist
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            // The service has no list or an empty one, so ours is handed over; retry count and
            // auto-play are reset with it, as after every setPlaylist here.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
          }

          // An explicit track index wins over autoPlayPending. For example, AutoPlayTrack 2 in the
          // intent plays track 2 here, then both requests are cleared so setupAdapter cannot
          // replay them.
          if (pendingAutoPlayTrack >= 0) {
            playTrack(pendingAutoPlayTrack);
            pendingAutoPlayTrack = -1;
            autoPlayPending = false;
          } else {
            if (autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }
        }
      }
      // Update shuffle and repeat indicators
      updateIndicators();
    }

    // The service reference is kept and bindPending stays true, so onStop still unbinds the
    // connection.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService: once connected, the service is told to select the shared
   * cache file and then to merge this screen's own cache file, in that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className,
      IBinder service) {
      AudioBinder binder = (AudioBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio521251_cache.dat");

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Losing the cache service also drops the cache observer.
      cacheServiceBound = false;
      cacheObserver = null;
    }
  };

  /**
   * Polls the playback position once a second. It reschedules itself only while the service
   * reports playing, so the loop ends by itself on pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {

    @Override
    public final void run() {
      if (audioService == null)
        return;
      if (seekBar == null)
        return;

      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        // -1 means the position is unknown; the bar receives -1, which ProgressBar clamps to its
        // minimum, and the time reads 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000L);
        }
      }
    }
  };

  /**
   * The parent screen counts as reachable only when the "material" feature is enabled.
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.isEnabled(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio521251_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class is expected to call setContentView(), so views looked up below exist once
    // super returns.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // **************************************************************
    // M A T E R I A L    D E S I G N
    // **************************************************************

    setToolbarTitle(R.string.Audio521251_activity_title);

    // Inflate the music controls.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The controls live in a ViewStub; if inflation returns no view the stub is hidden, and the
    // null checks below skip the missing buttons.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id the inflated layout already carries rather than replacing it with the
      // stub's inflated id.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Hook up playback buttons and the repeat and shuffle indicators
    if (playButton == null) {
      // Play and pause are kept in fields because updatePlayButtons swaps their visibility later.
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

    // Fixed size lets RecyclerView skip a re-layout of itself when only the adapter's items
    // change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved once; a value already set is kept.
    if (appNameId == -1) {
      appNameId = AppColors.getDefaultTitle(this);
    }

    // Set when track info was showing or being fetched before a restart.
    boolean trackInfoRequested = false;
    // trackInfoRequested becomes true when dialog 2 was showing or a fetch was still running
    // before recreation; it later forces a zero max age on the playlist load.
    if (savedInstanceState != null) {
      trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoRequested;
      // Restoring the failed uri keeps a recreated screen from querying a server that already
      // failed for that uri.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        trackInfoRequested = true;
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
        setStatusText(statusText);
      }

      // These three values can change while the manager works in the background, so they are
      // restored rather than recomputed when the manager is busy.
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent i = getIntent();
    // Read only on first creation; a recreated screen has a bundle and keeps the request at -1.
    if (i != null && savedInstanceState == null) {
      // -1 means no track was asked for. It is consumed once the service connects or the adapter
      // is set up, and a recreated screen does not read it again.
      pendingAutoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
      i.getBooleanExtra("fromNotification", false);
    }

    // Turn off autoplay.
    autoPlayPending = false;

    // Manager idle: an expandable list is loaded from the saved file and arrives through
    // PlaylistManagerReceiver. Otherwise the list is built from resources right here. Manager
    // loading or expanding: the playlist is left unset here.
    if (!Audio521251_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio521251_track_types,
        R.array.Audio521251_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Usual max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it is 0 when track info
        // was showing or being fetched. The value travels as MAX_AGE_MILLISECS to the manager.
        long maxAge = !showingTrackInfo && !trackInfoRequested ? 24 * 60L * 60L * 1000L : 0L;
        loadPlaylist(maxAge);
      } else {
        // Non-expandable lists are built at once from the file, title, description and type
        // arrays, in that order, with assets read from PLAYLIST_FOLDER.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_FOLDER;
        Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio521251_track_files,
          R.array.Audio521251_track_titles,
          R.array.Audio521251_track_descriptions,
          R.array.Audio521251_track_types);
        // Shuffle and repeat come from the saved preferences; playlist is still null here, so
        // those fallbacks go to the service or the defaults.
        withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        withTracks.playbackOrder = getEffectiveShuffleMode();
        withTracks.repeatMode = getEffectiveRepeatMode();
        // expandPlaylist sets the same class-name id, so lists from both routes carry one id.
        withTracks.id = this.getClass().getName();
        playlist = withTracks.build();
        // The list is ready, so the adapter is attached now instead of waiting for a manager
        // broadcast.
        setupAdapter();
      }
    } else {
      // Without saved state the flags are recomputed; with saved state the restored values stand
      // while the manager finishes.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio521251_track_types,
          R.array.Audio521251_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion still running shows refresh progress; the menu may not exist yet, in which
      // case showRefreshItem only records the request.
      if (Audio521251_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Route volume buttons to the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The banner goes into the layout's ad container.
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Get rotation of screen
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // getDefaultDisplay can return null, which leaves the rotation at -1.
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyColorTheme to derive colors from the toolbar theme attribute.
    applyColorTheme(-1);
  }

  // ***************************************************************
  //    M A T E R I A L    D E S I G N
  // ***************************************************************
  private void applyColorTheme(int colorTheme) {
    // -1 derives the primary color from the toolbar theme's control color; when the theme
    // attribute resolves to 0, the current primary color is kept. Any other value is used directly
    // as primary.
    if (colorTheme == -1) {
      int toolbarThemeInt = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
      if (toolbarThemeInt != 0) {
        primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeInt));
      }
    } else {
      primaryColor = colorTheme;
    }
    // Secondary starts as primary and is replaced by the themed secondary text color, computed
    // against primary, when a toolbar theme exists.
    secondaryColor = primaryColor;
    int toolbarThemeInt = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
    if (toolbarThemeInt != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeInt), primaryColor);
    }

    // Play, pause, previous, next and the time and title texts use primary; the shuffle and repeat
    // indicators use secondary, matching their "off" look in the indicator updaters.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleTextView = (TextView) findViewById(R.id.track_title);
    if (titleTextView != null) {
      titleTextView.setTextColor(primaryColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(primaryColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, final int colorTheme) {
    // -1 means no swatch was found; the background is then left alone but the color theme is still
    // applied.
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
      if (toolbar != null) {
        toolbar.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyColorTheme(colorTheme);
  }
  // ***************************************************************
  //    E N D   M A T E R I A L    D E S I G N
  // ***************************************************************

  private static String getEventKey() {
    // Lower-casing "Audio" gives the key "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onStart() {
    super.onStart();

    // Refreshed on every start so a changed preference takes effect after returning to the screen.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindPending is set before bindService, so a repeated onStart before the connection arrives
    // does not bind a second time. BIND_AUTO_CREATE creates the service when it is not running.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.mivorio.dev658544.app960989.audio.action.START", null, this,
        AudioService.class);
      // The bind intent carries the START action, and the same extra value as the play intents.
      intent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // One receiver handles all five AudioService broadcasts; LocalBroadcastManager delivers only
    // broadcasts sent inside this process.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev658544.app960989.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // Replies from SetRingtoneService for a ringtone that was set or failed.
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev658544.app960989.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    // Replies from the playlist manager: loaded, not loaded, saved, expanded or error; the screen
    // picks up manager results only while started.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Update ui
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists are checked. EXPANDED status starts a new expansion; SAVED reloads the
    // saved file with a one-day max age; other statuses do nothing here.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio521251_PlaylistManager.readStatus(this);
      // The expansion itself reports back through PLAYLIST_EXPANDED, so nothing else is done on
      // this path.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 60L * 60L * 1000L;
        loadPlaylist(maxAge);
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
    // The first fully visible row is stored so setupAdapter can scroll back to it.
    super.onPause();
    saveListPosition();
    // Cleared on every pause; only a configuration change sets it true again.
    retainedInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStop() {
    super.onStop();
    // The list is written to its file unless the manager is saving or expanding.
    if (playlistExpandable) {
      // savePlaylist hands the current list to the manager, so skipping it while the manager saves
      // or expands avoids overwriting that work.
      if (!Audio521251_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // Cancelled so a background pass does not run on into a stopped screen.
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    // A bind that has not connected yet, or whose service was disconnected, is released too.
    if (serviceBound || bindPending) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
    }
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
    // Both views are looked up again on the next refresh; clearing titleView also makes
    // refreshPlaybackUi rewrite the status text.
    titleView = null;
    seekBar = null;
    // The manager reply that would collapse the progress arrives only while the receiver is
    // registered, so the progress is collapsed here.
    hideRefreshItem();
  }

  @Override
  public void onDestroy() {
    // trackInfoItem was already written by onSaveInstanceState, which runs before onDestroy.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // Cleared after the saved state has been written, so only the bundle carries it into a new
    // instance.
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change; onPause sets the flag back to false.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A running fetch is saved so a recreated screen reopens progress dialog 3 and restarts it.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while dialog 2 is up and its view exists; otherwise the key
    // is missing and onCreate's default of 0 applies.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    // Keys must match the ones onCreate reads back.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // Refresh and list flags are saved because the manager may still be working when the screen is
    // recreated.
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  // ************************************************************
  //   Playlist Manager and Adapter
  // ************************************************************

  private void expandPlaylist() {
    // Builds a list template without tracks and hands it to the manager as its current list; the
    // manager fills it from the four arrays sent as resource ids.
    Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio521251_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = PLAYLIST_FOLDER;
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.playbackOrder = getEffectiveShuffleMode();
    expander.repeatMode = getEffectiveRepeatMode();
    expander.id = this.getClass().getName();

    // The static setter must run before startService, so the manager finds this template when it
    // handles the EXPAND intent.
    Audio521251_PlaylistManager.setCurrentPlaylist(expander.build());
    // Arrays go by resource id so the manager can read them itself.
    intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio521251_track_files);
    intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio521251_track_titles);
    intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio521251_track_descriptions);
    intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio521251_track_types);
    intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521251_playlist.json");
    // Asks the manager to save the expanded list to the JSON file as well; PlaylistManagerReceiver
    // handles the PLAYLIST_EXPANDED or ERROR reply.
    intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The refresh item shows progress until the expanded or error broadcast hides it.
    showRefreshItem();
  }

  private void setupAdapter() {
    // Nothing to bind to before onCreate has found the recycler view.
    if (recyclerView == null)
      return;

    // The first call creates the adapter with this activity as context and both listeners; later
    // calls swap in the new list.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521251));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scrolls to the saved first visible row, 0 when none was saved.
    restoreListPosition();

    // Auto-play waits for both a list and a connected service; onServiceConnected handles the case
    // where the service arrives later.
    if (playlist != null && audioService != null) {
      if (pendingAutoPlayTrack >= 0) {
        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        // Playback starts only when the service is stopped, or paused on another list. For
        // example, a request for track 3 while this list is already playing is dropped.
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrack(pendingAutoPlayTrack);
        }
        // The request is cleared even when nothing was played, so it is honored at most once.
        pendingAutoPlayTrack = -1;
        autoPlayPending = false;
      } else {
        if (autoPlayPending) {
          boolean isSame = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  // ************************************************************
  //   Playlist Callbacks
  // ************************************************************

  @Override
  public final void onItemClick(int trackIndex) {
    // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
    if (trackIndex < 0) {
      return;
    }
    // The analytics helper calls that follow only read values.
    playTrack(trackIndex);

    // Analytics keys are read, no event is sent.
    getEventKey();
    getActivityTitleForAnalytics();
  }

  private void playTrack(int trackIndex) {
    // The index is set on the list first, so the service starts from it once it receives the list.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    // The item is taken from the adapter; a null item, for instance for an index outside the list,
    // stops here without contacting the service.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if (item == null)
      return;

    // Without a service reference only the list's index changes; nothing is played.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
      // startService delivers the play action with the index, which keeps the service running
      // independent of the binding.
      playIntent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);

      // Title view is looked up again on the next update.
      titleView = null;

      // When not bound, the same play intent is used to bind; otherwise the UI is refreshed at
      // once.
      if (!serviceBound) {
        bindPending = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  // ************************************************************
  //   Repeat and Shuffle Preferences, Settings, and Indicators
  // ************************************************************

  private SharedPreferences getPrefs() {
    // Shuffle and repeat live in a named file shared by any screen using this name, unlike the
    // list position, which uses getPreferences.
    return getSharedPreferences(
      "com.mivorio.dev658544.app960989.AudioActivity",
      MODE_PRIVATE);
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    // Applied to the service, the local list, the indicator and storage; a mode set while the
    // service is missing still takes effect via the saved preference.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // The indicator updates right away, before the preference is written.
    updateRepeatIndicator(repeatMode);

    // commit writes synchronously, so the stored name is in place before a later load parses it
    // with valueOf.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }
    // Menu selections pass null and show no toast; indicator taps pass a message.
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String msg) {
    // The local list is reshuffled whenever SHUFFLE is chosen, even when it already was.
    if (playlist != null) {
      playlist.playbackOrder = playbackOrder;
      if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service's list gets the same order mode; it may be a different object from ours.
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = playbackOrder;
      if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
        // The service list is shuffled only when our list is missing or hasSameTracks reports
        // differing tracks, so one sharing our tracks is not shuffled a second time.
        if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    // Preference is written with commit after the indicator update, as in setRepeatMode.
    updateShuffleIndicator(playbackOrder);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", playbackOrder.name());
        prefsEditor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private Playlist.RepeatMode getEffectiveRepeatMode() {
    // Order of sources: stored preference, then the local list, then the service, then OFF.
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    // loadRepeatMode falls back to OFF for a missing key, so the later sources are reached only
    // when no preferences object is returned.
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  private Playlist.PlaybackOrder getEffectiveShuffleMode() {
    Playlist.PlaybackOrder playbackOrder = loadShuffleMode();
    if (playbackOrder == null) {
      if (playlist != null) {
        playbackOrder = playlist.playbackOrder;
      } else {
        if (audioService != null) {
          playbackOrder = audioService.getPlaybackOrder();
        } else {
          playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
      }
    }
    return playbackOrder;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    // Stays null only without a preferences object.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String defaultText = Playlist.RepeatMode.OFF.name();
      String repeatState = prefs.getString("REPEAT_MODE", defaultText);
      // Parses the stored constant name; a stored name that matches no constant makes valueOf
      // throw IllegalArgumentException.
      repeatMode = Playlist.RepeatMode.valueOf(repeatState);
    }
    return repeatMode;
  }

  private Playlist.PlaybackOrder loadShuffleMode() {
    Playlist.PlaybackOrder playbackOrder = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String defaultText = Playlist.PlaybackOrder.SEQUENTIAL.name();
      String orderText = prefs.getString("PLAYLIST_MODE", defaultText);
      // Same parsing as loadRepeatMode, with SEQUENTIAL as the value for a missing key.
      playbackOrder = Playlist.PlaybackOrder.valueOf(orderText);
    }
    return playbackOrder;
  }

  private void restoreListPosition() {
    // getPreferences uses a file private to this activity class.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // 0 when nothing was saved yet, so the list starts at the top.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // NO_POSITION appears when no row is completely visible, for instance with an empty list;
      // the index then falls back to 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", index);
          // The player state and current track index are stored next to the position only when a
          // list exists.
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  // ************************************************************
  //   Options Menu - Handles menu item selections
  // ************************************************************

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu resource is inflated first, then items are kept or removed by the flags.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing allowed the share item is always shown in the action bar with its icon;
    // otherwise it is removed.
    if (shareMenuAllowed) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only while a refresh action is needed, and its reference lets
    // showRefreshItem expand it later.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A progress request that arrived before the menu existed is applied now.
      if (startProgressPending) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class's three-argument overload finishes the menu; false is passed as its flag.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Exactly one radio item per submenu is checked; any order other than SEQUENTIAL counts as
    // shuffle on.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int itemId = R.id.shuffle_mode_on;
        Playlist.PlaybackOrder shuffleMode = getEffectiveShuffleMode();
        // The effective mode reads the stored preference first, so the menu matches the indicator.
        if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        }
        MenuItem shuffleItem = subMenu.findItem(itemId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        // OFF is the starting choice; ONE_TRACK and ALL_TRACKS replace it.
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatItem = subMenu.findItem(itemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    // The return value combines handled with super, so unhandled items reach the base class.
    switch (itemId) {
      // This entry only shows a long toast saying there is no current track.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // The shuffle cases leave handled false, so the item is also passed to super.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        break;
      // Repeat entries act only when a list exists; without one they fall through to super.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:
        // Share text starts empty; the checks below fill it in order of preference.
        String text = "";
        // The service's now-playing text is used unless it equals the "no track" string; a web
        // link item adds its uri after a space.
        if (audioService != null && audioService.hasTrack()) {
          String playingText = audioService.getNowPlayingText();
          if (playingText != null && playingText.length() > 0
            && !playingText.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, playingText);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isWebLink()) {
            if (text.length() > 0) text += " ";
            text += item1.uri;
          }
        } else {
          // Without a service track, the list's current item is described by buildShareText.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item1 = playlist.getCurrentItem();
            text = buildShareText(item1);
          }
        }
        // An empty text falls back to the "listening to" string with the app name.
        if (text.length() == 0) {
          String appName = AppColors.getAppName(this, appNameId);
          text = getString(R.string.listening_to, appName);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);

        handled = true;
        break;
      // The stop action is sent through startService so the service handles it as a command.
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      // The list position is saved before expanding, so setupAdapter can restore it when the
      // expanded list arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        // Analytics keys are read, no event is sent.
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  private boolean isPlayingThisPlaylist() {
    // True only when both exist and isSameAs matches our list with the service's; most control
    // paths use this to decide between commanding the service and moving the local cursor.
    return audioService != null && playlist != null
      && playlist.isSameAs(audioService.getPlaylist());
  }

  // ************************************************************
  //   Context Menu - Handles item context menu selections
  // ************************************************************

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

    // An invalid index or a missing list yields an empty menu.
    if (playlist == null || !playlist.isValidIndex(trackIndex))
      return;

    // The group id tells onContextItemSelected what to do and the item id carries the track index:
    // 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      int playOrder = Menu.NONE;
      int groupId = 6;
      // Track info is offered only when the item exists; the other entries are still added under a
      // generic header.
      menu.add(groupId, trackIndex, playOrder, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtone needs telephony hardware; notification and alarm sounds do not.
    if (ringtoneAllowed) {
      if (hasTelephony()) {
        int playOrder = Menu.NONE;
        int groupId = 1;
        menu.add(groupId, trackIndex, playOrder, R.string.audio_context_menu_ringtone);
      }
    }

    if (notificationAllowed) {
      int playOrder = Menu.NONE;
      int groupId = 2;
      menu.add(groupId, trackIndex, playOrder, R.string.audio_context_menu_notification_sound);
    }

    if (alarmAllowed) {
      int playOrder = Menu.NONE;
      int groupId = 3;
      menu.add(groupId, trackIndex, playOrder, R.string.audio_context_menu_alarm_sound);
    }

    if (shareAllowed) {
      int playOrder = Menu.NONE;
      int groupId = 4;
      menu.add(groupId, trackIndex, playOrder, R.string.audio_context_menu_share);
    }
  }

  // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The track index travels as the menu item id; NO_ID skips straight to super.
    int trackIndex = item.getItemId();
    // Any group not listed below clears localHandled and is passed to super.
    if (trackIndex != View.NO_ID) {
      boolean localHandled = true;
      int groupId = item.getGroupId();
      switch (groupId) {
        // Groups 1 to 3 first need write-settings access: when granted, the storage permission
        // step follows; otherwise the settings screen is opened with the request remembered.
        case 1: {
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              this.requestRingtonePermission(1, trackIndex);
            } else {
              this.requestWriteSettingsPermission(1, trackIndex);
            }
          }
          break;
        }
        case 2: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              this.requestRingtonePermission(2, trackIndex);
            } else {
              this.requestWriteSettingsPermission(2, trackIndex);
            }
          }
          break;
        }
        case 3: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              this.requestRingtonePermission(3, trackIndex);
            } else {
              this.requestWriteSettingsPermission(3, trackIndex);
            }
          }
          break;
        }
        // Share builds text for the chosen row; a missing row or list shows an error toast and
        // starts nothing.
        case 4: {
          if (shareAllowed) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(trackIndex);
              if (trackItem != null) {
                String text = buildShareText(trackItem);
                if (text.length() == 0) {
                  String appName = AppColors.getAppName(this, appNameId);
                  text = getString(R.string.listening_to, appName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
        // Remembers the item and opens progress dialog 3; onPrepareDialog then starts the fetch.
        case 6: {
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              trackInfoItem = trackItem;
              showDialog(3);
            }
          }
          break;
        }
        // Download and then play: only downloadable, non-stream items qualify.
        case 11: {
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {

              // Each pending intent gets a fresh request code from RequestCodes.next();
              // PendingIntent reuses an existing one for an equal intent with the same code, so
              // distinct codes keep them apart.
              int playPendingIntentId = RequestCodes.next();
              Playlist pl = playlist;
              String trackTitle = trackItem.title;

              // Intent that starts playback once the download completes
              Intent playIntent = new Intent("com.mivorio.dev658544.app960989.audio.action.PLAY", null, this,
                AudioService.class);
              playIntent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
              if (pl != null) {
                playIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_ID", pl.id);
              }
              playIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_MANAGER_PREFIX",
                Audio521251_PlaylistManager.getActionPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev658544.app960989.extra.TITLE", trackTitle);
              }

              // Intent that loads the saved playlist
              Intent loadIntent = Audio521251_PlaylistManager.createLoadIntent(this, "Audio521251_playlist.json");
              // A second pending intent lets the receiver reload the saved list from its JSON file
              // before playing.
              playIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

              PendingIntent playPendingIntent = PendingIntent.getService(this,
                playPendingIntentId, playIntent, 0);

              if (playPendingIntent != null) {
                // A connected cache service starts the download directly; otherwise a DOWNLOAD
                // intent with the autoplay flag and play intent starts AudioCacheService.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                } else {
                  Intent intent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", trackItem.uri);
                  intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT", playPendingIntent);
                  this.startService(intent);
                }
                // Analytics keys are read, no event is sent.
                getEventKey();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        // Download only, without playing; the same qualification as the download-and-play group
        // applies.
        case 12: {
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(trackItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD", null,
                  this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", false);
                this.startService(intent);
              }
            }
          }
          break;
        }
        // Cancelling a download needs the connected cache service; with no connection nothing
        // happens.
        case 13: {
          if (playlist != null) {
            if (audioCacheService != null) {
              AudioItem trackItem = playlist.getItem(trackIndex);
              if (trackItem != null) {
                audioCacheService.cancelDownload(trackItem.uri);
              }
            }
          }
          break;
        }
        // Groups 14 and 15 both play the chosen row through playTrack.
        case 14: {
          playTrack(trackIndex);
          // Analytics keys are read, no event is sent.
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrack(trackIndex);
          // Analytics keys are read, no event is sent.
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: {
          // Pause and stop act only when the service plays this list and the index is current.
          if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
          }
          break;
        }
        // Stop, guarded like pause so another list's playback is left alone.
        case 17: {
          if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }
        // Restart from the beginning: a current track of this list is sought to 0 and its cache
        // progress reset; any other row only has its cache progress reset, which needs the cache
        // service.
        case 18: {
          if (audioService != null && playlist != null) {
            boolean progressReset = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String uri = playlist.getUri(trackIndex);
                audioCacheService.setProgress(uri, 0);
              }
              progressReset = true;
            } else {
              if (audioCacheService != null) {
                String uri = playlist.getUri(trackIndex);
                audioCacheService.setProgress(uri, 0);
                progressReset = true;
              }
            }
            // Rows are redrawn only when some progress was actually reset.
            if (progressReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // The cached file is deleted directly or through a DELETE intent when the cache service is
        // not connected.
        case 19: {
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(trackItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DELETE", null,
                  this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", trackItem.uri);
                this.startService(intent);
              }
            }
          }
          break;
        }
        default:
          localHandled = false;
          break;
      }
      if (localHandled) {
        return true;
      }
    }
    return super.onContextItemSelected(item);
  }

  // Handle menu item selections from ringtone manager
  private void requestRingtonePermission(int requestCode, int trackIndex) {
    // permissionRequestCode and pendingTrackIndex hold the pending action and track across
    // the dialog and permission callbacks. Each exit path sets them back to -1.
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    // Without storage permission, the rationale check chooses between a confirm dialog and a
    // direct request; either way the answer arrives in onRequestPermissionsResult with the same
    // code 1, 2 or 3.
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Show an explanation to the user; the permission is requested
        // again once the user confirms.

        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The stored code is used as the request code, so the result handler knows which
                  // sound type was wanted.
                  ActivityCompat.requestPermissions(
                    Audio521251.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                  break;
                // Declining clears the pending request so a later result cannot act on a stale
                // row.
                case DialogInterface.BUTTON_NEGATIVE:
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                default:
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        );

      } else {

        // No explanation needed, we can request the permission.

        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }

    } else {
      // Storage permission is already granted, so the sound is set at once. pendingTrackIndex
      // was set to trackIndex just above.
      switch (requestCode) {
        // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
        // 3 to TYPE_ALARM.
        case 1: {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }
      // The request is finished here, so the pending state is cleared at once.
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the button constant; back or
    // outside-touch cancellation goes to the cancel listener.
    AlertDialog.Builder okBuilder = new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener);
    okBuilder.create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // An empty result array means the request was cancelled, so nothing is set.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending state is cleared after any result, including codes passed on to super.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    // The request is remembered across the trip to the system settings screen.
    permissionRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              // Opens the system page where the user grants write-settings access to this package.
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.mivorio.dev658544.app960989"));
              // Request code 50 brings the user back to onActivityResult, which resumes the
              // storage step.
              startActivityForResult(intent, 50);
              break;
            }

            case DialogInterface.BUTTON_NEGATIVE: {
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }

            default: {
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  // Write settings access needs an explicit grant from Android M on.
  private boolean canWriteSettings() {
    // Before API 23 the permission is granted at install, so the check always passes.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  // Track info

  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    // Task and item are cleared first because the fetch is over; the dialog work is posted to the
    // main thread.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public final void run() {
          // Progress dialog 3 is removed before dialog 2 is shown, so only one of them is visible.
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

  private void applyTrackInfo(AudioItem item, DownloadResult result) {
    // empty() is compared by identity, so only that instance counts as "no metadata". A non-zero
    // status reads as online.
    if (result != null && result != DownloadResult.empty()) {
      // Lines are joined with the platform separator. For title "Song" and song title "Live Now",
      // the title becomes "Song", two separators, then "Live Now".
      String lineSep = System.getProperty("line.separator");

      // An empty song title leaves just the item title.
      String summary = result.getSongTitle();
      if (summary.length() > 0) {
        trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      String online = getString(R.string.metadata_status_online);
      String offline = getString(R.string.metadata_status_offline);
      String current = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
      String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
      String max = getString(R.string.metadata_max_listeners, result.maxListeners);
      String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

      // Five lines: status, current and unique listeners, peak, max, bitrate.
      trackInfoShoutcast =
        (result.status != 0 ? online : offline) + lineSep +
          current + lineSep +
          peak + lineSep +
          max + lineSep +
          bitrate;
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // Artist, album and year are set empty, so onPrepareDialog hides those sections; only the
    // description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isNewMetadataUrl(String uri) {
    // A null uri counts as not new, so stream info for it is not fetched.
    return (uri != null && !uri.equals(lastBadHtml));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    // Dialog 2 is track info; dialog 3 is the indeterminate progress shown while it is fetched.
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });

        dialog = builder.create();
        break;
      }
      case 3: {
        // A plain ProgressDialog with an indeterminate spinner and a "getting track info" message.
        dialog = new ProgressDialog(Audio521251.this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        // Cancelling, for instance with back, stops the task and drops the dialog; when no task is
        // set, the dialog is just dismissed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

  /**
   * Managed dialogs are prepared again when they are restored after recreation. Preparing dialog 3
   * therefore restarts the fetch for the saved trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Fields are filled only while showingTrackInfo is true and the view exists.
        if (showingTrackInfo && trackInfoView != null) {

          // A missing or empty title shows a "no title" string instead.
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          // Every section follows the same rule: heading, divider line and text show together when
          // the text is non-empty and hide together otherwise.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the new text has been laid out; scrolling
              // earlier would be limited by the old content height.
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
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        // A null item means there is no fetch to run, for instance when the fetch ended before
        // recreation.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          // Streams are queried over the network unless their uri is the one that last failed, in
          // which case empty metadata is shown directly.
          if (item.type.isStream()) {
            if (isNewMetadataUrl(item.uri)) {
              trackInfoItem = item;
              Audio521251.TrackInfoListener listener = new Audio521251.TrackInfoListener(item);
              Downloader task = new Downloader(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              // DownloadResult.empty() leads applyTrackInfo to show only the item's title and
              // description.
              showTrackInfo(item, DownloadResult.empty());
            }
          } else {
            trackInfoItem = item;
            Audio521251.AssetInfoListener listener = new Audio521251.AssetInfoListener(item);
            // Asset tracks are read from the app's assets; other non-stream tracks go to
            // StreamMetadataTask with their uri.
            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(listener);
              trackInfoTask = task;
              try {
                String uri = item.uri;
                // Asset paths are relative to the playlist folder. For example, "a.mp3" in
                // "Audio521251/playlist_1" opens "Audio521251/playlist_1/a.mp3". A lookup restored
                // after recreation can run before the list is back; it uses that same folder.
                String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                if (folder != null && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }
                // openFd throws IOException when the asset is missing or cannot be opened as a
                // descriptor, for instance when stored compressed.
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
              } catch (IOException e) {
                e.printStackTrace();
                // On failure the fetch state is cleared and dialog 2 is shown with the track info
                // texts already held.
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {

                    @Override
                    public final void run() {
                      removeDialog(3);
                      showingTrackInfo = true;
                      showDialog(2);
                    }

                  });
                }
              }
            } else {
              // The listener and task differ from the stream path, but the result still arrives
              // through AssetInfoListener.
              StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
              trackInfoTask = streamMetadataTask;
              streamMetadataTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // Removal is posted so it runs after the current prepare call has returned.
          if (handler != null) {
            handler.post(new Runnable() {

              @Override
              public final void run() {
                removeDialog(3);
              }

            });
          }
        }
        break;
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // 50 is the request code used when opening the write-settings screen.
      case 50: {
        if (canWriteSettings()) {
          // The storage step resumes only with both pending values intact; a cleared request is
          // not resumed.
          if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
            requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
          }
        } else {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
      default:
        break;
    }
    // Super is called for every request code after the local handling.
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony() {
    TelephonyManager telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
    // telephony.
    return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void setAsRingtone(int trackIndex, int type) {
    // Checks run in order: storage mounted, list present, index valid, item not a stream,
    // telephony for ringtones; each failure shows its own toast.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          // Live streams cannot become sounds; the toast names the type through
          // getRingtoneTypeName.
          if (item.type.isStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          } else {
            // The work runs in SetRingtoneService with the item, the list's asset folder and the
            // type; its reply comes back as a local broadcast.
            Intent setRingToneIntent = new Intent(this, SetRingtoneService.class);
            setRingToneIntent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_ITEM", item);
            setRingToneIntent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
            setRingToneIntent.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingToneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    String name;
    // Callers in this class pass only the three RingtoneManager types below; any other value
    // throws.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private static boolean isExternalStorageMounted() {
    // Only MEDIA_MOUNTED counts; read-only or removed storage fails.
    String storageState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(storageState);
  }

  // True when the cache service has a file for this name on disk.
  private boolean cachedFileExists(String fileName) {
    // A null or empty name returns false without touching the disk.
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private void showToast(String message) {
    if (message == null)
      return;
    if (!(message.length() > 0))
      return;

    // Created once with empty text; later calls only replace the text and show it again.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  // Brings cache states of the playlist items in line with files and playback.
  final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be set before execute; the background pass reads the playlist and services through it.
     */
    Audio521251 owner;

    @Override
    protected final void onPostExecute(Boolean visibleUpdated) {
      // A cancelled task does not touch the adapter.
      if (isCancelled())
        return;

      // The adapter is notified only when some row changed during the pass.
      if (visibleUpdated) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Void... params) {

      // Without a list or a cache service there is nothing to reconcile.
      if (owner.playlist == null) {
        return false;
      }
      if (owner.audioCacheService == null) {
        return false;
      }

      boolean visibleUpdated = false;

      // With the cache preference off, every cached entry counts as missing. For example, a row
      // marked cached is then set not downloaded even when its file exists.
      boolean readCache = CachePreferences.isCacheEnabled();
      boolean cancelQueue = CachePreferences.isQueueEnabled();

      // With the service present, cache repair and playback state are both updated; the else
      // branch does repair only.
      if (owner.audioService != null) {
        boolean isSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());
        AudioItem serviceItem = null;
        // When the service plays another list, a placeholder item stands in, so no row of ours
        // counts as the current track.
        if (isSame) {
          serviceItem = owner.audioService.getCurrentItem();
        } else {
          serviceItem = AudioItem.empty();
        }
        // The loop checks isCancelled on each row so onStop's cancel ends it early.
        for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
          AudioItem item = owner.playlist.getItem(i);
          if (item != null) {

            boolean changedOnThisRow = false;
            String url = item.uri;
            boolean isCurrentTrack = item.isSameAs(serviceItem);
            boolean isTracked = owner.audioCacheService.isTracked(url);
            // Untracked uris have no cache entry and are left to the playback state step.
            if (isTracked) {
              CacheItem cacheItem = owner.audioCacheService.getItem(url);
              // A row marked cached whose file is missing is set not downloaded.
              if (cacheItem.cached) {
                boolean isDownloaded = false;
                if (readCache && owner.cachedFileExists(cacheItem.fileName)) {
                  isDownloaded = true;
                }
                if (!isDownloaded) {
                  owner.audioCacheService.setDownloaded(url, false);
                  changedOnThisRow = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean isDownloaded = false;
                if (readCache && owner.cachedFileExists(cacheItem.fileName)) {
                  isDownloaded = true;
                }
                if (isDownloaded) {
                  owner.audioCacheService.setDownloaded(url, true);
                } else {
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changedOnThisRow = true;
              }
              // The cache item was read before the status changes above, so this state is the one
              // it held at the start.
              CacheItem.CacheState state = cacheItem.state;
              // With the queue preference on, queued downloadable non-stream items are sent to
              // download again; playing or streaming rows that are not the current track of this
              // list become STOPPED.
              if (cancelQueue && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isStream()) {
                  owner.audioCacheService.download(url);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!isSame || !isCurrentTrack) {
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changedOnThisRow = true;
                }
              }
            }
            // Update track state
            if (isSame && isCurrentTrack) {

              // The current row gets STREAMING or PLAYING while the service plays, PAUSED when
              // paused; a stopped service leaves its state as set above.
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  changedOnThisRow = true;
                } else {
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  changedOnThisRow = true;
                }
              } else if (owner.audioService.isPaused()) {
                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                changedOnThisRow = true;
              }

            }
            if (changedOnThisRow) {
              visibleUpdated = true;
            }

          }
        }

      } else {

        // Audio service is not bound, only repair cache entries

        for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
          // Repair-only pass: the same cached and DOWNLOADED checks as above, without any playback
          // state.
          AudioItem item = owner.playlist.getItem(i);
          if (item != null) {
            String url = item.uri;
            boolean isTracked = owner.audioCacheService.isTracked(url);
            if (isTracked) {
              boolean changedOnThisRow = false;
              CacheItem cacheItem = owner.audioCacheService.getItem(url);
              if (cacheItem.cached) {
                boolean isDownloaded = false;
                if (readCache && owner.cachedFileExists(cacheItem.fileName)) {
                  isDownloaded = true;
                }
                // A cached row whose file exists is correct, so the loop moves on without marking
                // a change.
                if (isDownloaded) {
                  continue;
                } else {
                  owner.audioCacheService.setDownloaded(url, false);
                  changedOnThisRow = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean isDownloaded = false;
                if (readCache && owner.cachedFileExists(cacheItem.fileName)) {
                  isDownloaded = true;
                }
                if (isDownloaded) {
                  owner.audioCacheService.setDownloaded(url, true);
                } else {
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changedOnThisRow = true;
              }
              if (changedOnThisRow) {
                visibleUpdated = true;
              }
            }
          }
        }
      }
      return visibleUpdated;
    }
  }

  @Override
  public void onClick(View view) {
    // Buttons are matched by view id; ids other than those below are ignored.
    if (view == null)
      return;

    int id = view.getId();
    // Play hands our list to the service and starts its current index, or index 0 without a list.
    if (id == R.id.play) {
      if (audioService != null) {
        // Setting the list first makes the service play from this screen's list even when another
        // list was loaded before.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        // Analytics keys are read, no event is sent.
        getEventKey();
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
      // When the service plays this list it moves tracks itself; otherwise only the local cursor
      // moves and rows are redrawn, without playback.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else {
        // Without a list the user gets an error toast.
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      // Same split as previous: service action for this list, local advance with MANUAL reason
      // otherwise.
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
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE from the effective mode and shows a confirming
      // toast.
      if (getEffectiveShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the new
      // mode.
      Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  private void showRefreshItem() {
    // The action view of the refresh item is expanded to show progress when the item is known.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressPending = false;
    } else {
      // The menu is not built yet; onCreateOptionsMenu applies the request once it finds the item.
      startProgressPending = true;
    }
  }

  /**
   * Collapses the progress and clears any request still waiting for the menu.
   */
  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  // Local Broadcast Receiver
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is dropped unless the service is playing this screen's list, so another
     * list's playback does not change these controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The check runs before the action is read, so position and error broadcasts are filtered
      // the same way.
      boolean isCurrentService = isPlayingThisPlaylist();
      if (!isCurrentService)
        return;

      if ("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED".equals(action)) {

        String stateName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.STATE");
        intent.getIntExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);

        // The state extra holds a PlaybackState constant name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the now-playing text and the pause button and resets the seek bar and
          // time to zero.
          case Preparing: {
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          // Playing refreshes the whole UI, which also restarts the once-a-second progress
          // polling.
          case Playing: {
            refreshPlaybackUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          }
          case Paused: {
            updatePlayButtons(false);
            startBlinking();
            break;
          }
          // Stopped resets bar and buttons; the status is cleared unless it already reads "no
          // track".
          case Stopped: {
            resetSeekBar();
            updatePlayButtons(false);
            stopBlinking();
            // Comparing with the "no track" string keeps that message on screen while other texts
            // are cleared.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setStatusText("");
            }
            break;
          }
          default: {
            break;
          }
        }

        // Rows are redrawn after any state change so their play indicators match.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates apply only while the seek bar is known; onStop clears it.
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.mivorio.dev658544.app960989.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      } else if ("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.NOW_PLAYING_TEXT");
        String newText;
        // Empty or missing text becomes the "no track" string.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          // While stopped, a new text replaces a non-"no track" status with an empty one, keeping
          // a stale title off the screen.
          if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            newText = "";
          } else {
            newText = nowPlaying;
          }
        } else {
          newText = getString(R.string.no_track);
        }
        setStatusText(newText);
      } else if ("com.mivorio.dev658544.app960989.broadcast.ERROR".equals(action)) {
        // A missing error message leaves the status untouched.
        String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ending the blink shows the current time view, which setCurrentTimeText looks up.
   */
  private void stopBlinking() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starting is harmless when the controller already runs; its own code decides that.
   */
  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  /**
   * Looks the bar up again when onStop cleared it, then shows zero progress and 0:00.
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

  // Refreshes play buttons, seekbar and time texts.
  private void refreshPlaybackUi() {

    // The bar is looked up on every refresh because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service plays this list; otherwise every control is
      // reset to the "no track" state.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The bar's range is the track duration, the same unit as the positions set on it.
          seekBar.setMax(audioService.getDuration());

          // The status text is rewritten when the title view was cleared, or when the status is
          // missing or reads "no track".
          if (titleView == null || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
            setStatusText(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          // -1 marks an unknown position or duration, shown as 0:00.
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

          // Polling starts only while playing; progressRunnable stops rescheduling itself once
          // playback stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }

        } else {
          seekBar.setProgress(0);
        }
        // A new listener is set on each refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromTouch) {
            // Only user drags seek; progress set by code is ignored.
            if (!fromTouch)
              return;

            if (audioService == null)
              return;

            if (audioService != null) {
              // The service seeks only when it plays this list, while the time text follows the
              // drag in any case.
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Play and pause visibility follow the service's playing flag.
        updatePlayButtons(audioService.isPlaying());
      } else {
        // Not this list: disabled bar, zero times, "no track" status, no blinking, rows redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setStatusText(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A loaded list replaces ours: saved shuffle and repeat override the file's modes, the
      // service is synced, the adapter updated and the list saved again.
      if ("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before our list is replaced: true when the service has no list or its list
        // isSameAs our old one.
        boolean isSame = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.PlaybackOrder shuffleMode = getEffectiveShuffleMode();
        // The manager's static current list is the one it just loaded.
        Playlist played = Audio521251_PlaylistManager.getCurrentPlaylist();
        if (played != null) {
          playlist = played;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = shuffleMode;
          // syncPlaylist must run before setupAdapter, so the new list already carries the
          // service's current index and state when rows are drawn.
          syncPlaylist(playlist);
          setupAdapter();
          updateIndicators();
          // Saving writes back the preference modes just applied.
          savePlaylist();
          // When the service was on our old list, it gets the new object too.
          if (isSame) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // A missing or rejected saved file leads to a fresh expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        // Same hand-over as for a loaded list, without saving or refreshing, since the manager
        // saves after expanding.
        boolean isSame = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.PlaybackOrder shuffleMode = getEffectiveShuffleMode();
        Playlist played = Audio521251_PlaylistManager.getCurrentPlaylist();
        if (played != null) {
          playlist = played;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = shuffleMode;
          syncPlaylist(playlist);
          setupAdapter();
          updateIndicators();
          if (isSame) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // Progress is hidden whether or not a list came back.
        hideRefreshItem();
      } else if ("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {
      } else if ("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus constant name; a missing extra is ignored.
        String statusName = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          // Only an expansion error has visible progress to hide.
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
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

  /**
   * Keeps the service's current track when a newly loaded or expanded list replaces the old one.
   * If the service list does not match ours and is not isSameAs the new one, the method returns and
   * leaves the service alone. If the service has no list at all, the new list is handed over
   * directly.
   */
  private void syncPlaylist(Playlist loadedOrExpanded) {
    // Without a service or a new list nothing is synced.
    if (audioService != null && loadedOrExpanded != null) {
      Playlist service = audioService.getPlaylist();
      if (service != null) {
        // Playlist's static setup runs before matches is called.
        Playlist.ensureInitialized();

        // When the service already plays a list matching ours, the index search is skipped and
        // only the player state is copied.
        if (!service.matches(playlist)) {
          if (!service.isSameAs(loadedOrExpanded)) {
            return;
          }

          // Match the track the service holds in the new list.
          int matchIndex = service.getCurrentIndex();
          // The service's index is trusted only when its item equals the service's current item.
          // Otherwise the new list is searched by item, then by uri; for example, a current track
          // found by uri at position 7 makes 7 the new current index.
          if (matchIndex == -1 || !AudioItem.areSame(
            service.getItem(matchIndex), audioService.getCurrentItem())) {
            matchIndex = -1;
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              matchIndex = loadedOrExpanded.indexOf(currentTrack);
              if (matchIndex == -1) {
                matchIndex = loadedOrExpanded.indexOfUri(currentTrack.uri);
              }
            }
          }
          // -1 or any index outside the new list leaves its current index unchanged.
          if (loadedOrExpanded.isValidIndex(matchIndex)) {
            loadedOrExpanded.setCurrentIndex(matchIndex);
          }
        }

        // Copy service state to the new list before setting it.
        loadedOrExpanded.playerState = audioService.getPlaybackState();
      }
      // Set playlist on service.
      audioService.setPlaylist(loadedOrExpanded);
      // retryCount is reset after every setPlaylist call in this class, so both steps stay
      // together.
      audioService.retryCount = 0;
    }
  }

  /**
   * Asks the manager to read the JSON file; a file older than maxAgeMilliSecs may be refused. The
   * reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.action.LOAD", null, this,
      Audio521251_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521251_playlist.json");
    // A max age of 0 is passed as is when onCreate requests it.
    intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * The list itself travels through the manager's static setter, and only the file name goes in
   * the intent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.action.SAVE", null, this,
      Audio521251_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521251_playlist.json");
    // Must be set before startService so the manager saves this object.
    Audio521251_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // ************************************************************
  //   Material UX and Theming
  // ************************************************************

  private void updateIndicators() {
    // Both indicators follow the effective modes, so they agree with the stored preferences.
    Playlist.PlaybackOrder shuffleMode = getEffectiveShuffleMode();
    updateShuffleIndicator(shuffleMode);
    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
    updateRepeatIndicator(repeatMode);
  }

  private void updatePlayButtons(boolean isPlaying) {
    // Pause shows only when playing and the service plays this list; for example, while another
    // screen's list plays, this screen shows play.
    boolean visible = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      // Play and pause are never visible together.
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      // Shuffle on keeps the current drawable and tints it primary; sequential and any other order
      // set the shuffle icon in secondary.
      switch (playbackOrder) {
        case SHUFFLE:
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      // ALL_TRACKS and ONE_TRACK use primary with their own icons; OFF and other values use the
      // plain repeat icon in secondary.
      switch (repeatMode) {
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          // This call replaces the filter set just before it, so primary is the tint that shows.
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Receives results of the network metadata download for stream items.
   */
  private class TrackInfoListener implements Downloader.DownloadListener {
    final AudioItem trackItem;

    TrackInfoListener(AudioItem trackItem) {
      this.trackItem = trackItem;
    }

    /**
     * A status, or DownloadResult.empty() after an error, goes to showTrackInfo.
     */
    public void onDownloaded(DownloadResult metadata) {
      showTrackInfo(trackItem, metadata);
    }

    /**
     * Codes -3 and -1 keep the uri in lastBadHtml, so a later query of it skips the server.
     */
    public void onError(String url, int code) {
      if (code == -3 || code == -1) {
        lastBadHtml = url;
      }
    }

    /**
     * Cancellation removes progress dialog 3 on the main thread without showing dialog 2.
     */
    public void onCancelled(DownloadResult metadata) {
      trackInfoTask = null;
      trackInfoItem = null;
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

  /**
   * Receives metadata for non-stream items, from assets or other uris.
   */
  private class AssetInfoListener implements com.mivorio.dev658544.app960989.TrackInfoListener {
    final AudioItem trackItem;

    AssetInfoListener(AudioItem trackItem) {
      this.trackItem = trackItem;
    }

    /**
     * The work is delegated to Audio521251TrackInfoListener, given this activity and the item.
     */
    public void onTrackInfo(TrackInfo metadata) {
      new Audio521251TrackInfoListener(Audio521251.this, trackItem).onTrackInfo(metadata);
    }

    /**
     * Unlike the stream listener, cancellation still shows dialog 2 with the texts already held.
     */
    public void onCancelled(DownloadResult metadata) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
        handler.post(new Runnable() {

          @Override
          public void run() {
            removeDialog(3);
            showingTrackInfo = true;
            showDialog(2);
          }
        });
      }
    }
  }

  private String buildShareText(AudioItem item) {
    // The title, with optional details in parentheses, forms the text; without a title the uri is
    // used, and without either the text stays empty.
    String content = "";
    if (item != null) {

      String title = item.title;
      // Details go in parentheses in the order album, artist, year. For example, title "Song",
      // album "LP", year "1999" gives "Song (LP, 1999)"; artist alone gives "Song (Artist)".
      if (title != null && title.length() > 0) {
        String text = title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          text = title + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else {
            if (hasYear) {
              text += year;
            }
          }
          text = text + ")";
        }
        // Web links add their uri after a space.
        if (item.isWebLink()) {
          if (text.length() > 0) text += " ";
          text += item.uri;
        }
        content = text;
      } else {
        // An item without a title falls back to its uri.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          content = item.uri;
        }
      }
    }
    // The content is always wrapped in the "listening to" string, even when it is empty.
    return getString(R.string.listening_to, content);
  }

  private void setTotalTimeText(String timeText) {
    // The view is looked up on first use and then kept.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private void setCurrentTimeText(String timeText) {
    // The same lazy lookup; stopBlinking acts only after this has found the view.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setStatusText(String nowPlaying) {
    // Storing the text lets onSaveInstanceState keep it and lets other methods compare it with the
    // "no track" string.
    statusText = nowPlaying;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(nowPlaying);
    }
  }

}
