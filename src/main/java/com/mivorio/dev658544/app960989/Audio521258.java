/*
 * Runs a playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView
 * and drives playback through a bound AudioService by sending it start intents, then mirrors the
 * service's state in the seek bar, play/pause buttons, title text and shuffle/repeat indicators.
 * Lists whose resources mark them expandable are loaded, expanded and saved by
 * Audio521258_PlaylistManager, which passes the list through its static current-playlist slot and
 * answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters, so service fields are only
 * usable between those calls. Track info dialogs, ringtone setting behind permission steps,
 * sharing and cache-state syncing hang off the row context menu and CacheSyncTask.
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

import com.mivorio.dev658544.app960989.CacheItem.CacheState;
import com.mivorio.dev658544.app960989.Playlist.PlaybackOrder;
import com.mivorio.dev658544.app960989.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio521258 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabled = true;
   /**
    * Consulted by isParentReachable with the key "material" to decide whether the parent screen
    * can be reached from here.
    */
   private static FeatureGate parentReachability = new FeatureGate();
   /** The assets folder of the screen's list, set on its expander. */
   private static final String PLAYLIST_FOLDER = "Audio521258/playlist_6";

   /**
    * Repeat mode and playback order are stored under these keys in the file returned by
    * getAudioPreferences, while the list index, player state and current track go into this
    * activity's own getPreferences file, written by saveListPosition.
    */
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREF_LIST_INDEX = "listIndex";
   private static final String PREF_PLAY_STATE_KEY = "playerState";
   private static final String PREF_CURRENT_TRACK = "currentTrack";

   /**
    * Toolbar color handed to onToolbarSwatchReady and painted behind the music controls container;
    * it stays unset when the swatch reports -1.
    */
   private int controlsBackgroundColor;
   /**
    * Last text passed to setStatusText, kept even when the title view is missing. It is saved in
    * the instance state, and comparing it with the no_track string decides whether service text
    * may replace it.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set and cleared only by cacheServiceConnection; audioCacheService is null until that
    * connection arrives, so cache actions fall back to sending intents to AudioCacheService.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;

   /**
    * Scroll offset of the track info dialog, saved while the dialog is showing and reapplied after
    * layout in onPrepareDialog; onShoutcastMetadata resets it to 0 for a new lookup.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo text fields feed the sections of dialog 2. Each is written into and read back
    * from the instance state, so a recreated screen shows the same text without a new lookup. An
    * empty or null value hides its section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info lookup is running. Non-null means a lookup is pending: onCreate then treats
    * the track info as dirty, and onPrepareDialog for dialog 3 reads it to start the lookup.
    */
   AudioItem trackInfoItem;
   /**
    * The running lookup task, cancelled in onDestroy and when the progress dialog is cancelled;
    * onShoutcastMetadata clears it when a result arrives.
    */
   TrackInfoTask trackInfoTask;
   /**
    * A uri for which no station request is made; isNewMetadataUrl compares against it. Being
    * volatile, a write from any thread is seen by the next read on the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the track arrays mark the list as expandable. The list then comes from the playlist
    * manager, is saved in onStop and reloaded or expanded in onRestart, and the refresh menu item
    * is offered.
    */
   private boolean playlistIsExpandable;
   /**
    * Request to start track 0 once both the list and the service are ready; onCreate sets it
    * false, and onServiceConnected and updatePlaylistAdapter clear it after use.
    */
   private boolean autoPlayFirstTrack;
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private MenuItem refreshMenuItem;

   /**
    * Records a request to show refresh progress made before the options menu exists;
    * onCreateOptionsMenu honours it once refreshMenuItem is found.
    */
   private boolean startProgressWhenActionReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistIsExpandable
    * and survives recreation through the instance state.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is open; both dialog buttons and cancel set it false, and it
    * is saved so a recreated screen knows the dialog was up.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private AudioCacheInterface cacheObserver;

   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView trackTitleText;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 means not resolved yet; onCreate fills it from AppColors.getDefaultTitle, and the share
    * paths use it for the app name fallback.
    */
   int appNameId = -1;
   /**
    * pendingRequestCode and pendingTrackIndex carry a ringtone request across the permission
    * dialogs and the system settings screen. Codes 1, 2 and 3 stand for ringtone, notification and
    * alarm sound, and -1 in either field means no request is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Default tint used until applyControlColors derives one from the toolbar theme or receives one
    * from the toolbar swatch.
    */
   private int controlColor = 0xDFFFFFFF;
   private int indicatorOffColor = 0xDFFFFFFF;
   /**
    * audioServiceBinding is set as soon as bindService is called and audioServiceBound only when
    * the connection arrives; checking both in onStart keeps a second bind from being issued while
    * the first is still connecting.
    */
   private boolean audioServiceBound = false;
   private boolean audioServiceBinding = false;

   /**
    * These flags gate both the context menu entries and their handling in onContextItemSelected,
    * so clearing one removes the entry and ignores a stale selection.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareTrackEnabled = true;
   private boolean sharePlaylistEnabled = true;
   /**
    * Toggled by each blink tick; starting false, the first tick hides the current time and the
    * second shows it again.
    */
   private boolean blinkVisible = false;

   private final Handler handler = new Handler();

   /**
    * Rotation of the default display, recorded in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Track index from the "AutoPlayTrack" extra, -1 for none. It is read only on a fresh start,
    * played once the service is connected or the list adapter is filled, and then reset to -1 so
    * it plays once.
    */
   private int autoPlayTrack = -1;

   private ServiceConnection audioServiceConnection = new ServiceConnection() {
       @Override
       public final void onServiceConnected(ComponentName name, IBinder binder) {
           // The binder carries a reference to the service, and the result is stored as is; later
           // steps check audioService for null before use.
           audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
           audioServiceBound = true;
           updatePlayerControls();
           if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               startBlinking();
           }
           // Reconciles the two lists. If the service already holds a non-empty list that isSameAs
           // ours, the screen adopts the service's instance so both share the current index and
           // state. If the service has no list or an empty one, it receives ours. If it holds a
           // different list, neither side changes and the service keeps playing its own list.
           if (playlist != null && audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                   if (playlist.isSameAs(servicePlaylist)) {
                       playlist = servicePlaylist;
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
               // An explicit track from the launch intent wins over playing the first track; both
               // requests are cleared so a later reconnect does not start playback again.
               if (autoPlayTrack >= 0) {
                   playTrack(autoPlayTrack);
                   autoPlayTrack = -1;
                   autoPlayFirstTrack = false;
               } else if (autoPlayFirstTrack) {
                   playTrack(0);
                   autoPlayFirstTrack = false;
               }
           }
           // Runs even when no list exists yet, so the indicators show the saved modes as soon as
           // the service is connected.
           updateModeIndicators();
       }

       @Override
       public final void onServiceDisconnected(ComponentName name) {
           audioServiceBound = false;
       }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
       @Override
       public final void onServiceConnected(ComponentName name, IBinder binder) {
           audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
           cacheServiceBound = true;
           audioCacheService.selectFile("audio_cache.dat");
           audioCacheService.mergeAndDelete("Audio521258_cache.dat");
       }

       @Override
       public final void onServiceDisconnected(ComponentName name) {
           cacheServiceBound = false;
           // Clearing the observer on disconnect drops the reference tied to the service that went
           // away.
           cacheObserver = null;
       }
   };

   /**
    * Each tick flips the current time between visible and invisible, which makes the time blink
    * while playback is paused; startBlinking and stopBlinking drive the controller, and
    * stopBlinking leaves the text visible.
    */
   private BlinkController blinkController = new BlinkController(new Runnable() {
       @Override
       public void run() {
           if (currentTimeText != null) {
               if (blinkVisible) {
                   currentTimeText.setVisibility(View.VISIBLE);
               } else {
                   currentTimeText.setVisibility(View.INVISIBLE);
               }
               blinkVisible = !blinkVisible;
           }
       }
   });

   /**
    * Polls the service once a second while it plays. A position of -1 means the service has none,
    * and the time then reads 0:00. Posting on the seek bar ties the chain to that view; once
    * onStop nulls seekBar, the next tick stops rescheduling, and updatePlayerControls starts the
    * chain again when playback resumes.
    */
   private Runnable progressUpdater = new Runnable() {
       @Override
       public void run() {
           if (audioService != null) {
               if (seekBar != null) {
                   int progress = audioService.getCurrentPosition();
                   if (progress != -1) {
                       seekBar.setProgress(progress);
                       setCurrentTime(TimeFormatter.format(progress));
                   } else {
                       seekBar.setProgress(progress);
                       setCurrentTime("0:00");
                   }
                   if (audioService.isPlaying()) {
                       seekBar.postDelayed(progressUpdater, 1000);
                   }
               }
           }
       }
   };

   @Override
   protected boolean isParentReachable() {
        return parentReachability.isEnabled(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
        // Names of the screens that can act as this one's parent, read from the
        // activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
   protected void onUserLeaveHint() {}

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio521258_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
        return "Audio";
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
       setToolbarTitle(R.string.Audio521258_activity_title);

       // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
       // inflated root keeps the id from its own layout instead of taking the stub's, and a null
       // result hides the stub.
       ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
       if (stub != null) {
           stub.setLayoutResource(R.layout.music_controls);
           stub.setInflatedId(View.NO_ID);
           View controls = stub.inflate();
           if (controls == null) {
               stub.setVisibility(View.GONE);
           }
       }

       // Every transport and mode control sends clicks to onClick, which tells them apart by view
       // id; each lookup is null-checked so a layout without a control still works.
       if (playButton == null) {
           playButton = (ImageButton)findViewById(R.id.play);
       }
       if (playButton != null) {
           playButton.setOnClickListener(this);
       }
       if (pauseButton == null) {
           pauseButton = (ImageButton)findViewById(R.id.pause);
       }
       if (pauseButton != null) {
           pauseButton.setOnClickListener(this);
       }

       ImageButton prev = (ImageButton)findViewById(R.id.prev);
       if (prev != null) {
           prev.setOnClickListener(this);
       }

       ImageButton next = (ImageButton)findViewById(R.id.next);
       if (next != null) {
           next.setOnClickListener(this);
       }

       ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
       if (shuffle != null) {
           shuffle.setOnClickListener(this);
       }

       ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
       if (repeat != null) {
           repeat.setOnClickListener(this);
       }

       // The list is vertical and declared fixed size, so RecyclerView skips relayout of its own
       // bounds when the rows change.
       recyclerView = (RecyclerView) findViewById(R.id.recycler);
       recyclerView.setHasFixedSize(true);
       layoutManager = new LinearLayoutManager(this);
       recyclerView.setLayoutManager(layoutManager);

       if (appNameId == -1) {
           appNameId = AppColors.getDefaultTitle(this);
       }

       // Becomes true when the track info dialog was open or a lookup was in flight before
       // recreation. In that case maxAge stays 0 below instead of the one-day limit used for a
       // clean start.
       boolean trackInfoIsDirty = false;
       if (savedInstanceState != null) {
          trackInfoIsDirty = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingTrackInfo = trackInfoIsDirty;
          // The keys read here match those written in onSaveInstanceState; a missing key gives
          // null, false or the 0 default for the scroll offset.
          lastBadHtml = savedInstanceState.getString("LastBad7Html");
          trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
          if (trackInfoItem != null) {
             trackInfoIsDirty = true;
          }
          trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
          statusText = savedInstanceState.getString("StatusText");
          // A restored status is pushed straight to the title view so the title does not flash
          // empty before the service connects.
          if (statusText != null) {
             setStatusText(statusText);
          }
          startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }

       Intent intent = getIntent();
       // A recreated screen does not read the request again, so the track is not replayed.
       if (intent != null && savedInstanceState == null) {
           autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
           intent.getBooleanExtra("fromNotification", false);
       }

       // Reset before the list is chosen, so only an explicit request later can start the first
       // track.
       autoPlayFirstTrack = false;

       // When the manager is idle, an expandable list is requested from it and arrives later in
       // PlaylistManagerReceiver, while a plain list is built here from the resource arrays and
       // shown at once. When the manager is busy, its result comes back through the same receiver
       // once onStart has registered it.
       if (!Audio521258_PlaylistManager.isLoadingOrExpanding(this)) {
           playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio521258_track_types, R.array.Audio521258_track_files);
           if (playlistIsExpandable) {
               needRefreshAction = true;
               long maxAge = 0;
               if (!showingTrackInfo && !trackInfoIsDirty) {
                   // reload the saved playlist only if it is younger than a day
                   maxAge = 24 * 60 * 60 * 1000;
               }
               loadPlaylist(maxAge);
           } else {
               // Builds the list from the files, titles, descriptions and types arrays under
               // PLAYLIST_FOLDER, with the saved repeat mode and playback order. The id is this
               // class's name, the same one expandPlaylist gives, so lists from either path carry
               // one id.
               Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
               builder.folder = PLAYLIST_FOLDER;
               builder = builder.withResources(this, R.array.Audio521258_track_files, R.array.Audio521258_track_titles,
                       R.array.Audio521258_track_descriptions, R.array.Audio521258_track_types);
               builder.loadMode = Playlist.LoadMode.AUTOMATIC;
               builder.playbackOrder = getPlaybackOrder();
               builder.repeatMode = getRepeatMode();
               builder.id = this.getClass().getName();
               playlist = builder.build();
               updatePlaylistAdapter();
           }
       } else {
           if (savedInstanceState == null) {
               // Only a fresh start recomputes these flags; a recreated screen already restored
               // them from the saved state.
               needRefreshAction = playlistIsExpandable =
                       Playlist.isExpandable(this, R.array.Audio521258_track_types,
                               R.array.Audio521258_track_files);
           }
           if (Audio521258_PlaylistManager.isExpanding(this)) {
               showRefreshProgress();
           }
       }

       // Makes the hardware volume keys adjust the music stream while this screen is in front.
       this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
       AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
       WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
       Display display = wm.getDefaultDisplay();
       if (display != null) {
           displayRotation = display.getRotation();
       }

       // -1 tells applyControlColors to derive the tint from the toolbar theme rather than use a
       // given color.
       applyControlColors(-1);
   }

   /**
    * Takes the tint from the toolbar theme when given -1, otherwise uses the given color. The off
    * color for the shuffle and repeat indicators is the theme's secondary text color derived from
    * that tint, or the tint itself when no toolbar theme is set. Play, pause, skip buttons, title
    * and times get the tint; the indicators start with the off color, and updateShuffleIndicator
    * and updateRepeatIndicator switch them to the tint for an active mode.
    */
   private void applyControlColors(int coloredAttribute) {
      if (coloredAttribute == -1) {
          int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
          if (toolbarTheme != 0) {
              controlColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
          }
      } else {
          controlColor = coloredAttribute;
      }
      indicatorOffColor = controlColor;
      int toolbarTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
          indicatorOffColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), controlColor);
      }
      ImageView img = (ImageView)findViewById(R.id.play);
      if (img != null) {
          img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView)findViewById(R.id.pause);
      if (img != null) {
          img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
      TextView text = (TextView)findViewById(R.id.track_title);
      if (text != null) {
          text.setTextColor(controlColor);
      }
      text = (TextView)findViewById(R.id.time_current);
      if (text != null) {
          text.setTextColor(controlColor);
      }
      img = (ImageView)findViewById(R.id.prev);
      if (img != null) {
          img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView)findViewById(R.id.next);
      if (img != null) {
          img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView)findViewById(R.id.indicator_shuffle);
      if (img != null) {
          img.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView)findViewById(R.id.indicator_repeat);
      if (img != null) {
          img.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
      }
      text = (TextView)findViewById(R.id.time_total);
      if (text != null) {
          text.setTextColor(controlColor);
      }
   }

   @Override
    protected void onToolbarSwatchReady(int toolbarColor, int coloredTextAttribute) {
        // A toolbar color of -1 means none was found, so the controls keep their background while
        // the text tint is still applied.
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(coloredTextAttribute);
    }

   private static String getAnalyticsEventName() {
     // "Audio".toLowerCase() + "_event" gives "audio_event".
     return "Audio".toLowerCase() + "_event";
   }

   @Override
   public void onStart() {
      super.onStart();

      // The player type is read on every start so a preference change made on another screen takes
      // effect when the user returns.
      playerType = PodcastPreferences.getPlayerType(this);
      // Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
      // audioServiceConnection, which then updates the controls and handles any pending autoplay.
      if (!audioServiceBound && !audioServiceBinding) {
         audioServiceBinding = true;
         Intent play = new Intent("com.mivorio.dev658544.app960989.audio.action.START", null, this, AudioService.class);
         play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
         bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered with the local broadcast manager once per start and removed in
      // onStop, so only senders inside this process reach them; the null checks keep a repeated
      // onStart from registering twice.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED");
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
          IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET");
          filter.addAction("com.mivorio.dev658544.app960989.SetRingtoneService.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          setRingtoneReceiver = new SetRingtoneReceiver();
          if (setRingtoneReceiver != null) {
              localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
          }
      }

      if (playlistManagerReceiver == null) {
          IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.PLAYLIST_LOADED");
          filter.addAction("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          filter.addAction("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver = new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null) {
              localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
          }
      }

      // Shows the current service state when the service is already connected; otherwise the
      // controls show the no-track state until onServiceConnected calls this again.
      updatePlayerControls();
   }

   @Override
   protected void onRestart() {
       super.onRestart();
       // Only expandable lists are refreshed here. A manager status of EXPANDED expands again,
       // SAVED reloads the saved file with the one-day limit, and any other status leaves the list
       // as it is.
       if (playlistIsExpandable) {
           AdManager.refresh();
           PlaylistStatus status = Audio521258_PlaylistManager.getStatus(this);
           if (status == PlaylistStatus.EXPANDED) {
               expandPlaylist();
           } else if (status == PlaylistStatus.SAVED) {
               long maxAge = 24 * 60 * 60 * 1000;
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
      super.onPause();
      // Saving here records the visible row, the list's player state and its current track
      // whenever the screen leaves the foreground.
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public void onDelayedAdLoad() {
       super.onDelayedAdLoad();
       AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStop() {
      super.onStop();

      // An expandable list is saved through the manager unless the manager is already saving or
      // expanding, so a save does not overlap its own work.
      if (playlistIsExpandable && (!Audio521258_PlaylistManager.isSavingOrExpanding(this))) {
          savePlaylist();
      }

      // Cancelling the sync task lets its loop stop between items, and the null reference means a
      // later start needs a new task.
      if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
      }

      // Both flags are reset together so onStart binds again next time, also when the bind has not
      // connected yet or the service was disconnected.
      if (audioServiceBound || audioServiceBinding) {
         unbindService(audioServiceConnection);
         audioServiceBound = false;
         audioServiceBinding = false;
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
      // Clearing these forces fresh lookups after restart. With seekBar null the progress poll
      // stops at its next tick, and a null trackTitleText lets updatePlayerControls replace the
      // status text.
      trackTitleText = null;
      seekBar = null;

      hideRefreshProgress();
   }

   @Override
   public void onDestroy() {
       // Cancels a lookup still in flight and drops the item so no callback is left pointing at
       // the finished screen.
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
       retainingInstance = true;
       return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // The pending lookup item is written only when present, so onCreate sees null and does not
      // mark the track info dirty.
      if (trackInfoItem != null) {
          savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the dialog only while it is showing; otherwise the last
      // stored offset is kept in the fields and written below.
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the manager to expand the list in the background. It first hands the manager a list
    * carrying the folder, saved modes and class-name id, then sends EXPAND with the resource ids
    * of the track arrays, the file name and SAVE_AFTER_EXPANDING set. The result comes back as a
    * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress stays shown until then.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.action.EXPAND",
              null, getApplicationContext(), Audio521258_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.folder = PLAYLIST_FOLDER;
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.playbackOrder = getPlaybackOrder();
      builder.repeatMode = getRepeatMode();
      builder.id = this.getClass().getName();
      Audio521258_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521258_track_files);
      intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521258_track_titles);
      intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521258_track_descriptions);
      intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521258_track_types);
      intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521258_playlist.json");
      intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   private void updatePlaylistAdapter() {
       if (recyclerView == null) return;

       // The adapter is created once with this screen as click and context-menu listener; later
       // lists are swapped into the same adapter so the scroll position survives.
       if (recyclerView.getAdapter() == null) {
           recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521258));
       } else {
           PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
           if (adapter != null) {
               adapter.setPlaylist(playlist);
           }
       }

       // Scrolls back to the row saved by saveListPosition, or row 0 when nothing was saved.
       restoreListPosition();

       if (playlist != null && audioService != null) {
           // An explicit track plays only when the service is stopped, or paused on another list.
           // For example, with the service paused on this same list nothing restarts, so the
           // paused position is kept. The request is cleared either way so it is not retried.
           if (autoPlayTrack >= 0) {
               boolean isNowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !isNowPlayingPlaylist)) {
                   playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
           } else {
               // Without a first-track request there is nothing to start; the same
               // stopped-or-paused-elsewhere rule applies to track 0.
               if (!autoPlayFirstTrack) return;
               boolean isNowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !isNowPlayingPlaylist)) {
                   playTrack(0);
               }
           }
           autoPlayFirstTrack = false;
       }
   }

   @Override
   public final void onItemClick(final int position) {
       // RecyclerView reports NO_POSITION as -1 for rows no longer bound, so negative positions
       // are ignored.
       if (position < 0) {
           return;
       }
       playTrack(position);
       getAnalyticsEventName();
       getActivityTitleForAnalytics();
   }

   /**
    * Marks the track current in our list first so the rows show the selection even when nothing
    * plays. Playback needs both an adapter row at that index and a connected service: the service
    * receives this list and a play action with TRACK_INDEX. Nulling trackTitleText lets
    * updatePlayerControls write the new title. If the service is not bound yet, binding with the
    * same intent lets onServiceConnected update the controls.
    */
   private void playTrack(int index) {
       if (playlist != null) {
           playlist.setCurrentIndex(index);
       }

       PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
       AudioItem audioItem = null;
       if (adapter != null) {
           audioItem = adapter.getItem(index);
       }
       if (audioItem != null && audioService != null) {
           audioService.setPlaylist(playlist);
           audioService.retryCount = 0;
           audioService.setAutoPlay(false);
           Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
           play.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", index);
           startService(play);

           trackTitleText = null;
           if (!audioServiceBound) {
               audioServiceBinding = true;
               bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
           } else {
               updatePlayerControls();
           }
       }
   }

   private SharedPreferences getAudioPreferences() {
       // Private preference file for the audio settings shared by the repeat and shuffle getters
       // and setters.
       return this.getSharedPreferences("com.mivorio.dev658544.app960989.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Applies a repeat mode to the service, the list, the indicator and the preference in that
    * order; commit writes synchronously, so the next getRepeatMode already reads the new value.
    * The toast appears only for a non-empty message, so menu changes, which pass null, are silent
    * while indicator taps announce the mode.
    */
   private void setRepeatMode(RepeatMode mode, String msg) {
       if (audioService != null) {
           audioService.setRepeatMode(mode);
       }
       if (playlist != null) {
           playlist.repeatMode = mode;
       }
       updateRepeatIndicator(mode);
       SharedPreferences prefs = getAudioPreferences();
       if (prefs != null) {
           SharedPreferences.Editor edit = prefs.edit();
           if (edit != null) {
               edit.putString(PREF_REPEAT_MODE, mode.name());
               edit.commit();
           }
       }
       if (msg != null && msg.length() > 0) {
           showToast(msg);
       }
   }

   /**
    * Choosing SHUFFLE reshuffles our list at once. The service's list always receives the new
    * order, but it is reshuffled only when hasSameTracks reports that it differs from ours; when
    * it holds the same tracks it only takes the new mode. The indicator, preference and optional
    * toast follow as in setRepeatMode.
    */
   private void setPlaybackOrder(PlaybackOrder mode, String msg) {
       if (playlist != null) {
           playlist.playbackOrder = mode;
           if (mode == PlaybackOrder.SHUFFLE) {
               playlist.shuffle();
           }
       }
       Playlist servicePlaylist = null;
       if (audioService != null) {
           servicePlaylist = audioService.getPlaylist();
       }
       if (servicePlaylist != null) {
           servicePlaylist.playbackOrder = mode;
           if (mode == PlaybackOrder.SHUFFLE) {
               boolean isNowPlayingPlaylist = false;
               if (playlist != null) {
                   isNowPlayingPlaylist = servicePlaylist.hasSameTracks(playlist);
               } else {
                   isNowPlayingPlaylist = false;
               }
               if (!isNowPlayingPlaylist) {
                   servicePlaylist.shuffle();
               }
           }
       }
       updateShuffleIndicator(mode);
       SharedPreferences prefs = getAudioPreferences();
       if (prefs != null) {
           SharedPreferences.Editor edit = prefs.edit();
           if (edit != null) {
               edit.putString(PREF_PLAYLIST_MODE, mode.name());
               edit.commit();
           }
       }
       if (msg != null && msg.length() > 0) {
           showToast(msg);
       }
   }

   private RepeatMode getRepeatMode() {
       // The saved preference comes first. Because the preference read supplies OFF when the key
       // is absent, the list and service fallbacks apply only when no preference object is
       // returned.
       RepeatMode repeatMode = getSavedRepeatMode();
       if (repeatMode == null) {
           if (playlist != null) {
               repeatMode = playlist.repeatMode;
           } else if (audioService != null) {
               repeatMode = audioService.getRepeatMode();
           } else {
               repeatMode = RepeatMode.OFF;
           }
       }
       return repeatMode;
   }

   private PlaybackOrder getPlaybackOrder() {
       // Same lookup order as getRepeatMode, with SEQUENTIAL as the default both in the preference
       // read and in the final fallback.
       PlaybackOrder playbackOrder = getSavedPlaybackOrder();
       if (playbackOrder == null) {
           if (playlist != null) {
               playbackOrder = playlist.playbackOrder;
           } else if (audioService != null) {
               playbackOrder = audioService.getPlaybackOrder();
           } else {
               playbackOrder = PlaybackOrder.SEQUENTIAL;
           }
       }
       return playbackOrder;
   }

   private RepeatMode getSavedRepeatMode() {
       RepeatMode repeatMode = null;
       SharedPreferences prefs = getAudioPreferences();
       if (prefs != null) {
           // An absent key yields "OFF"; a stored string that is not a RepeatMode name makes
           // valueOf throw IllegalArgumentException.
           String repeatModeString = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
           repeatMode = RepeatMode.valueOf(repeatModeString);
       }
       return repeatMode;
   }

   private PlaybackOrder getSavedPlaybackOrder() {
       PlaybackOrder playbackOrder = null;
       SharedPreferences prefs = getAudioPreferences();
       if (prefs != null) {
           // An absent key yields "SEQUENTIAL"; an unknown stored name makes valueOf throw
           // IllegalArgumentException.
           String playbackOrderString = prefs.getString(PREF_PLAYLIST_MODE, PlaybackOrder.SEQUENTIAL.name());
           playbackOrder = PlaybackOrder.valueOf(playbackOrderString);
       }
       return playbackOrder;
   }

   private void restoreListPosition() {
       SharedPreferences prefs = getPreferences(MODE_PRIVATE);
       if (prefs != null) {
           int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
           if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
           }
       }
   }

   private void saveListPosition() {
       if (layoutManager != null) {
           // Saves the first fully visible row; NO_POSITION, which comes when the list is empty or
           // no row is fully shown, is stored as 0 so restoreListPosition always has a valid
           // start.
           int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
           if (listIndex == RecyclerView.NO_POSITION) {
               listIndex = 0;
           }

           SharedPreferences prefs = getPreferences(MODE_PRIVATE);
           if (prefs != null) {
               SharedPreferences.Editor edit = prefs.edit();
               if (edit != null) {
                   edit.putInt(PREF_LIST_INDEX, listIndex);

                   // Player state and current index are stored alongside the scroll position only
                   // when a list exists.
                   if (playlist != null) {
                       edit.putString(PREF_PLAY_STATE_KEY, playlist.playerState.name());
                       edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                   }

                   edit.commit();
               }
           }
       }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // When sharing is enabled the share item is always shown in the toolbar with the share icon;
      // otherwise it is removed from the inflated menu.
      if (sharePlaylistEnabled) {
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

       // The refresh item is kept only for expandable lists. A progress request made before the
       // menu existed is applied now that the item can be found.
       if (needRefreshAction) {
           refreshMenuItem = menu.findItem(R.id.refresh);
           if (startProgressWhenActionReady) {
               showRefreshProgress();
           }
       } else {
           refreshMenuItem = null;
           menu.removeItem(R.id.refresh);
       }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current modes each time the menu opens; any order
        // other than SEQUENTIAL checks the on item, and any repeat mode besides ONE_TRACK and
        // ALL_TRACKS checks off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaybackOrder playbackOrder = getPlaybackOrder();
                int id = playbackOrder == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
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
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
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

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      int id = item.getItemId();
      switch (id) {
            // Only shows a message that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            case R.id.shuffle_mode_off: {
                setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
            } break;

            case R.id.shuffle_mode_on: {
                setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
            } break;

            case R.id.repeat_mode_off: {
                // Repeat changes from the menu need a list; with none the item is left to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            case R.id.refresh: {
                // The scroll position is saved before expanding so updatePlaylistAdapter can
                // return to the same row when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            } break;

            // Share text is chosen in order. With a service track, it is listening_to with the
            // now-playing title unless that title is the no_track text, and for a web-link item
            // the uri is appended after a space. Without one, our current item is described
            // through getShareText. If the text is still empty, listening_to with the app name is
            // used. It is sent as a plain-text ACTION_SEND.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem metadata = audioService.getCurrentItem();

                    if (metadata != null && metadata.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += metadata.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String appTitle = AppColors.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            } break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

      return super.onOptionsItemSelected(item);
   }

   private boolean isPlayingThisPlaylist() {
       // False when the service or the list is missing, or when the service's list is not the same
       // as ours; many controls act on the service only when this is true.
       return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
       if (playlist != null && playlist.isValidIndex(position)) {
           AudioItem metadata = playlist.getItem(position);

           if (metadata != null) {
               menu.setHeaderTitle(metadata.title);
               menu.add(6, position, 0, R.string.audio_context_menu_track_info);
           } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
           }

           if (ringtoneEnabled && hasTelephony()) {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
           }
           if (notificationSoundEnabled) {
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
           }
           if (alarmSoundEnabled) {
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
           }

           if (shareTrackEnabled) {
               menu.add(4, position, 0, R.string.audio_context_menu_share);
           }
       }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
       // The item id holds the row position put there by onCreateItemContextMenu; -1 is not a row
       // and goes to the superclass.
       int position = item.getItemId();
       if (position == -1) {
           return super.onContextItemSelected(item);
       }

       switch (item.getGroupId()) {

           // For groups 1 to 3 the group number doubles as the pending request code. If this app
           // may already change system settings the storage step runs next; otherwise the user is
           // first sent to grant write-settings access, and onActivityResult resumes the storage
           // step.
           case 1:
               if (ringtoneEnabled) {
                   if (canWriteSettings()) {
                       requestStoragePermission(1, position);
                   } else {
                       requestWriteSettingsPermission(1, position);
                   }
               }
               break;

           case 2:
               if (notificationSoundEnabled) {
                   if (canWriteSettings()) {
                       requestStoragePermission(2, position);
                   } else {
                       requestWriteSettingsPermission(2, position);
                   }
               }
               break;

           case 3:
               if (alarmSoundEnabled) {
                   if (canWriteSettings()) {
                       requestStoragePermission(3, position);
                   } else {
                       requestWriteSettingsPermission(3, position);
                   }
               }
               break;

           case 4:
               if (shareTrackEnabled) {
                   // Shares one row with the same text rules as getShareText; a missing list or
                   // item shows an error instead of sending.
                   Intent intent = null;
                   if (playlist != null) {
                       String shareText = "";
                       AudioItem metadata = playlist.getItem(position);
                       if (metadata != null) {
                           shareText = getShareText(metadata);
                           if (shareText.length() == 0) {
                               String appTitle = AppColors.getAppName(this, appNameId);
                               shareText = getString(R.string.listening_to, appTitle);
                           }
                           intent = new Intent(Intent.ACTION_SEND);
                           intent.setType("text/plain");
                           intent.putExtra(Intent.EXTRA_TEXT, shareText);
                       } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                       }
                   } else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   }

                   if(intent != null){
                       startActivity(intent);
                   }
               }
               break;

            default: {
                switch (item.getGroupId()) {

                    // Marks the row for lookup and opens progress dialog 3; onPrepareDialog for
                    // that dialog starts the actual lookup.
                    case 6:
                        if (playlist != null) {
                            AudioItem metadata = playlist.getItem(position);
                            if (metadata != null) {
                                trackInfoItem = metadata;
                                showDialog(3);
                            }
                        }
                        break;

                    // Downloads a non-stream, downloadable row and plays it afterwards. The play
                    // intent carries the index, player type, list id, manager prefix, title and a
                    // PendingIntent that reloads the saved list. Both PendingIntents get separate
                    // codes from RequestCodes.next, because with flags 0 getService returns an
                    // existing PendingIntent for an equal intent and the same code. The bound
                    // cache service gets the play intent directly; otherwise it goes in a DOWNLOAD
                    // intent with AUTOPLAY set.
                    case 11: {
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(position);
                            if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = cacheItem.title;
                                Intent play = new Intent("com.mivorio.dev658544.app960989.audio.action.PLAY",
                                        null, this, AudioService.class);
                                play.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", position);
                                play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio521258_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    play.putExtra("com.mivorio.dev658544.app960989.extra.TITLE", title);
                                }
                                Intent load = Audio521258_PlaylistManager.createLoadIntent(this, "Audio521258_playlist.json");
                                play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), load, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, play, 0);
                                if (service != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(cacheItem.uri, false, true, service);
                                    } else {
                                        Intent download = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", cacheItem.uri);
                                        download.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", true);
                                        download.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT", service);
                                        startService(download);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } break;

                    // Same eligibility as the download-and-play case, but only queues the
                    // download, with AUTOPLAY false when sent as an intent.
                    case 12: {
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(position);
                            if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", cacheItem.uri);
                                    download.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    } break;

                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem cacheItem = playlist.getItem(position);
                            if (cacheItem != null) {
                                audioCacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                    } break;

                    case 14: {
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } break;

                    case 15: {
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } break;

                    // Pause and stop apply only when the row is the service's current track in
                    // this same list; other rows are ignored.
                    case 16: {
                        if (audioService != null && playlist != null) {
                            boolean isNowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (isNowPlayingPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    } break;

                    case 17: {
                        if (audioService != null && playlist != null) {
                            boolean isNowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (isNowPlayingPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    } break;

                    // Resets a track's progress to its start. For the track now playing from this
                    // list the service also seeks to 0; otherwise only the cache record is reset,
                    // and only when the cache service is bound. The rows are redrawn only when
                    // something changed.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            boolean isNowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (isNowPlayingPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } break;

                    // Deletes a row's cached file through the bound cache service, or with a
                    // DELETE intent when it is not bound.
                    case 19: {
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(position);
                            if (cacheItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(cacheItem.uri);
                                } else {
                                    Intent delete = new Intent("com.mivorio.dev658544.app960989.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    delete.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", cacheItem.uri);
                                    startService(delete);
                                }
                            }
                        }
                    } break;

                    default: {
                       return super.onContextItemSelected(item);
                    }
                }
            } break;
       }
       return true;
   }

   /**
    * Records the request, then makes sure storage writing is allowed. Without the permission, a
    * rationale dialog is shown when the system asks for one and its OK button requests the
    * permission with the pending code; otherwise the permission is requested directly. Either way
    * onRequestPermissionsResult finishes the job. With the permission already granted the ringtone
    * is set at once and the pending request cleared.
    */
   private void requestStoragePermission(int requestCode, int position) {
       pendingRequestCode = requestCode;
       pendingTrackIndex = position;

       if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {
           if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               showPermissionDialog(
                       getString(R.string.file_save_permission_request),
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               switch (which) {

                                   case DialogInterface.BUTTON_POSITIVE:
                                       ActivityCompat.requestPermissions(Audio521258.this,
                                               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                               pendingRequestCode);
                                       break;

                                   case DialogInterface.BUTTON_NEGATIVE:
                                   default:
                                       pendingRequestCode = -1;
                                       pendingTrackIndex = -1;
                                       break;
                               }
                           }
                       },
                       new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialogInterface) {
                               pendingRequestCode = -1;
                               pendingTrackIndex = -1;
                           }
                       }
               );
           } else {
               ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
           }
       } else {
           switch (requestCode) {
               case 1:
                   setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                   break;

               case 2:
                   setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                   break;

               case 3:
                   setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                   break;

               default:
                   break;
           }

           pendingRequestCode = -1;
           pendingTrackIndex = -1;
       }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; cancelling
    * runs the separate cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
           DialogInterface.OnCancelListener onCancelListener) {
       android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
       builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, onClickListener)
               .setNegativeButton(android.R.string.cancel, onClickListener)
               .setOnCancelListener(onCancelListener);
       builder.create().show();
   }

   @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array comes when the request was interrupted, so only an
                // explicit grant of the first permission sets the sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

           case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

           default: {
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);
           } break;
        }

        // The pending request is cleared for every code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

   /**
    * Sends the user to the system screen that grants this package the right to change system
    * settings, started with request code 50; onActivityResult checks the right again and resumes
    * with the storage step.
    */
   private void requestWriteSettingsPermission(int requestCode, int position) {
       pendingRequestCode = requestCode;
       pendingTrackIndex = position;
       showPermissionDialog(
               getString(R.string.write_settings_permission_request),
               new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       switch (which) {

                           case DialogInterface.BUTTON_POSITIVE:
                               Intent intent =
                                       new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                               intent.setData(Uri.parse("package:com.mivorio.dev658544.app960989"));
                               startActivityForResult(intent, 50);
                               break;

                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                               pendingRequestCode = -1;
                               pendingTrackIndex = -1;
                               break;
                       }
                   }
               },
               new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialogInterface) {
                       pendingRequestCode = -1;
                       pendingTrackIndex = -1;
                   }
               }
       );
   }

   private boolean canWriteSettings() {
       // Before Android M the write-settings right is granted at install, so only M and later ask
       // the system.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           return Settings.System.canWrite(this);
       }
       return true;
   }

   /**
    * Receives the result of a station lookup. The task and item are cleared first so a recreated
    * screen does not start the lookup again. The rest runs through the handler, where the progress
    * dialog is removed, the dialog fields are filled and dialog 2 is shown with scroll offset 0.
    */
   void onShoutcastMetadata(final AudioItem metadata, final DownloadResult info) {
       trackInfoTask = null;
       trackInfoItem = null;
       if (handler != null) {
           handler.post(new Runnable() {
               @Override
               public void run() {
                   removeDialog(3);

                   // With a song title the dialog title is the item title, a blank line and the
                   // song title. The station block lists online or offline by a non-zero status,
                   // then current and unique listeners, peak, maximum and bitrate, one per line.
                   // An empty result keeps only the item title and an empty station block.
                   if (info != null && info != DownloadResult.empty()) {
                       String lineSeparator = System.getProperty("line.separator");
                       String shoutcast = "";
                       if (info.getSongTitle().length() > 0) {
                           trackInfoTitle = metadata.title + lineSeparator + lineSeparator + info.getSongTitle();
                       } else {
                           trackInfoTitle = metadata.title;
                       }
                       String isOnline = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                       String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                       String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                       String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                       String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                       shoutcast = isOnline + lineSeparator + currentListeners + lineSeparator
                               + peakListeners + lineSeparator + maxListeners + lineSeparator
                               + bitrate;
                       trackInfoShoutcast = shoutcast;
                   } else {
                       trackInfoTitle = metadata.title;
                       trackInfoShoutcast = "";
                   }
                   // Station lookups give no artist, album or year, so those sections are hidden;
                   // the description comes from the playlist item.
                   trackInfoArtist = "";
                   trackInfoAlbum = "";
                   trackInfoYear = "";
                   trackInfoDescription = metadata.description;

                   trackInfoScrollY = 0;
                   showingTrackInfo = true;
                   showDialog(2);
                   isNewMetadataUrl(metadata.uri);
               }
           });
       }
   }

   /**
    * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
    * non-null uri counts as new.
    */
   private boolean isNewMetadataUrl(String metadataUrl) {
       return
               (metadataUrl != null) && (!metadataUrl.equals(lastBadHtml));
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on both OK and cancel means the instance state
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                               showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels only a running lookup, drops its item and
                // removes the dialog so the next open builds a fresh one.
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
               return dialog;
            }
        }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
       super.onPrepareDialog(id, dialog);
       if (id == 2) {

           // Fills the dialog from the trackInfo fields. The title always shows, with
           // track_has_no_title when empty; artist, album, year, station data and description each
           // show their heading, divider and text only when non-empty and are gone otherwise.
           if (showingTrackInfo && trackInfoView != null) {
               TextView textView = null;
               View heading = null;
               View line = null;

               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                   if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                       textView.setText(trackInfoTitle);
                   } else {
                       textView.setText(getString(R.string.track_has_no_title));
                   }
               }

               heading = trackInfoView.findViewById(R.id.artist_heading);
               line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                   if (heading != null) {
                       heading.setVisibility(View.VISIBLE);
                   }
                   if (line != null) {
                       line.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackInfoArtist);
                       textView.setVisibility(View.VISIBLE);
                   }
               } else {
                   if (heading != null) {
                       heading.setVisibility(View.GONE);
                   }
                   if (line != null) {
                       line.setVisibility(View.GONE);
                   }
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                   if (heading != null) {
                       heading.setVisibility(View.VISIBLE);
                   }
                   if (line != null) {
                       line.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackInfoAlbum);
                       textView.setVisibility(View.VISIBLE);
                   }
               } else {
                   if (heading != null) {
                       heading.setVisibility(View.GONE);
                   }
                   if (line != null) {
                       line.setVisibility(View.GONE);
                   }
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                   if (heading != null) {
                       heading.setVisibility(View.VISIBLE);
                   }
                   if (line != null) {
                       line.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackInfoYear);
                       textView.setVisibility(View.VISIBLE);
                   }
               } else {
                   if (heading != null) {
                       heading.setVisibility(View.GONE);
                   }
                   if (line != null) {
                       line.setVisibility(View.GONE);
                   }
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                   if (heading != null) {
                       heading.setVisibility(View.VISIBLE);
                   }
                   if (line != null) {
                       line.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackInfoShoutcast);
                       textView.setVisibility(View.VISIBLE);
                   }
               } else {
                   if (heading != null) {
                       heading.setVisibility(View.GONE);
                   }
                   if (line != null) {
                       line.setVisibility(View.GONE);
                   }
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                   if (heading != null) {
                       heading.setVisibility(View.VISIBLE);
                   }
                   if (line != null) {
                       line.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackInfoDescription);
                       textView.setVisibility(View.VISIBLE);

                       // The saved offset is applied in a posted runnable because the scroll view
                       // has no content height until layout, and an earlier scrollTo would be cut
                       // short.
                       final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }
           }
       } else if (id == 3) {
           // Chooses how to fetch track info. Live streams use Downloader for station statistics,
           // but only for a uri other than lastBadHtml. Files in assets are read through a file
           // descriptor. Everything else is read as a stream.
           final AudioItem metadata = trackInfoItem;
           if (metadata != null) {
               if (metadata.type.isStream()) {
                   // For the uri held in lastBadHtml no request is made, and the dialog opens
                   // with empty station data.
                   if (isNewMetadataUrl(metadata.uri)) {
                       trackInfoItem = metadata;
                       DownloadCallback callback = new DownloadCallback(Audio521258.this, metadata);
                       Downloader downloader = new Downloader(callback);
                       trackInfoTask = downloader;
                       downloader.execute(metadata.uri);
                   } else {
                       onShoutcastMetadata(metadata, DownloadResult.empty());
                   }
               } else {
                   trackInfoItem = metadata;
                   MetadataCallback callback = new MetadataCallback(Audio521258.this, metadata);
                   // Playlist items stored in assets are read through an asset file descriptor,
                   // while other non-stream items are read by uri as a stream.
                   if (metadata.isAsset()) {
                       AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                       trackInfoTask = assetTask;
                       try {
                           String fileName = metadata.uri;
                           String fileFolder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;

                           // The asset path is the playlist folder joined to the file name. For
                           // example, folder "audio" and file "a.mp3" give "audio/a.mp3". A null
                           // or empty folder uses the file name alone. A lookup restored after
                           // recreation can run before the list is back; it uses the folder the
                           // list is built with.
                           String assetFile = null;
                           if (fileFolder != null && !"".equals(fileFolder)) {
                               assetFile = fileFolder + "/" + fileName;
                           } else {
                               assetFile = fileName;
                           }
                           // openFd throws an IOException when the asset cannot be opened; the
                           // lookup is then dropped and the error callback posted instead of a
                           // result.
                           assetTask.execute(getAssets().openFd(assetFile));
                       } catch (IOException e) {
                           e.printStackTrace();
                           trackInfoTask = null;
                           trackInfoItem = null;
                           if (handler != null) {
                               handler.post(new ErrorCallback(Audio521258.this, metadata));
                           }
                       }
                   } else {
                       StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                       trackInfoTask = streamTask;
                       streamTask.execute(metadata.uri);
                   }
               }
           } else {
               // Without an item there is nothing to look up, so the handler reports that to the
               // screen through NoItemCallback.
               if (handler != null) {
                   handler.post(new NoItemCallback(Audio521258.this));
               }
           }
       }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Code 50 is the return from the write-settings screen. If the right was granted the
       // pending ringtone request moves on to the storage step, otherwise it is dropped. Every
       // result is still passed to the superclass.
       switch (requestCode) {
           case 50:
               if (canWriteSettings()) {
                   if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                       requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                   }
               } else {
                   pendingRequestCode = -1;
                   pendingTrackIndex = -1;
               }
               break;
       }
       super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE means
    * the device has no voice radio, so ringtones cannot ring.
    */
   private boolean hasTelephony() {
       boolean hasVoiceService = true;
       TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
       if (telephonyManager != null) {
           int phoneType = telephonyManager.getPhoneType();
           hasVoiceService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
       }
       return hasVoiceService;
   }

   /**
    * Checks in order that external storage is mounted, a list exists, the position holds an item,
    * the item is not a live stream, and a ringtone is wanted only where there is telephony. Each
    * failure shows a toast naming the sound type. On success SetRingtoneService receives the item,
    * the list's folder and the RingtoneManager type.
    */
   private void setAsRingtone(int position, int type) {
       if (isExternalStorageMounted()) {

           if (playlist != null) {
               AudioItem itemInfo = null;
               if (playlist.isValidIndex(position)) {
                   itemInfo = playlist.getItem(position);
               }
               if (itemInfo != null) {
                   if (itemInfo.type.isStream()) {
                       String typeText = getRingtoneTypeName(type);
                       Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
                   } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                       Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                   } else {
                       Intent setRingtone = new Intent(this, SetRingtoneService.class);
                       setRingtone.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_ITEM", itemInfo);
                       setRingtone.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                       setRingtone.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE", type);
                       startService(setRingtone);
                   }
               } else {
                   Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
           } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
       } else {
           String typeText = getRingtoneTypeName(type);
           Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
       }
   }

   /**
    * Maps the three RingtoneManager types used here to their display names; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
       String typeString = null;
       switch (type) {
           case RingtoneManager.TYPE_RINGTONE:
               typeString = getString(R.string.ringtone);
               break;

           case RingtoneManager.TYPE_NOTIFICATION:
               typeString = getString(R.string.notification_sound);
               break;

           case RingtoneManager.TYPE_ALARM:
               typeString = getString(R.string.alarm_sound);
               break;

           default:
               throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
       }
       return typeString;
   }

   private static boolean isExternalStorageMounted() {
       return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Builds the share text for one item and wraps it in the listening_to string. Album, artist and
    * year follow the title in parentheses, in that order, separated by commas. For example title
    * "Song", album "A" and year "1999" with no artist give "Song (A, 1999)", and a web link adds
    * the uri after a space. An item with no title uses its uri, or an empty string.
    */
   private String getShareText(AudioItem audioItem) {
       String text = "";
       if (audioItem != null) {
           text = audioItem.title;
           if (text != null && text.length() > 0) {
               String album = audioItem.album;
               String artist = audioItem.artist;
               String year = audioItem.year;

               boolean hasAlbum = (album != null && album.length() > 0);
               boolean hasArtist = (artist != null && artist.length() > 0);
               boolean hasYear = (year != null && year.length() > 0);
               if (hasAlbum || hasArtist || hasYear) {
                   text += " (";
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
                   } else if (hasYear) {
                       text += year;
                   }
                   text += ")";
               }
               if (audioItem.isWebLink()) {
                   if (text.length() > 0) {
                       text += " ";
                   }
                   text += audioItem.uri;
               }
           } else {
               text = audioItem.uri;
               if (text == null || text.length() <= 0) {
                   text = "";
               }
           }
       }

       text = getString(R.string.listening_to, text);
       return text;
   }

   @Override
   public void onClick(final View view) {
       if (view == null) return;
       int id = view.getId();
       // Play resends the current index of our list, or 0 without a list, after handing the list
       // to the service; it does nothing until the service is connected.
       if (id == R.id.play) {
           if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               play.putExtra("com.mivorio.dev658544.app960989.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               play.putExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
               startService(play);
               getAnalyticsEventName();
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
           // When the service plays this list it moves the track; otherwise only the selection in
           // our list moves and the rows are redrawn, without starting playback.
           if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
           if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
           // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
           // ALL_TRACKS and back to OFF; both announce the new mode with a toast.
           PlaybackOrder playbackOrder = getPlaybackOrder();
           if (playbackOrder == PlaybackOrder.SEQUENTIAL) {
               setPlaybackOrder(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
           } else {
               setPlaybackOrder(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
           }
       } else if (id == R.id.indicator_repeat) {
           RepeatMode repeatMode = getRepeatMode();
           switch (repeatMode) {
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

   /**
    * Expanding the refresh item's action view shows the progress. When the menu does not exist yet
    * the request is stored and onCreateOptionsMenu applies it.
    */
   private void showRefreshProgress() {
       if (refreshMenuItem != null) {
           android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
           startProgressWhenActionReady = false;
       } else {
           // the menu is not created yet; show the progress once it is
           startProgressWhenActionReady = true;
       }
   }

   private void hideRefreshProgress() {
       if (refreshMenuItem != null) {
           android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
       }
       startProgressWhenActionReady = false;
   }

   /**
    * Makes the controls match the service. They are live only when the service plays this list:
    * the seek bar range is the track duration, the title is replaced when the title view is not
    * cached or the status is empty or no_track, -1 for position or duration shows 0:00, and
    * polling starts while playing. Otherwise everything resets to the no-track state and the rows
    * are redrawn.
    */
   private void updatePlayerControls() {
       seekBar = (SeekBar)findViewById(R.id.seekbar);
       if (seekBar != null) {
           if (audioService != null && isPlayingThisPlaylist()) {
               seekBar.setEnabled(true);
               if (audioService.hasTrack()) {
                   seekBar.setMax(audioService.getDuration());
                   if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                       setStatusText(audioService.getNowPlayingText());
                   }
                   int progress = audioService.getCurrentPosition();
                   if (progress != -1) {
                       seekBar.setProgress(progress);
                       setCurrentTime(TimeFormatter.format(progress));
                   } else {
                       seekBar.setProgress(0);
                       setCurrentTime("0:00");
                   }
                   int duration = audioService.getDuration();
                   if (duration != -1) {
                       setTotalTime(TimeFormatter.format(duration));
                   } else {
                       setTotalTime("0:00");
                   }
                   if (audioService.isPlaying()) {
                       seekBar.postDelayed(progressUpdater, 1000);
                   }
               } else {
                   seekBar.setProgress(0);
               }
               // Only drags by the user seek, and only while this list is the one playing;
               // progress set by code does not reach the service.
               seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                   @Override
                   public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                       if (fromUser && audioService != null) {
                           if (isPlayingThisPlaylist()) {
                               audioService.seekTo(progress);
                           }
                           setCurrentTime(TimeFormatter.format(progress));
                       }
                   }

                   @Override
                   public final void onStartTrackingTouch(SeekBar bar) {}

                   @Override
                   public final void onStopTrackingTouch(SeekBar bar) {}
               });
               updatePlayPauseButtons(audioService.isPlaying());
           } else {
               seekBar.setEnabled(false);
               seekBar.setProgress(0);
               updatePlayPauseButtons(false);
               setCurrentTime("0:00");
               setTotalTime("0:00");
               setStatusText(getString(R.string.no_track));
               stopBlinking();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           }
       }
   }

   /**
    * Asks the manager to read the saved list file, accepting it only within maxAge milliseconds.
    * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver expands the list
    * instead.
    */
   private void loadPlaylist(final long maxAge) {
       Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.action.LOAD",
               null, this, Audio521258_PlaylistManager.class);
       intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521258_playlist.json");
       intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
       startService(intent);
   }

   private void savePlaylist() {
       Intent intent = new Intent("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.action.SAVE",
               null, this, Audio521258_PlaylistManager.class);
       intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", "Audio521258_playlist.json");
       // The manager saves whatever sits in its current-playlist slot, so the list is placed there
       // before the request is sent.
       Audio521258_PlaylistManager.setCurrentPlaylist(playlist);
       startService(intent);
   }

   private void updatePlayPauseButtons(boolean shouldEnable) {
       // The pause button shows only when playing is asked for and the service plays this list;
       // exactly one of the two buttons is visible.
       boolean showPause = shouldEnable && isPlayingThisPlaylist();

       if (playButton == null) {
           playButton = (ImageButton)findViewById(R.id.play);
       }
       if (playButton != null) {
           if (showPause) {
               playButton.setVisibility(View.GONE);
           } else {
               playButton.setVisibility(View.VISIBLE);
           }
       }

       if (pauseButton == null) {
           pauseButton = (ImageButton)findViewById(R.id.pause);
       }
       if (pauseButton != null) {
           if (showPause) {
               pauseButton.setVisibility(View.VISIBLE);
           } else {
               pauseButton.setVisibility(View.GONE);
           }
       }
   }

   private void updateShuffleIndicator(PlaybackOrder playbackOrder) {
       ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
       if (imageButton != null) {
           // SHUFFLE only recolors the button with the tint and keeps its drawable; SEQUENTIAL and
           // any other value restore the shuffle icon in the off color.
           switch (playbackOrder) {
               case SEQUENTIAL:
                   imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                   imageButton.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
                   break;

               case SHUFFLE:
                   imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                   break;

               default: {
                   imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                   imageButton.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
               } break;
           }
       }
   }

   private void updateRepeatIndicator(RepeatMode repeatMode) {
       ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
       if (imageView != null) {
           // ONE_TRACK switches to the repeat-one icon; OFF and unknown modes use the repeat icon
           // in the off color.
           switch (repeatMode) {
               case OFF: {
                   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                   imageView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
               } break;

               case ONE_TRACK:
                   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                   imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                   break;

               case ALL_TRACKS:
                   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                   imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                   imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                   break;

               default: {
                   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                   imageView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
               } break;
           }
       }
   }

   /**
    * One Toast object is reused, so a quick series of mode taps updates the visible message
    * instead of stacking new toasts.
    */
   private void showToast(String message) {
       if (message != null && message.length() > 0) {
           if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
           }
           if (toast != null) {
               toast.setText(message);
               toast.show();
           }
       }
   }

   /**
    * The time views are looked up once and cached; a missing view silently drops the text.
    */
   private void setTotalTime(String text) {
       if (totalTimeText == null) {
           totalTimeText = (TextView)findViewById(R.id.time_total);
       }
       if (totalTimeText != null) {
           totalTimeText.setText(text);
       }
   }

   private void setCurrentTime(String text) {
       if (currentTimeText == null) {
           currentTimeText = (TextView)findViewById(R.id.time_current);
       }
       if (currentTimeText != null) {
           currentTimeText.setText(text);
       }
   }

   private void setStatusText(String title) {
       // The text is recorded even when the title view is missing, so it can be saved and compared
       // later.
       statusText = title;
       if (trackTitleText == null) {
           trackTitleText = (TextView)findViewById(R.id.track_title);
       }
       if (trackTitleText != null) {
           trackTitleText.setText(title);
       }
   }

   private void stopBlinking() {
       // Forces the time visible when stopping, because the last blink tick may have left it
       // hidden.
       if (blinkController != null && currentTimeText != null) {
           blinkController.stop();
           currentTimeText.setVisibility(View.VISIBLE);
       }
   }

   private boolean cachedFileExists(String fileName) {
       // False without a cache service or a file name; otherwise the cache service resolves the
       // name to a path and the file system is checked.
       return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   private void resetProgress() {
       if (seekBar == null) {
           seekBar = (SeekBar) findViewById(R.id.seekbar);
       }
       if (seekBar != null) {
           seekBar.setProgress(0);
       }
       setCurrentTime("0:00");
   }

   private void startBlinking() {
       if (blinkController != null) {
           blinkController.start();
       }
   }

   /**
    * Hands a newly loaded or expanded list to the service while keeping its playback. If the
    * service's list no longer matches the screen's and is not the same list as the new one,
    * nothing changes. Otherwise the service's current item is found in the new list by equality,
    * then by uri, and made current there. For example, a track playing at index 3 that sits at
    * index 5 in the new list makes 5 current. The player state is copied and the service takes the
    * new list.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
       if (audioService != null && newPlaylist != null) {
           Playlist servicePlaylist = audioService.getPlaylist();
           if (servicePlaylist != null) {
               Playlist.ensureInitialized();
               if (!servicePlaylist.matches(playlist)) {
                   if (!servicePlaylist.isSameAs(newPlaylist)) {
                       return;
                   }
                   // keep the track the service is playing selected in the new playlist
                   int index = servicePlaylist.getCurrentIndex();
                   // The service's own index is trusted only when it still points at the item the
                   // service is playing.
                   if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                       AudioItem current = audioService.getCurrentItem();
                       if (current != null) {
                           index = newPlaylist.indexOf(current);
                           if (index == -1) {
                               index = newPlaylist.indexOfUri(current.uri);
                           }
                       } else {
                           index = -1;
                       }
                   }
                   if (newPlaylist.isValidIndex(index)) {
                       newPlaylist.setCurrentIndex(index);
                   }
               }
               newPlaylist.playerState = audioService.getPlaybackState();
           }
           audioService.setPlaylist(newPlaylist);
           audioService.retryCount = 0;
       }
   }

   private void updateModeIndicators() {
       updateShuffleIndicator(getPlaybackOrder());
       updateRepeatIndicator(getRepeatMode());
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
	   @Override
	   public void onReceive(Context context, Intent intent) {
		   String action = intent.getAction();
		   if (!"com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET".equals(action)) {
			   "com.mivorio.dev658544.app960989.SetRingtoneService.ERROR".equals(action);
		   }
	   }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
       }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(final Context context, final Intent intent) {
           // LOADED and EXPANDED replace the screen's list with the manager's, reapply the saved
           // modes, sync the service, refresh the adapter and indicators, and hand the list to the
           // service only when the service is bound and not playing another list. LOADED also
           // saves again and refreshes the controls; EXPANDED relies on the save the expand
           // request asked for and hides the refresh progress even when no list came back.
           String action = intent.getAction();
           boolean updateService = true;
           if ("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
               // With no service, or a service playing a different non-null list, the service is
               // left alone.
               if (audioService == null
                       || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                   updateService = false;
               }
               RepeatMode repeatMode = getRepeatMode();
               PlaybackOrder playbackOrder = getPlaybackOrder();
               Playlist loaded = Audio521258_PlaylistManager.getCurrentPlaylist();
               if (loaded != null) {
                   playlist = loaded;
                   playlist.repeatMode = repeatMode;
                   playlist.playbackOrder = playbackOrder;
                   syncServicePlaylist(playlist);
                   updatePlaylistAdapter();
                   updateModeIndicators();
                   savePlaylist();
                   if (updateService) {
                       audioService.setPlaylist(playlist);
                       audioService.retryCount = 0;
                   }
                   updatePlayerControls();
                   if (audioService != null && isPlayingThisPlaylist()
                           && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                       startBlinking();
                   }
               }
               return;
           }
           if ("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               // A missing or too old saved file falls back to expanding the list from the
               // resource arrays.
               expandPlaylist();
               return;
           }
           if ("com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
               if (audioService == null
                       || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                   updateService = false;
               }
               RepeatMode repeatMode = getRepeatMode();
               PlaybackOrder playbackOrder = getPlaybackOrder();
               Playlist expanded = Audio521258_PlaylistManager.getCurrentPlaylist();
               if (expanded != null) {
                   playlist = expanded;
                   playlist.repeatMode = repeatMode;
                   playlist.playbackOrder = playbackOrder;
                   syncServicePlaylist(playlist);
                   updatePlaylistAdapter();
                   updateModeIndicators();
                   if (updateService) {
                       audioService.setPlaylist(playlist);
                       audioService.retryCount = 0;
                   }
               }
               hideRefreshProgress();
               return;
           }
           if (!"com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                   && "com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.broadcast.ERROR".equals(action)) {
               // The status extra is parsed with valueOf, so an unknown status name throws. Only
               // ERROR_EXPANDING ends the refresh progress; save and load errors change nothing on
               // screen.
               String status = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS");
               if (status != null) {
                   switch (PlaylistStatus.valueOf(status)) {
                       case ERROR_SAVING:
                           return;
                       case ERROR_LOADING:
                           return;
                       case ERROR_EXPANDING:
                           hideRefreshProgress();
                           break;
                       default:
                           break;
                   }
               }
           }
       }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           // Broadcasts about a list other than ours are ignored, so another screen's playback
           // does not drive these controls.
           if (!isPlayingThisPlaylist()) {
               return;
           }
           if ("com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.STATE");
               intent.getIntExtra("com.mivorio.dev658544.app960989.extra.PLAYER_TYPE", 0);
               // The state extra must name a PlaybackState; a missing extra makes valueOf throw
               // NullPointerException. Preparing shows the new title and the pause button, Stopped
               // resets progress and blanks the title, Playing refreshes all controls and restarts
               // polling, Paused starts the blinking time. The rows are redrawn afterwards.
               switch (AudioService.PlaybackState.valueOf(state)) {
                   case Preparing:
                       if (audioService != null) {
                           setStatusText(audioService.getNowPlayingText());
                       }
                       updatePlayPauseButtons(true);
                       stopBlinking();
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setCurrentTime("0:00");
                       break;
                   case Stopped:
                       resetProgress();
                       updatePlayPauseButtons(false);
                       stopBlinking();
                       if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                           setStatusText("");
                       }
                       break;
                   case Playing:
                       updatePlayerControls();
                       updatePlayPauseButtons(true);
                       stopBlinking();
                       break;
                   case Paused:
                       updatePlayPauseButtons(false);
                       startBlinking();
                       break;
                   default:
                       break;
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
               return;
           }
           if ("com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                   int position = intent.getIntExtra("com.mivorio.dev658544.app960989.extra.SEEK_POSITION", 0);
                   seekBar.setProgress(position);
                   setCurrentTime(TimeFormatter.format(position));
               }
               return;
           }
           // An empty text shows the no_track string. While the service is stopped and a real
           // title is shown, the new text is replaced by a blank title.
           if ("com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.NOW_PLAYING_TEXT");
               if (text != null && text.length() != 0) {
                   if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                           && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                       text = "";
                   }
               } else {
                   text = getString(R.string.no_track);
               }
               setStatusText(text);
               return;
           }
           if (!"com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED".equals(action)
                   && "com.mivorio.dev658544.app960989.broadcast.ERROR".equals(action)) {
               // The service's error message replaces the title so the failure is visible where
               // the track name was.
               String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                   setStatusText(errorMessage);
               }
           }
       }
   }

   /**
    * Reconciles the cache service's records with the list in the background. owner must be set
    * before execute, because every step reads the screen through it. The loop checks isCancelled
    * before each item, so the cancel in onStop ends it between items, and onPostExecute redraws
    * the rows only when a record changed.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio521258 owner;

       @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = owner.playlist;
            boolean hasChanges = false;
            if (playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isQueueEnabled();
                if (owner.audioService != null) {
                    boolean isNowPlayingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem now = isNowPlayingPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(now);
                            // A record marked cached whose file is gone, or that cannot be used
                            // because caching is off, is unmarked; a record in state DOWNLOADED
                            // that is not marked cached is marked when its file exists and reset
                            // to NONE when it does not.
                            if (owner.audioCacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(fileUri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(fileUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fileUri, CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheState status = cacheItem.state;
                                // With queueing enabled a QUEUED non-stream, downloadable item
                                // starts downloading. A record left as PLAYING or STREAMING for an
                                // item that is not the one playing from this list is set to
                                // STOPPED.
                                if (queueEnabled && (status == CacheState.QUEUED)) {
                                    if (item.isDownloadable()
                                            && !item.type.isStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (((status == CacheState.PLAYING)
                                        || (status == CacheState.STREAMING))
                                        && ((!isNowPlayingPlaylist) || (!isPlayingItem))) {
                                    owner.audioCacheService.setStatus(fileUri, CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The item the service is playing from this list gets STREAMING or
                            // PLAYING while it plays and PAUSED while paused.
                            if (isNowPlayingPlaylist && isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fileUri, CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(fileUri, CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fileUri, CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, since there is no
                    // current item to compare against.
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (owner.audioCacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(fileUri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(fileUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fileUri, CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return hasChanges;
        }

       @Override
       protected final void onPostExecute(Boolean result) {
           // A cancelled task leaves the rows alone, and the owner's list view is redrawn only
           // when some record changed.
           if (!isCancelled() && result && owner.recyclerView != null) {
               RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           }
       }

       @Override
       protected final void onCancelled() {
       }
   }
}
